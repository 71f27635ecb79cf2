package elnovia.ui.components.awt

import java.awt.Shape

import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path

private class SkiaGraphicsDrawShape(private val s: Shape, private val graphics: SkiaGraphics) : () -> Unit {
  override fun invoke() {
    Path().use {
      it.traceShape(s)
      // Mode is set on the shared paint just before drawing, so a prior fill never leaks into this
      // stroke.
      graphics.paint.mode = PaintMode.STROKE
      graphics.canvas.drawPath(it, graphics.paint)
    }
  }
}
