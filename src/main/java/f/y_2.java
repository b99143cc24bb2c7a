/*
 * The capture session's request state that DispatchTask mode 2 settles: p_3 holds the keys still
 * pending, and z gives the future that settles a key. CameraX keeps its form package-private, so
 * only the members DispatchTask calls are declared.
 */
package f;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;

public abstract class y_2 {
    public final HashSet p_3 = new HashSet();

    public abstract ListenableFuture z(e0 key);
}
