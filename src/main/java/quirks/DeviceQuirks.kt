package quirks

/** A capture problem known on some devices. */
interface CaptureQuirk

/** The quirks that apply to this device, by class. */
object DeviceQuirks {
    @JvmField
    val registry = HashMap<Class<*>, Any>()
}
