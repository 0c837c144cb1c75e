package flows

/** A cold stream of values handed to a collector. */
interface Stream {
    suspend fun collectFlow(collector: StreamCollector)
}

/** Takes each value that a stream emits. */
interface StreamCollector {
    suspend fun emit(value: Any?)
}
