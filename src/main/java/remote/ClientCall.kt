package remote

/** A call that a client runs against its remote service. */
interface ClientCall {
    /**
     * Untyped. The tests pass a RemoteClient as client and a TaskSource as completion.
     */
    fun execute(client: Any?, completion: Any?)
}
