package elnovia.ui.components.awt

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIconStack
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalPointerIconStack
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.actionContextCollector
import fleet.util.AtomicRef
import fleet.util.logging.KLogger
import java.io.StringReader
import javax.swing.plaf.basic.BasicHTML
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit
import elnovia.ElnoviaContext
import elnovia.ui.core.boundary
import elnovia.ui.events.HandlerScope

@Composable
fun ElnoviaContext.html(
    text: String,
    modifier: Modifier = Modifier,
    styleSheet: String? = null,
    weakMaxWidth: Dp? = null,
    onHyperlinkActivation: HandlerScope.(Hyperlink) -> Unit
) {
    boundary {
        synchronizeFontRegistrations()

        // Plain text is wrapped in an html and body element so the HTML kit parses it as a
        // document body.
        val html = if (BasicHTML.isHTMLString(text)) text
        else "<html><body>$text</body></html>"

        val htmlEditorKit = HTMLEditorKit()
        val document = htmlEditorKit.createDefaultDocument() as HTMLDocument

        // This rule must be added before the default sheets are removed, and the caller's rules
        // only after that, so neither is lost.
        document.styleSheet.addRule("W3C_LENGTH_UNITS_ENABLE")
        // Drop the kit's default style sheets so only the given rules apply
        document.styleSheet.styleSheets.forEach { sheet ->
            document.styleSheet.removeStyleSheet(sheet)
        }
        if (styleSheet != null) {
            document.styleSheet.addRule(styleSheet)
        }

        // Parse errors are logged and not rethrown, so malformed markup renders whatever was
        // parsed rather than failing composition.
        runCatching {
            htmlEditorKit.read(StringReader(html), document, 0)
        }.onFailure { error ->
            logger.warn(error)
        }

        val fontRasterSettings = LocalFontRasterizationSettings.current
        val actionContextCollector = remember { ActionContextCollector() }
        // The document and view are rebuilt on each run of this boundary and are not remembered.
        val view = SkikoHtmlView(document, htmlEditorKit.viewFactory, fontRasterSettings)

        val pointerIconStack = LocalPointerIconStack.current
        // Holds the id of the pointer icon pushed on hover, so that Exit and dispose can remove
        // it. Null means no icon is currently pushed.
        val pointerIconStackIdReference = remember { AtomicRef<PointerIconStack.Id?>(null) }
        DisposableEffect(Unit) {
            onDispose {
                // getAndSet(null) clears the reference first, so an icon already removed by Exit
                // is not removed a second time when the composable leaves.
                pointerIconStackIdReference.getAndSet(null)
                    ?.let { id -> pointerIconStack?.remove(id) }
            }
        }

        Box(
            modifier = modifier
                .actionContextCollector(actionContextCollector)
                .onPointerEvent(PointerEventType.Move) { event ->
                    onMove(view, pointerIconStackIdReference, pointerIconStack).invoke(this, event)
                }
                .onPointerEvent(PointerEventType.Exit) { event ->
                    onExit(pointerIconStackIdReference, pointerIconStack).invoke(this, event)
                }
                .pointerInput(view, actionContextCollector, onHyperlinkActivation) {
                    hyperlinkPointerBlock(view, onHyperlinkActivation, actionContextCollector).invoke(this)
                }
                .layout(layoutHtml(weakMaxWidth, view))
                .drawWithContent(drawHtml(fontRasterSettings, view))
        )
    }
}

private val logger: KLogger by lazy { logger_() }
