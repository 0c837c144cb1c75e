package messaging

import java.io.Serializable

/** Holds the handler that deferred messages are given to. */
class MessageHandlerHolder(@JvmField val handler: MessageHandler)

/** Handles a message: its code and payload. */
fun interface MessageHandler {
    fun handle(code: Int, payload: Serializable)
}
