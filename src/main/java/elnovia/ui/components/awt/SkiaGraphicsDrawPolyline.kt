package elnovia.ui.components.awt

import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path

private class SkiaGraphicsDrawPolyline(
  private val xPoints: IntArray,
  private val yPoints: IntArray,
  private val nPoints: Int,
  private val graphics: SkiaGraphics,
) : () -> Unit {
  override fun invoke() {
    Path().use {
      // Left open, so no segment joins the last point back to the first.
      it.tracePoints(xPoints, yPoints, nPoints, closed = false)
      graphics.paint.mode = PaintMode.STROKE
      graphics.canvas.drawPath(it, graphics.paint)
    }
  }
}
