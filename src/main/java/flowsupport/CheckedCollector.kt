/*
 * Wraps a collector so that each emit is forwarded only from the coroutine context it was built
 * with, and only until it is released.
 */
package flowsupport

import flows.StreamCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Passes each emit on; one from another context, or after release, throws. */
class CheckedCollector(@JvmField val collector: StreamCollector, @JvmField val context: CoroutineContext) :
    StreamCollector {
    @JvmField var released = false

    override suspend fun emit(value: Any?) {
        // The whole context is compared, so a different job or dispatcher also fails.
        check(!released && coroutineContext == context) {
            "Emission from another coroutine or after the flow completed"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
