/*
 * Holds a DASH source's state and turns a server-time lookup into a clock offset. Either
 * loadNtpOffset queries an NTP server directly, or a timing load finishes in TimingCallback. Both
 * store clockOffsetMs and call processManifest(true), which reports the manifest and offset and
 * may post refreshRunnable. Any timing failure goes through onTimingError.
 */
package dash

import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import datasource.UriDataSource
import loading.LoadCallback
import loading.LoadTask
import loading.ParsingLoad
import loading.TaskLoader
import manifests.DashDescription
import mediautil.Diagnostics
import parsers.MultiParser
import retry.ErrorAction
import retry.RetryPolicy
import source.LoadInfo
import source.SourceEvents
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/** A DASH media source. */
class DashSource(
    @JvmField val dataSource: UriDataSource,
    @JvmField val events: SourceEvents,
    @JvmField val handler: Handler,
    @JvmField val refreshRunnable: Runnable,
    @JvmField var manifestUri: Uri?,
) {
    @JvmField val errorPolicy = RetryPolicy()
    @JvmField val loader = TaskLoader()
    @JvmField val uriLock = Any()
    @JvmField var manifest: DashDescription? = null
    @JvmField var expiredPublishTimeUs = -9223372036854775807L
    @JvmField var staleReloadAttempts = 0
    @JvmField var fatalError: IOException? = null
    /**
     * processManifest posts refreshRunnable only while this is true and it was asked to schedule a
     * refresh.
     */
    @JvmField var loadPending = false
    @JvmField var loadStartMs = 0L
    @JvmField var loadEndMs = 0L
    @JvmField var periodIdOffset = 0
    /**
     * Server time minus elapsedRealtime in ms, so elapsedRealtime plus this value gives the
     * server's clock.
     */
    @JvmField var clockOffsetMs = -9223372036854775807L
    @JvmField var ntpHost = "time.android.com"
    @JvmField var ntpPort = 123

    fun onManifestLoadCanceled(loadable: ParsingLoad, elapsedRealtimeMs: Long, loadDurationMs: Long) =
        events.loadCanceled(LoadInfo(loadDurationMs), loadable.type)

    fun processManifest(scheduleRefresh: Boolean) {
        events.manifestProcessed(manifest, clockOffsetMs)
        if (scheduleRefresh && loadPending) {
            handler.post(refreshRunnable)
        }
    }

    /**
     * Processing goes ahead with whatever offset is held, so a failed lookup does not stall the
     * manifest.
     */
    fun onTimingError(e: IOException?) {
        Diagnostics.logError("DashMediaSource", "Failed to resolve time offset.", e)
        processManifest(true)
    }

    /**
     * Runs on the calling thread. receive blocks for up to 5000 ms before a
     * SocketTimeoutException, which, being an IOException, lands in onTimingError.
     */
    fun loadNtpOffset() {
        try {
            val packet = ByteArray(48)
            packet[0] = 0x1b // version 3, client mode
            DatagramSocket().use { socket ->
                socket.soTimeout = 5000
                socket.send(DatagramPacket(packet, 48, InetAddress.getByName(ntpHost), ntpPort))
                socket.receive(DatagramPacket(packet, 48))
            }
            val answer = ByteBuffer.wrap(packet)
            // Bytes 40 to 43 are read as unsigned seconds; the mask keeps a value above
            // Int.MAX_VALUE from turning negative.
            val seconds = (answer.getInt(40).toLong() and 0xffffffffL) - 2208988800L
            // Bytes 44 to 47 are a fraction of a second in units of 2^-32, scaled to ms by 1000 /
            // 2^32, so 0x80000000 adds 500 ms.
            clockOffsetMs = seconds * 1000 + (answer.getInt(44).toLong() and 0xffffffffL) * 1000 / 0x100000000L -
                SystemClock.elapsedRealtime()
            processManifest(true)
        } catch (e: IOException) {
            onTimingError(e)
        }
    }
}

/** Reads an ISO 8601 time into ms since the epoch. */
class IsoTimeParser : (InputStream) -> Any? by MultiParser(7)

/** A dynamic manifest that stayed stale past the retries. */
class StaleManifestError : IOException()

/** The callback of a UTC timing load of [dashSource]. */
class TimingCallback(@JvmField val dashSource: DashSource) : LoadCallback {
    override fun onLoadCompleted(loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        // The parser must yield a Long of ms. Subtracting the completion's elapsedRealtime gives
        // the same offset form as loadNtpOffset.
        dashSource.clockOffsetMs = (loadable as ParsingLoad).result as Long - elapsedRealtimeMs
        dashSource.processManifest(true)
    }

    override fun onLoadCanceled(loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) =
        dashSource.events.loadCanceled(LoadInfo(loadDurationMs), (loadable as ParsingLoad).type)

    /**
     * NO_RETRY has type 2, which isRetry rejects, so TaskLoader makes no further attempt.
     */
    override fun onLoadError(
        loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException?, errorCount: Int
    ): ErrorAction {
        dashSource.onTimingError(error)
        return TaskLoader.NO_RETRY
    }
}
