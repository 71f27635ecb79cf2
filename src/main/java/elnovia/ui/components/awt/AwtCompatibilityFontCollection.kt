package elnovia.ui.components.awt

/**
 * Empty object whose class serves as the tag for the logger in the font collection file.
 */
internal object AwtCompatibilityFontCollection
