package elnovia.ui.components.awt

import java.awt.Shape

import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path

private class SkiaGraphicsFillShape(private val s: Shape, private val graphics: SkiaGraphics) : () -> Unit {
  override fun invoke() {
    Path().use {
      it.traceShape(s)
      // Fill mode is set on the shared paint each time, since strokes elsewhere change it.
      graphics.paint.mode = PaintMode.FILL
      graphics.canvas.drawPath(it, graphics.paint)
    }
  }
}
