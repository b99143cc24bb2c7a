// The session start steps that CaptureTask's kinds 1 and 2 run (members CaptureTask calls only).
package session

fun interface PendingStep {
    fun execute()
}

fun interface SessionStarter {
    fun start()
}

class StartRequest
