package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing

import fleet.compose.theme.text.FontRasterSettingsFleetDefaults

import java.awt.RenderingHints
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.font.GlyphVector
import java.awt.geom.PathIterator
import java.awt.geom.Point2D

import org.jetbrains.skia.Path
import org.jetbrains.skia.PathFillMode
import org.jetbrains.skia.PixelGeometry
import org.jetbrains.skia.Point

import sun.awt.SunToolkit
import sun.font.FontUtilities

internal fun Path.traceShape(shape: Shape) {
  // Clears any earlier contents so the path holds only this shape.
  reset()
  val pathIterator = shape.getPathIterator(null)
  // Six floats fit the largest segment, a cubic with three points.
  val coords = FloatArray(6)
  while (!pathIterator.isDone) {
    when (pathIterator.currentSegment(coords)) {
      PathIterator.SEG_MOVETO -> moveTo(Point(coords[0], coords[1]))
      PathIterator.SEG_LINETO -> lineTo(Point(coords[0], coords[1]))
      PathIterator.SEG_QUADTO -> quadTo(coords[0], coords[1], coords[2], coords[3])
      PathIterator.SEG_CUBICTO -> cubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5])
      PathIterator.SEG_CLOSE -> closePath()
    }
    pathIterator.next()
  }
  // Winding rule is copied after tracing so self-overlapping shapes fill as AWT would. Any unknown
  // rule falls back to even-odd with a warning.
  fillMode = when (pathIterator.windingRule) {
    PathIterator.WIND_EVEN_ODD -> PathFillMode.EVEN_ODD
    PathIterator.WIND_NON_ZERO -> PathFillMode.WINDING
    else -> PathFillMode.EVEN_ODD.also {
      SkiaGraphics.logger.warn { "Unexpected winding rule: ${pathIterator.windingRule}; falling back to $it" }
    }
  }
}

internal fun Path.tracePoints(xPoints: IntArray, yPoints: IntArray, nPoints: Int, closed: Boolean) {
  // At least one point is needed; an empty array throws here. Only the first nPoints entries are
  // read.
  moveTo(xPoints[0].toFloat(), yPoints[0].toFloat())
  for (i in 1 until nPoints) {
    lineTo(xPoints[i].toFloat(), yPoints[i].toFloat())
  }
  if (closed) {
    // Goes back to the start before closing so the last edge is drawn explicitly.
    lineTo(xPoints[0].toFloat(), yPoints[0].toFloat())
    closePath()
  }
}

internal fun Point2D.toSkijaPoint(): Point = Point(x.toFloat(), y.toFloat())

fun FontRasterizationSettings.toFontRenderContext(): FontRenderContext =
  FontRenderContext(
    /* tx = */ null,
    /* aaHint = */
    when (smoothing) {
      FontSmoothing.None -> RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
      FontSmoothing.AntiAlias -> RenderingHints.VALUE_TEXT_ANTIALIAS_ON
      // Subpixel smoothing picks the LCD hint matching the desktop's subpixel order, and plain
      // antialiasing when the order is unknown.
      FontSmoothing.SubpixelAntiAlias -> when (getPixelGeometry()) {
        PixelGeometry.BGR_H -> RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR
        PixelGeometry.BGR_V -> RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR
        PixelGeometry.RGB_H -> RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB
        PixelGeometry.RGB_V -> RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB
        PixelGeometry.UNKNOWN -> RenderingHints.VALUE_TEXT_ANTIALIAS_ON
      }
    },
    /* fmHint = */ when (subpixelPositioning) {
      false -> RenderingHints.VALUE_FRACTIONALMETRICS_OFF
      true -> RenderingHints.VALUE_FRACTIONALMETRICS_ON
    }
  )

/**
 * Pixel geometry derived from the desktop's text antialiasing hint.
 */
private fun getPixelGeometry(): PixelGeometry =
  when (SunToolkit.getDesktopFontHints()?.get(RenderingHints.KEY_TEXT_ANTIALIASING)) {
    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR -> PixelGeometry.BGR_H
    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB -> PixelGeometry.RGB_H
    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR -> PixelGeometry.BGR_V
    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB -> PixelGeometry.RGB_V
    else -> PixelGeometry.UNKNOWN
  }

/**
 * Derive [FontRasterizationSettings] from [GlyphVector]'s [FontRenderContext].
 * Unspecified properties fall back to [FontRasterSettingsFleetDefaults.defaultForCurrentPlatform].
 */
internal fun GlyphVector.getFontRasterSettings(): FontRasterizationSettings {
  val fleetDefaults = FontRasterSettingsFleetDefaults.defaultForCurrentPlatform()
  return FontRasterizationSettings(
    subpixelPositioning = when (fontRenderContext.fractionalMetricsHint) {
      RenderingHints.VALUE_FRACTIONALMETRICS_OFF -> false
      RenderingHints.VALUE_FRACTIONALMETRICS_ON -> true
      else -> fleetDefaults.subpixelPositioning
    },
    smoothing = when (fontRenderContext.antiAliasingHint) {
      RenderingHints.VALUE_TEXT_ANTIALIAS_OFF -> FontSmoothing.None
      RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,
      RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB,
      RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR,
      RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB -> FontSmoothing.SubpixelAntiAlias
      // GASP asks the font whether this point size gets antialiasing. If it does, the platform
      // smoothing is used unless that is None, in which case subpixel antialiasing is used
      // instead.
      RenderingHints.VALUE_TEXT_ANTIALIAS_GASP ->
        if (FontUtilities.getFont2D(font).useAAForPtSize(font.size)) {
          fleetDefaults.smoothing.takeUnless { it == FontSmoothing.None }
            ?: FontSmoothing.SubpixelAntiAlias
        } else {
          FontSmoothing.None
        }
      RenderingHints.VALUE_TEXT_ANTIALIAS_ON -> FontSmoothing.AntiAlias
      else -> fleetDefaults.smoothing
    },
    hinting = fleetDefaults.hinting,
    autoHintingForced = fleetDefaults.autoHintingForced,
  )
}
