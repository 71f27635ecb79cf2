/*
 * Checks html(...) end to end in an 800x600 ImageComposeScene: size and painted ink at densities 1
 * and 2, wrapping under weakMaxWidth, style sheet colours, recovery from broken markup with one
 * logged warning, the hand icon on the PointerIconStack over a link, and activation on click. show
 * composes the view as a program does and records its measured size in size through onSizeChanged,
 * so each check reads the view most recently shown. inkRight finds painted columns in the rendered
 * bitmap, and send posts pointer events at y = 10, on the first line of text.
 */
package elnovia.ui.components.awt

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerIconStack
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalPointerIconStack
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.windowManagement.extensions.WindowManagerPropertyKeys
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.Test

class HtmlTest {
  /**
   * Shared with the view through LocalPointerIconStack; the hover test reads its top.
   */
  private val stack = PointerIconStack()
  private val activated = mutableListOf<Hyperlink>()
  /**
   * Turning this off in a snapshot removes the view from the composition on the next render.
   */
  private val shown = mutableStateOf(true)
  /**
   * Overwritten by every show and every layout change, so it always holds the latest view's size.
   */
  private var size = IntSize.Zero
  /**
   * The link comes first: x = 10 lies over it, and x near the right edge lies over the plain
   * words.
   */
  private val linkText = "<a href=\"https://a.example/\">link</a> and plain words"
  private val style = "body { font-size: 20px }"

  /** Shows html(...) as a program does, with a font path and a PointerIconStack, and paints it. */
  private fun show(text: String, styleSheet: String? = style, weakMaxWidth: Dp? = null, density: Float = 1f): Pair<ImageComposeScene, Bitmap> {
    // Registers DejaVu Serif as a program would, so text renders with a known font.
    val context = ElnoviaContext(mapOf(WindowManagerPropertyKeys.registeredAssetFontPaths to setOf("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf")))
    val scene = ImageComposeScene(800, 600, Density(density)) {
      CompositionLocalProvider(LocalPointerIconStack provides stack) {
        if (shown.value) {
          context.html(text, Modifier.onSizeChanged { size = it }, styleSheet, weakMaxWidth) { activated += it }
        }
      }
    }
    // One render composes, measures and paints the view before the test looks at it.
    return scene to Bitmap.makeFromImage(scene.render())
  }

  /** The rightmost column holding a pixel that passes [ink], or -1. */
  private fun Bitmap.inkRight(ink: (Int) -> Boolean = { it ushr 24 != 0 }): Int =
    (width - 1 downTo 0).firstOrNull { x -> (0 until height).any { y -> ink(getColor(x, y)) } } ?: -1

  /**
   * y defaults to 10, on the first line of the 20px text.
   */
  private fun ImageComposeScene.send(type: PointerEventType, x: Float, y: Float = 10f) = sendPointerEvent(type, Offset(x, y))

  @Test
  fun `lays out and paints html at the composition's density`() {
    val (_, image) = show("<html><body>Some words of html</body></html>")
    val measured = size
    // Loose bounds: one line of 20px text is 20 to 40 pixels tall, whatever the machine's font
    // metrics.
    assertTrue(measured.width in 100..400 && measured.height in 20..40, "$measured")
    // Ink ending within 20 pixels of the measured width shows that the view paints where it
    // measured.
    assertTrue(image.inkRight() in measured.width - 20 until measured.width, "ink ends near the right edge")
    val (_, doubled) = show("<html><body>Some words of html</body></html>", density = 2f)
    // Doubling the density doubles the size within rounding: 200 pixels at density 1 allows
    // 398..402 at density 2.
    assertTrue(size.width in 2 * measured.width - 2..2 * measured.width + 2, "$size")
    assertTrue(doubled.inkRight() > 2 * measured.width - 40, "painted twice as large")
  }

  @Test
  fun `wraps under weakMaxWidth but never narrower than the longest word`() {
    val text = "many short words make a long line here"
    show(text)
    val wide = size
    // Half the unwrapped width, e.g. 400 pixels gives 200.dp, which is 200 pixels at density 1;
    // the text must wrap and grow taller.
    show(text, weakMaxWidth = (wide.width / 2).dp)
    assertTrue(size.width <= wide.width / 2 && size.height > wide.height, "$size from $wide")
    // 1 dp is narrower than any word, so the width stops at the longest word (over 20 pixels)
    // instead of shrinking to 1.
    show(text, weakMaxWidth = 1.dp)
    assertTrue(size.width > 20 && size.height > wide.height, "$size")
  }

  @Test
  fun `applies the style sheet, shows plain text, and logs broken markup showing what parsed`() {
    // Opaque pure red in ARGB.
    val red = 0xFFFF0000.toInt()
    assertTrue(show("plain", "body { color: #ff0000; font-size: 40px }").second.inkRight { it == red } > 0)
    // Without the colour rule no pixel is pure red, so the colour in the check above came from the
    // style sheet.
    assertEquals(-1, show("plain", "body { font-size: 40px }").second.inkRight { it == red })
    val warnings = mutableListOf<LogRecord>()
    // Counts records logged under SkikoHtmlView's class name while the broken markup is shown.
    Logger.getLogger(SkikoHtmlView::class.java.name).addHandler(object : Handler() {
      override fun publish(record: LogRecord) { warnings += record }
      override fun flush() {}
      override fun close() {}
    })
    // Closes the document after the paragraphs, then opens a second one with a Content-Type meta.
    val meta = "</body></html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
    val (_, image) = show("<html><body>" + "<p>shown</p>".repeat(100) + meta)
    assertEquals(1, warnings.size)
    // A hundred paragraphs shown make the view much taller than 100 pixels, so what parsed before
    // the break still appears.
    assertTrue(image.inkRight() > 0 && size.height > 100, "$size")
  }

  @Test
  fun `the hand stands on the stack once while the pointer is over a link`() {
    val (scene, _) = show(linkText)
    scene.send(PointerEventType.Move, 10f)
    scene.send(PointerEventType.Move, 12f)
    assertEquals(PointerIcon.Hand, stack.top)
    scene.send(PointerEventType.Move, size.width - 10f)
    // Null after one move off the link means the two moves over it left no second hand on the
    // stack.
    assertNull(stack.top, "off the link")
    scene.send(PointerEventType.Move, 10f)
    // y = 500 is outside the view, so this is the pointer leaving it.
    scene.send(PointerEventType.Exit, 10f, 500f)
    assertNull(stack.top, "leaving the view")
    scene.send(PointerEventType.Move, 10f)
    assertEquals(PointerIcon.Hand, stack.top)
    // Taking the view out of the composition must also take its hand off the stack.
    Snapshot.withMutableSnapshot { shown.value = false }
    scene.render()
    assertNull(stack.top, "leaving the composition")
  }

  @Test
  fun `a click on a link activates it once, a click beside it nothing`() {
    val (scene, _) = show(linkText)
    // Near the right edge lies over the plain words, so nothing is activated.
    scene.send(PointerEventType.Press, size.width - 10f)
    scene.send(PointerEventType.Release, size.width - 10f)
    assertEquals(emptyList(), activated)
    scene.send(PointerEventType.Press, 10f)
    scene.send(PointerEventType.Release, 10f)
    // One press and release over the link gives exactly one activation, carrying the URL and the
    // link's text.
    assertEquals(listOf(Hyperlink("https://a.example/", "link")), activated)
  }
}
