/*
 * Offers a state check that throws IllegalStateException with the given message, plus error
 * logging through Diagnostics.
 */
package support

import mediautil.Diagnostics

/** State checks. */
object Checks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) = check(condition) { message }
}

/** Logging. */
object Logs {
    @JvmStatic
    fun error(tag: String, message: String, t: Throwable?) = Diagnostics.logError(tag, message, t)
}
