package elnovia.ui.components.awt

/**
 * Pairs a link target with the text shown for it.
 */
data class Hyperlink(val url: String, val textContent: String)
