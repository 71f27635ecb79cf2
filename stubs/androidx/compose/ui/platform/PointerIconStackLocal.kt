// Stand-in for the desktop Compose local through which a window hands its PointerIconStack on.
package androidx.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.pointer.PointerIconStack

val LocalPointerIconStack = staticCompositionLocalOf<PointerIconStack?> { null }
