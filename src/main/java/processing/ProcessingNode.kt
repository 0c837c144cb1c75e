package processing

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** A surface that a node draws to. */
fun interface OutputSurface {
    fun close()
}

/** A processing node that runs its work on [executor]. */
class ProcessingNode(@JvmField val executor: Executor) {
    @JvmField val closed = AtomicBoolean()
    @JvmField val outputs = CopyOnWriteArrayList<OutputSurface>()

    fun execute(task: Runnable, onFailure: Runnable) {
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            onFailure.run()
        }
    }
}
