// Stand-in for the host's fleet.util.AtomicRef: hands on to the JDK's AtomicReference.
package fleet.util

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
