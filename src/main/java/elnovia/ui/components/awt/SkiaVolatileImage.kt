/*
 * Gives AWT code a VolatileImage whose pixels live in a Skia raster surface of width by height
 * pixels. createGraphics draws into that surface through a SkiaGraphics at density 1, so one unit
 * is one pixel, using the font raster settings it was built with. getSnapshot copies the current
 * pixels out as a BufferedImage. validate always answers IMAGE_OK and contentsLost always false,
 * so callers never redraw it.
 */
package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.ImageCapabilities
import java.awt.image.BufferedImage
import java.awt.image.ImageObserver
import java.awt.image.VolatileImage
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Surface
import org.jetbrains.skiko.toBufferedImage

/**
 * A volatile image backed by a Skia raster [surface], one pixel per unit. Its contents are never
 * lost, and SkiaGraphics draws it straight from the surface.
 */
class SkiaVolatileImage(
  private val width: Int,
  private val height: Int,
  private val fontRasterSettings: FontRasterizationSettings,
) : VolatileImage() {
  /**
   * Allocated once at construction as premultiplied N32 pixels; every graphics and snapshot of
   * this image uses this one surface.
   */
  val surface: Surface = Surface.makeRasterN32Premul(width, height)

  /**
   * Each call wraps the same canvas, so graphics from separate calls draw into the same pixels.
   */
  override fun createGraphics(): Graphics2D = SkiaGraphics(surface.canvas, Density(1f), fontRasterSettings)

  /**
   * The use blocks close the Skia image and bitmap once copied, so only the BufferedImage outlives
   * the call.
   */
  override fun getSnapshot(): BufferedImage =
    surface.makeImageSnapshot().use { image -> Bitmap.makeFromImage(image).use { it.toBufferedImage() } }

  override fun getWidth(): Int = width

  override fun getHeight(): Int = height

  override fun getWidth(observer: ImageObserver?): Int = width

  override fun getHeight(observer: ImageObserver?): Int = height

  override fun validate(gc: GraphicsConfiguration?): Int = IMAGE_OK

  override fun contentsLost(): Boolean = false

  /**
   * Reports no acceleration.
   */
  override fun getCapabilities(): ImageCapabilities = ImageCapabilities(false)

  /**
   * The image defines no properties, whatever name is asked.
   */
  override fun getProperty(name: String?, observer: ImageObserver?): Any = UndefinedProperty
}
