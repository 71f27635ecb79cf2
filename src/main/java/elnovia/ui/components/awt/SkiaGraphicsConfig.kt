/*
 * Describes a SkiaGraphics drawing target to AWT code that asks for one. Volatile images made from
 * it are Skia-backed SkiaVolatileImages that use the same font raster settings. Pixels use AWT's
 * default RGB color model. The default transform turns user units into pixels by the density. The
 * device and bounds come from the local default screen, not from any Skia surface.
 */
package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density
import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.ImageCapabilities
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel
import java.awt.image.VolatileImage

/**
 * The configuration of a SkiaGraphics: its compatible volatile images are [SkiaVolatileImage]s,
 * and its default transform scales by the density.
 */
class SkiaGraphicsConfig(
  private val density: Density,
  private val fontRasterSettings: FontRasterizationSettings,
) : GraphicsConfiguration() {
  /**
   * Ignores caps and transparency: every request gives a SkiaVolatileImage of exactly width by
   * height pixels.
   */
  override fun createCompatibleVolatileImage(
    width: Int,
    height: Int,
    caps: ImageCapabilities?,
    transparency: Int,
  ): VolatileImage = SkiaVolatileImage(width, height, fontRasterSettings)

  override fun getDevice(): GraphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice

  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()

  override fun getColorModel(transparency: Int): ColorModel = ColorModel.getRGBdefault()

  /**
   * Scales both axes by the density, so at density 2 a 10-unit rectangle covers 20 pixels each
   * way.
   */
  override fun getDefaultTransform(): AffineTransform =
    AffineTransform.getScaleInstance(density.density.toDouble(), density.density.toDouble())

  override fun getNormalizingTransform(): AffineTransform = AffineTransform()

  /**
   * Reports the bounds of the default screen's configuration, not the size of the surface being
   * drawn.
   */
  override fun getBounds(): Rectangle = device.defaultConfiguration.bounds
}
