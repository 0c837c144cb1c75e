/*
 * Runs a cue parser over bytes and wraps its cues as a subtitle.
 */
package subtitlecompat

import app.adapter.DelegatingAdapter
import subtitles.CueParser
import subtitles.TimedCueList
import subtitles.TimedCues

/** Turns what a cue parser reads into a subtitle. */
object LegacySubtitles {
    @JvmStatic
    fun toSubtitle(parser: CueParser, data: ByteArray, length: Int): TimedCues {
        var cues: List<*> = emptyList<Any>()
        // Only the last callback's cues are kept; if there is no callback, the list stays empty.
        parser.parseVttCues(data, 0, length, null) { cues = (it as TimedCueList).cues }
        return DelegatingAdapter(cues, 19)
    }
}
