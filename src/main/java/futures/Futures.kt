// The future that CameraCompat.runWithHooks hands back, and the completer it hands the hook.
package futures

import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

/** Runs inside runWithHooks: keeps [completer] to finish the future later, returns a tag or null. */
fun interface ResultHook {
    fun attachCompleter(completer: Completer<*>): Any?
}

/** The completer's state as runWithHooks sets it up; it carries nothing yet. */
class HookState

class Completer<T> {
    @JvmField var state: HookState? = null
    @JvmField var future: HookResult<T>? = null
    @JvmField var tag: Any? = null

    /** Completes the future with [value]; false when it was already complete. */
    fun set(value: T): Boolean = future!!.delegate.set(value)

    /** Fails the future with [t]; false when it was already complete. */
    fun setException(t: Throwable): Boolean = future!!.delegate.setException(t)
}

class HookResult<T> private constructor(
    @JvmField val completer: Completer<T>,
    @JvmField val delegate: ResolvableFuture<T>,
) : ListenableFuture<T> by delegate {
    constructor(completer: Completer<T>) : this(completer, ResolvableFuture.create())
}
