package elnovia.ui.components.awt

import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import java.awt.Container
import java.awt.Graphics
import java.awt.Shape
import javax.swing.text.AttributeSet
import javax.swing.text.Document
import javax.swing.text.Element
import javax.swing.text.Position
import javax.swing.text.View
import javax.swing.text.ViewFactory
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLDocument

/**
 * Wraps the view tree of the document root so Swing HTML layout can be measured, painted and
 * hit-tested outside a real Swing component.
 */
internal class SkikoHtmlView(
  document: HTMLDocument,
  private val viewFactory: ViewFactory,
  fontRasterSettings: FontRasterizationSettings,
) : View(document.defaultRootElement) {
  val skikoContainer: SkikoContainer = SkikoContainer(document, fontRasterSettings)

  val documentRootView: View = viewFactory.create(document.defaultRootElement).also {
    // Setting the parent is what lets the child views reach this view's container and view
    // factory.
    it.parent = this@SkikoHtmlView
  }

  var latestAllocation: Shape? = null

  fun getPreferredWidthWithoutAdditionalBreaks(): Dp = Dp(getPreferredSpan(X_AXIS))

  fun getPreferredHeightWithGivenWidth(): Dp = Dp(getPreferredSpan(Y_AXIS))

  fun getMinimumWidthToAvoidClipping(): Dp = Dp(getMinimumSpan(X_AXIS))

  fun getHyperlinkAtPoint(point: DpOffset): Hyperlink? {
    val document = document as HTMLDocument
    // Hit-testing needs the shape from the last paint, so before the first paint every point
    // yields no link.
    val allocation = latestAllocation ?: return null


    val viewPositionsBias = arrayOfNulls<Position.Bias>(1)

    val viewToModelResult = viewToModel(point.x.value, point.y.value, allocation, viewPositionsBias)
    // A negative model offset means the point did not map to any text.
    if (viewToModelResult < 0) {
      return null
    }
    val maybeElementAtPoint = document.getCharacterElement(viewToModelResult) ?: return null

    // Anchor attributes sit on the character element under the A tag key. The link text is that
    // element's whole run, which may be only part of the anchor.
    val maybeAnchorAttributes: AttributeSet? = maybeElementAtPoint.attributes.getAttribute(HTML.Tag.A) as AttributeSet?
    val target: String? = maybeAnchorAttributes?.getAttribute(HTML.Attribute.HREF) as String?
    val text = document.getText(maybeElementAtPoint.startOffset, maybeElementAtPoint.endOffset - maybeElementAtPoint.startOffset)
    return if (target != null) {
      Hyperlink(target, text)
    } else null
  }

  override fun getViewFactory(): ViewFactory = viewFactory

  override fun getContainer(): Container = skikoContainer

  override fun getAttributes(): AttributeSet? = null

  /** Delegates to the document root view. */
  override fun getPreferredSpan(axis: Int): Float = documentRootView.getPreferredSpan(axis)

  override fun modelToView(pos: Int, a: Shape?, b: Position.Bias?): Shape = documentRootView.modelToView(pos, a, b)

  /** The document root view is the only child. */
  override fun getViewCount(): Int = 1

  /** Get the View at the given index. */
  override fun getView(n: Int): View = documentRootView

  override fun getMinimumSpan(axis: Int): Float = documentRootView.getMinimumSpan(axis)

  /** Not delegated to the document root view; the maximum span is unbounded along every axis. */
  override fun getMaximumSpan(axis: Int): Float = Integer.MAX_VALUE.toFloat()

  override fun getAlignment(axis: Int): Float = documentRootView.getAlignment(axis)

  override fun getDocument(): Document = documentRootView.document

  override fun getEndOffset(): Int = documentRootView.endOffset

  override fun getStartOffset(): Int = documentRootView.startOffset

  override fun getElement(): Element = documentRootView.element

  override fun paint(g: Graphics?, allocation: Shape) {
    // The root view is resized to the bounds before painting, because Swing views lay themselves
    // out for the size they were last given.
    documentRootView.setSize(allocation.bounds.width.toFloat(), allocation.bounds.height.toFloat())
    documentRootView.paint(g, allocation)
    // Stored after painting so that hit-testing uses the same shape the content was drawn into.
    latestAllocation = allocation
  }

  override fun setSize(width: Float, height: Float) {
    documentRootView.setSize(width, height)
  }

  override fun viewToModel(x: Float, y: Float, a: Shape, biasReturn: Array<out Position.Bias?>): Int = documentRootView.viewToModel(x, y, a, biasReturn)
}
