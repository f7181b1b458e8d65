/*
 * Runs the program in a separate JVM, since a confirmed close ends the whole process: the test
 * launches ConfirmedExit with the same java binary and classpath, gathers its output in a file,
 * and checks the exit status and the managers' closing messages.
 */
import java.awt.event.WindowEvent
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ExitTest {
    @Test
    fun `a confirmed close ends the process with status 0 after closing the managers`() {
        // The child gets this user.home too, so it uses the same settings folder.
        val log = File(System.getProperty("user.home"), "confirmed-exit.log")
        log.parentFile.mkdirs()
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(
            java, "-Duser.home=" + System.getProperty("user.home"),
            "-cp", System.getProperty("java.class.path"), "ConfirmedExit"
        ).redirectErrorStream(true).redirectOutput(log).start()
        val ended = process.waitFor(60, TimeUnit.SECONDS)
        // Kills a child still running after 60 seconds; ended is then false and the assertion
        // shows its output.
        process.destroyForcibly()
        val output = log.readText()
        assertTrue(ended, output)
        assertEquals(0, process.exitValue(), output)
        assertTrue("电子秤关闭" in output && "外卖管理关闭" in output, output)
    }
}

/** Run in its own process by the test: the program as main() starts it, then a close confirmed with 确定. */
object ConfirmedExit {
    @JvmStatic
    fun main(args: Array<String>) {
        Thread {
            val window = AppTest.mainWindow()
            SwingUtilities.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
            val confirm = AppTest.buttons(window, "确定").single()
            SwingUtilities.invokeLater { confirm.doClick() }
        }.start()
        main()
    }
}
