package app.adapter

import android.os.Handler
import mediautil.Receiver
import processing.OutputSurface
import processing.ProcessingNode

/** An audio renderer, reduced to the dispatcher of its events. */
class AudioRenderer(@JvmField val eventDispatcher: AudioEventDispatcher)

/** Gives a renderer's events to [listener] on [handler]. */
class AudioEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: Receiver)

/** Gives [value] to the dispatcher's listener. */
class EventTask(@JvmField val dispatcher: AudioEventDispatcher, @JvmField val value: Any?, @JvmField val kind: Int) :
    Runnable {
    override fun run() = dispatcher.listener.accept(value)
}

/** Binds a surface request to the node it serves. */
class NodeBinding(@JvmField val target: ProcessingNode)

/** Closes a surface that no node took; [kind] 10. */
class SurfaceTask(@JvmField val surface: OutputSurface, @JvmField val kind: Int) : Runnable {
    override fun run() = surface.close()
}
