// The library's example: a window showing an HTML view with a style sheet, a width limit and a
// link; the window shows the top icon of its PointerIconStack, and each activated link is printed.
package elnovia.examples

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerIconStack
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalPointerIconStack
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import elnovia.ElnoviaContext
import elnovia.ui.components.awt.html
import elnovia.windowManagement.extensions.WindowManagerPropertyKeys

fun main() = application {
  val stack = remember { PointerIconStack() }
  val context = remember {
    ElnoviaContext(mapOf(WindowManagerPropertyKeys.registeredAssetFontPaths to setOf("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf")))
  }
  Window(onCloseRequest = ::exitApplication, title = "elnovia HTML example") {
    CompositionLocalProvider(LocalPointerIconStack provides stack) {
      Box(Modifier.fillMaxSize().background(Color.White).pointerHoverIcon(stack.top ?: PointerIcon.Default).padding(16.dp)) {
        context.html(
          text = "<h2>elnovia</h2><p>An HTML view laid out by Swing and painted through Skia. " +
            "Read <a href=\"https://example.com/docs\">the documentation</a> to learn more.</p>",
          styleSheet = "body { font-family: DejaVu Serif; font-size: 14pt; color: #202020 } h2 { color: #2e7d32 } a { color: #1565c0 }",
          weakMaxWidth = 320.dp,
        ) { hyperlink -> println("Activated ${hyperlink.url} (${hyperlink.textContent})") }
      }
    }
  }
}
