package media

import android.media.AudioAttributes
import java.io.IOException

/** The audio attributes a player asks for. */
class AudioSettings(@JvmField val contentType: Int, @JvmField val flags: Int, @JvmField val usage: Int)

/** Sets the capture policy (API 29+). */
object CapturePolicyCompat {
    @JvmStatic
    fun setAllowedCapturePolicy(builder: AudioAttributes.Builder, policy: Int) {
        builder.setAllowedCapturePolicy(policy)
    }
}

/** Sets the spatialization behaviour (API 32+). */
object SpatializationCompat {
    @JvmStatic
    fun setSpatializationBehavior(builder: AudioAttributes.Builder, behavior: Int) {
        builder.setSpatializationBehavior(behavior)
    }
}

/** Media data that could not be parsed. */
class ParseFailure(message: String?) : IOException(message)

/** One track group. */
class TrackSet
