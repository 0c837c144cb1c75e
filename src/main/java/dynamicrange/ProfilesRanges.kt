package dynamicrange

import android.hardware.camera2.params.DynamicRangeProfiles
import app.adapter.DelegatingAdapter

/** The dynamic ranges of a camera that reports its profiles (API 33+). */
class ProfilesRanges(@JvmField val profiles: DynamicRangeProfiles)

/** The dynamic ranges of a camera that reports none: standard only. */
class FallbackRanges {
    companion object {
        @JvmField
        val INSTANCE = DelegatingAdapter(FallbackRanges(), 2)
    }
}
