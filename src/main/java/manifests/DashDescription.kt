package manifests

import android.net.Uri

/** A DASH manifest. */
class DashDescription(
    @JvmField val periods: List<Period>,
    @JvmField val dynamic: Boolean,
    @JvmField val publishTimeMs: Long,
    @JvmField val location: Uri?,
    @JvmField val utcTiming: UtcTiming?,
) {
    fun getPeriod(index: Int): Period = periods[index]

    /** One period of the manifest. */
    class Period(@JvmField val startMs: Long)

    /** How to get the server's time. */
    class UtcTiming(@JvmField val scheme: String, @JvmField val value: String)
}
