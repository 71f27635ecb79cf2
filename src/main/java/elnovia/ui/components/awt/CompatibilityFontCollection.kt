@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package elnovia.ui.components.awt

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.text.FontCache
import fleet.compose.theme.text.FontSpec
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.os.Os
import java.awt.FontFormatException
import java.awt.GraphicsEnvironment
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.listDirectoryEntries
import elnovia.ElnoviaContext
import elnovia.cell
import elnovia.lambda
import elnovia.listener
import elnovia.ui.core.windowManagerPropertySubscription
import elnovia.windowManagement.extensions.WindowManagerPropertyKeys
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontWeight
import org.jetbrains.skia.paragraph.FontCollection
import org.jetbrains.skia.paragraph.TypefaceFontProvider
import sun.font.FontManagerFactory
import sun.font.SunFontManager

private val logger: KLogger = KLoggers.logger(AwtCompatibilityFontCollection::class)

/**
 * Dynamic registry for fonts registered at runtime from asset font paths.
 *
 * Such fonts need to be both loaded into Skia (i.e. [TypefaceFontProvider]) to be usable,
 * and registered with AWT (i.e. [GraphicsEnvironment]).
 *
 * This manager is synchronized with the [WindowManagerPropertyKeys.registeredAssetFontPaths] setting.
 */
private val compatibilityAssetFontManager: TypefaceFontProvider = TypefaceFontProvider()

/**
 * Local, static copy of the JRE-bundled fonts loaded from `{java.home}/lib/fonts`.
 */
private val jreBundledFontManager: TypefaceFontProvider by lazy {
  val fontProvider = TypefaceFontProvider()
  val jbrFontsFolder = Paths.get(System.getProperty("java.home")).resolve("lib").resolve("fonts")
  // Files that cannot be read or parsed are logged and skipped, so one bad font does not stop the
  // rest.
  jbrFontsFolder.listDirectoryEntries(glob = "*.{ttf,otc,otf}").forEach { fontFile ->
    runCatching {
      val fileContent = Files.readAllBytes(fontFile)
      val fileData = Data.makeFromBytes(fileContent)
      val typeface = FontMgr.default.makeFromData(fileData)
      fontProvider.registerTypeface(typeface)
    }.onFailure { logger.warn(it, "Could not load JBR-bundled font file \"$fontFile\"") }
  }
  fontProvider
}

/**
 * Global font collection using [compatibilityAssetFontManager] as its dynamic font manager.
 */
val compatibilityFontCollection: FontCollection by lazy {
  val manager = FontCollection()
    .setDynamicFontManager(compatibilityAssetFontManager)
  when {
    // On macOS the system manager is consulted before the JRE-bundled fonts; elsewhere the JRE
    // fonts come first.
    Os.isMac() -> manager
      .setAssetFontManager(FontMgr.default)
      .setDefaultFontManager(jreBundledFontManager)
    else -> manager
      .setAssetFontManager(jreBundledFontManager)
      .setDefaultFontManager(FontMgr.default)
  }
  // Fallback lets glyphs missing from the chosen family resolve through the other managers.
  manager.setEnableFallback(true)
}

val compatibilityFontCache: FontCache = FontCache(compatibilityFontCollection)

/**
 * Keeps a cached list of fonts in the [compatibilityAssetFontManager] in sync with the set from
 * [WindowManagerPropertyKeys.registeredAssetFontPaths].
 */
@Composable
fun ElnoviaContext.synchronizeFontRegistrations() {
  // Reset the paragraph cache whenever the font rasterization settings change.
  listener(cell { LocalFontRasterizationSettings.current }) {
    // Cached paragraphs were laid out with the old rasterization settings.
    compatibilityFontCollection.paragraphCache.reset()
  }
  lambda {
    val registeredAssetFontPathsInFleet: Set<String> = windowManagerPropertySubscription(WindowManagerPropertyKeys.registeredAssetFontPaths)!!.value
    // Only paths not seen before are handled; paths removed from the setting are never
    // unregistered.
    for (newFontPath in (registeredAssetFontPathsInFleet - processedAssetFontPaths)) {
      try {
        // The path is marked processed before loading, so a file that fails to parse or register
        // is never retried on later passes.
        processedAssetFontPaths += newFontPath

        val awtFontManager = FontManagerFactory.getInstance() as SunFontManager
        val awtFontFromFile = java.awt.Font.createFont(
          java.awt.Font.TRUETYPE_FONT,
          FileSystems.getDefault().getPath(newFontPath).toFile()
        )
        val skiaTypefaceFromFile = FontMgr.default.makeFromFile(newFontPath)!!

        val installedFontFamilies = awtFontManager.getInstalledFontFamilyNames(null)
        // Registration is skipped when AWT already knows a family with the Skia typeface's name,
        // so an installed family is not registered twice.
        if (skiaTypefaceFromFile.familyName !in installedFontFamilies) {
          val registeredSuccessfullyInAwt = GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .registerFont(awtFontFromFile)
          // Skia gets the typeface only after AWT accepts the font, keeping both registries in
          // step.
          if (registeredSuccessfullyInAwt) {
            compatibilityAssetFontManager.registerTypeface(skiaTypefaceFromFile)
          }
        }
      } catch (fontFormatException: FontFormatException) {
        logger.warn(fontFormatException)
      } catch (ioException: IOException) {
        logger.warn(ioException)
      }
    }
  }
}

internal var processedAssetFontPaths: Set<String> = emptySet()

fun findEquivalentSkiaFont(awtFont: java.awt.Font, fontRasterSettings: FontRasterizationSettings): org.jetbrains.skia.Font {
  // BOLD and BOLD|ITALIC map to 700, with italic carried separately.
  val weight: Int = if (awtFont.isBold) FontWeight.BOLD else FontWeight.NORMAL
  val fontSpec = FontSpec(
    family = awtFont.name,
    size = awtFont.size.sp,
    weight = weight,
    italic = awtFont.isItalic
  )
  // Density 1 makes sp equal pixels, so an AWT size of 12 gives a 12-pixel Skia font.
  return compatibilityFontCache.findFont(fontSpec, Density(density = 1f), fontRasterSettings)
}
