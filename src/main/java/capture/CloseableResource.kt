package capture

import processing.OutputSurface
import processing.ProcessingNode

/** A resource that is closed when the result it waits for fails. */
fun interface CloseableResource {
    fun close()
}

/** Runnable by which [node] takes [surface] as one of its outputs; [kind] 18. */
class NodeTask(@JvmField val node: ProcessingNode, @JvmField val kind: Int, @JvmField val surface: OutputSurface) :
    Runnable {
    override fun run() {
        node.outputs.add(surface)
    }
}
