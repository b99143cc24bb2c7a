/*
 * The surface processor whose GL renderer DispatchTask's default mode initializes. CameraX keeps
 * that renderer in a private field, so only the member DispatchTask reads is declared.
 */
package render;

import androidx.camera.core.processing.OpenGlRenderer;

public abstract class SurfaceProcessor {
    public OpenGlRenderer glRenderer;
}
