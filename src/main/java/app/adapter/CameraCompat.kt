package app.adapter

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.os.Handler

/** The handler of a camera wrapper. */
class HandlerWrapper(@JvmField val handler: Handler?)

/** Camera session or device wrapper before API 23. */
open class CameraCompatBase(@JvmField val target: Any, @JvmField val handler: HandlerWrapper?)

/** Capture session wrapper from API 28. */
class SessionCompat28(session: CameraCaptureSession, handler: HandlerWrapper?) : CameraCompatBase(session, handler)

/** Camera device wrapper from API 28. */
class DeviceCompat28(device: CameraDevice, handler: HandlerWrapper?) : CameraCompatBase(device, handler)

/** Camera device wrapper for API 24 to 27. */
class DeviceCompat24(device: CameraDevice, handler: HandlerWrapper?) : CameraCompatBase(device, handler)

/** Camera device wrapper for API 23. */
class DeviceCompat23(device: CameraDevice, handler: HandlerWrapper?) : CameraCompatBase(device, handler)

/** Wraps a camera's characteristics. */
class CharacteristicsCompat(@JvmField val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

/** Holds a capture callback. */
class CaptureCallbackHolder(@JvmField val captureCallback: CameraCaptureSession.CaptureCallback)

/** Holds a device state callback. */
class CameraStateHolder(@JvmField val stateCallback: CameraDevice.StateCallback)
