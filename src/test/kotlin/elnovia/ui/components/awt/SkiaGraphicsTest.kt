package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import kotlin.test.assertEquals
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Test

class SkiaGraphicsTest {
  /** Runs [draw] on AWT's own Graphics2D and on a SkiaGraphics, each on a white 100x100 image. */
  private fun drawBoth(draw: Graphics2D.() -> Unit): Pair<BufferedImage, Bitmap> {
    val awt = BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB)
    awt.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 100, 100); draw(); dispose() }
    val surface = Surface.makeRasterN32Premul(100, 100)
    surface.canvas.clear(Color.WHITE.rgb)
    SkiaGraphics(surface.canvas, Density(1f), FontRasterizationSettings.PlatformDefault).apply { draw(); dispose() }
    return awt to Bitmap.makeFromImage(surface.makeImageSnapshot())
  }

  private fun assertSamePixels(images: Pair<BufferedImage, Bitmap>, vararg points: Pair<Int, Int>) {
    for ((x, y) in points) {
      assertEquals(images.first.getRGB(x, y), images.second.getColor(x, y), "pixel ($x, $y)")
    }
  }

  @Test
  fun `draws what AWT draws`() {
    val images = drawBoth {
      color = Color.RED
      fillRect(10, 10, 30, 20)
      color = Color.BLUE
      fillOval(60, 60, 30, 30)
    }
    assertSamePixels(images, 20 to 20, 5 to 5, 45 to 20, 75 to 75, 62 to 62)
  }
}
