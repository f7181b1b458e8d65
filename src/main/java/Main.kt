/*
 * Starts the desktop app by installing a crash handler that writes uncaught stack traces to a log
 * folder, starting the JavaFX platform on a background thread, and then running a Compose
 * application with one window and an optional system tray icon. The window's placement and
 * minimized flag follow GlobalStateManager's state, and AWT frame state changes feed back into
 * that same state, so the tray, the title bar and the OS all minimize and restore through one
 * place. Snapshot flows push the window's size, position and handle into FSWindowManager and clear
 * Swing layer dialogs when the window moves, resizes or is minimized. Closing the window either
 * exits at once or after a confirm popup, and once application returns the process exits with
 * status 0.
 */
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.fushi.business.base.DesktopEnvironment
import com.fushi.business.base.config.HostConfig
import com.fushi.business.base.data.model.bean.orderMeal.MealOptBean
import com.fushi.business.base.data.model.bean.orderMeal.defaultFullOptList
import com.fushi.business.base.data.model.bean.orderMeal.defaultFullOrderedOptList
import com.fushi.business.base.data.model.bean.orderMeal.defaultQuickOptList
import com.fushi.business.base.state.GlobalStateManager
import com.fushi.business.base.view.openExitConfirmPopup
import com.fushi.common.platformName
import com.fushi.datastore.DataStoreUtils
import com.fushi.logging.Measurement
import com.fushi.logging.fsLogger
import com.fushi.views.FSWindowManager
import com.fushi.views.swingdialog.SwingLayerDialogManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.javafx.application.PlatformImpl
import java.awt.AWTException
import java.awt.Desktop
import java.awt.Frame
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.fushi.elec.scales.ScaleManager
import com.fushi.business.base.WaimaiNotificationManager

fun main() {
    // Measurement.getInstance() may return null, so every startup marker uses a null-checked call,
    // and all markers are recorded under the "startUp" key.
    Measurement.getInstance()?.start("startUp")
    // The crash handler is installed on its own thread, concurrently with the rest of startup, so
    // an exception thrown before that thread runs is not written to the crash log.
    Thread {
        saveCrash()
    }.start()
    Measurement.getInstance()?.addEvent("startUp", "saveCrash")

    // Both callbacks do nothing; the listener is registered in the startup thread and removed just
    // before exitProcess.
    val finishListener = object : PlatformImpl.FinishListener {
        override fun idle(implicitExit: Boolean) {
        }

        override fun exitCalled() {
        }
    }

    // The rendering properties and the JavaFX startup run on their own thread, so the main thread
    // goes straight on into application.
    Thread {
        System.setProperty("compose.swing.render.on.graphics", "true")
        System.setProperty("compose.layers.type", "COMPONENT")

        // os.name is upper-cased so the "WINDOWS 7" match ignores case; only there is prism
        // switched to software rendering with GPU forcing off.
        val os = System.getProperty("os.name").uppercase(Locale.getDefault())
        if (os.contains("WINDOWS 7")) {
            System.setProperty("prism.order", "sw")
            System.setProperty("prism.forceGPU", "false")
            System.setProperty("DISABLE_AWT_HEADLESS", "true")
            System.setProperty("DISABLE_AWT_ACCELERATION", "true")
        }
        PlatformImpl.addListener(finishListener)
        PlatformImpl.startup {
            fsLogger.debug("start up")
        }
        Measurement.getInstance()?.addEvent("startUp", "PlatformImpl.startup")
    }.start()

    // Passing false stops application from ending the process itself, so control returns here
    // after exitApplication and the listener cleanup and exitProcess below still run.
    application(false) {
        Measurement.getInstance()?.addEvent("startUp", "application start")
        fsLogger.debug("platform name = $platformName")

        val icon = painterResource("icon-windows.ico")
        HostConfig.updateHostUrlDomain<Unit>(DesktopEnvironment.getEnv())
        Measurement.getInstance()?.addEvent("startUp", "updateHostUrlDomain")
        Measurement.getInstance()?.addEvent("startUp", "Tray")

        // 根据最小化状态变化调整窗口状态
        val windowState = remember { mutableStateOf(WindowState(size = DpSize(1280.dp,720.dp))) }
        // Inside remember, the stored full-screen flag is read once for the life of this
        // composition; it also makes the window undecorated, so a changed value only shows on the
        // next start.
        val isFullScreen = remember {
            DataStoreUtils.getSyncData<Boolean>(
                "WINDOW_FULL_SCREEN",
                false
            )
        }
        val minimized by GlobalStateManager.state.stateFlow.collectAsState()
        // Example: with full screen stored as true, minimized false gives Maximized and minimized
        // true gives Floating; with it false, the placement is never touched here.
        if (isFullScreen){
            if (minimized) {
                windowState.value.placement = WindowPlacement.Floating
            } else {
                windowState.value.placement = WindowPlacement.Maximized
            }
        }
        // This flag keeps recompositions from adding a second tray icon; if tray.add throws
        // AWTException the flag stays false, so the next recomposition tries again.
        val isTrayIconVisible = remember { mutableStateOf(false) }
        if (SystemTray.isSupported() && !isTrayIconVisible.value) {
            val tray = SystemTray.getSystemTray()
            // Create a tray icon
            val image = icon.toAwtImage(
                LocalDensity.current, LayoutDirection.Ltr, Size(16f, 16f)
            )
            val trayIcon = TrayIcon(image, "智掌柜码上餐厅")
            // A click with any mouse button restores the window through the shared state, which
            // reaches the window through minimized below.
            trayIcon.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    GlobalStateManager.state.normalize()
                }
            })
            // Create a popup menu for the tray icon
            val popupMenu = PopupMenu()
            val showItem = MenuItem("显示主窗体")
            showItem.addActionListener {
                // Show the main application window
                GlobalStateManager.state.normalize()
            }
            val exitItem = MenuItem("退出")
            exitItem.addActionListener {
                // Exit the application
                tray.remove(tray.trayIcons[0])
                exitApplication()
            }
            val  logItem = MenuItem("日志文件夹")
            logItem.addActionListener {
                // Open the log folder
                try {
                    val path: String = System.getProperty("user.home")
                    // This is the same folder where fileDir("logs") writes crash files; any
                    // exception while opening it, including an unsupported Desktop, is caught and
                    // logged.
                    val file = File(path + File.separator + "AppData" + File.separator + "Roaming" + File.separator + "CashRegister" + File.separator + "logs")
                    val desktop = Desktop.getDesktop()
                    if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.OPEN)) {
                        desktop.open(file)
                    }
                } catch (err : Exception) {
                    fsLogger.debug("打开日志文件夹错误:",err)
                }
            }
            // Add items to the popup menu
            popupMenu.add(showItem)
            popupMenu.addSeparator()
            popupMenu.add(logItem)
            popupMenu.addSeparator()
            popupMenu.add(exitItem)

            // Add the popup menu to the tray icon
            trayIcon.popupMenu = popupMenu
            try {
                // Add the tray icon to the system tray
                tray.add(trayIcon)
                isTrayIconVisible.value = true
            } catch (e: AWTException) {
                e.printStackTrace()
            }
        }
        // Runs on every recomposition, so a change in the global minimized state always reaches
        // the native window.
        windowState.value.isMinimized = minimized
        Window(onCloseRequest = {
            //如果当前是最小化时点击就不需要显示关闭窗口
            if (FSWindowManager.isMinimized().value) {
                FSWindowManager.windowExist.value = false
                if (isTrayIconVisible.value && SystemTray.isSupported()) {
                    val tray = SystemTray.getSystemTray()
                    tray.remove(tray.trayIcons[0])
                    isTrayIconVisible.value = false
                }
                exitApplication()
            } else {
                openExitConfirmPopup {
                    FSWindowManager.windowExist.value = false
                    if (isTrayIconVisible.value && SystemTray.isSupported()) {
                        val tray = SystemTray.getSystemTray()
                        tray.remove(tray.trayIcons[0])
                        isTrayIconVisible.value = false
                    }
                    exitApplication()
                }
            }
        },
        state = windowState.value,
        title = "智掌柜码上餐厅",
        icon = icon,
        undecorated = isFullScreen,
        transparent = false,
        resizable = true,
        focusable = true,
        alwaysOnTop = false,
        content = {
        LaunchedEffect(Unit){
            // Each flow is launched in this effect's scope, so all four live as long as the window
            // content; snapshotFlow emits the current value first and then each distinct change.
            snapshotFlow {
                windowState.value.size
            }.onEach(::onWindowResize)
                .launchIn(this)
            snapshotFlow {
                windowState.value.position
            }.filter{
                it.isSpecified
            }.onEach(::onWindowRelocate)
                .launchIn(this)
            // windowState's value is never reassigned in this code, so this emits once at launch
            // and hands the ComposeWindow to FSWindowManager.
            snapshotFlow {
                windowState.value
            }.onEach { _ ->
                updateWindowInfo(this@Window.window)
            }.launchIn(this)
            snapshotFlow{
                windowState.value.isMinimized
            }.onEach{
                // Mirrors the minimized flag into FSWindowManager, which the close handler reads
                // to choose between exiting at once and confirming.
                FSWindowManager.isMinimized().value = it
                SwingLayerDialogManager.clearAllDialogs()
            }.launchIn(this)
        }

        DisposableEffect(window) {
            // Feeds native frame state changes back into GlobalStateManager; any state with the
            // ICONIFIED bit, such as ICONIFIED|MAXIMIZED_BOTH, counts as minimized, any other as normal.
            val windowStateListener = object : java.awt.event.WindowStateListener{
            override fun windowStateChanged(e: WindowEvent) {
                fsLogger.debug("Window WindowEvent:${e.newState}")
                // Masking with ICONIFIED (1) keeps only that bit: newState 7
                // (ICONIFIED|MAXIMIZED_BOTH) gives 1 and minimizes, while 6 (MAXIMIZED_BOTH) gives
                // 0, which equals NORMAL and restores.
                when(e.newState and Frame.ICONIFIED){
                    Frame.NORMAL -> {
                        GlobalStateManager.state.normalize()
                    }
                    Frame.ICONIFIED -> {
                        GlobalStateManager.state.minimize()
                    }
                }
            }
        }
            window.addWindowStateListener(windowStateListener)
            // When the window leaves the composition, the scale and notification managers are
            // closed before the state listener is detached.
            onDispose {
                ScaleManager.close()
                fsLogger.debug("电子秤关闭")
                WaimaiNotificationManager.close()
                fsLogger.debug("外卖管理关闭")
                window.removeWindowStateListener(windowStateListener)
            }
        }
        DisposableEffect(Unit) {
            // Runs once when the window content first composes, with blocking datastore reads and
            // writes on that thread.
            initMealOptList()
            onDispose {  }
        }
    })
    }
    // application returns once exitApplication has removed the window, on every exit path.
    PlatformImpl.removeListener(finishListener)
    exitProcess(0)
}

/**
 * Called on every size emission, including the first one at launch, so any open layer dialogs are
 * cleared even before the user resizes.
 */
private fun onWindowResize(size: DpSize) {
    FSWindowManager.setGlobalWindowSize(size)
    SwingLayerDialogManager.clearAllDialogs()
}

fun updateWindowInfo(window: ComposeWindow) {
    FSWindowManager.setWindow(window)
}

private fun onWindowRelocate(position: WindowPosition) {
    FSWindowManager.setGlobalWindowPosition(position)
    SwingLayerDialogManager.clearAllDialogs()
}
/**
 * For each of the three keys, the stored JSON list is read and replaced with its default list
 * whenever it is missing, empty, unparsable or of a different length. Example: a stored quick list
 * of 3 items against a default of 4 is overwritten, while a stored list of 4 is kept even if its
 * items differ from the defaults.
 */
fun initMealOptList() {
    val opts_configs =  try {
        val opts_config = DataStoreUtils.getSyncData("KEY_QUICK_MEAL_OPT_LIST","")
        if (opts_config.isEmpty()) {
            null
        } else {
            Gson().fromJson<List<MealOptBean>>(opts_config, object : TypeToken<List<MealOptBean>>() {}.type)
        }
    } catch (e : Exception) {
        null
    }
    if (opts_configs.isNullOrEmpty()) {
        DataStoreUtils.putSyncData("KEY_QUICK_MEAL_OPT_LIST", Gson().toJson(defaultQuickOptList))
    } else if (opts_configs.size != defaultQuickOptList.size){
        DataStoreUtils.putSyncData("KEY_QUICK_MEAL_OPT_LIST", Gson().toJson(defaultQuickOptList))
    }
    val full_opts_configs =  try {
        val full_opts_config = DataStoreUtils.getSyncData("KEY_FULL_MEAL_OPT_LIST","")
        if (full_opts_config.isEmpty()) {
            null
        } else {
            Gson().fromJson<List<MealOptBean>>(full_opts_config, object : TypeToken<List<MealOptBean>>() {}.type)
        }
    } catch (_ : Exception) {
        null
    }
    if (full_opts_configs.isNullOrEmpty()) {
        DataStoreUtils.putSyncData("KEY_FULL_MEAL_OPT_LIST", Gson().toJson(defaultFullOptList))
    } else if (full_opts_configs.size != defaultFullOptList.size){
        DataStoreUtils.putSyncData("KEY_FULL_MEAL_OPT_LIST", Gson().toJson(defaultFullOptList))
    }
    val full_ordered_opts_configs = try {
        val full_ordered_opts_config = DataStoreUtils.getSyncData("KEY_FULL_MEAL_ORDERED_OPT_LIST","")
        if (full_ordered_opts_config.isEmpty()) {
            null
        } else {
            Gson().fromJson<List<MealOptBean>>(full_ordered_opts_config, object : TypeToken<List<MealOptBean>>() {}.type)
        }
    } catch (_ : Exception) {
        null
    }
    if (full_ordered_opts_configs.isNullOrEmpty()) {
        DataStoreUtils.putSyncData("KEY_FULL_MEAL_ORDERED_OPT_LIST", Gson().toJson(
            defaultFullOrderedOptList))
    }else if (full_ordered_opts_configs.size != defaultFullOrderedOptList.size){
        DataStoreUtils.putSyncData("KEY_FULL_MEAL_ORDERED_OPT_LIST", Gson().toJson(
            defaultFullOrderedOptList))
    }
}


/**
 * Builds a folder under the user's AppData Roaming area and creates any missing parent folders;
 * the result of mkdirs is ignored, so the folder may still be absent.
 */
private fun fileDir(dir : String): File {
    val path: String = System.getProperty("user.home")
    val file = File(path + File.separator + "AppData" + File.separator + "Roaming" + File.separator + "CashRegister" + File.separator + dir)
    return file.apply {
        if (!exists()) mkdirs()
    }
}

/**
 * File names carry the time only to the second, so two crashes in the same second share a file:
 * createNewFile then returns false and FileOutputStream overwrites the earlier trace.
 */
private fun saveCrash() {
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        kotlin.runCatching {
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            val logDir = fileDir("logs")
            val file = File(logDir, "err_${sdf.format(System.currentTimeMillis())}")
            file.createNewFile()
            val writer =
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(file),
                        Charsets.UTF_8
                    ), DEFAULT_BUFFER_SIZE
                )
            // use closes the writer, and with it the stream, even if the write throws; any failure
            // in this block is only printed to stderr.
            writer.use {
                it.write(e.stackTraceToString())
                it.flush()
            }
        }.onFailure { it.printStackTrace() }
    }
}
