package notifications

import channels.EventReceiver

/** Holds the notification stream's sink. */
class SinkHolder {
    @JvmField var sink: EventReceiver? = null
}
