package threading

/** Checks that renderer work runs on the thread that bound it (none bound: any thread). */
object ThreadGuard {
    @JvmField var thread: Thread? = null

    @JvmStatic
    fun check() = check(thread == null || thread === Thread.currentThread()) { "not on the renderer's thread" }
}
