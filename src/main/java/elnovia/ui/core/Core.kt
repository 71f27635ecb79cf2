package elnovia.ui.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import elnovia.ElnoviaContext
import elnovia.windowManagement.extensions.WindowManagerPropertyKey

/** The recomposition boundary around a component's body. */
@Composable
fun ElnoviaContext.boundary(body: @Composable () -> Unit) {
  body()
}

/**
 * The state of the window manager's property [key], or null when the context holds none. Reading
 * its value subscribes the reading scope; setting it runs that scope again.
 */
@Suppress("UNCHECKED_CAST")
fun <T> ElnoviaContext.windowManagerPropertySubscription(key: WindowManagerPropertyKey<T>): MutableState<T>? =
  windowManagerProperties[key] as MutableState<T>?
