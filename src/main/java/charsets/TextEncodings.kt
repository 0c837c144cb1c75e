package charsets

import java.nio.charset.Charset

/** The charsets that text is decoded with. */
object TextEncodings {
    @JvmField
    val UTF_8: Charset = Charsets.UTF_8
}
