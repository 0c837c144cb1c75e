/*
 * Robolectric tests that check, by assertions alone, how DelegatingAdapter behaves in each role it
 * is built for. The roles run from futures and surfaces through streams, remote calls and
 * permission results to list bounds, crypto providers and dynamic ranges. Most tests record
 * callbacks in heard and compare them with the expected order.
 */
package app.adapter

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.impl.t_2
import androidx.fragment.app.Fragment
import androidx.fragment.app.L_2
import androidx.fragment.app.Q_2
import capture.CloseableResource
import channels.EventReceiver
import channels.ReplyHandler
import concurrent.ResultCompleter
import crypto.EngineLookup
import dynamicrange.FallbackRanges
import dynamicrange.ProfilesRanges
import flows.StreamCollector
import gms.PlayServicesBinder
import gmsapi.ApiHost
import gmsapi.ApiRequest
import gmsapi.RemoteClient
import gmsapi.RemoteService
import hls.HlsPeriod
import media.TrackSet
import notifications.SinkHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import processing.OutputSurface
import processing.ProcessingNode
import quirks.CaptureQuirk
import quirks.DeviceQuirks
import recycler.ItemLayoutParams
import recycler.ListLayoutManager
import source.ContinuingSource
import source.TrackGroupList
import tasks.TaskSource
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** The other DelegatingAdapter roles. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private val heard = ArrayList<Any?>()

    @Test
    fun futureResults() {
        val completed = ResultCompleter()
        val failed = ResultCompleter()
        val error = Exception("failed")
        DelegatingAdapter(completed, 11).onResult("value")
        DelegatingAdapter(failed, 11).onError(error)
        // handle maps each future to its value or its throwable, so the list reads the outcome of
        // both.
        assertEquals(listOf("value", error), listOf(completed, failed).map { it.handle { value, t -> t ?: value }.get() })
        DelegatingAdapter(CloseableResource { heard += "resource closed" }, 7).onError(error)
        val node = ProcessingNode { it.run() }
        val binding = DelegatingAdapter(NodeBinding(node), 0)
        val surface = OutputSurface { heard += "closed" }
        binding.onResult(surface)
        // The node's executor runs tasks inline, so the surface is already an output when onResult
        // returns.
        assertEquals(listOf(surface), node.outputs)
        DelegatingAdapter(NodeBinding(ProcessingNode { throw RejectedExecutionException() }), 0).onResult(surface)
        node.closed.set(true)
        binding.onResult(surface)
        binding.onError(error)
        // Across the rejected executor, the closed node and onError, the surface is closed twice
        // in all, and one line is logged.
        assertEquals(listOf("resource closed", "closed", "closed"), heard)
        assertEquals("Downstream node failed to provide Surface.", ShadowLog.getLogsForTag("SurfaceProcessorNode").single().msg)
    }

    @Test
    fun hlsPrepared() {
        val groups = List<TrackSet?>(3) { TrackSet() }
        val callback = object : HlsPeriod.Callback {
            override fun onPrepared(period: HlsPeriod) { heard += "prepared" }
            override fun onContinueLoadingRequested(period: HlsPeriod) { heard += "continue" }
        }
        // Two wrappers hold one and two groups, so pendingPrepareCount starts at 2.
        val wrappers = listOf(arrayOf(groups[0]), arrayOf(groups[1], groups[2])).map { ContinuingSource(TrackGroupList(it), true) }
        val period = HlsPeriod(callback, wrappers)
        val adapter = DelegatingAdapter(period, 0)
        // The first call builds nothing. The second joins all three groups in wrapper order, and
        // heard shows onPrepared came once.
        adapter.buildTrackGroups()
        assertNull(period.trackGroups)
        adapter.buildTrackGroups()
        assertEquals(groups, period.trackGroups!!.groups.toList())
        // onChunkRelease with null must ask the callback to continue loading.
        adapter.onChunkRelease(null)
        assertEquals(listOf("prepared", "continue"), heard)
    }

    @Test
    fun notificationStream() {
        val holder = SinkHolder()
        val sink = object : EventReceiver {}
        val listener = DelegatingAdapter(holder, 0)
        listener.setListener(null, sink)
        assertSame(sink, holder.sink)
        listener.release(null)
        assertNull(holder.sink)
    }

    @Test
    fun permissionReply() {
        val reply = DelegatingAdapter(object : ReplyHandler {
            override fun success(result: Any?) { heard += result }
            override fun error(code: String, message: String?, details: Any?) { heard.add(listOf(code, message, details)) }
        }, 0)
        reply.q(true)
        reply.s()
        // q passes its argument to success, while s reports the in-progress error with null
        // details.
        assertEquals(listOf(true, listOf("permissionRequestInProgress", "Another permission request is already in progress", null)), heard)
    }

    @Test
    fun playServicesCall() {
        // Status 0 must complete the TaskSource normally and status 8 exceptionally. The bundle
        // must reach the binder either way.
        for (status in listOf(0, 8)) {
            val binder = PlayServicesBinder("com.google.android.gms.IService", status)
            val source = TaskSource()
            val request = ApiRequest(Bundle().apply { putString("name", "value") })
            DelegatingAdapter(ApiHost(), request).execute(RemoteClient(RemoteService(binder, binder.descriptor)), source)
            assertEquals("value", binder.request!!.getString("name"))
            assertEquals(status != 0, source.isCompletedExceptionally)
        }
    }

    /**
     * Reads failure right after startCoroutine returns, so it only sees blocks that finish without
     * truly suspending.
     */
    private fun runSuspend(block: suspend () -> Unit) {
        var failure: Throwable? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { failure = it.exceptionOrNull() })
        failure?.let { throw it }
    }

    @Test
    fun flow() {
        var kept: StreamCollector? = null
        val collector = object : StreamCollector {
            override suspend fun emit(value: Any?) { heard += value }
        }
        // The block emits through the collector it is handed and keeps it, to try it again after
        // collection ends.
        runSuspend { DelegatingAdapter { emit(1); emit(2); kept = this }.collectFlow(collector) }
        assertEquals(listOf(1, 2), heard)
        // Emitting through the kept collector after collectFlow has returned must throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runSuspend { kept!!.emit(3) } }
    }

    @Test
    fun permissionResult() {
        val manager = Q_2()
        manager.c.active["f1"] = object : Fragment() {
            override fun z(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                heard.add(listOf(requestCode, permissions.toList(), grantResults.toList()))
            }
        }
        manager.E.add(L_2("f1", 7))
        manager.E.add(L_2("gone", 8))
        val adapter = DelegatingAdapter(manager, 0)
        // Three calls with one grant and one denial. Only f1's request code 7 is delivered, and
        // only once, with grant results 0 and -1 in map order. Two lines go to the FragmentManager
        // log.
        repeat(3) { adapter.onRequestPermissionsResult(mutableMapOf("a" to true, "b" to false)) }
        assertEquals(listOf(listOf(7, listOf("a", "b"), listOf(0, -1))), heard)
        assertEquals(2, ShadowLog.getLogsForTag("FragmentManager").size)
    }

    @Test
    fun listBounds() {
        val context = RuntimeEnvironment.getApplication()
        val parent = object : ViewGroup(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit
        }
        parent.setPadding(3, 0, 7, 0)
        val child = View(context)
        // Margins 2 and 4 and decor insets 1 and 5 widen the child's bounds of 20 to 40.
        parent.addView(child, ItemLayoutParams(10, 10).apply { leftMargin = 2; rightMargin = 4; decorInsets.set(1, 0, 5, 0) })
        parent.layout(0, 0, 100, 50)
        child.layout(20, 0, 40, 10)
        val bounds = DelegatingAdapter(ListLayoutManager(parent), 0)
        // Left is 20 - 2 - 1 = 17 and right is 40 + 4 + 5 = 49. The parent is 100 wide with
        // paddings 3 and 7.
        assertEquals(listOf(17, 49, 93, 3), listOf(bounds.getChildLeft(child), bounds.getChildRight(child), bounds.getScrollRange(), bounds.getChildCount()))
        assertSame(child, bounds.getChildAt(0))
    }

    @Test
    fun cryptoProvider() {
        val policy = DelegatingAdapter(EngineLookup.MESSAGE_DIGEST, 0)
        // SHA-256 must come from the Conscrypt provider, and an unknown name must fail with a
        // NoSuchAlgorithmException as cause.
        assertEquals("Conscrypt", (policy.getProvider("SHA-256") as MessageDigest).provider.name)
        val error = assertThrows(GeneralSecurityException::class.java) { policy.getProvider("NONE") }
        assertEquals("No good Provider found.", error.message)
        assertTrue(error.cause is NoSuchAlgorithmException)
    }

    @Test
    fun dynamicRanges() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Without a profiles entry the shared fallback instance comes back. Once the entry is set,
        // the result wraps that same profiles object.
        assertSame(FallbackRanges.INSTANCE, DelegatingAdapter.fromCharacteristics(CharacteristicsCompat(characteristics)))
        val profiles = DynamicRangeProfiles(longArrayOf(2, 2, 0))
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES, profiles)
        assertSame(profiles, (DelegatingAdapter.fromCharacteristics(CharacteristicsCompat(characteristics)).delegate as ProfilesRanges).profiles)
    }

    @Test
    fun otherKinds() {
        // Kind 99 reads DeviceQuirks.registry by the CaptureQuirk class: null when absent, the
        // stored quirk once it is put.
        assertNull(DelegatingAdapter(99).delegate)
        val quirk = object : CaptureQuirk {}
        DeviceQuirks.registry[CaptureQuirk::class.java] = quirk
        assertSame(quirk, DelegatingAdapter(99).delegate)
        // The registry is a single object, so clearing it keeps the entry from reaching other
        // tests.
        DeviceQuirks.registry.clear()
        val value = t_2()
        assertEquals("[Result: <Value: $value>]", DelegatingAdapter(value, 26).toString())
    }
}
