/*
 * Checks that DispatchRunnable calls the callback chosen by its last constructor argument when
 * run() is invoked, passing on the int and the argument it was built with. Each test builds one
 * target whose callback appends to heard, runs the runnable synchronously and compares what was
 * recorded. Kinds 0 to 5 and 9 cover a camera capture callback, a camera device state callback, a
 * listener set, a message handler, a result registry, an intent-sender failure and a scroll
 * listener. registry() prepares the registry that the two result tests share.
 */
package app.adapter

import activity.ComponentResultRegistry
import android.app.Instrumentation
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Bundle
import contract.RegistryHolder
import listeners.ListenerEntry
import listeners.ResultListener
import messaging.MessageHandlerHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import result.ActivityResultCallback
import result.CallbackEntry
import scroll.ScrollStaticAdapter
import java.util.concurrent.CopyOnWriteArraySet

/** Each kind of deferred callback. */
@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val heard = ArrayList<Any?>()

    /**
     * Request code 1 maps to a launched key whose callback records the result, code 2 maps to a
     * key that is not launched and has no callback, and code 3 is left unmapped.
     */
    private fun registry() = ComponentResultRegistry().apply {
        requestCodeToKey[1] = "launched"
        launchedKeys += "launched"
        keyToCallback["launched"] = CallbackEntry(ActivityResultCallback<Any?> { heard += it })
        requestCodeToKey[2] = "waiting"
    }

    @Test
    fun captureAborted() {
        // Robolectric creates the framework's session implementation without a real camera, so the
        // callback receives a genuine CameraCaptureSession instance.
        val session = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") as CameraCaptureSession
        val callback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
                heard.add(listOf(session, sequenceId))
            }
        }
        DispatchRunnable(CaptureCallbackHolder(callback), 5, session, 0).run()
        assertEquals(listOf(listOf(session, 5)), heard)
    }

    @Test
    fun deviceError() {
        val device = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraDeviceImpl") as CameraDevice
        val state = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) = Unit
            override fun onDisconnected(camera: CameraDevice) = Unit
            override fun onError(camera: CameraDevice, error: Int) {
                heard.add(listOf(camera, error))
            }
        }
        DispatchRunnable(CameraStateHolder(state), 3, device, 1).run()
        assertEquals(listOf(listOf(device, 3)), heard)
    }

    @Test
    fun listenerSet() {
        val live = ListenerEntry("live")
        val released = ListenerEntry("released").apply { this.released = true }
        // The released entry is skipped: only the live entry's value reaches the listener, and
        // only the live entry gets flag 4 and the iteration-finished marker.
        DispatchRunnable(CopyOnWriteArraySet(listOf(live, released)), 4, ResultListener { heard += it }, 2).run()
        assertEquals(listOf("live"), heard)
        assertEquals(setOf(4), live.flagsBuilder)
        assertTrue(live.needsIterationFinishedEvent)
        assertFalse(released.needsIterationFinishedEvent)
        val unflagged = ListenerEntry("unflagged")
        // A flag of -1 leaves the entry's flags empty.
        DispatchRunnable(CopyOnWriteArraySet(listOf(unflagged)), -1, ResultListener { }, 2).run()
        assertEquals(emptySet<Int>(), unflagged.flagsBuilder)
    }

    @Test
    fun message() {
        DispatchRunnable(MessageHandlerHolder { code, payload -> heard.add(listOf(code, payload)) }, 7, "text", 3).run()
        assertEquals(listOf(listOf(7, "text")), heard)
    }

    @Test
    fun parsedResult() {
        val registry = registry()
        DispatchRunnable(registry, 1, RegistryHolder("value"), 4).run()
        DispatchRunnable(registry, 2, RegistryHolder("later"), 4).run()
        // Code 1 reaches its callback; code 2's key has no callback, so its value is parked in
        // parsedPendingResults; code 3 has no key and is dropped.
        DispatchRunnable(registry, 3, RegistryHolder("unknown"), 4).run()
        assertEquals(listOf("value"), heard)
        assertEquals(mapOf("waiting" to "later"), registry.parsedPendingResults)
    }

    @Test
    fun intentSenderFailure() {
        val failure = IntentSender.SendIntentException("refused")
        // The failure goes to code 1's callback as an ActivityResult with result code 0, with the
        // exception stored in its data under the send-intent-exception extra.
        DispatchRunnable(registry(), 1, failure, 5).run()
        val result = heard.single() as Instrumentation.ActivityResult
        assertEquals(0, result.resultCode)
        assertSame(failure, result.resultData.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"))
    }

    @Test
    fun scrollPercentage() {
        val extras = Bundle()
        DispatchRunnable(ScrollStaticAdapter { percentage, bundle -> heard.add(listOf(percentage, bundle)) }, 75, extras, 9).run()
        // The percentage and the same Bundle instance reach the scroll listener unchanged.
        assertEquals(listOf(listOf(75, extras)), heard)
    }
}
