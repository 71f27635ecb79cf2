/*
 * Checks SkiaGraphics against AWT's own Graphics2D. drawBoth runs one drawing block on a white
 * 100x100 BufferedImage and on a white 100x100 Skia surface. assertSamePixels then compares chosen
 * pixels exactly, and inked compares only whether an area holds any ink. Points are chosen inside
 * or outside the shapes drawn. The cases cover fills and strokes of shapes, transforms and their
 * getter and setter round trip, clips kept across create, images including a volatile one,
 * composites, gradients, dashes, clearRect, and text placed at its baseline.
 */
package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.Polygon
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import kotlin.test.assertEquals
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Test

class SkiaGraphicsTest {
  /** Runs [draw] on AWT's own Graphics2D and on a SkiaGraphics, each on a white 100x100 image. */
  private fun drawBoth(draw: Graphics2D.() -> Unit): Pair<BufferedImage, Bitmap> {
    // ARGB, so getRGB gives colours in the same int form as Bitmap.getColor and the two compare
    // directly.
    val awt = BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB)
    awt.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 100, 100); draw(); dispose() }
    val surface = Surface.makeRasterN32Premul(100, 100)
    // Matches the white fill on the AWT side, so untouched pixels are equal.
    surface.canvas.clear(Color.WHITE.rgb)
    // Density 1, so one unit is one pixel, as on the AWT image.
    SkiaGraphics(surface.canvas, Density(1f), FontRasterizationSettings.PlatformDefault).apply { draw(); dispose() }
    // The snapshot is taken after dispose, once all drawing has been issued.
    return awt to Bitmap.makeFromImage(surface.makeImageSnapshot())
  }

  private fun assertSamePixels(images: Pair<BufferedImage, Bitmap>, vararg points: Pair<Int, Int>) {
    for ((x, y) in points) {
      assertEquals(images.first.getRGB(x, y), images.second.getColor(x, y), "pixel ($x, $y)")
    }
  }

  /** Whether AWT's and Skia's image each have a non-white pixel in [x0, x1) x [y0, y1). */
  private fun Pair<BufferedImage, Bitmap>.inked(x0: Int, y0: Int, x1: Int, y1: Int): List<Boolean> =
    listOf({ x: Int, y: Int -> first.getRGB(x, y) }, { x: Int, y: Int -> second.getColor(x, y) }).map { rgb ->
      (x0 until x1).any { x -> (y0 until y1).any { y -> rgb(x, y) != Color.WHITE.rgb } }
    }

  @Test
  fun `draws what AWT draws`() {
    val images = drawBoth {
      color = Color.RED
      fillRect(10, 10, 30, 20)
      color = Color.BLUE
      fillOval(60, 60, 30, 30)
    }
    // The red rectangle covers 10..40 by 10..30, so (20,20) is red and (5,5) and (45,20) are
    // white; (62,62) lies in the oval's bounding box but 18.4 pixels from its centre (75,75),
    // beyond the radius of 15, so it stays white.
    assertSamePixels(images, 20 to 20, 5 to 5, 45 to 20, 75 to 75, 62 to 62)
  }

  @Test
  fun `shapes, polygons, round rects, ovals and arcs`() {
    val shapes = drawBoth {
      color = Color.RED
      stroke = BasicStroke(4f)
      // The filled triangle holds (15,15), but not (35,35), where x + y = 70 is beyond its
      // hypotenuse x + y = 50.
      fill(Polygon(intArrayOf(10, 40, 10), intArrayOf(10, 10, 40), 3))
      // drawPolygon closes the shape, so (70,30), on the closing edge x + y = 100, is stroked,
      // while (60,20) inside stays white.
      drawPolygon(intArrayOf(50, 90, 50), intArrayOf(10, 10, 50), 3)
      // An open polyline: (25,60) and (40,75) lie on its two segments, and (25,75) stays white
      // because nothing closes it.
      drawPolyline(intArrayOf(10, 40, 40), intArrayOf(60, 60, 90), 3)
      // (85,65) lies above the diagonal from (60,60) to (90,90) and is filled; (65,85) lies below
      // it.
      fillPolygon(intArrayOf(60, 90, 90), intArrayOf(60, 60, 90), 3)
    }
    assertSamePixels(
      shapes, 15 to 15, 35 to 35, 70 to 10, 70 to 30, 50 to 30, 60 to 20,
      25 to 60, 40 to 75, 25 to 75, 85 to 65, 65 to 85,
    )
    val curves = drawBoth {
      color = Color.BLUE
      stroke = BasicStroke(4f)
      // Spans 10..50 by 10..40; the rounded corner leaves (11,11) white while (30,12) and (30,25)
      // are filled.
      fillRoundRect(10, 10, 40, 30, 20, 20)
      // Only the outline: (75,10) on the top edge is drawn, (75,25) inside and (59,9) beyond the
      // corner stay white.
      drawRoundRect(60, 10, 30, 30, 20, 20)
      // Arcs go counterclockwise from three o'clock, so 0 to 90 degrees is the upper right quarter
      // around (30,70) with radius 20: (44,55) is on it, and (15,55) and (44,84) are not.
      drawArc(10, 50, 40, 40, 0, 90)
      // The pie around (70,70) fills (75,62) in its upper right quarter, but not (60,60) or
      // (80,80).
      fillArc(50, 50, 40, 40, 0, 90)
    }
    assertSamePixels(
      curves, 30 to 25, 11 to 11, 30 to 12, 75 to 10, 59 to 9, 75 to 25,
      44 to 55, 15 to 55, 44 to 84, 75 to 62, 60 to 60, 80 to 80,
    )
    val ovals = drawBoth {
      color = Color.RED
      stroke = BasicStroke(4f)
      // The outline passes (30,10) and leaves the centre (30,30) white; the Ellipse2D takes the
      // general shape path.
      drawOval(10, 10, 40, 40)
      draw(Ellipse2D.Double(50.0, 50.0, 40.0, 40.0))
    }
    assertSamePixels(ovals, 30 to 10, 30 to 30, 70 to 50, 70 to 70)
  }

  @Test
  fun `transforms, their round trip and create`() {
    val transforms = mutableListOf<AffineTransform>()
    val images = drawBoth {
      color = Color.RED
      translate(10, 20)
      scale(2.0, 2.0)
      // After translate and scale, this rectangle covers 10..30 by 20..40: (20,30) is red, while
      // (8,30) and (35,30) are white.
      fillRect(0, 0, 10, 10)
      // Unit points now map (x, y) to (-y, x), then scale by 2, then shift by (10,20).
      rotate(Math.PI / 2)
      transforms += transform
      // The transform read back and set again must change nothing, and the two must compare equal.
      transform = transform
      // x 5..15, y -20..-15 becomes (15..20, 5..15), then (30..40, 10..30), then 40..50 by 30..50,
      // holding (45,40); the blue copy from y -40..-35 lands at 80..90 by 30..50, holding (85,40).
      fillRect(5, -20, 10, 5)
      (create() as Graphics2D).apply { color = Color.BLUE; fillRect(5, -40, 10, 5); dispose() }
    }
    assertSamePixels(images, 20 to 30, 35 to 30, 8 to 30, 45 to 40, 45 to 25, 85 to 40, 85 to 25)
    assertEquals(transforms[0], transforms[1])
  }

  @Test
  fun `rectangle and shape clips, kept by create`() {
    val images = drawBoth {
      color = Color.RED
      // The clips intersect in device space: this rectangle, the circle of radius 40 around
      // (50,50), and the half x ≥ 50.
      clipRect(10, 10, 80, 80)
      translate(50, 50)
      clip(Ellipse2D.Double(-40.0, -40.0, 80.0, 80.0))
      clip(Rectangle2D.Double(0.0, -50.0, 50.0, 100.0))
      fillRect(-50, -50, 100, 100)
      (create() as Graphics2D).apply { color = Color.BLUE; fillRect(-50, -50, 100, 100); dispose() }
      translate(-50, -50)
      color = Color.GREEN
      // After translating back, the clip stays where it was: (70,70), 28 pixels from the centre,
      // turns green, while (30,70) on the left half stays white.
      fillRect(50, 50, 50, 50)
    }
    // (88,12) sits inside the rectangle clips but 54 pixels from the centre, outside the circle,
    // so it stays white.
    assertSamePixels(images, 70 to 40, 30 to 50, 88 to 12, 5 to 50, 70 to 70, 30 to 70)
  }

  @Test
  fun `setClip replaces a shape clip`() {
    // Two ways to drop the ellipse: setting the saved clip back, or setClip to the full image.
    for (reset in listOf<Graphics2D.(Shape) -> Unit>({ clip = it }, { setClip(0, 0, 100, 100) })) {
      val images = drawBoth {
        color = Color.RED
        clipRect(0, 0, 100, 100)
        val saved = clip
        clip(Ellipse2D.Double(30.0, 30.0, 40.0, 40.0))
        // Only the circle inside 30..70 is filled: (50,50) is red, (25,25) white.
        fillRect(20, 20, 60, 60)
        reset(saved)
        // (10,90) lies outside the ellipse, so it turns red only if the reset took effect.
        fillRect(0, 80, 20, 20)
      }
      assertSamePixels(images, 50 to 50, 25 to 25, 10 to 90)
    }
  }

  @Test
  fun `images, scaled and volatile`() {
    val image = BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)
    // Left half red, right half blue.
    image.createGraphics().apply { color = Color.RED; fillRect(0, 0, 5, 10); color = Color.BLUE; fillRect(5, 0, 5, 10); dispose() }
    val images = drawBoth {
      // Unscaled at (10,10): (12,15) is red and (17,15) blue.
      drawImage(image, 10, 10, null)
      // Stretched to 40x20 from x = 30, so the colours split at x = 50: (40,20) red, (60,20) blue.
      drawImage(image, 30, 10, 40, 20, null)
      // The image is opaque, so the white background colour shows nowhere.
      drawImage(image, 30, 40, 40, 20, Color.WHITE, null)
      // Each side makes its own volatile image from its device configuration.
      val volatile = deviceConfiguration.createCompatibleVolatileImage(10, 10)
      volatile.createGraphics().apply { color = Color.GREEN; fillRect(0, 0, 10, 10); dispose() }
      // A 10x10 green image scaled to cover 10..30 by 70..90: (20,80) and (28,88) are green,
      // (35,80) white.
      drawImage(volatile, 10, 70, 20, 20, null)
    }
    assertSamePixels(images, 12 to 15, 17 to 15, 40 to 20, 60 to 20, 40 to 50, 60 to 50, 20 to 80, 28 to 88, 35 to 80)
  }

  @Test
  fun `composite, gradient, dashes and background`() {
    val composites = mutableListOf<Composite>()
    val images = drawBoth {
      // Src writes the half-transparent red as is instead of blending it over the white below.
      composite = AlphaComposite.Src
      composites += composite
      color = Color(255, 0, 0, 128)
      fillRect(40, 0, 20, 20)
      composite = AlphaComposite.SrcOver
      // The gradient runs from red at x = 70 to blue at x = 90 and pads outside that span, so
      // (65,10) is red and (95,10) blue.
      paint = LinearGradientPaint(70f, 0f, 90f, 0f, floatArrayOf(0f, 1f), arrayOf(Color.RED, Color.BLUE))
      fillRect(60, 0, 40, 20)
      color = Color.BLACK
      // A 4-pixel dash pattern of 10 on and 10 off with butt caps: (5,40) and (25,40) are inked,
      // (15,40) falls in a gap.
      stroke = BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(10f, 10f), 0f)
      drawLine(0, 40, 100, 40)
      fillRect(0, 50, 100, 50)
      background = Color.GREEN
      // clearRect fills with the background colour, so (25,75) turns green while (50,75) and
      // (25,55) stay black.
      clearRect(10, 60, 30, 30)
    }
    // Reading the composite back gives an equal object to the one set.
    assertEquals(composites[0], composites[1])
    assertSamePixels(images, 50 to 10, 65 to 10, 95 to 10, 5 to 40, 15 to 40, 25 to 40, 25 to 75, 50 to 75, 25 to 55)
  }

  @Test
  fun `strings and glyph vectors paint at the baseline`() {
    val images = drawBoth {
      color = Color.BLACK
      font = SkiaGraphics.defaultFont.deriveFont(20f)
      // The y of drawString is the baseline, so the letters sit above y = 30.
      drawString("HHH", 20, 30)
      drawGlyphVector(font.createGlyphVector(FontRenderContext(null, true, false), "HHH"), 20f, 80f)
    }
    // Rows 24..28, just above each baseline, hold ink in both images.
    assertEquals(listOf(true, true), images.inked(20, 24, 60, 29))
    assertEquals(listOf(true, true), images.inked(20, 74, 60, 79))
    // Below each baseline, left of x = 15 and in the top 8 rows there must be no ink, so neither
    // renderer draws the text below its baseline or hangs it from its y.
    for (area in listOf(intArrayOf(0, 35, 100, 60), intArrayOf(0, 85, 100, 100), intArrayOf(0, 0, 15, 100), intArrayOf(0, 0, 100, 8))) {
      assertEquals(listOf(false, false), images.inked(area[0], area[1], area[2], area[3]))
    }
  }
}
