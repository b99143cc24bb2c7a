// The camera device and session names that CaptureTask's kinds 3 to 7, 10 and 11 drive. CameraX
// keeps these package-private, so only the members CaptureTask calls are declared.
package camera

interface Device {
    val state: Int
    fun reopen(force: Boolean)
    fun close(force: Boolean)
    fun finishClose()
}

interface Controller {
    val device: Device
    fun shouldReopen(): Boolean
}

class ReopenTask(@JvmField val controller: Controller) {
    @JvmField var cancelled = false
}

class DeviceCallback(@JvmField val device: Device)

class CameraStateCallback(@JvmField val device: Device)

interface SessionHandle {
    fun notifyClosed(handle: SessionHandle)
    fun notifyConfigured(handle: SessionHandle)
}

fun interface StateObserver {
    fun notifyChanged()
}

fun interface SessionRunner {
    fun finish()

    companion object {
        @JvmStatic
        fun finish(runner: SessionRunner) = runner.finish()
    }
}
