package reprocess

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult

object ReprocessRequestFactory {
    /** A reprocess request builder that feeds [result]'s frame back through [device]. */
    @JvmStatic
    fun createReprocessCaptureRequest(device: CameraDevice, result: TotalCaptureResult) =
        device.createReprocessCaptureRequest(result)
}
