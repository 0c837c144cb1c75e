/*
 * Drives a DashSource through DelegatingAdapter callbacks and checks the resulting clock offset,
 * manifest location, stale-manifest refreshes and retry decisions. Every SourceEvents callback
 * appends to heard, so tests can compare the order of completions, cancels, errors and processed
 * manifests. manifest() is the shared entry point: it stores a DashDescription as the load result
 * and reports the load complete with 5000 as the time, which the direct-timing test shows is
 * subtracted from server time. Timing fetched from a file or over NTP can finish off the main
 * thread and post back, so those tests pump the main looper before asserting.
 */
package app.adapter

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dash.DashSource
import dash.StaleManifestError
import datasource.CleartextBlockedException
import datasource.DataSourceError
import datasource.UriDataSource
import loading.ParsingLoad
import loading.TaskLoader
import loading.UnexpectedLoadError
import manifests.DashDescription
import manifests.DashDescription.UtcTiming
import media.ParseFailure
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import parsers.MultiParser
import rtsp.RtspPeriod
import sntp.SntpServer
import source.LoadInfo
import source.SourceEvents
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Duration
import kotlin.math.abs

/** DASH manifest loads, and RTSP load errors. */
@RunWith(RobolectricTestRunner::class)
class DashTest {
    private val heard = ArrayList<Any?>()
    /**
     * The offset the source keeps when timing cannot be resolved; tests reset to it before each
     * case so a leftover offset from an earlier case cannot make an assertion pass.
     */
    private val unset = -9223372036854775807L
    private var refreshes = 0
    private val events = object : SourceEvents {
        override fun loadCompleted(info: LoadInfo, dataType: Int) { heard += "completed" }
        override fun loadCanceled(info: LoadInfo, dataType: Int) { heard += "canceled" }
        override fun loadError(info: LoadInfo, dataType: Int, error: IOException?, wasCanceled: Boolean) { heard += error }
        override fun manifestProcessed(manifest: DashDescription?, clockOffsetMs: Long) { heard += manifest }
    }
    /**
     * Each refresh request from the source increments refreshes, which staleManifest counts.
     */
    private val source = DashSource(UriDataSource(), events, Handler(Looper.getMainLooper()), { refreshes++ }, Uri.parse("http://host/a.mpd"))
    private val load = ParsingLoad(source.dataSource, source.manifestUri!!, 4, MultiParser(7))

    private fun manifest(timing: UtcTiming?, publishTimeMs: Long = 0, location: Uri? = null) =
        DashDescription(listOf(DashDescription.Period(0)), true, publishTimeMs, location, timing).also {
            load.result = it
            DelegatingAdapter(source, 15).onLoadCompleted(load, 5000, 100)
        }

    /**
     * Returns the throwable of the last "Failed to resolve time offset." entry logged under
     * DashMediaSource; last() throws NoSuchElementException if no such entry was logged.
     */
    private fun timingError() = ShadowLog.getLogsForTag("DashMediaSource").last { it.msg == "Failed to resolve time offset." }.throwable

    @Test
    fun directTimingAndLocation() {
        val manifest = manifest(UtcTiming("urn:mpeg:dash:utc:direct:2014", "1970-01-01T00:00:10Z"), location = Uri.parse("http://host/b.mpd"))
        // Direct timing gives a server time of 10 s, or 10000 ms; minus the 5000 passed as
        // completion time, that leaves 5000.
        assertEquals(10000L - 5000, source.clockOffsetMs)
        assertEquals(listOf("completed", manifest), heard)
        assertSame(manifest.location, source.manifestUri)
    }

    @Test
    fun loadedTiming() {
        val file = File.createTempFile("time", ".txt")
        for ((text, scheme) in listOf("1970-01-01T00:01:40.5Z" to "xsdate", "1970-01-01T00:01:40.5Z" to "iso", "none" to "iso")) {
            file.writeText(text)
            source.clockOffsetMs = unset
            heard.clear()
            val manifest = manifest(UtcTiming("urn:mpeg:dash:utc:http-$scheme:2014", file.toURI().toString()))
            // The time file is read asynchronously, so the main looper is pumped until both the
            // completion and the processed manifest have been heard.
            while (heard.size < 2) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(listOf("completed", manifest), heard)
            // 00:01:40.5 is 100500 ms after the epoch, so the offset is that minus
            // elapsedRealtime; the unparseable "none" text leaves the offset unset.
            assertEquals(if (text == "none") unset else 100500L - SystemClock.elapsedRealtime(), source.clockOffsetMs)
        }
        // The "none" case is the last failure logged, and its error is a ParseFailure.
        assertTrue(timingError() is ParseFailure)
    }

    @Test
    fun ntpTiming() {
        SntpServer().use { server ->
            source.ntpHost = "127.0.0.1"
            source.ntpPort = server.port
            // A null timing is also resolved over NTP, so both cases must land within 2 s of
            // wall-clock time minus elapsedRealtime.
            for (timing in listOf(UtcTiming("urn:mpeg:dash:utc:ntp:2014", ""), null)) {
                source.clockOffsetMs = unset
                manifest(timing)
                assertTrue(abs(System.currentTimeMillis() - SystemClock.elapsedRealtime() - source.clockOffsetMs) < 2000)
            }
        }
        source.clockOffsetMs = unset
        // An unrecognised scheme URI does not throw out of the load; it is only logged as
        // unsupported.
        manifest(UtcTiming("urn:mpeg:dash:utc:unknown", ""))
        assertEquals("Unsupported UTC timing scheme", timingError().message)
    }

    @Test
    fun staleManifest() {
        // 5_000_000 µs equals the 5000 ms publish time used below, so every manifest in this test
        // counts as stale.
        source.expiredPublishTimeUs = 5_000_000
        manifest(null, publishTimeMs = 5000)
        manifest(null, publishTimeMs = 5000)
        // The two stale loads produce one refresh within 999 ms; the second refresh comes only
        // once the full 1000 ms has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(1, refreshes)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(2, refreshes)
        // Two more stale manifests turn the repeated staleness into a fatal StaleManifestError.
        manifest(null, publishTimeMs = 5000)
        manifest(null, publishTimeMs = 5000)
        assertTrue(source.fatalError is StaleManifestError)
    }

    @Test
    fun loadErrors() {
        val adapter = DelegatingAdapter(source, 15)
        // The retry delay depends on the attempt count: attempt 3 waits 2000 ms and attempt 9
        // waits 5000 ms.
        assertEquals(listOf(2000L, 5000L), listOf(3, 9).map { adapter.onLoadError(load, 0, 0, IOException(), it).retryDelayMs })
        val fatal = listOf(ParseFailure(null), FileNotFoundException(), CleartextBlockedException(), UnexpectedLoadError(null), IOException(DataSourceError(2008)))
        for (error in fatal) assertSame(TaskLoader.NO_RETRY_FATAL, adapter.onLoadError(load, 0, 0, error, 1))
        // A DataSourceError with this other code stays retryable, unlike the one wrapped in the
        // fatal list.
        assertTrue(adapter.onLoadError(load, 0, 0, DataSourceError(2001), 1).isRetry())
        adapter.onLoadCanceled(load, 0, 0, false)
        // Indices 0 and 1 hold the two IOExceptions from the retry-delay calls, so the five fatal
        // errors sit at indices 2 to 6.
        assertEquals(fatal, heard.subList(2, 7))
        assertEquals("canceled", heard.last())
    }

    @Test
    fun rtspLoadError() {
        // An adapter around an RtspPeriod answers a plain IOException with NO_RETRY rather than
        // the fatal variant, even when the load is null.
        assertSame(TaskLoader.NO_RETRY, DelegatingAdapter(RtspPeriod(null), 0).onLoadError(null, 0, 0, IOException(), 1))
    }
}
