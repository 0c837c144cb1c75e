package listeners

/** A listener in a set, with its event flags. */
class ListenerEntry(@JvmField val listener: Any?) {
    @JvmField var released = false
    @JvmField val flagsBuilder = HashSet<Int>()
    @JvmField var needsIterationFinishedEvent = false
}

/** The event that each listener of a set hears. */
fun interface ResultListener {
    fun invoke(listener: Any?)
}
