package cues

/** A subtitle cue; a null setting is unset. */
class TextCue(
    @JvmField val text: CharSequence?,
    @JvmField val align: String?,
    @JvmField val line: Float?,
    @JvmField val lineType: Int,
    @JvmField val position: Float?,
    @JvmField val size: Float?,
)

/** Builds a cue; [lineType] 0 is a fraction, 1 a line number. */
class TextCueBuilder {
    @JvmField var text: CharSequence? = null
    @JvmField var align: String? = null
    @JvmField var line: Float? = null
    @JvmField var lineType = 0
    @JvmField var position: Float? = null
    @JvmField var size: Float? = null

    fun build() = TextCue(text, align, line, lineType, position, size)
}
