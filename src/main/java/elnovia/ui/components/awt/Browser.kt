package elnovia.ui.components.awt

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerIconStack
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalPointerIconStack
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.actionContextCollector
import fleet.util.AtomicRef
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.awt.Rectangle
import java.io.StringReader
import javax.swing.plaf.basic.BasicHTML
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit
import kotlin.math.ceil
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
                // Entering the view right onto a link sends Enter, not Move.
                .onPointerEvent(PointerEventType.Enter) { event ->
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

private val logger: KLogger by lazy { KLoggers.logger(SkikoHtmlView::class) }

/**
 * Sizes the view to its preferred width, held to [weakMaxWidth] when given but never below the
 * width that avoids clipping, and to the height it then prefers.
 */
private fun layoutHtml(weakMaxWidth: Dp?, view: SkikoHtmlView): MeasureScope.(Measurable, Constraints) -> MeasureResult =
    { measurable, constraints ->
        val preferredWidth = view.getPreferredWidthWithoutAdditionalBreaks()
        val width = if (weakMaxWidth == null) preferredWidth
        else maxOf(minOf(preferredWidth, weakMaxWidth), view.getMinimumWidthToAvoidClipping())
        val widthPx = width.roundToPx().coerceIn(constraints.minWidth, constraints.maxWidth)
        // The height given here only needs to be finite; the view lays its lines out for the width.
        view.setSize(widthPx.toDp().value, view.getPreferredHeightWithGivenWidth().value)
        val heightPx = view.getPreferredHeightWithGivenWidth().roundToPx()
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        val placeable = measurable.measure(Constraints.fixed(widthPx, heightPx))
        layout(widthPx, heightPx) { placeable.place(0, 0) }
    }

/** Paints the view through a SkiaGraphics on the native canvas, in dp, then the content. */
private fun drawHtml(fontRasterSettings: FontRasterizationSettings, view: SkikoHtmlView): ContentDrawScope.() -> Unit = {
    val bounds = Rectangle(0, 0, ceil(size.width.toDp().value).toInt(), ceil(size.height.toDp().value).toInt())
    val graphics = SkiaGraphics(drawContext.canvas.nativeCanvas, Density(density, fontScale), fontRasterSettings, bounds)
    try {
        view.paint(graphics, bounds)
    } finally {
        graphics.dispose()
    }
    drawContent()
}

/** Over a link the hand icon is pushed once; off a link it is removed. */
private fun onMove(
    view: SkikoHtmlView,
    idRef: AtomicRef<PointerIconStack.Id?>,
    stack: PointerIconStack?,
): AwaitPointerEventScope.(PointerEvent) -> Unit = { event ->
    val position = event.changes.first().position
    if (view.getHyperlinkAtPoint(DpOffset(position.x.toDp(), position.y.toDp())) != null) {
        if (stack != null && idRef.get() == null) {
            idRef.set(stack.push(PointerIcon.Hand))
        }
    } else {
        idRef.getAndSet(null)?.let { id -> stack?.remove(id) }
    }
}

private fun onExit(
    idRef: AtomicRef<PointerIconStack.Id?>,
    stack: PointerIconStack?,
): AwaitPointerEventScope.(PointerEvent) -> Unit = {
    idRef.getAndSet(null)?.let { id -> stack?.remove(id) }
}

/** A tap on a link hands the link to [onHyperlinkActivation]. */
private fun hyperlinkPointerBlock(
    view: SkikoHtmlView,
    onHyperlinkActivation: HandlerScope.(Hyperlink) -> Unit,
    actionContextCollector: ActionContextCollector,
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures { offset ->
        view.getHyperlinkAtPoint(DpOffset(offset.x.toDp(), offset.y.toDp()))
            ?.let { hyperlink -> HandlerScope(actionContextCollector).onHyperlinkActivation(hyperlink) }
    }
}
