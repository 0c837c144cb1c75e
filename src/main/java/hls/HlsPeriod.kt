package hls

import source.ContinuingSource
import source.TrackGroupList

/** An HLS period, prepared once all its [wrappers] are. */
class HlsPeriod(@JvmField val callback: Callback, @JvmField val wrappers: List<ContinuingSource>) {
    @JvmField var pendingPrepareCount = wrappers.size
    @JvmField var trackGroups: TrackGroupList? = null

    /** Hears that the period is prepared, or wants to load more. */
    interface Callback {
        fun onPrepared(period: HlsPeriod)

        fun onContinueLoadingRequested(period: HlsPeriod)
    }
}
