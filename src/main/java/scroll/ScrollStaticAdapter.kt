package scroll

import android.os.Bundle

/** Hears that the greatest scroll percentage of a page grew. */
fun interface ScrollStaticAdapter {
    /**
     * extras are passed through as given. The dispatch test checks for the same Bundle.
     */
    fun onGreatestScrollPercentageIncreased(percentage: Int, extras: Bundle)
}
