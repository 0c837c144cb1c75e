/*
 * Routes activity results through tables keyed by string: request code to key, key to callback,
 * the launched keys, and results held for later.
 */
package result

import android.app.Instrumentation
import android.content.Intent

/** Hears an activity result. */
fun interface ActivityResultCallback<T> {
    fun onActivityResult(result: T)
}

/** The callback registered for a key. */
class CallbackEntry(@JvmField val callback: ActivityResultCallback<*>?)

/** Routes activity results by request code to the callbacks of their keys. */
open class ResultRegistry {
    @JvmField val requestCodeToKey = HashMap<Int, String>()
    @JvmField val keyToCallback = HashMap<String, CallbackEntry>()
    @JvmField val launchedKeys = ArrayList<String>()
    @JvmField val pendingResults = HashMap<String, Any?>()
    @JvmField val parsedPendingResults = HashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A request code with no key is ignored.
        val key = requestCodeToKey[requestCode] ?: return
        val result = Instrumentation.ActivityResult(resultCode, data)
        val callback = keyToCallback[key]?.callback as ActivityResultCallback<Any?>?
        if (callback != null && launchedKeys.remove(key)) {
            callback.onActivityResult(result)
        } else {
            parsedPendingResults.remove(key)
            pendingResults[key] = result
        }
    }
}
