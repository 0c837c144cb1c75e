package channels

/** The event sink that a stream listener is given. */
interface EventReceiver

/** Answers one method call. */
interface ReplyHandler {
    fun success(result: Any?)

    /**
     * code is required, while message and details may be null.
     */
    fun error(code: String, message: String?, details: Any?)
}

/** Listens to an event stream. */
interface StreamListener {
    fun setListener(arguments: Any?, listener: EventReceiver)

    fun release(arguments: Any?)
}
