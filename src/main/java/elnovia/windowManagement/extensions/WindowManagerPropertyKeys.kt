package elnovia.windowManagement.extensions

/** Names a window manager property whose value is a [T]. */
class WindowManagerPropertyKey<T>(val name: String) {
  override fun toString(): String = name
}

object WindowManagerPropertyKeys {
  /** Paths of the font files that the window's components may use. */
  val registeredAssetFontPaths = WindowManagerPropertyKey<Set<String>>("registeredAssetFontPaths")
}
