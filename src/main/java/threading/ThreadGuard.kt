package threading

/** Checks that renderer work stays on one thread: the first that checks binds it. */
object ThreadGuard {
    private var thread: Thread? = null

    @JvmStatic
    @Synchronized
    fun check() {
        val current = Thread.currentThread()
        val bound = thread ?: current.also { thread = it }
        check(bound === current) { "renderer work must stay on ${bound.name}" }
    }
}
