package camerainfo

import android.hardware.camera2.CameraCharacteristics

/** Answers [get] from the characteristics it wraps, keeping each value read. */
class CharacteristicsMap(private val characteristics: CameraCharacteristics) {
    private val values = HashMap<CameraCharacteristics.Key<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: CameraCharacteristics.Key<T>): T? =
        synchronized(values) { values.getOrPut(key) { characteristics.get(key) } as T? }

    /** Reads ahead the stream configurations, the details that reprocessing depends on. */
    fun loadDetails() {
        get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    }
}
