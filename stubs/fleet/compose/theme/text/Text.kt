// Stand-in for the host's fleet.compose.theme.text: Skia fonts and paragraphs from a font
// collection, with Compose's raster settings applied.
package fleet.compose.theme.text

import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontEdging
import org.jetbrains.skia.FontMetrics
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.FontWidth
import org.jetbrains.skia.paragraph.FontCollection
import org.jetbrains.skia.paragraph.FontRastrSettings
import org.jetbrains.skia.paragraph.Paragraph
import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.ParagraphStyle
import org.jetbrains.skia.paragraph.TextStyle

data class FontSpec(val family: String, val size: TextUnit, val weight: Int, val italic: Boolean)

class FontCache(private val fontCollection: FontCollection) {
  private val fonts = ConcurrentHashMap<Triple<FontSpec, Density, FontRasterizationSettings>, Font>()

  fun findFont(spec: FontSpec, density: Density, rasterizationSettings: FontRasterizationSettings): Font =
    fonts.getOrPut(Triple(spec, density, rasterizationSettings)) {
      val style = FontStyle(spec.weight, FontWidth.NORMAL, if (spec.italic) FontSlant.ITALIC else FontSlant.UPRIGHT)
      val typeface = fontCollection.findTypefaces(arrayOf(spec.family), style).firstOrNull()
        ?: fontCollection.defaultFallback()
      Font(typeface, with(density) { spec.size.toPx() }).apply {
        edging = rasterizationSettings.skiaEdging()
        hinting = rasterizationSettings.skiaHinting()
        isSubpixel = rasterizationSettings.subpixelPositioning
        isAutoHintingForced = rasterizationSettings.autoHintingForced
      }
    }
}

private fun FontRasterizationSettings.skiaEdging(): FontEdging = when (smoothing) {
  FontSmoothing.None -> FontEdging.ALIAS
  FontSmoothing.AntiAlias -> FontEdging.ANTI_ALIAS
  else -> FontEdging.SUBPIXEL_ANTI_ALIAS
}

private fun FontRasterizationSettings.skiaHinting(): org.jetbrains.skia.FontHinting = when (hinting) {
  FontHinting.None -> org.jetbrains.skia.FontHinting.NONE
  FontHinting.Slight -> org.jetbrains.skia.FontHinting.SLIGHT
  FontHinting.Normal -> org.jetbrains.skia.FontHinting.NORMAL
  else -> org.jetbrains.skia.FontHinting.FULL
}

object NoriaParagraphStyle {
  /** A new style on each read, since the settings are applied to it. */
  val oneLine: ParagraphStyle get() = ParagraphStyle().apply { maxLinesCount = 1 }
}

fun buildParagraph(
  paragraphStyle: ParagraphStyle,
  textStyle: TextStyle? = null,
  fontCollection: FontCollection,
  rasterizationSettings: FontRasterizationSettings,
  block: ParagraphBuilder.() -> Unit,
): Paragraph {
  paragraphStyle.fontRastrSettings = FontRastrSettings(
    rasterizationSettings.skiaEdging(),
    rasterizationSettings.skiaHinting(),
    rasterizationSettings.subpixelPositioning,
  )
  textStyle?.let { paragraphStyle.textStyle = it }
  return ParagraphBuilder(paragraphStyle, fontCollection).use { builder ->
    builder.block()
    builder.build()
  }
}

fun ParagraphBuilder.styledText(text: String, style: TextStyle) {
  pushStyle(style)
  addText(text)
  popStyle()
}

class CachedFontMetrics(val metrics: FontMetrics)

private val cachedMetrics = ConcurrentHashMap<Font, CachedFontMetrics>()

fun getCachedMetrics(font: Font): CachedFontMetrics = cachedMetrics.getOrPut(font) { CachedFontMetrics(font.metrics) }

object FontRasterSettingsFleetDefaults {
  fun defaultForCurrentPlatform(): FontRasterizationSettings = FontRasterizationSettings.PlatformDefault
}
