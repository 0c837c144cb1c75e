package notifications

import channels.EventReceiver

/** Holds the event sink of the notification stream while one listens. */
class SinkHolder {
    @JvmField var sink: EventReceiver? = null
}
