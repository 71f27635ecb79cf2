// Stand-in for the host's fleet.util.logging: KLogger hands on to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  val isWarnEnabled: Boolean get() = logger.isLoggable(Level.WARNING)

  fun debug(message: String) = logger.fine(message)
  fun warn(message: String) = logger.warning(message)
  fun warn(message: () -> String) = logger.warning(message)
  fun warn(throwable: Throwable) = logger.log(Level.WARNING, throwable.toString(), throwable)
  fun warn(throwable: Throwable, message: String) = logger.log(Level.WARNING, message, throwable)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(Logger.getLogger(kClass.java.name))
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
