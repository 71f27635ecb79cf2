/*
 * Drives a real Swing window through Robot and checks that each input reached it: a click fires
 * the button's action, middle and right presses follow the left one, key presses type into a text
 * field, wheel turns scroll a list, and a desktop capture shows the window's colour. Every test
 * gets a fresh frame that showWindow lays out absolutely and closeWindow disposes. All Swing
 * access goes through onEdt, and eventually polls a condition on the event thread for up to ten
 * seconds. The last test pins the lifecycle: one Robot open at a time, and every call on a closed
 * Robot fails with IllegalArgumentException.
 */
package elnovia.robot.awt

import java.awt.Color
import java.awt.Component
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class RobotTest {
  /**
   * A colour unlike any default Swing colour, so the desktop capture can tell the window's
   * background apart.
   */
  private val windowColour = Color(0x12, 0x9a, 0x56)
  /**
   * Incremented by the action listener on the event thread and read from the polling helper.
   */
  private val clicks = AtomicInteger()
  private val button = JButton("Go").apply { addActionListener { clicks.incrementAndGet() } }
  private val field = JTextField()
  /**
   * A hundred rows are far taller than the 50-pixel viewport, so the wheel has room to scroll.
   */
  private val scroll = JScrollPane(JList(Array(100) { "item $it" }))
  private lateinit var frame: JFrame

  /**
   * invokeAndWait blocks until the block has run on the event thread, so result is set before it
   * is read; the unchecked cast lets a nullable T pass through.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  // Polls on the event thread, so the test waits for the window rather than for a fixed time.
  private fun eventually(condition: () -> Boolean) {
    // 10_000_000_000 nanoseconds is a ten-second deadline.
    val end = System.nanoTime() + 10_000_000_000
    while (!onEdt(condition) && System.nanoTime() < end) Thread.sleep(20)
    // Checked once more after the loop, so a timeout fails the test instead of returning quietly.
    assertTrue(onEdt(condition))
  }

  @BeforeTest
  fun showWindow() {
    frame = onEdt {
      JFrame("RobotTest").apply {
        // A null layout keeps the bounds set below.
        contentPane.layout = null
        contentPane.background = windowColour
        // Stacks the components 60 pixels apart, each 150x50: i = 2 puts the scroll pane at y = 10
        // + 120 = 130.
        listOf(button, field, scroll).forEachIndexed { i, c -> c.setBounds(10, 10 + 60 * i, 150, 50); add(c) }
        setBounds(100, 100, 300, 300)
        isVisible = true
      }
    }
    // locationOnScreen throws for a component that is not showing, so the tests wait for this
    // first.
    eventually { frame.isShowing && button.isShowing }
  }

  @AfterTest
  fun closeWindow() = onEdt { frame.dispose() }

  private suspend fun Robot.click(component: Component) {
    // Mutates the returned Point to the component's centre: for the 150x50 button that is 75 to
    // the right and 25 down from its corner.
    val at = onEdt { component.locationOnScreen.apply { translate(component.width / 2, component.height / 2) } }
    // Lets pending window events settle before the pointer moves, so the centre just read is still
    // where the component is.
    waitForIdle()
    mouseMove(at.x, at.y)
    mousePress(MouseButton.Left())
    mouseRelease(MouseButton.Left())
  }

  @Test
  fun clicksAButton() = runBlocking {
    // One press and release over the button fires exactly one action.
    Robot().use { it.click(button) }
    eventually { clicks.get() == 1 }
  }

  @Test
  fun pressesEachPredefinedButton() = runBlocking {
    val pressed = mutableListOf<Int>()
    // Records the button number of each press in order; only presses over the button reach this
    // listener.
    onEdt { button.addMouseListener(object : MouseAdapter() { override fun mousePressed(e: MouseEvent) { pressed += e.button } }) }
    Robot().use { robot ->
      robot.click(button)
      // No move after the click, so the middle and right presses land on the button too.
      for (mouseButton in listOf(MouseButton.Middle(), MouseButton.Right())) {
        robot.mousePress(mouseButton)
        robot.mouseRelease(mouseButton)
      }
    }
    // Left, middle and right must arrive in exactly the order pressed.
    eventually { pressed == listOf(MouseEvent.BUTTON1, MouseEvent.BUTTON2, MouseEvent.BUTTON3) }
  }

  @Test
  fun typesIntoAField() = runBlocking {
    Robot().use { it.click(field) }
    // Keys go to the focus owner, so typing waits until the click has moved focus to the field.
    eventually { field.isFocusOwner }
    // No idle wait between press and release: a slow one outlasts the X server's autorepeat delay,
    // and the held key repeats.
    Robot(autoWaitForIdle = false).use { robot ->
      for (code in listOf(KeyEvent.VK_H, KeyEvent.VK_I)) {
        // Unshifted VK codes type lowercase letters, giving "hi".
        robot.keyPress(Key(code))
        robot.keyRelease(Key(code))
      }
    }
    eventually { field.text == "hi" }
  }

  @Test
  fun scrollsAList() = runBlocking {
    Robot().use { robot ->
      val at = onEdt { scroll.locationOnScreen.apply { translate(20, 20) } }
      robot.mouseMove(at.x, at.y)
      // A positive amount scrolls down, which shows below as the viewport's y rising above 0.
      robot.mouseWheel(3)
    }
    eventually { scroll.viewport.viewPosition.y > 0 }
  }

  @Test
  fun capturesTheDesktop() = runBlocking {
    // Waits first so the window is painted before capture; the capture is encoded image bytes that
    // ImageIO decodes.
    val png = Robot().use { it.waitForIdle(); it.captureDesktop() }
    val image = ImageIO.read(png.inputStream())
    val screen = Toolkit.getDefaultToolkit().screenSize
    // The capture covers the whole screen, not only the window.
    assertEquals(screen.width to screen.height, image.width to image.height)
    // The components end at x = 160 and y = 180, so this point shows only the content pane's
    // background.
    val corner = onEdt { frame.contentPane.locationOnScreen.apply { translate(250, 250) } }
    assertEquals(windowColour.rgb, image.getRGB(corner.x, corner.y))
  }

  @Test
  fun oneRobotAtATimeAndNothingAfterClose() = runBlocking {
    // A second Robot is refused while the first is open; use hands back the first one, which is
    // closed afterwards.
    val closed = Robot().use { assertFailsWith<IllegalArgumentException> { Robot() }; it }
    val calls = listOf<suspend Robot.() -> Unit>(
      { waitForIdle() }, { captureDesktop() }, { keyPress(Key(KeyEvent.VK_A)) }, { keyRelease(Key(KeyEvent.VK_A)) },
      { mouseWheel(1) }, { mouseMove(0, 0) }, { mousePress(MouseButton.Left()) }, { mouseRelease(MouseButton.Left()) })
    // Every operation, capture and idle wait included, is refused once closed.
    for (call in calls) assertFailsWith<IllegalArgumentException> { closed.call() }
    // Closing twice fails as well.
    assertFailsWith<IllegalArgumentException> { closed.close() }
    // Succeeds, which shows that closing frees the one-at-a-time slot.
    Robot().close()
  }
}
