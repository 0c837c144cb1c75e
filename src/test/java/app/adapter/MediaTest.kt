/*
 * Exercises DelegatingAdapter in several roles chosen by its constructor arguments: building RTSP
 * messages and headers, parsing MP4-boxed WebVTT cues, decoding a subtitle, building audio
 * attributes and forwarding audio sink errors. The WebVTT tests share sample, a hand-built byte
 * run of two cue boxes around an empty box.
 */
package app.adapter

import android.graphics.Typeface
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.media.AudioAttributesImplApi21
import media.AudioSettings
import media.ParseFailure
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import subtitles.TimedCueList
import java.nio.ByteBuffer

/** RTSP headers, MP4 WebVTT subtitles and audio. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Builds an MP4-style box: a 4-byte big-endian size that includes the 8-byte header, then the
     * 4-byte type, then the body. The size is taken from the character count, so bodies must be
     * ASCII; an empty "vtte" box comes out as 8 bytes.
     */
    private fun box(type: String, body: String) =
        ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.toByteArray()).put(body.toByteArray()).array()

    /**
     * Nested boxes are embedded by turning their bytes into a String: the first cue carries
     * settings plus bold markup and an entity, and the second carries plain text.
     */
    private val sample = box("vttc", String(box("sttg", "align:start line:10% position:25% size:50%")) +
        String(box("payl", "<b>Hello</b> &amp; bye"))) + box("vtte", "") + box("vttc", String(box("payl", "two")))

    @Test
    fun rtspHeaders() {
        val headers = DelegatingAdapter(2, "agent", "s1").create().headers
        assertEquals(mapOf("User-Agent" to listOf("agent"), "CSeq" to listOf("2"), "Session" to listOf("s1")), headers)
        // With a null session id, no Session header is added.
        assertNull(DelegatingAdapter(2, "agent", null).create().headers["Session"])
        val builder = DelegatingAdapter(24)
        // Both name and value are trimmed, and the name is rewritten in its canonical casing.
        builder.addHeader(" cseq ", " 3 ")
        // Each line is split at its colon; a line without a colon is dropped.
        builder.addAllHeaders(listOf("transport: RTP/AVP", "no colon"))
        assertEquals(mapOf("CSeq" to listOf("3"), "Transport" to listOf("RTP/AVP")), builder.create().headers)
    }

    @Test
    fun vttCues() {
        // Two leading pad bytes check that the offset argument is honoured.
        val padded = byteArrayOf(9, 9) + sample
        var received: TimedCueList? = null
        DelegatingAdapter(16).parseVttCues(padded, 2, sample.size, null) { received = it as TimedCueList }
        val (first, second) = received!!.cues
        val text = first.text as Spanned
        val bold = text.getSpans(0, 11, StyleSpan::class.java).single()
        assertEquals(listOf("Hello & bye", Typeface.BOLD, 0, 5), listOf("$text", bold.style, text.getSpanStart(bold), text.getSpanEnd(bold)))
        // line:10% becomes 0.1 with line type 0, and the position and size percentages become the
        // fractions 0.25 and 0.5.
        assertEquals(listOf("start", 0.1f, 0, 0.25f, 0.5f), listOf(first.align, first.line, first.lineType, first.position, first.size))
        assertEquals("two", second.text.toString())
        // A length of 5 is shorter than the 8-byte box header, so parsing fails before any cue is
        // delivered.
        assertThrows(ParseFailure::class.java) { DelegatingAdapter(16).parseVttCues(sample, 0, 5, null) { fail() } }
    }

    @Test
    fun subtitle() {
        val subtitle = DelegatingAdapter(16).decodeSubtitle(sample, 0, sample.size)
        // Both cues are active at time 0 and none are active before it; the empty vtte box adds no
        // cue.
        assertEquals(2, subtitle.getCues(0).size)
        assertEquals(0, subtitle.getCues(-1).size)
        assertEquals(0L, subtitle.getFirstSampleTimeUs(0))
        assertEquals(listOf(1, 0, -1), listOf(subtitle.getEventTimeCount(), subtitle.getIndexFor(-1), subtitle.getIndexFor(0)))
    }

    @Test
    fun audioAttributes() {
        val attributes = DelegatingAdapter(AudioSettings(2, 1, 1)).delegate as AudioAttributes
        // AudioSettings(2, 1, 1) yields content type 2, flags 1 and usage 1; the capture policy of
        // 1 and spatialization of 0 are what the built attributes report.
        assertEquals(listOf(2, 1, 1, 1, 0), listOf(attributes.contentType, attributes.flags, attributes.usage, attributes.allowedCapturePolicy, attributes.spatializationBehavior))
        fun usage(value: Int) = (DelegatingAdapter(5).withUsage(value).toAudioAttributesImpl() as AudioAttributesImplApi21).audioAttributes.usage
        // Usage 16 is stored as 12, while usage 1 passes through unchanged.
        assertEquals(listOf(12, 1), listOf(usage(16), usage(1)))
    }

    @Test
    fun audioSinkError() {
        val error = Exception("sink")
        var heard: Any? = null
        DelegatingAdapter(AudioRenderer(AudioEventDispatcher(Handler(Looper.getMainLooper())) { heard = it }), 0).onAudioSinkError(error)
        // With a handler, the error is posted to the main looper, so it arrives only after the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(error, heard)
        // With a null handler, the error is never delivered to the listener.
        DelegatingAdapter(AudioRenderer(AudioEventDispatcher(null) { fail() }), 0).onAudioSinkError(error)
    }
}
