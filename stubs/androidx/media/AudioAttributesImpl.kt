// Stand-in for androidx.media's AudioAttributesImpl classes: the served constructor is package-private.
package androidx.media

import android.media.AudioAttributes

/** Compat audio attributes. */
interface AudioAttributesImpl

/** Holds platform [audioAttributes] (API 21+). */
class AudioAttributesImplApi21(@JvmField val audioAttributes: AudioAttributes) : AudioAttributesImpl
