package elnovia.ui.components.awt

import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path

private class SkiaGraphicsFillPolygon(
  private val xPoints: IntArray,
  private val yPoints: IntArray,
  private val nPoints: Int,
  private val graphics: SkiaGraphics,
) : () -> Unit {
  override fun invoke() {
    Path().use {
      // Closed path, so the fill covers the polygon area.
      it.tracePoints(xPoints, yPoints, nPoints, closed = true)
      graphics.paint.mode = PaintMode.FILL
      graphics.canvas.drawPath(it, graphics.paint)
    }
  }
}
