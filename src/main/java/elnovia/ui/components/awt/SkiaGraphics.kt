@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
/*
 * Implements the AWT Graphics2D drawing API on a Skia canvas, so code written against Graphics2D
 * can paint into a Skia surface. Each instance keeps its own user-space state: a 3×3 transform, a
 * rectangular clip, a fill/stroke Paint, a background Paint and the current font. Every drawing
 * call goes through withPreparedCanvas, which pushes density scaling, the clip and the transform
 * onto the shared canvas, draws, and pops them again, so instances made by create() can share one
 * canvas while holding independent transforms and clips. Setters such as setColor, setPaint,
 * setStroke and setComposite only change the Paint, which later drawing calls read. Shapes,
 * strings, glyph vectors and images become Skia paths, paragraphs, text blobs and image rects,
 * while several AWT operations only log at debug level and return a neutral value.
 */
package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.unit.Density

import fleet.compose.theme.text.FontRasterSettingsFleetDefaults
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.buildParagraph
import fleet.util.logging.KLogger
import fleet.util.logging.logger

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.LinearGradientPaint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.font.FontRenderContext
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.geom.PathIterator
import java.awt.geom.Point2D
import java.awt.image.AbstractMultiResolutionImage
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.IRect
import org.jetbrains.skia.Image
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.PathFillMode
import org.jetbrains.skia.PathOp
import org.jetbrains.skia.PixelGeometry
import org.jetbrains.skia.Point
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.TextBlob
import org.jetbrains.skia.paragraph.TextStyle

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

class SkiaGraphics @JvmOverloads constructor(
    internal val canvas: Canvas,
    private val density: Density,
    private val fontRasterSettings: FontRasterizationSettings,
    private var clipRect: Rect? = null,
    private var clipPath: Path? = null,
    private var matrix: Matrix33 = Matrix33.IDENTITY,
    font: Font = defaultFont,
    private val nestingDepth: Int = 0
) : Graphics2D() {

    /**
     * State shared by every instance: the fallback font and the cache from BufferedImage to Skia
     * image.
     */
    companion object {
        val defaultFont = Font("Inter", Font.PLAIN, 13)
        /**
         * Maps each BufferedImage to the Skia Image that skImage builds from it. BufferedImage
         * does not override equals, so entries are keyed by object identity. Because the cached
         * Image is reused on later draws, pixel changes made to a BufferedImage after its first
         * draw do not show. ConcurrentHashMap lets instances on different threads share the cache.
         */
        val rasterCache: MutableMap<BufferedImage, Image> = ConcurrentHashMap()

        /**
         * Created on first use. Most call sites check isDebugEnabled or isWarnEnabled first, so a
         * message string is built only when it will be written.
         */
        val logger: KLogger by lazy { logger<SkiaGraphics>() }
    }

    /**
     * The single Paint used for all strokes and fills. Drawing methods set its mode just before
     * drawing, and setColor, setPaint, setStroke and setComposite mutate it, so those settings
     * persist across calls until changed. It starts as a white, 1-unit, square-capped stroke.
     */
    internal val paint = Paint().also { paint ->
        paint.strokeWidth = 1f
        paint.color = Color.WHITE.rgb
        paint.strokeCap = PaintStrokeCap.SQUARE
    }

    /**
     * Holds only the color that clearRect clears to; setBackground replaces it.
     */
    private val backgroundPaint = Paint().also { paint ->
        paint.color = 0x01000000
    }

    /**
     * Pairs the AWT font with the Skia font resolved from it. getFont therefore returns the exact
     * instance that was set, and findEquivalentSkiaFont runs only when the font changes.
     */
    private var fontPair: Pair<Font, org.jetbrains.skia.Font> =
        font to findEquivalentSkiaFont(font, fontRasterSettings)

    /**
     * Converts an AWT Rectangle into the initial Skia clip. The transform, font and clip path take
     * their defaults.
     */
    constructor(canvas: Canvas, density: Density, fontRasterSettings: FontRasterizationSettings, clip: Rectangle) :
            this(
                canvas,
                density,
                fontRasterSettings,
                Rect.makeXYWH(clip.x.toFloat(), clip.y.toFloat(), clip.width.toFloat(), clip.height.toFloat())
            )

    /**
     * Wraps every drawing call: it saves the canvas, applies density, this instance's clips and
     * matrix, runs action, then restores. A drawing method that bypassed it would draw in raw
     * canvas coordinates, without density, clip or transform.
     */
    private fun withPreparedCanvas(action: () -> Unit) {
        canvas.save()
        // Density scaling comes first, so the clip and matrix below are in logical units. For
        // example, with density 2 a clip 100 wide covers 200 device pixels.
        canvas.scale(density.density, density.density)
        // The clip is applied before concat(matrix), so clipRect is taken in the space outside
        // this instance's transform, not in the transformed user space.
        clipRect?.let {
            canvas.clipRect(it)
        }
        // clip(Shape) stores clipPath already carried through the matrix it was given under.
        clipPath?.let {
            canvas.clipPath(it)
        }
        canvas.concat(matrix)
        action()
        // Popping the save undoes the scale, clip and matrix. The canvas is left as it was found,
        // so the next call, possibly from another instance sharing the canvas, starts from the
        // same base.
        canvas.restore()
    }

    /**
     * Has an empty body, so the trace messages that the drawing methods pass to it produce no
     * output.
     */
    fun log(text: String) {
    }

    /**
     * Strokes the outline of any Shape. traceShape writes the shape's geometry into a temporary
     * Path, and use closes that Path once it has been drawn.
     */
    override fun draw(s: Shape) {
        log("[+] draw $s")
        return withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            Path().use { path ->
                path.traceShape(s)
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * Transform-based image drawing only writes a debug message and always returns false. The
     * coordinate-based drawImage overloads further down are the ones that draw.
     */
    override fun drawImage(img: java.awt.Image, xform: AffineTransform, obs: ImageObserver): Boolean {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: drawImage($img, $xform, $obs)")
        }
        return false
    }

    override fun drawImage(img: BufferedImage, op: BufferedImageOp, x: Int, y: Int) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: drawImage($img, $op, $x, $y)")
        }
    }

    override fun drawRenderedImage(img: RenderedImage, xform: AffineTransform) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: drawRenderedImage($img, $xform)")
        }
    }

    override fun drawRenderableImage(img: RenderableImage, xform: AffineTransform) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: drawRenderableImage($img, $xform)")
        }
    }

    override fun drawString(str: String, x: Int, y: Int) {
        return drawString(str, x.toFloat(), y.toFloat())
    }

    /**
     * Draws one line of text with its baseline at y, using the current font and the shared paint.
     */
    override fun drawString(str: String, x: Float, y: Float) {
        log("""[+] drawString '$str'""")
        // Read once before entering the canvas block; setFont keeps this Skia font in step with
        // the AWT font, so no lookup happens here.
        val skiaFont = fontPair.second
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            // TextStyle is a native object, and use closes it after the paragraph has been
            // painted.
            TextStyle().use { textStyle ->
                textStyle.fontFamilies = arrayOf(skiaFont.typeface!!.familyName)
                textStyle.fontStyle = skiaFont.typeface!!.fontStyle
                textStyle.fontSize = skiaFont.size
                // The shared paint becomes the text foreground, so the current color, gradient
                // shader and blend mode also apply to the text.
                textStyle.foreground = paint
                val paragraph = buildParagraph(
                    NoriaParagraphStyle.oneLine,
                    null,
                    compatibilityFontCollection,
                    fontRasterSettings
                ) {
                    pushStyle(textStyle)
                    addText(str)
                    popStyle()
                }
                // Infinite width means no wrapping, so the whole string is laid out on the single
                // line that NoriaParagraphStyle.oneLine asks for.
                paragraph.layout(Float.POSITIVE_INFINITY)
                // AWT gives y as the baseline, while a paragraph paints from its top, so
                // subtracting the baseline offset lines them up. For example, y 20 with
                // alphabeticBaseline 12 paints the paragraph's top at 8, which puts its baseline
                // at 20.
                val drawY = y - paragraph.alphabeticBaseline
                paragraph.paint(canvas, x, drawY)
            }
        }
    }

    /**
     * Attributed text is not drawn; these overloads only write a debug message.
     */
    override fun drawString(iterator: AttributedCharacterIterator, x: Int, y: Int) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: drawString($iterator, $x, $y)")
        }
    }

    override fun drawString(iterator: AttributedCharacterIterator, x: Float, y: Float) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: drawString($iterator, $x, $y)")
        }
    }

    /**
     * Draws pre-shaped glyphs at the positions the vector already holds, offset by x and y.
     */
    override fun drawGlyphVector(g: GlyphVector, x: Float, y: Float) {
        log("[+] drawGlyphVector $g")
        // An empty vector draws nothing. Returning here also avoids asking makeFromPos for a blob
        // with no glyphs, since its nullable result is forced with !! below.
        if (g.numGlyphs == 0) {
            return
        }
        // The Skia font comes from the vector's own font and raster settings, not from this
        // graphics object's current font.
        val font = findEquivalentSkiaFont(g.font, g.getFontRasterSettings())
        // AWT glyph codes are ints and Skia's are shorts, so each code is narrowed with toShort.
        val glyphs = ShortArray(g.numGlyphs)
        glyphs.indices.forEach { i ->
            glyphs[i] = g.getGlyphCode(i).toShort()
        }
        // These positions are relative to the vector's origin; drawTextBlob then offsets the whole
        // blob by x and y.
        val positions = Array(glyphs.size) { i ->
            g.getGlyphPosition(i).toSkijaPoint()
        }
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            TextBlob.makeFromPos(glyphs, positions, font)!!.use { blob ->
                canvas.drawTextBlob(blob, x, y, paint)
            }
        }
    }

    /**
     * Fills the interior of any Shape, traced into a temporary Path that use closes after drawing.
     */
    override fun fill(s: Shape) {
        log("[+] fill $s")
        return withPreparedCanvas {
            paint.mode = PaintMode.FILL
            Path().use { path ->
                path.traceShape(s)
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * Always answers false, so no hit is ever reported.
     */
    override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean): Boolean {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: hit($rect, $s, $onStroke)")
        }
        return false
    }

    /**
     * Builds a new SkiaGraphicsConfig on each call from this instance's density and raster
     * settings.
     */
    override fun getDeviceConfiguration(): GraphicsConfiguration {
        log("[+] getDeviceConfiguration")
        return SkiaGraphicsConfig(density, fontRasterSettings)
    }

    /**
     * Translates an AWT composite rule into the blend mode of the shared paint, which every later
     * stroke, fill and text draw uses.
     */
    override fun setComposite(comp: Composite) {
        log("[/] setComposite $comp")
        // AlphaComposite equality compares both the rule and the extra alpha, so only the
        // predefined opaque constants match. For example, AlphaComposite.getInstance(SRC_OVER,
        // 0.5f) reaches the else branch, maps to SRC_OVER, and its alpha is dropped.
        paint.blendMode = when (comp) {
            AlphaComposite.Clear -> BlendMode.CLEAR
            AlphaComposite.Dst -> BlendMode.DST
            AlphaComposite.DstAtop -> BlendMode.DST_ATOP
            AlphaComposite.DstIn -> BlendMode.DST_IN
            AlphaComposite.DstOut -> BlendMode.DST_OUT
            AlphaComposite.DstOver -> BlendMode.DST_OVER
            AlphaComposite.Src -> BlendMode.SRC
            AlphaComposite.SrcAtop -> BlendMode.SRC_ATOP
            AlphaComposite.SrcIn -> BlendMode.SRC_IN
            AlphaComposite.SrcOut -> BlendMode.SRC_OUT
            AlphaComposite.SrcOver -> BlendMode.SRC_OVER
            AlphaComposite.Xor -> BlendMode.XOR
            else -> BlendMode.SRC_OVER.also {
                if (logger.isWarnEnabled) {
                    logger.warn("Unexpected composite mode (blend mode): $comp; falling back to $it")
                }
            }
        }
    }

    /**
     * Accepts plain colors and linear gradients.
     */
    override fun setPaint(paint: java.awt.Paint) {
        if (paint is Color) {
            log("[+] setPaint $paint")
            setColor(paint)
        } else if (paint is LinearGradientPaint) {
            // AWT colors are converted to the packed ARGB ints that Skia's gradient takes. The
            // fractions are passed through unchanged, so the color and stop arrays stay
            // index-aligned.
            val colors = IntArray(paint.colors.size)
            for (i in colors.indices) {
                colors[i] = paint.colors[i].rgb
            }
            val start = paint.startPoint
            val end = paint.endPoint
            log("[+] setPaint $start $end ${Arrays.toString(colors)} ${Arrays.toString(paint.fractions)}")
            // When drawing, the shader takes over from the color. Skia still multiplies in the
            // color's alpha, so that is made opaque; the RGB keeps its old value, and a later
            // setColor clears this shader.
            this.paint.shader = Shader.makeLinearGradient(
                paint.startPoint.x.toFloat(), paint.startPoint.y.toFloat(),
                paint.endPoint.x.toFloat(), paint.endPoint.y.toFloat(),
                colors, paint.fractions
            )
            this.paint.alpha = 255
        } else if (logger.isWarnEnabled) {
            logger.warn("Unexpected paint: $paint")
        }
    }

    /**
     * Copies a BasicStroke's width, cap, join, miter limit and dash pattern into the shared paint.
     * Any other Stroke type leaves the paint unchanged.
     */
    override fun setStroke(s: Stroke) {
        if (s is BasicStroke) {
            log("[+] setStroke $s")
            paint.strokeWidth = s.lineWidth
            // An unknown cap constant falls back to SQUARE with a warning instead of failing; the
            // join below falls back to MITER the same way.
            paint.strokeCap = when (s.endCap) {
                BasicStroke.CAP_BUTT -> PaintStrokeCap.BUTT
                BasicStroke.CAP_ROUND -> PaintStrokeCap.ROUND
                BasicStroke.CAP_SQUARE -> PaintStrokeCap.SQUARE
                else -> PaintStrokeCap.SQUARE.also {
                    if (logger.isWarnEnabled) {
                        logger.warn("Unexpected end cap: ${s.endCap}; falling back to $it")
                    }
                }
            }
            paint.strokeJoin = when (s.lineJoin) {
                BasicStroke.JOIN_MITER -> PaintStrokeJoin.MITER
                BasicStroke.JOIN_ROUND -> PaintStrokeJoin.ROUND
                BasicStroke.JOIN_BEVEL -> PaintStrokeJoin.BEVEL
                else -> PaintStrokeJoin.MITER.also {
                    if (logger.isWarnEnabled) {
                        logger.warn("Unexpected line join (stroke join): ${s.lineJoin}; falling back to $it")
                    }
                }
            }
            paint.strokeMiter = s.miterLimit
            // A null dash array gives a null effect, which removes any dash pattern set by an
            // earlier stroke. Otherwise the dash lengths and phase pass straight through.
            paint.pathEffect = s.dashArray?.let { dashArray ->
                PathEffect.makeDash(dashArray, s.dashPhase)
            }
        } else if (logger.isWarnEnabled) {
            logger.warn("Unexpected stroke: $s")
        }
    }

    /**
     * Rendering hints are not stored: the setters only log at debug level, and every getter
     * returns null.
     */
    override fun setRenderingHint(hintKey: RenderingHints.Key, hintValue: Any?) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: setRenderingHint($hintKey, $hintValue)")
        }
    }

    override fun getRenderingHint(hintKey: RenderingHints.Key): Any? {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: getRenderingHint($hintKey)")
        }
        return null
    }

    override fun setRenderingHints(hints: MutableMap<*, *>?) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: setRenderingHints($hints)")
        }
    }

    override fun addRenderingHints(hints: MutableMap<*, *>?) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: addRenderingHints($hints)")
        }
    }

    override fun getRenderingHints(): RenderingHints? {
        logger.debug("Unimplemented SkiaGraphics method call: getRenderingHint()")
        return null
    }

    override fun translate(x: Int, y: Int) {
        return translate(x.toDouble(), y.toDouble())
    }

    /**
     * makeConcat multiplies the current matrix by the new one on the right, so the new step
     * applies to coordinates before the existing transform, as Graphics2D specifies. For example,
     * after scale(2, 2), translate(10, 0) shifts drawing by 20 units.
     */
    override fun translate(tx: Double, ty: Double) {
        log("[+] translate $tx, $ty")
        matrix = matrix.makeConcat(Matrix33.makeTranslate(tx.toFloat(), ty.toFloat()))
    }

    override fun rotate(theta: Double) {
        return rotate(theta, 0.0, 0.0)
    }

    /**
     * Graphics2D gives theta in radians and makeRotate takes degrees, so π/2 becomes 90. The
     * rotation pivots around (x, y) rather than the origin.
     */
    override fun rotate(theta: Double, x: Double, y: Double) {
        log("[+] rotate")
        val thetaInDegrees = (theta * 180 / Math.PI).toFloat()
        matrix = matrix.makeConcat(Matrix33.makeRotate(thetaInDegrees, Point(x.toFloat(), y.toFloat())))
    }

    /**
     * Post-concatenated like translate, so later drawing coordinates are scaled before the earlier
     * transform applies.
     */
    override fun scale(sx: Double, sy: Double) {
        log("[+] scale")
        matrix = matrix.makeConcat(Matrix33.makeScale(sx.toFloat(), sy.toFloat()))
    }

    override fun shear(shx: Double, shy: Double) {
        log("[+] shear")
        matrix = matrix.makeConcat(Matrix33.makeSkew(shx.toFloat(), shy.toFloat()))
    }

    /**
     * Places the six AffineTransform components into a row-major 3×3 matrix with the affine bottom
     * row (0, 0, 1), then post-concatenates it like translate.
     */
    override fun transform(Tx: AffineTransform) {
        log("[+] transform")
        val matrix33 = Matrix33(
            Tx.scaleX.toFloat(), Tx.shearX.toFloat(), Tx.translateX.toFloat(),
            Tx.shearY.toFloat(), Tx.scaleY.toFloat(), Tx.translateY.toFloat(),
            0.0f, 0.0f, 1.0f
        )
        this.matrix = this.matrix.makeConcat(matrix33)
    }

    /**
     * Replaces the whole matrix and discards every earlier translate, scale or transform on this
     * instance. Density scaling is not affected, because withPreparedCanvas applies it separately.
     */
    override fun setTransform(Tx: AffineTransform) {
        log("[+] setTransform")
        matrix = Matrix33(
            Tx.scaleX.toFloat(), Tx.shearX.toFloat(), Tx.translateX.toFloat(),
            Tx.shearY.toFloat(), Tx.scaleY.toFloat(), Tx.translateY.toFloat(),
            0.0f, 0.0f, 1.0f
        )
    }

    /**
     * Builds an AffineTransform from the row-major mat, which AffineTransform takes column by column
     * as (m00, m10, m01, m11, m02, m12): mat indices 0, 3, 1, 4, 2, 5.
     */
    override fun getTransform(): AffineTransform {
        log("[+] getTransform")
        return AffineTransform(
            matrix.mat[0].toDouble(),
            matrix.mat[3].toDouble(),
            matrix.mat[1].toDouble(),
            matrix.mat[4].toDouble(),
            matrix.mat[2].toDouble(),
            matrix.mat[5].toDouble()
        )
    }

    /**
     * Returns null rather than the current color or gradient.
     */
    override fun getPaint(): java.awt.Paint?  {
        logger.debug("Unimplemented SkiaGraphics method call: getPaint()")
        return null
    }

    /**
     * The reverse of setComposite: each supported blend mode maps back to its predefined
     * AlphaComposite, and any other mode reports SrcOver with a warning.
     */
    override fun getComposite(): Composite? {
        log("[+] getComposite")
        return when (paint.blendMode) {
            BlendMode.CLEAR -> AlphaComposite.Clear
            BlendMode.DST -> AlphaComposite.Dst
            BlendMode.DST_ATOP -> AlphaComposite.DstAtop
            BlendMode.DST_IN -> AlphaComposite.DstIn
            BlendMode.DST_OUT -> AlphaComposite.DstOut
            BlendMode.DST_OVER -> AlphaComposite.DstOver
            BlendMode.SRC -> AlphaComposite.Src
            BlendMode.SRC_ATOP -> AlphaComposite.SrcAtop
            BlendMode.SRC_IN -> AlphaComposite.SrcIn
            BlendMode.SRC_OUT -> AlphaComposite.SrcOut
            BlendMode.SRC_OVER -> AlphaComposite.SrcOver
            BlendMode.XOR -> AlphaComposite.Xor
            else -> AlphaComposite.SrcOver.also {
                if (logger.isWarnEnabled) {
                    logger.warn("Unexpected blend mode: ${paint.blendMode}; falling back to $it")
                }
            }
        }
    }

    /**
     * Clearing the shader leaves only the plain color, which is all clearRect reads.
     */
    override fun setBackground(color: Color) {
        log("[+] setBackground $color")
        backgroundPaint.color = color.rgb
        backgroundPaint.shader = null
    }

    override fun getBackground(): Color {
        log("[+] getBackground")
        // Color(Int) treats the value as opaque RGB, so any alpha in the stored color is not
        // returned.
        return Color(backgroundPaint.color)
    }

    override fun getStroke(): Stroke?  {
        logger.debug("Unimplemented SkiaGraphics method call: getStroke()")
        return null
    }

    /**
     * Narrows the clip by a shape. Rectangles and other shapes are kept in separate fields.
     */
    override fun clip(s: Shape) {
        log("[+] clip $s")
        // Rectangles are intersected with the rectangular clip. For example, a current clip of
        // (0,0)-(100,100) and a new one of (50,50)-(150,150) give (50,50)-(100,100). If the two do
        // not overlap, intersect gives null and the new rectangle becomes the clip.
        if (s is Rectangle) {
            val newRect =
                Rect.makeXYWH(s.x.toFloat(), s.y.toFloat(), s.width.toFloat(), s.height.toFloat())
            val currentRect = clipRect
            clipRect = when (currentRect) {
                null -> newRect
                else -> currentRect.intersect(newRect) ?: newRect
            }
        } else {
            // Other shapes are tracked in clipPath, carried through the current matrix, since
            // withPreparedCanvas applies clipPath outside the matrix; later transforms leave it
            // where it was given. The first is stored as traced; each later one is intersected
            // with it into a new combined path, and the previous path is closed.
            val currentPath = clipPath
            val path = when (currentPath) {
                null -> Path().also {
                    it.traceShape(s)
                    it.transform(matrix)
                }
                else -> Path().use { newPath ->
                    newPath.traceShape(s)
                    newPath.transform(matrix)
                    Path.makeCombining(currentPath, newPath, PathOp.INTERSECT).also {
                        currentPath.close()
                    }
                }
            }
            clipPath = path
        }
    }

    override fun getFontRenderContext(): FontRenderContext?  {
        logger.debug("Unimplemented SkiaGraphics method call: getFontRenderContext()")
        return null
    }

    /**
     * The child receives the current transform, clip, font and nestingDepth + 1. This class only
     * ever replaces matrix and clipRect with new objects and never mutates them, so later
     * transforms and rectangle clips on either side stay independent. The child gets its own copy
     * of clipPath, since clip and dispose close the path they hold. The child builds its own
     * Paint, so color, stroke and composite start from the defaults rather than copying this
     * instance's.
     */
    override fun create(): Graphics {
        log("[+] create")
        val clipPathCopy = clipPath?.let { Path().apply { addPath(it); fillMode = it.fillMode } }
        return SkiaGraphics(canvas, density, fontRasterSettings, clipRect, clipPathCopy, matrix, font, nestingDepth + 1)
    }

    override fun getColor(): Color {
        log("[+] getColor")
        // Color(Int) ignores the alpha of the packed paint color, so the returned color is always
        // opaque.
        return Color(paint.color)
    }

    /**
     * A null color falls back to white. The shader is cleared so that a gradient set by setPaint
     * no longer overrides the color.
     */
    override fun setColor(c: Color?) {
        log("[+] setColor $c")
        paint.color = (c ?: Color.WHITE).rgb
        paint.shader = null
    }

    override fun setPaintMode() {
        logger.debug("Unimplemented SkiaGraphics method call: setPaintMode()")
    }

    override fun setXORMode(c1: Color) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: setXORMode($c1)")
        }
    }

    override fun getFont(): Font {
        log("[+] getFont")
        return fontPair.first
    }

    /**
     * The identity check skips re-resolving when the same Font instance is set again. An equal but
     * distinct Font is resolved anew.
     */
    override fun setFont(font: Font) {
        log("[+] setFont $font")
        if (fontPair.first !== font) {
            fontPair = font to findEquivalentSkiaFont(font, fontRasterSettings)
        }
    }

    override fun getFontMetrics(f: Font): FontMetrics?  {
        logger.debug("Unimplemented SkiaGraphics method call: getFontMetrics()")
        return null
    }

    /**
     * Float edges are truncated by toInt, so left 10.7 and width 5.9 give x 10 and width 5.
     * Returns null when no rectangular clip is set, and clipPath is not reflected here.
     */
    override fun getClipBounds(): Rectangle? {
        val clip = clipRect?.let {
            Rectangle(it.left.toInt(), it.top.toInt(), it.width.toInt(), it.height.toInt())
        }
        log("[+] getClipBounds => $clip")
        return clip
    }

    /**
     * Uses the same rule as clip(Rectangle): the overlap of both rectangles, or the new rectangle
     * when they do not overlap.
     */
    override fun clipRect(x: Int, y: Int, width: Int, height: Int) {
        log("[+] clipRect $x, $y, $width, $height")
        val newRect = Rect.makeXYWH(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())
        val currentRect = clipRect
        clipRect = when (currentRect) {
            null -> newRect
            else -> currentRect.intersect(newRect) ?: newRect
        }
    }

    /**
     * Replaces the whole clip with the rectangle, without intersecting it with the current one;
     * a shape clip is dropped.
     */
    override fun setClip(x: Int, y: Int, width: Int, height: Int) {
        log("[+] setClip $x, $y, $width, $height")
        clipRect = Rect.makeXYWH(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())
        clipPath?.close()
        clipPath = null
    }

    /**
     * Returns the same Rectangle as getClipBounds, or null when no rectangular clip is set.
     */
    override fun getClip(): Shape? {
        log("[+] getClip => ${clipBounds}")
        return clipBounds
    }

    /**
     * Only Rectangle clips are applied; a Rectangle replaces the whole clip, and a shape clip is
     * dropped. Any other shape leaves the clip as it was and logs a warning.
     */
    override fun setClip(clip: Shape) {
        if (clip is Rectangle) {
            setClip(clip.x, clip.y, clip.width, clip.height)
        } else if (logger.isWarnEnabled) {
            logger.warn("Unsupported clip shape: $clip")
        }
    }

    override fun copyArea(x: Int, y: Int, width: Int, height: Int, dx: Int, dy: Int) {
        if (logger.isDebugEnabled) {
            logger.debug("Unimplemented SkiaGraphics method call: copyArea($x, $y, $width, $height, $dx, $dy)")
        }
    }

    /**
     * Stroked with the shared paint, so the width, cap, dash and color from setStroke and setColor
     * apply.
     */
    override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) {
        log("""[+] drawLine $x1, $y1 -> $x2, $y2""")
        withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            canvas.drawLine(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), paint)
        }
    }

    /**
     * Filled with the shared paint, so a gradient from setPaint and the composite from
     * setComposite also apply here.
     */
    override fun fillRect(x: Int, y: Int, width: Int, height: Int) {
        log("[+] fillRect $x, $y, $width, $height")
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            canvas.drawRect(Rect.makeXYWH(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()), paint)
        }
    }

    /**
     * The extra clip confines Canvas.clear to this rectangle. clear writes the background color
     * directly, ignoring the blend mode and the paint, and the restore in withPreparedCanvas
     * removes the clip afterwards.
     */
    override fun clearRect(x: Int, y: Int, width: Int, height: Int) {
        log("[+] clearRect $x, $y, $width, $height")
        withPreparedCanvas {
            canvas.clipRect(Rect.makeXYWH(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()))
            canvas.clear(backgroundPaint.color)
        }
    }

    /**
     * AWT arc sizes are diameters and Skia takes radii, so each is halved. Dividing by 2.0 keeps
     * odd sizes exact, so arcWidth 7 gives rx 3.5. All four corners share the same radii.
     */
    override fun drawRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) {
        log("[+] drawRoundRect")
        val rx = (arcWidth / 2.0).toFloat()
        val ry = (arcHeight / 2.0).toFloat()
        withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            canvas.drawRRect(
                RRect.makeNinePatchXYWH(
                    x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(),
                    rx, ry, rx, ry
                ), paint
            )
        }
    }

    /**
     * Same radius derivation as drawRoundRect, with the shape filled instead of stroked.
     */
    override fun fillRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) {
        log("[+] fillRoundRect")
        val rx = (arcWidth / 2.0).toFloat()
        val ry = (arcHeight / 2.0).toFloat()
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            canvas.drawRRect(
                RRect.makeNinePatchXYWH(
                    x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(),
                    rx, ry, rx, ry
                ), paint
            )
        }
    }

    /**
     * The oval is inscribed in the rectangle given by x, y, width and height.
     */
    override fun drawOval(x: Int, y: Int, width: Int, height: Int) {
        log("[+] drawOval")
        withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            canvas.drawOval(Rect.makeXYWH(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()), paint)
        }
    }

    override fun fillOval(x: Int, y: Int, width: Int, height: Int) {
        log("[+] fillOval")
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            canvas.drawOval(Rect.makeXYWH(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()), paint)
        }
    }

    /**
     * Skia takes the oval's right and bottom edges, and its angles run clockwise where AWT's run
     * counter-clockwise, so both angles are negated. The arc is open (includeCenter false).
     */
    override fun drawArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) {
        log("[+] drawArc")
        withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            canvas.drawArc(
                x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(),
                -startAngle.toFloat(), -arcAngle.toFloat(), false, paint
            )
        }
    }

    /**
     * Same edges and angles as drawArc, filled as a pie (includeCenter true), as AWT fills it.
     */
    override fun fillArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) {
        log("[+] fillArc")
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            canvas.drawArc(
                x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(),
                -startAngle.toFloat(), -arcAngle.toFloat(), true, paint
            )
        }
    }

    /**
     * The first point starts the path and each following point adds a segment. nPoints 0 gives an
     * empty path and draws nothing, and an nPoints larger than either array throws.
     */
    override fun drawPolyline(xPoints: IntArray, yPoints: IntArray, nPoints: Int) {
        val xs = Arrays.toString(xPoints)
        val ys = Arrays.toString(yPoints)
        log("[+] drawPolyline $xs $ys $nPoints")
        withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            Path().use { path ->
                for (i in 0 until nPoints) {
                    if (i == 0) {
                        path.moveTo(xPoints[i].toFloat(), yPoints[i].toFloat())
                    } else {
                        path.lineTo(xPoints[i].toFloat(), yPoints[i].toFloat())
                    }
                }
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * closePath adds the segment back to the first point, which is what separates this from
     * drawPolyline.
     */
    override fun drawPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) {
        val xs = Arrays.toString(xPoints)
        val ys = Arrays.toString(yPoints)
        log("[+] drawPolygon $xs $ys $nPoints")
        withPreparedCanvas {
            paint.mode = PaintMode.STROKE
            Path().use { path ->
                for (i in 0 until nPoints) {
                    if (i == 0) {
                        path.moveTo(xPoints[i].toFloat(), yPoints[i].toFloat())
                    } else {
                        path.lineTo(xPoints[i].toFloat(), yPoints[i].toFloat())
                    }
                }
                path.closePath()
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * Builds the same closed outline as drawPolygon, then fills it instead of stroking it.
     */
    override fun fillPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) {
        val xs = Arrays.toString(xPoints)
        val ys = Arrays.toString(yPoints)
        log("[+] fillPolygon $xs $ys $nPoints")
        withPreparedCanvas {
            paint.mode = PaintMode.FILL
            Path().use { path ->
                for (i in 0 until nPoints) {
                    if (i == 0) {
                        path.moveTo(xPoints[i].toFloat(), yPoints[i].toFloat())
                    } else {
                        path.lineTo(xPoints[i].toFloat(), yPoints[i].toFloat())
                    }
                }
                path.closePath()
                canvas.drawPath(path, paint)
            }
        }
    }

    // The following methods related to images are wrappers for drawImage.

    override fun drawImage(img: java.awt.Image, x: Int, y: Int, observer: ImageObserver?): Boolean {
        // The size comes from the image itself through getWidth(null) and getHeight(null), and no
        // background color is passed.
        return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), null, observer)
    }

    /**
     * Turns the size into a destination corner pair and scales the whole image into it. For
     * example, a 4×2 image at x 10, y 5, width 20, height 8 gives destination (10,5)-(30,13) and
     * source (0,0)-(4,2).
     */
    override fun drawImage(img: java.awt.Image, x: Int, y: Int, width: Int, height: Int, observer: ImageObserver?): Boolean {
        return drawImage(img, x, y, x + width, y + height, 0, 0, img.getWidth(null), img.getHeight(null), null, observer)
    }

    override fun drawImage(img: java.awt.Image, x: Int, y: Int, bgcolor: Color, observer: ImageObserver?): Boolean {
        return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), bgcolor, observer)
    }

    override fun drawImage(img: java.awt.Image, x: Int, y: Int, width: Int, height: Int, bgcolor: Color?, observer: ImageObserver?): Boolean {
        return drawImage(img, x, y, x + width, y + height, 0, 0, img.getWidth(null), img.getHeight(null), bgcolor, observer)
    }

    override fun drawImage(
        img: java.awt.Image,
        dx1: Int, dy1: Int, dx2: Int, dy2: Int,
        sx1: Int, sy1: Int, sx2: Int, sy2: Int,
        observer: ImageObserver?
    ): Boolean {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer)
    }

    /**
     * Dispatches on the image type, and every path returns false.
     */
    override fun drawImage(
        img: java.awt.Image, dx1: Int, dy1: Int, dx2: Int,
        dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, bgcolor: Color?,
        observer: ImageObserver?
    ): Boolean {
        // A volatile image is drawn from a snapshot of its surface, taken on each call and closed
        // by use after drawing.
        if (img is SkiaVolatileImage) {
            log("[+] drawImage dx1=$dx1 dy1=$dy1 dx2=$dx2 dy2=$dy2 sx1=$sx1 sy1=$sy1 sx2=$sx2 sy2=$sy2 color=$bgcolor observer=$observer")
            withPreparedCanvas {
                img.surface.makeImageSnapshot().use { snapshot ->
                    canvas.drawImageRect(
                        snapshot,
                        Rect.makeLTRB(sx1.toFloat(), sy1.toFloat(), sx2.toFloat(), sy2.toFloat()),
                        Rect.makeLTRB(dx1.toFloat(), dy1.toFloat(), dx2.toFloat(), dy2.toFloat()),
                        null
                    )
                }
            }
        } else if (img is AbstractMultiResolutionImage) {
            // Only the first resolution variant is used, and only when it is a BufferedImage. That
            // variant is drawn by recursing into the BufferedImage branch; otherwise nothing is
            // drawn.
            val localImage = img.resolutionVariants[0] as? BufferedImage
            if (localImage != null) {
                drawImage(localImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer)
            } else {
                log("[+] drawImage dx1=$dx1 dy1=$dy1 dx2=$dx2 dy2=$dy2 sx1=$sx1 sy1=$sy1 sx2=$sx2 sy2=$sy2 color=$bgcolor observer=$observer")
            }
        } else if (img is BufferedImage) {
            log("[+] drawImage dx1=$dx1 dy1=$dy1 dx2=$dx2 dy2=$dy2 sx1=$sx1 sy1=$sy1 sx2=$sx2 sy2=$sy2 color=$bgcolor observer=$observer")
            withPreparedCanvas {
                // The image is drawn with a null paint, so the current color, shader and composite
                // do not affect it.
                canvas.drawImageRect(
                    skImage(img),
                    Rect.makeLTRB(sx1.toFloat(), sy1.toFloat(), sx2.toFloat(), sy2.toFloat()),
                    Rect.makeLTRB(dx1.toFloat(), dy1.toFloat(), dx2.toFloat(), dy2.toFloat()),
                    null
                )
            }
        } else {
            if (logger.isDebugEnabled) {
                logger.debug("Unimplemented SkiaGraphics method call: drawImage dx1=$dx1 dy1=$dy1 dx2=$dx2 dy2=$dy2 sx1=$sx1 sy1=$sy1 sx2=$sx2 sy2=$sy2 color=$bgcolor observer=$observer")
            }
        }
        return false
    }

    /**
     * Converts a BufferedImage to a Skia Image once and caches it in rasterCache. Each pixel is
     * read with getRGB as ARGB and written by erasing a 1×1 area, so a 2×3 image takes 6 erase
     * calls. The bitmap is made immutable before the image is made from it, and use closes the
     * bitmap itself.
     */
    private fun skImage(awtImage: BufferedImage): Image {
        return rasterCache.getOrPut(awtImage) {
            Bitmap().use { skBitmap ->
                skBitmap.allocN32Pixels(awtImage.width, awtImage.height)
                for (x in 0 until awtImage.width) {
                    for (y in 0 until awtImage.height) {
                        val color = awtImage.getRGB(x, y)
                        skBitmap.erase(color, IRect.makeXYWH(x, y, 1, 1))
                    }
                }
                Image.makeFromBitmap(skBitmap.setImmutable())
            }
        }
    }

    /**
     * Closes the native paint objects and the clip path held by this instance; the shared canvas
     * is not touched.
     */
    override fun dispose() {
        log("[+] dispose")
        paint.close()
        backgroundPaint.close()
        clipPath?.close()
    }
}
