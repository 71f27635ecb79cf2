package elnovia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.atomic.AtomicReference

/** Computes a value in composition, where [block] may read composition locals, as a state. */
@Composable
fun <T> ElnoviaContext.cell(block: @Composable () -> T): State<T> = rememberUpdatedState(block())

/** Runs [block] after a composition in which the value of [cell] changed. */
@Composable
fun <T> ElnoviaContext.listener(cell: State<T>, block: () -> Unit) {
  val value = cell.value
  val lastValue = remember { AtomicReference(value) }
  SideEffect {
    if (lastValue.getAndSet(value) != value) {
      block()
    }
  }
}

/** A block in its own recomposition scope: it runs again whenever a state it reads changes. */
@Composable
fun ElnoviaContext.lambda(block: @Composable () -> Unit) {
  block()
}
