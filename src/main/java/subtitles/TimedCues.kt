package subtitles

import cues.TextCue
import mediautil.Receiver

/** A subtitle: the cues at each time. */
interface TimedCues {
    fun getCues(timeUs: Long): List<*>

    fun getFirstSampleTimeUs(index: Int): Long

    fun getIndexFor(timeUs: Long): Int

    fun getEventTimeCount(): Int
}

/** Parses subtitle samples into cues. */
interface CueParser {
    val trackType: Int

    /**
     * offset and length select the sample's bytes within data.
     */
    fun decodeSubtitle(data: ByteArray, offset: Int, length: Int): TimedCues

    fun reset()

    /**
     * samples may be null. Cues go to output instead of being returned.
     */
    fun parseVttCues(samples: ByteArray?, offset: Int, length: Int, options: ParseOptions?, output: Receiver)
}

/** Options of a parse. */
class ParseOptions

/** The cues of one sample, from [startTimeUs] for [durationUs]. */
class TimedCueList(@JvmField val cues: List<TextCue>, @JvmField val startTimeUs: Long, @JvmField val durationUs: Long)
