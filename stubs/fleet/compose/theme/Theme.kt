// Stand-in for the host's fleet.compose.theme: the raster settings local, and a plain stand-in of
// the host's action system (an ActionContextCollector that nothing here reads but HandlerScope).
package fleet.compose.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.FontRasterizationSettings
import fleet.compose.theme.text.FontRasterSettingsFleetDefaults

val LocalFontRasterizationSettings = compositionLocalOf<FontRasterizationSettings> {
  FontRasterSettingsFleetDefaults.defaultForCurrentPlatform()
}

/** Collects the action context of a component for the host's actions; the host reads it. */
class ActionContextCollector

/** Hands [collector] on to the host's action system, which this stand-in leaves out. */
fun Modifier.actionContextCollector(@Suppress("UNUSED_PARAMETER") collector: ActionContextCollector): Modifier = this
