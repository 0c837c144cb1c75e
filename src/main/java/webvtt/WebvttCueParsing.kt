/*
 * Turns WebVTT cue setting strings into a TextCueBuilder's fields and cue text into a spanned
 * CharSequence. CueInfoBuilder carries the text beside the cue builder, and build copies the text
 * into it.
 */
package webvtt

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import cues.TextCueBuilder

/** Gathers a WebVTT cue's text and settings. */
class CueInfoBuilder {
    @JvmField var text: CharSequence? = null
    @JvmField val cue = TextCueBuilder()

    fun build(): TextCueBuilder = cue.also { it.text = text }
}

/** Parses WebVTT cue settings and cue text. */
object WebvttCueParsing {
    /**
     * Group 1 is an end tag's slash and group 2 the tag name up to whitespace, '.', '/' or '>'.
     * Group 3 is an entity name. Class and annotation parts are matched but dropped.
     */
    private val TOKEN = Regex("<(/?)([^\\s.>/]*)[^>]*>|&(amp|lt|gt|nbsp);")
    private val ENTITIES = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "nbsp" to " ")

    @JvmStatic
    fun parseSettings(settings: String, builder: CueInfoBuilder) {
        for (setting in settings.trim().split(Regex("\\s+"))) {
            // "line:50%,start" gives value "50%". A setting without ':' gets an empty value and
            // its whole text as name. Unknown names are ignored.
            val value = setting.substringAfter(':', "").substringBefore(',')
            val cue = builder.cue
            when (setting.substringBefore(':')) {
                "align" -> cue.align = value
                "line" -> {
                    cue.lineType = if (value.endsWith("%")) 0 else 1
                    cue.line = if (cue.lineType == 0) percentage(value) else value.toFloatOrNull()
                }
                "position" -> cue.position = percentage(value)
                "size" -> cue.size = percentage(value)
            }
        }
    }

    /**
     * Only a trailing '%' counts: "25%" gives 0.25, while "25" or "x%" gives null.
     */
    private fun percentage(value: String): Float? =
        if (value.endsWith("%")) value.dropLast(1).toFloatOrNull()?.div(100) else null

    @JvmStatic
    fun parseText(id: String?, styles: List<Any?>, text: String): CharSequence {
        val out = SpannableStringBuilder()
        val starts = HashMap<String, Int>()
        var end = 0
        // For "a <b>x</b> &amp;" the output is "a x &" with bold over "x".
        for (token in TOKEN.findAll(text)) {
            out.append(text, end, token.range.first)
            end = token.range.last + 1
            val (slash, tag, entity) = token.destructured
            when {
                entity.isNotEmpty() -> out.append(ENTITIES[entity])
                slash.isEmpty() -> starts[tag] = out.length
                else -> {
                    // End tags without a start, and tags other than b, i and u, add no span, but
                    // their inner text stays. An unclosed start tag adds no span either.
                    val start = starts.remove(tag) ?: continue
                    val span = when (tag) {
                        "b" -> StyleSpan(Typeface.BOLD)
                        "i" -> StyleSpan(Typeface.ITALIC)
                        "u" -> UnderlineSpan()
                        else -> continue
                    }
                    out.setSpan(span, start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return out.append(text, end, text.length)
    }
}
