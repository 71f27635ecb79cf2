// Stand-in for the window's pointer-icon stack of the desktop Compose the code was written for:
// components push icons on it, and the program shows the top one on its window.
package androidx.compose.ui.input.pointer

import androidx.compose.runtime.mutableStateListOf

class PointerIconStack {
  class Id

  private val entries = mutableStateListOf<Pair<Id, PointerIcon>>()

  /** The icon the window shows, or null when the stack is empty. Reading it observes the stack. */
  val top: PointerIcon? get() = entries.lastOrNull()?.second

  fun push(icon: PointerIcon): Id = Id().also { entries += it to icon }

  fun remove(id: Id) {
    entries.removeAll { it.first === id }
  }
}
