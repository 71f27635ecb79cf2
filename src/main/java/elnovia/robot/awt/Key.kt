package elnovia.robot.awt

/**
 * A key by its java.awt.event.KeyEvent VK_ code, which java.awt.Robot takes directly.
 */
class Key(val code: Int)
