/*
 * Checks the font bridge between AWT and Skia. synchronizeFontRegistrations, composed as the HTML
 * view composes it, registers the files in the context's registeredAssetFontPaths with both AWT's
 * GraphicsEnvironment and compatibilityFontCollection, including paths set after the first render.
 * It also empties that collection's paragraph cache when the raster settings change.
 * findEquivalentSkiaFont, toFontRenderContext and getFontRasterSettings are checked for carrying
 * style and raster settings across. renamedFont patches a copy of DejaVu Sans so that a test can
 * register a family the system does not already have.
 */
package elnovia.ui.components.awt

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import elnovia.ElnoviaContext
import elnovia.ui.core.windowManagerPropertySubscription
import elnovia.windowManagement.extensions.WindowManagerPropertyKeys.registeredAssetFontPaths
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.buildParagraph
import fleet.compose.theme.text.styledText
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints.*
import java.awt.font.FontRenderContext
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.paragraph.TextStyle
import org.junit.jupiter.api.Test

class FontsTest {
  /**
   * A state, so that changing it inside a snapshot recomposes the scene with the new value
   * provided.
   */
  private val settings = mutableStateOf(FontRasterizationSettings.PlatformDefault)
  /**
   * The tests read this system file directly, as they do DejaVu Serif and DejaVu Sans Mono Bold.
   */
  private val dejaVuSans = java.io.File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")

  /** Composes [synchronizeFontRegistrations] as the HTML view does, for a context holding [paths]. */
  private fun compose(vararg paths: String): Pair<ElnoviaContext, ImageComposeScene> {
    // ElnoviaContext wraps the set in a state, which the later test replaces through
    // windowManagerPropertySubscription.
    val context = ElnoviaContext(mapOf(registeredAssetFontPaths to setOf(*paths)))
    // render() runs the first composition, so any registration it triggers has happened before
    // compose returns.
    return context to ImageComposeScene(10, 10) {
      CompositionLocalProvider(LocalFontRasterizationSettings provides settings.value) {
        with(context) { synchronizeFontRegistrations() }
      }
    }.apply { render() }
  }

  /** A copy of DejaVu Sans whose family (11 characters) is renamed to [family] in its name table. */
  private fun renamedFont(family: String): String {
    // Patches the whole file in place, so every offset in it stays valid.
    val bytes = dejaVuSans.readBytes()
    val buffer = ByteBuffer.wrap(bytes)
    // The TrueType table directory keeps its table count as a 16-bit value at offset 4, and its
    // 16-byte records start at offset 12 with the tag first; the third record, for example, starts
    // at 12 + 16 * 2 = 44.
    val record = (0 until buffer.getShort(4)).map { 12 + 16 * it }.first { String(bytes, it, 4) == "name" }
    // Each record holds the table's offset at +8 and its length at +12.
    val (start, length) = buffer.getInt(record + 8) to buffer.getInt(record + 12)
    // Reads the UTF-16BE bytes as Latin-1, one char per byte, so UTF-16 names can be found and
    // replaced in the Latin-1 view of the table.
    fun String.utf16() = String(toByteArray(Charsets.UTF_16BE), Charsets.ISO_8859_1)
    // Both the single-byte and the UTF-16 forms of the name are replaced; the new family must be
    // as long as "DejaVu Sans" (11 characters) so the table keeps its length when copied back.
    String(bytes, start, length, Charsets.ISO_8859_1).replace("DejaVu Sans", family)
      .replace("DejaVu Sans".utf16(), family.utf16()).toByteArray(Charsets.ISO_8859_1).copyInto(bytes, start)
    // The family is also the temp file's prefix, which makes leftover files easy to trace to their
    // test.
    return Files.createTempFile(family, ".ttf").apply { writeBytes(bytes) }.toString()
  }

  private fun assertRegistered(family: String) {
    // AWT side: the family is listed among the local environment's family names.
    assertTrue(family in GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames)
    // Skia side: the first typeface matched for the family carries that exact family name.
    assertEquals(family, compatibilityFontCollection.findTypefaces(arrayOf(family), FontStyle.NORMAL)[0]?.familyName)
  }

  @Test
  fun `registers asset fonts with AWT and Skia`() {
    // The scene closes at once, so the registration must outlast the composition that made it.
    compose(renamedFont("Fonts Test1")).second.close()
    assertRegistered("Fonts Test1")
  }

  @Test
  fun `registers paths added later, skips known families and non-fonts`() {
    val (context, scene) = compose()
    // Has a .ttf name but no font data, so it must be skipped without breaking the composition.
    val notFont = Files.createTempFile("font", ".ttf").apply { writeText("not a font") }.toString()
    // A bold face of a family the system already has; it must not replace that family's normal
    // face.
    val knownFamily = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf"
    val paths = setOf(notFont, knownFamily, renamedFont("Fonts Test2"))
    // Applied at once, so the scene's next render sees the change (as a program's next frame does).
    Snapshot.withMutableSnapshot { context.windowManagerPropertySubscription(registeredAssetFontPaths)!!.value = paths }
    scene.render()
    scene.close()
    assertRegistered("Fonts Test2")
    // The normal-style lookup of DejaVu Sans Mono still finds a face that is not bold.
    assertFalse(compatibilityFontCollection.findTypefaces(arrayOf("DejaVu Sans Mono"), FontStyle.NORMAL)[0]!!.isBold)
  }

  @Test
  fun `resets the paragraph cache when the raster settings change`() {
    val scene = compose().second
    // Laying out a paragraph through the shared collection leaves an entry in its cache.
    buildParagraph(NoriaParagraphStyle.oneLine, null, compatibilityFontCollection, settings.value) {
      styledText("cached", TextStyle())
    }.layout(100f)
    assertTrue(compatibilityFontCollection.paragraphCache.count > 0)
    // Smoothing None with subpixel positioning off differs from the platform default here, which
    // forces a settings change.
    Snapshot.withMutableSnapshot { settings.value = FontRasterizationSettings(FontSmoothing.None, settings.value.hinting, false, false) }
    scene.render()
    scene.close()
    // The recomposition with the new settings empties the cache.
    assertEquals(0, compatibilityFontCollection.paragraphCache.count)
  }

  @Test
  fun `maps AWT fonts to Skia fonts of the same family, size, weight and slant`() {
    // AWT combines style bits, so BOLD or ITALIC (value 3) maps to BOLD_ITALIC.
    val styles = mapOf(Font.PLAIN to FontStyle.NORMAL, Font.BOLD to FontStyle.BOLD,
      Font.ITALIC to FontStyle.ITALIC, Font.BOLD or Font.ITALIC to FontStyle.BOLD_ITALIC)
    for ((awtStyle, skiaStyle) in styles) {
      val font = findEquivalentSkiaFont(Font("DejaVu Serif", awtStyle, 13), settings.value)
      // The point size carries over unchanged: 13 in AWT is 13f in Skia.
      assertEquals(13f, font.size)
      // Machines with fonts-dejavu-core only have no italic faces; Skia's own match is the reference.
      assertEquals(FontMgr.default.matchFamilyStyle("DejaVu Serif", skiaStyle)!!.fontStyle, font.typeface!!.fontStyle)
    }
    // Even where no italic face exists, a bold-italic request still gets a bold face.
    assertTrue(findEquivalentSkiaFont(Font("DejaVu Serif", Font.BOLD or Font.ITALIC, 13), settings.value).typeface!!.isBold)
  }

  @Test
  fun `maps raster settings to and from FontRenderContext`() {
    // Builds raster settings with the default hinting and converts them, so each check below
    // varies only smoothing and subpixel positioning.
    fun context(smoothing: FontSmoothing, subpixel: Boolean) =
      FontRasterizationSettings(smoothing, settings.value.hinting, subpixel, false).toFontRenderContext()
    // No smoothing without subpixel positioning turns off both antialiasing and fractional
    // metrics.
    assertEquals(VALUE_TEXT_ANTIALIAS_OFF, context(FontSmoothing.None, false).antiAliasingHint)
    assertEquals(VALUE_FRACTIONALMETRICS_OFF, context(FontSmoothing.None, false).fractionalMetricsHint)
    // Subpixel positioning maps to fractional metrics on.
    assertEquals(VALUE_TEXT_ANTIALIAS_ON, context(FontSmoothing.AntiAlias, true).antiAliasingHint)
    assertEquals(VALUE_FRACTIONALMETRICS_ON, context(FontSmoothing.AntiAlias, true).fractionalMetricsHint)
    // Xvfb tells no subpixel order, so subpixel smoothing gives plain antialiasing.
    assertEquals(VALUE_TEXT_ANTIALIAS_ON, context(FontSmoothing.SubpixelAntiAlias, true).antiAliasingHint)

    // DejaVu's gasp table asks for antialiasing at every size; without it AWT smooths 12 pt plain text not.
    val bytes = dejaVuSans.readBytes()
    // The tag sits in the table directory near the file's start; overwriting its last letter makes
    // it "gasx", so the font no longer offers a gasp table.
    bytes[String(bytes, 0, 400, Charsets.ISO_8859_1).indexOf("gasp") + 3] = 'x'.code.toByte()
    val noGasp = Font.createFont(Font.TRUETYPE_FONT, bytes.inputStream())
    // Reads the settings back from a glyph vector made under the given hints, by default at 12 pt
    // from the font without a gasp table.
    fun settings(aa: Any, fm: Any, font: Font = noGasp.deriveFont(12f)) =
      font.createGlyphVector(FontRenderContext(null, aa, fm), "a").getFontRasterSettings()
    assertEquals(FontSmoothing.None, settings(VALUE_TEXT_ANTIALIAS_OFF, VALUE_FRACTIONALMETRICS_OFF).smoothing)
    assertFalse(settings(VALUE_TEXT_ANTIALIAS_OFF, VALUE_FRACTIONALMETRICS_OFF).subpixelPositioning)
    assertTrue(settings(VALUE_TEXT_ANTIALIAS_ON, VALUE_FRACTIONALMETRICS_ON).subpixelPositioning)
    assertEquals(FontSmoothing.AntiAlias, settings(VALUE_TEXT_ANTIALIAS_ON, VALUE_FRACTIONALMETRICS_ON).smoothing)
    // The LCD hint reads back as subpixel smoothing.
    assertEquals(FontSmoothing.SubpixelAntiAlias, settings(VALUE_TEXT_ANTIALIAS_LCD_HRGB, VALUE_FRACTIONALMETRICS_ON).smoothing)
    assertEquals(FontSmoothing.None, settings(VALUE_TEXT_ANTIALIAS_GASP, VALUE_FRACTIONALMETRICS_ON).smoothing)
    // Where the font asks for antialiasing, GASP gives the platform's smoothing (AntiAlias on Linux).
    assertEquals(FontSmoothing.AntiAlias, settings(VALUE_TEXT_ANTIALIAS_GASP, VALUE_FRACTIONALMETRICS_ON, noGasp.deriveFont(20f)).smoothing)
  }
}
