// The renderer names that CaptureTask's kinds 14 to 17 drive (members CaptureTask calls only).
package render

abstract class GlRenderer {
    @JvmField var closed = false
    abstract fun cleanUp()
}

class OutputMap(@JvmField val values: Collection<OutputSurface>)

abstract class OutputSurface {
    @JvmField var released = false
    abstract fun detach()
}

fun interface RenderQueue {
    fun drain()
}

fun interface RenderSurface {
    fun close()
}
