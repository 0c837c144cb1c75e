package capture

import processing.OutputSurface
import processing.ProcessingNode

/** A resource that is closed when the result it waits for fails. */
fun interface CloseableResource {
    fun close()
}

/** Makes [surface] one of the [node]'s outputs. */
class NodeTask(@JvmField val node: ProcessingNode, @JvmField val kind: Int, @JvmField val surface: OutputSurface) :
    Runnable {
    override fun run() {
        node.outputs.add(surface)
    }
}
