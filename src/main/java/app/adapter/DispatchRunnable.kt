/*
 * Holds a target, an int code and a payload, and on run casts them according to kind and forwards
 * them to one callback. The branches cover camera capture-abort and device-error callbacks, a walk
 * over a listener set, message handling, activity result delivery, reporting an intent-sender
 * failure, and scroll percentage updates. The casts only succeed if whoever builds the runnable
 * pairs each kind with the matching target and payload types.
 */
package app.adapter

import activity.ComponentResultRegistry
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Bundle
import contract.RegistryHolder
import listeners.ListenerEntry
import listeners.ResultListener
import messaging.MessageHandlerHolder
import result.ActivityResultCallback
import result.CallbackEntry
import result.ResultRegistry
import scroll.ScrollStaticAdapter
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

/** Runs one of several deferred callbacks; [kind] selects which one. */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val code: Int,
    @JvmField val payload: Any?,
    @JvmField val kind: Int,
) : Runnable {
    /**
     * Takes the payload before the code and reorders them into the primary constructor, so the
     * kind still alone decides the branch.
     */
    constructor(target: Any?, payload: AutoCloseable, code: Int, kind: Int) : this(target, code, payload, kind)

    override fun run() {
        // Any kind outside 0 to 5 falls through to the scroll branch; for example, kind 9 is
        // treated as a scroll update.
        when (kind) {
            0 -> {
                val captureCallbackHolder = target as CaptureCallbackHolder
                val captureCallback = captureCallbackHolder.captureCallback
                val cameraCaptureSession = payload as CameraCaptureSession
                captureCallback.onCaptureSequenceAborted(cameraCaptureSession, code)
            }
            1 -> {
                val stateHolder = target as CameraStateHolder
                val device = payload as CameraDevice
                stateHolder.stateCallback.onError(device, code)
            }
            2 -> {
                // The copy-on-write set is iterated over a snapshot, so listeners added while this
                // loop runs are not visited in this pass.
                val entries = target as CopyOnWriteArraySet<ListenerEntry>
                val iterator = entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.released) {
                        continue
                    }
                    val unsetFlag = -1
                    // A code of -1 adds nothing; any other code, such as 3, is added to the
                    // entry's flagsBuilder before its listener is invoked.
                    if (code != unsetFlag) {
                        entry.flagsBuilder.add(code)
                    }
                    entry.needsIterationFinishedEvent = true
                    (payload as ResultListener).invoke(entry.listener)
                }
            }
            3 -> {
                val messageHandlerHolder = target as MessageHandlerHolder
                messageHandlerHolder.handler.handle(code, payload as Serializable)
            }
            4 -> {
                val resultRegistry: ResultRegistry = target as ComponentResultRegistry
                val registryHolder = payload as RegistryHolder
                val result = registryHolder.value
                // A request code with no mapped key drops the result without calling anything.
                val key = resultRegistry.requestCodeToKey[code]
                if (key != null) {
                    val callbackEntry: CallbackEntry? = resultRegistry.keyToCallback[key]
                    val callback = callbackEntry?.callback
                    if (callback != null) {
                        val resultCallback = callback as ActivityResultCallback<Any?>
                        // remove returns true only for a key still marked as launched, so each
                        // launch delivers its result at most once.
                        if (resultRegistry.launchedKeys.remove(key)) {
                            resultCallback.onActivityResult(result)
                        }
                    } else {
                        // No callback registered yet: keep the result until one is
                        resultRegistry.pendingResults.remove(key)
                        // Writing into the map replaces any earlier parsed result that was stored
                        // under the same key.
                        resultRegistry.parsedPendingResults[key] = result
                    }
                }
            }
            5 -> {
                val resultRegistry: ResultRegistry = target as ComponentResultRegistry
                val sendIntentException = payload as IntentSender.SendIntentException
                val intent = Intent()
                intent.setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                intent.putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException)
                // The exception travels inside the intent as a cancelled result under the same
                // request code, so it is delivered through dispatchResult.
                resultRegistry.dispatchResult(code, Activity.RESULT_CANCELED, intent)
            }
            else -> {
                val scrollStaticAdapter = target as ScrollStaticAdapter
                scrollStaticAdapter.onGreatestScrollPercentageIncreased(code, payload as Bundle)
            }
        }
    }
}
