// The camera quirks CameraCompat.getQuirks reports. No file names the devices or models they
// cover, so every such list stays empty.
package quirk

import camerainfo.CharacteristicsMap

/**
 * Keeps the CharacteristicsMap it was found from. CameraCompatTest expects a LEGACY-level camera
 * to report this quirk first, then ReprocessQuirk, HardwareLevelQuirk, FlashQuirk and
 * ExposureQuirk, in that order.
 */
class LegacyHardwareQuirk(@JvmField val characteristics: CharacteristicsMap)

class DeviceQuirk {
    companion object { @JvmField val DEVICES: List<String> = emptyList() }
}

/**
 * Carries no state and no model list; it is the second quirk CameraCompatTest expects for a LEGACY
 * camera.
 */
class ReprocessQuirk

class FrontCameraQuirk {
    companion object { @JvmField val MODELS: List<String> = emptyList() }
}

class FrontCameraModelQuirk {
    companion object { @JvmField val MODELS: List<String> = emptyList() }
}

class MotorolaG3Quirk

class ModelPrefixQuirk {
    companion object { @JvmField val MODEL_PREFIXES: List<String> = emptyList() }
}

class SamsungBackQuirk

class HardwareLevelQuirk

class FlashQuirk

class ExposureQuirk

/**
 * The only quirk here with two model lists, FRONT_CAMERA_MODELS and MODELS.
 */
class CropQuirk {
    companion object {
        @JvmField val FRONT_CAMERA_MODELS: List<String> = emptyList()
        @JvmField val MODELS: List<String> = emptyList()
    }
}

class FrontLensQuirk {
    companion object { @JvmField val MODELS: List<String> = emptyList() }
}

class BackLensQuirk {
    companion object { @JvmField val MODELS: List<String> = emptyList() }
}
