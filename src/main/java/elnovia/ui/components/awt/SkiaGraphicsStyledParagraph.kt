package elnovia.ui.components.awt

import fleet.compose.theme.text.styledText

import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.TextStyle

private class SkiaGraphicsStyledParagraph(
  private val str: String,
  private val textStyle: TextStyle,
) : (ParagraphBuilder) -> Unit {
  /**
   * Adds the whole string in one style to the builder it is handed.
   */
  override fun invoke(builder: ParagraphBuilder): Unit {
    builder.styledText(str, textStyle)
  }
}
