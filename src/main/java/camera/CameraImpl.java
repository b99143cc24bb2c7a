/*
 * The camera whose configure-for-close session DispatchTask mode 2 releases: configuringForClose
 * holds the sessions still configuring, and releaseSession gives the future that releases one.
 * CameraX keeps its form package-private, so only the members DispatchTask calls are declared.
 */
package camera;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;

public abstract class CameraImpl {
    public final HashSet configuringForClose = new HashSet();

    public abstract ListenableFuture releaseSession(CaptureSession session);
}
