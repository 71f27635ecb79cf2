package elnovia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import elnovia.windowManagement.extensions.WindowManagerPropertyKey

/**
 * The receiver of every component. The program creates it with the window manager's properties,
 * each held as a state that components subscribe to.
 */
class ElnoviaContext(windowManagerProperties: Map<WindowManagerPropertyKey<*>, Any?> = emptyMap()) {
  internal val windowManagerProperties: Map<WindowManagerPropertyKey<*>, MutableState<Any?>> =
    windowManagerProperties.mapValues { (_, value) -> mutableStateOf(value) }
}
