package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.buildParagraph
import fleet.compose.theme.text.getCachedMetrics
import fleet.compose.theme.text.styledText
import java.awt.Font
import java.awt.FontMetrics
import java.awt.font.FontRenderContext
import java.util.Locale
import javax.swing.text.html.HTMLDocument
import javax.swing.text.JTextComponent
import kotlin.math.abs
import kotlin.math.ceil
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.impl.use
import org.jetbrains.skia.paragraph.TextStyle

internal class SkikoContainer(
  document: HTMLDocument,
  val fontRasterSettings: FontRasterizationSettings,
) : JTextComponent() {
  init {
    locale = Locale.US
    setDocument(document)
  }

  /**
   * Font metrics are built from the cached Skia metrics of the matching Skia font, so every
   * reported value follows Skia's numbers instead of the AWT font's.
   */
  override fun getFontMetrics(font: Font): FontMetrics {
    val skiaFont = findEquivalentSkiaFont(font, fontRasterSettings)
    val skiaMetrics = getCachedMetrics(skiaFont).metrics
    return object : FontMetrics(font) {

      override fun getLeading() = skiaMetrics.leading.toInt()
      //Abs because skia has a negative value exported here due to skia counting upward. AWT does not
      override fun getAscent() = abs(skiaMetrics.ascent).toInt()
      override fun getDescent() = skiaMetrics.descent.toInt()
      override fun getHeight() = skiaMetrics.height.toInt()

      override fun charWidth(ch: Char): Int = measureTextWidth(font, ch.toString())
      override fun stringWidth(str: String): Int = measureTextWidth(font, str)
      /**
       * Throws when data is null; the width is measured for len characters starting at off.
       */
      override fun charsWidth(data: CharArray?, off: Int, len: Int): Int = measureTextWidth(font, String(data!!, off, len))
      override fun getFontRenderContext(): FontRenderContext = fontRasterSettings.toFontRenderContext()
    }
  }

  /**
   * Left empty so that no look-and-feel delegate is installed on this component.
   */
  override fun updateUI() {}

  override fun getFont(): Font = SkiaGraphics.defaultFont

  private fun measureTextWidth(font: Font, text: String): Int {
    //TODO a possible optimization here could be to use our letter advances cache and only fall back to full text measurement if all else fails
    return TextStyle().use { textStyle ->
      textStyle.setFontFamilies(arrayOf(font.family))
      // AWT style is a bit set, so BOLD + ITALIC equals BOLD or ITALIC. Any other value falls back
      // to normal.
      val style = when (font.style) {
        Font.PLAIN -> FontStyle.NORMAL
        Font.BOLD -> FontStyle.BOLD
        Font.ITALIC -> FontStyle.ITALIC
        Font.BOLD + Font.ITALIC -> FontStyle.BOLD_ITALIC
        else -> FontStyle.NORMAL
      }
      textStyle.setFontStyle(style)

      textStyle.setFontSize(font.size.toFloat())
      val paragraph = buildParagraph(
        paragraphStyle = NoriaParagraphStyle.oneLine,
        fontCollection = compatibilityFontCollection,
        rasterizationSettings = fontRasterSettings
      ) {
        styledText(text, textStyle)
      }

      // An unbounded width keeps the one-line paragraph from wrapping, so the maximum intrinsic
      // width is the full text width.
      paragraph.layout(Float.POSITIVE_INFINITY)
      // Rounded up so the text is never clipped, for example 12.1 becomes 13.
      ceil(paragraph.maxIntrinsicWidth).toInt()
    }
  }
}
