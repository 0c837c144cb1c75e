package futures

/** Hears how a future ended. */
interface FutureListener {
    fun onResult(obj: Any?)

    fun onError(th: Throwable?)
}
