package elnovia.ui.components.awt

import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path

private class SkiaGraphicsDrawPolygon(
  private val xPoints: IntArray,
  private val yPoints: IntArray,
  private val nPoints: Int,
  private val graphics: SkiaGraphics,
) : () -> Unit {
  override fun invoke() {
    Path().use {
      // Closed traces back to the first point, so the outline is drawn as a loop.
      it.tracePoints(xPoints, yPoints, nPoints, closed = true)
      graphics.paint.mode = PaintMode.STROKE
      graphics.canvas.drawPath(it, graphics.paint)
    }
  }
}
