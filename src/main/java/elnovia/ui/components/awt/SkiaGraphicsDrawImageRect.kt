package elnovia.ui.components.awt

import org.jetbrains.skia.Rect

private class SkiaGraphicsDrawImageRect(
  private val img: java.awt.Image,
  private val graphics: SkiaGraphics,
  private val sx1: Int,
  private val sy1: Int,
  private val sx2: Int,
  private val sy2: Int,
  private val dx1: Int,
  private val dy1: Int,
  private val dx2: Int,
  private val dy2: Int,
) : () -> Unit {
  override fun invoke() {
    (img as SkiaVolatileImage).surface.makeImageSnapshot().use { surfImg ->
      graphics.canvas.drawImageRect(
        surfImg,
        Rect.makeLTRB(sx1.toFloat(), sy1.toFloat(), sx2.toFloat(), sy2.toFloat()),
        Rect.makeLTRB(dx1.toFloat(), dy1.toFloat(), dx2.toFloat(), dy2.toFloat()),
        null
      )
    }
  }
}
