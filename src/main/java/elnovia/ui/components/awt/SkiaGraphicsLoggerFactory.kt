package elnovia.ui.components.awt

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Lazy logger factory for [SkiaGraphics].
 */
private object SkiaGraphicsLoggerFactory : () -> KLogger {
  /**
   * Resolves the logger for SkiaGraphics only when first asked for.
   */
  override fun invoke(): KLogger = KLoggers.logger(SkiaGraphics::class)
}
