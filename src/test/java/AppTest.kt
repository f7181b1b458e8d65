/*
 * Starts the whole program once on a daemon thread before the tests, then drives its main window
 * from the test thread: events, clicks and component lookups go through the Swing event thread
 * with invokeAndWait. All tests share that one program, its window and its settings folder, so
 * they wait out the minimized flag and leave no dialog open.
 */
import androidx.compose.ui.awt.ComposeWindow
import com.fushi.business.base.state.GlobalStateManager
import com.fushi.business.base.view.openExitConfirmPopup
import com.fushi.views.FSWindowManager
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JButton
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Runs the program itself, as main() starts it, on the test display. */
class AppTest {
    companion object {
        private lateinit var window: ComposeWindow
        private lateinit var startSize: Pair<Int, Int>
        /**
         * The same folder DataStoreUtils writes settings into; log and crash files are read from
         * its logs folder.
         */
        private val home = File(System.getProperty("user.home"), "AppData/Roaming/CashRegister")

        @JvmStatic
        @BeforeAll
        fun startProgram() {
            // Daemon, so the program's thread does not keep the test JVM alive when the tests end.
            Thread(::main).apply { isDaemon = true }.start()
            window = mainWindow()
            startSize = window.width to window.height
        }

        /** The main window, once it shows and the program has handed it to FSWindowManager. */
        fun mainWindow(): ComposeWindow {
            var window: ComposeWindow? = null
            waitUntil {
                // Fields are read on the event thread; a window handed over but not yet showing
                // counts as not found.
                SwingUtilities.invokeAndWait { window = FSWindowManager.mainWindow?.takeIf { it.isShowing } }
                window != null
            }
            return window!!
        }

        /** The buttons with [text] laid over [window]; called off the event thread. */
        fun buttons(window: ComposeWindow, text: String): List<JButton> {
            // Walks the component tree depth-first, root first, so buttons nested in a dialog's
            // inner panels are found too.
            fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())
            var found = emptyList<JButton>()
            SwingUtilities.invokeAndWait { found = all(window.layeredPane).filterIsInstance<JButton>().filter { it.text == text } }
            return found
        }

        private fun waitUntil(condition: () -> Boolean) {
            // 300 tries 100 ms apart give each condition about 30 seconds before the test fails.
            repeat(300) {
                if (condition()) return
                Thread.sleep(100)
            }
            fail("timed out")
        }
    }

    private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    private fun buttons(text: String) = buttons(window, text)

    /**
     * Posts the same event the system sends when the user clicks the window's close box.
     */
    private fun requestClose() = onEdt { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }

    @Test
    fun `start opens the main window and logs each startup step`() {
        assertEquals("智掌柜码上餐厅", window.title)
        assertEquals(1280 to 720, startSize)
        val log = File(home, "logs/app.log").readText()
        assertTrue("platform name = " in log)
        assertTrue("host url domain (prod) = http://127.0.0.1:8080" in log)
        // Each step must appear as a Measurement line, e.g. "startUp Tray: 42 ms".
        for (event in listOf("saveCrash", "PlatformImpl.startup", "application start", "updateHostUrlDomain", "Tray")) {
            assertTrue(Regex("startUp $event: \\d+ ms").containsMatchIn(log), event)
        }
    }

    @Test
    fun `an uncaught exception is written to a crash file`() {
        waitUntil { Thread.getDefaultUncaughtExceptionHandler() != null }
        // join returns only after the thread has died, and its uncaught-exception handler runs
        // before that.
        Thread { throw IllegalStateException("crash for the test") }.apply { start() }.join()
        val crashes = File(home, "logs").listFiles { f -> f.name.matches(Regex("err_\\d{14}")) }!!
        assertTrue(crashes.any { "IllegalStateException: crash for the test" in it.readText() })
    }

    @Test
    fun `a window minimized while maximized counts as minimized`() {
        val state = GlobalStateManager.state.stateFlow
        // The new state has both ICONIFIED and MAXIMIZED_BOTH set, and must still count as
        // minimized.
        onEdt { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_STATE_CHANGED, Frame.MAXIMIZED_BOTH, Frame.ICONIFIED or Frame.MAXIMIZED_BOTH)) }
        assertTrue(state.value)
        onEdt { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_STATE_CHANGED, Frame.ICONIFIED, Frame.NORMAL)) }
        assertFalse(state.value)
        waitUntil { !FSWindowManager.isMinimized().value }
    }

    @Test
    fun `a close request asks first, 取消 keeps the window and a resize removes the dialog`() {
        waitUntil { !FSWindowManager.isMinimized().value }
        requestClose()
        val cancel = buttons("取消").single()
        onEdt { cancel.doClick() }
        // Buttons are looked up again, so an empty list means the dialog left the layered pane.
        assertTrue(buttons("取消").isEmpty())
        assertTrue(window.isDisplayable)

        requestClose()
        assertEquals(1, buttons("确定").size)
        // Resizing must take the open dialog away; waitUntil lets that happen after the resize
        // returns.
        onEdt { window.setSize(1000, 600) }
        waitUntil { buttons("确定").isEmpty() }
    }

    @Test
    fun `确定 removes the exit dialog and confirms`() {
        var confirmed = false
        // Opens the popup directly with a callback that only records the click, so the shared
        // program keeps running.
        onEdt { openExitConfirmPopup { confirmed = true } }
        val confirm = buttons("确定").single()
        onEdt { confirm.doClick() }
        assertTrue(confirmed)
        assertTrue(buttons("确定").isEmpty())
    }
}
