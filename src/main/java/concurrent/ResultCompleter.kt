package concurrent

import java.util.concurrent.CompletableFuture

/** Completes one future, once, with a value or an error. */
class ResultCompleter : CompletableFuture<Any?>() {
    fun set(value: Any?): Boolean = complete(value)

    fun setException(t: Throwable?) {
        completeExceptionally(checkNotNull(t))
    }
}
