package source

import datasource.DataSpec
import manifests.DashDescription
import media.TrackSet
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

/** Hears a source's loads and processed manifest. */
interface SourceEvents {
    /**
     * Every method defaults to a no-op, so listeners override only what they use.
     */
    fun loadStarted(
        info: LoadInfo, dataType: Int, trackType: Int, trackFormat: Any?, selectionReason: Int, selectionData: Any?,
        mediaStartTimeUs: Long, mediaEndTimeUs: Long
    ) = Unit

    fun loadCompleted(info: LoadInfo, dataType: Int) = Unit

    fun loadCanceled(info: LoadInfo, dataType: Int) = Unit

    fun loadError(info: LoadInfo, dataType: Int, error: IOException?, wasCanceled: Boolean) = Unit

    fun manifestProcessed(manifest: DashDescription?, clockOffsetMs: Long) = Unit
}

/** What is known of one load. */
class LoadInfo(
    @JvmField val taskId: Long,
    @JvmField val spec: DataSpec?,
    @JvmField val elapsedRealtimeMs: Long,
    @JvmField val loadDurationMs: Long,
) {
    /**
     * For cancellations: id 0, null spec and elapsed 0, with only the duration known.
     */
    constructor(loadDurationMs: Long) : this(0, null, 0, loadDurationMs)

    /**
     * At start, the duration is 0.
     */
    constructor(taskId: Long, spec: DataSpec, elapsedRealtimeMs: Long) : this(taskId, spec, elapsedRealtimeMs, 0)

    companion object {
        @JvmField
        val idSource = AtomicLong()
    }
}

/** The track groups of a period. */
class TrackGroupList(@JvmField val groups: Array<TrackSet?>) {
    val length: Int get() = groups.size

    /**
     * Throws outside 0 until length. Entries may be null.
     */
    fun get(index: Int): TrackSet? = groups[index]
}

/** A sample stream wrapper with its [trackGroups] once [prepared]. */
class ContinuingSource(@JvmField val trackGroups: TrackGroupList, @JvmField var prepared: Boolean) {
    /**
     * Throws IllegalStateException with this message while not prepared.
     */
    fun assertPrepared() = check(prepared) { "The source is not prepared" }
}

/** Hears that a chunk of a source was released. */
interface SourceCallback {
    fun onChunkRelease(source: ContinuingSource?)
}
