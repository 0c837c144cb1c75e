/*
 * Runs a LoadTask on a new thread per attempt and posts the outcome to the Looper of the starting
 * thread. ParsingLoad opens a URI and keeps what its parser returns. On error, the callback's
 * ErrorAction decides whether another attempt is posted, after what delay and with which error
 * count.
 */
package loading

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import datasource.DataSpec
import datasource.UriDataSource
import retry.ErrorAction
import source.LoadInfo
import java.io.IOException
import java.io.InputStream

/** A load that runs on a loader's thread. */
interface LoadTask {
    fun load()
}

/** Hears how a load ended. */
interface LoadCallback {
    fun onLoadCompleted(loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long)

    fun onLoadCanceled(loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)

    fun onLoadError(
        loadable: LoadTask?, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException?, errorCount: Int
    ): ErrorAction
}

/** Opens [uri] and parses what it reads into [result]. */
class ParsingLoad(
    @JvmField val dataSource: UriDataSource,
    uri: Uri,
    @JvmField val type: Int,
    @JvmField val parser: (InputStream) -> Any?,
) : LoadTask {
    /**
     * One counter serves all loads, so each ParsingLoad gets a distinct id.
     */
    @JvmField val taskId = LoadInfo.idSource.getAndIncrement()
    @JvmField val spec = DataSpec(uri)
    /**
     * Volatile because load writes it on the loader thread while callbacks read it on the
     * handler's thread.
     */
    @JvmField @Volatile var result: Any? = null

    override fun load() {
        // use closes the stream whether the parser returns or throws.
        dataSource.open(spec).use { result = parser(it) }
    }
}

/** A failure of a load that was not an IOException. */
class UnexpectedLoadError(cause: Throwable?) : IOException(cause)

/** Runs loads on their own thread, calling back on the starting looper. */
class TaskLoader {
    fun startLoading(loadable: LoadTask, callback: LoadCallback, retryCount: Int): Long {
        val startMs = SystemClock.elapsedRealtime()
        // Needs a Looper on the calling thread, since myLooper()!! throws otherwise. The first
        // attempt has errorCount 1.
        load(loadable, callback, Handler(Looper.myLooper()!!), startMs, 1)
        return startMs
    }

    private fun load(loadable: LoadTask, callback: LoadCallback, handler: Handler, startMs: Long, errorCount: Int) {
        Thread {
            // IOExceptions pass through and other Exceptions are wrapped, so onLoadError always
            // gets an IOException. Errors are not caught here.
            val error = try {
                loadable.load()
                null
            } catch (e: IOException) {
                e
            } catch (e: Exception) {
                UnexpectedLoadError(e)
            }
            handler.post {
                // Durations run from the first start, so a retry's loadDurationMs includes earlier
                // attempts and delays.
                val nowMs = SystemClock.elapsedRealtime()
                if (error == null) {
                    callback.onLoadCompleted(loadable, nowMs, nowMs - startMs)
                } else {
                    val action = callback.onLoadError(loadable, nowMs, nowMs - startMs, error, errorCount)
                    if (action.isRetry()) {
                        // After error 1, a plain retry passes 2; with resetErrorCount it passes 1
                        // again.
                        val nextCount = if (action.resetErrorCount) 1 else errorCount + 1
                        handler.postDelayed({ load(loadable, callback, handler, startMs, nextCount) }, action.retryDelayMs)
                    }
                }
            }
        }.start()
    }

    companion object {
        @JvmField
        val NO_RETRY = ErrorAction(2, -9223372036854775807L, false)

        @JvmField
        val NO_RETRY_FATAL = ErrorAction(3, -9223372036854775807L, false)
    }
}
