// Stand-in for the host's fleet.util.os.Os: reads the JVM's os.name.
package fleet.util.os

object Os {
  fun isMac(): Boolean = System.getProperty("os.name").startsWith("Mac")
}
