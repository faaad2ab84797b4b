/*
 * Puts an app icon in the operating-system tray and, when the icon is activated, opens a small
 * transparent popup stage near the mouse pointer. There are two separate paths: an AWT path
 * (showAWTTrayMenu/hideAWTTrayMenu) that registers a TrayIcon with a click listener, and an
 * FXTrayIcon path (showTrayMenu/hideTrayMenu) whose action handler opens the popup directly. Both
 * paths share one locale listener that refreshes the tooltip of whichever icon exists; it is
 * attached when an icon is built and removed when it is hidden. Failures reaching the system tray
 * are logged and sent as crash reports with environment variables attached.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.ScreenPosition
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.defaultSimpleCSSBackgroundRadius
import ch.dorlavo.library.desktop.core.ui.getPositionWithinScreen
import ch.dorlavo.library.desktop.core.ui.getScreenFromPoint
import ch.dorlavo.library.desktop.core.ui.mouseLocation
import ch.dorlavo.library.desktop.core.util.Constants
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.os
import ch.dorlavo.uxtest.App
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.utils.CSS

import com.dustinredmond.fxtrayicon.FXTrayIcon

import java.awt.Image
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.util.Locale

import javafx.beans.value.ChangeListener
import javafx.scene.Scene
import javafx.scene.layout.Background
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle

import javax.swing.ImageIcon

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object TrayMenuHelper : KoinComponent {

    private val logger by lazy { createLogger<TrayMenuHelper>() }
    /**
     * Both dependencies are resolved through Koin on first access, so the Koin context must be
     * started before any tray method runs.
     */
    private val resource by inject<Resource>()
    private val analytics by inject<AnalyticsService>()

    /**
     * Builds key=value notes for crash reports; an unset variable yields the key with nothing
     * after the equals sign.
     */
    private fun getEnvironmentVars() = arrayOf(
        "env_java_home=${System.getenv("JAVA_HOME") ?: ""}",
        "env_path=${System.getenv("PATH") ?: ""}"
    )

    /**
     * Checks if the SystemTray is supported or not
     */
    fun isTraySupported(): Boolean {
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; both
        // failure kinds are reported and turned into false instead of propagating.
        return try {
            SystemTray.isSupported()
        } catch (e: UnsatisfiedLinkError) {
            val msg = "Caught UnsatisfiedLinkError while trying to check whether Tray Icon is supported or not"
            logger.warn("$msg: ${e.message}")
            analytics.sendCrashReport(e, name = msg, notes = getEnvironmentVars())
            false
        } catch (e: Exception) {
            val msg = "Caught exception while trying to check whether Tray Icon is supported or not"
            logger.warn("$msg: ${e.message}")
            analytics.sendCrashReport(e, name = msg, notes = getEnvironmentVars())
            false
        }
    }

    /**
     * State of the AWT path; a null tray or icon means the menu is not currently shown.
     */
    private var tray: SystemTray? = null
    private var trayIcon: TrayIcon? = null

    /**
     * Builds and shows a uxtest menu in the tray; Uses java.awt
     */
    fun showAWTTrayMenu(stage: Stage) {
        // Rebuilds only when there is no icon or the stored icon is not among the tray's icons, so
        // repeated calls while shown add no duplicate icon.
        if (tray == null || trayIcon == null || trayIcon !in tray!!.trayIcons) {
            var error: Throwable? = null
            // Every failure is captured into error so that one block below logs and reports it,
            // whatever its type; getSystemTray throws UnsupportedOperationException when the
            // platform has no tray.
            tray = try {
                SystemTray.getSystemTray()
            } catch (e: UnsatisfiedLinkError) {
                error = e
                null
            } catch (e: UnsupportedOperationException) {
                error = e
                null
            } catch (e: Exception) {
                error = e
                null
            }
            error?.let {
                val msg = "Caught ${it::class.java.simpleName} while trying to get a System Tray"
                logger.warn("$msg: ${it.message}")
                analytics.sendCrashReport(it, name = msg, notes = getEnvironmentVars())
            }
            if (tray == null) {
                logger.warn("Couldn't initialize System Tray.")
                return
            }
            // The image is scaled to the tray's own icon size; createImage returns null when the
            // resource is missing.
            val image = createImage(
                "/res/icon_neu.png",
                resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo")
            )?.getScaledInstance(tray!!.trayIconSize.width, tray!!.trayIconSize.height, Image.SCALE_SMOOTH)
            trayIcon = TrayIcon(
                image,
                resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo")
            ).also {
                // AWT delivers this click on its event thread, which is why showMenuStage moves
                // the work onto the FX thread.
                it.addMouseListener(
                    TrayMouseListener(
                        onMouseClicked = {
                            showMenuStage(stage)
                        }
                    )
                )
            }
            tray?.add(trayIcon)

            // Added on every rebuild and removed again in hideAWTTrayMenu.
            resource.localeProperty().addListener(languageListener)
        }
    }

    /**
     * Returns the image at the given resource path, or null if it wasn't found
     */
    private fun createImage(path: String, description: String?): java.awt.Image? {
        // The leading slash resolves the path from the classpath root through App's class loader.
        val imageURL = App::class.java.getResource(path)
        return if (imageURL == null) {
            System.err.println("Resource not found: $path")
            null
        } else {
            ImageIcon(imageURL, description).image
        }
    }

    /**
     * Removes the TrayIcon from the system tray
     */
    fun hideAWTTrayMenu() {
        // Acts only while the icon is registered; clearing both fields makes the next
        // showAWTTrayMenu build a fresh tray and icon.
        if (tray != null && trayIcon != null && trayIcon in tray!!.trayIcons) {
            resource.localeProperty().removeListener(languageListener)
            tray?.remove(trayIcon)
            tray = null
            trayIcon = null
        }
    }

    private var fxTrayIcon: FXTrayIcon? = null

    /**
     * Builds and shows a uxtest menu in the tray
     */
    fun showTrayMenu(stage: Stage): FXTrayIcon {
        // An existing instance is reused and only re-shown if hidden; the builder branch and
        // listener registration run only on first creation.
        if (fxTrayIcon != null) {
            if (!fxTrayIcon!!.isShowing)
                fxTrayIcon!!.show()
        } else {
            // The icon is loaded from the same resource as the AWT path and requested at 32 by 32.
            fxTrayIcon = FXTrayIcon.Builder(
                stage,
                javafx.scene.image.Image(
                    App::class.java.getResourceAsStream("/res/icon_neu.png")
                ),
                32,
                32
            )
                .applicationTitle(resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo"))
                .toolTip(resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo"))
                .onAction {
                    // Nothing opens if the mouse location or its screen cannot be found; with no
                    // computed position, macOS falls back to the upper right (its menu bar is at
                    // the top) and other systems to the lower right.
                    mouseLocation?.let { mouseLoc ->
                        val screen = getScreenFromPoint(mouseLoc)
                        screen?.let {
                            val pos = getPositionWithinScreen(mouseLoc, screen)
                                ?: if (os == OS.MAC) ScreenPosition.UPPER_RIGHT else ScreenPosition.LOWER_RIGHT
                            showMenu(screen, pos, stage)
                        }
                    }
                }
                .show()
                .build()
            resource.localeProperty().addListener(languageListener)
        }

        // Non-null here, since one of the two branches above has either found or built the icon.
        return fxTrayIcon!!
    }

    /**
     * Removes the TrayIcon from the JavaFX system tray
     */
    fun hideTrayMenu() {
        // The icon object is kept after hiding, so a later showTrayMenu takes the reuse branch.
        if (fxTrayIcon != null && fxTrayIcon!!.isShowing) {
            resource.localeProperty().removeListener(languageListener)
            fxTrayIcon!!.hide()
        }
    }

    /**
     * Ignores the changed values and re-reads the string under the new locale; both safe calls let
     * one listener serve whichever path is active.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        trayIcon?.toolTip = resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo")
        fxTrayIcon?.setTooltip(resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo"))
    }

    private fun showMenu(screen: Screen, position: ScreenPosition, primaryStage: Stage) {
        // A new undecorated transparent stage is built on every call; nothing is cached between
        // openings.
        val menu = Stage(StageStyle.TRANSPARENT)

        menu.title = "dorlavo UX Test"
        // The binding replaces the literal title at once and keeps it in step with the locale.
        menu.titleProperty().bind(resource.getBinding("menu.basic.hyperlink.speedtest.dorlavo"))
        menu.initModality(Modality.NONE)
        menu.initOwner(primaryStage)
        // Losing focus, such as a click elsewhere, hides the menu, which in turn triggers the
        // dispose handler below.
        menu.focusedProperty().addListener { _, _, newFocus ->
            if (!newFocus) menu.hide()
        }

        val trayMenu = TrayMenu(primaryStage)
        val stack = StackPane()
        val content = trayMenu.initAndBuild(stack)

        // The stage position depends on the content size, which is only known once layout runs, so
        // it is set whenever the layout bounds change. Each case keeps a 16-pixel margin from the
        // visual bounds; for LOWER_RIGHT on a screen with maxX 1920 and maxY 1040 and content 300
        // by 400, x = 1920 - 300 - 16 = 1604 and y = 1040 - 400 - 16 = 624.
        content.layoutBoundsProperty().addListener { _, _, new ->
            when (position) {
                ScreenPosition.UPPER_LEFT -> {
                    menu.x = screen.visualBounds.minX + 16
                    menu.y = screen.visualBounds.minY + 16
                }
                ScreenPosition.UPPER_RIGHT -> {
                    menu.x = screen.visualBounds.maxX - new.width - 16
                    menu.y = screen.visualBounds.minY + 16
                }
                ScreenPosition.LOWER_LEFT -> {
                    menu.x = screen.visualBounds.minX + 16
                    menu.y = screen.visualBounds.maxY - new.height - 16
                }
                ScreenPosition.LOWER_RIGHT -> {
                    menu.x = screen.visualBounds.maxX - new.width - 16
                    menu.y = screen.visualBounds.maxY - new.height - 16
                }
            }
        }

        stack.children.add(content)
        stack.background = Background.EMPTY
        // Keeps the stack transparent with rounded corners so only the content's own background is
        // visible.
        stack.style = "-fx-background-color: transparent; -fx-background-radius: ${defaultSimpleCSSBackgroundRadius};"
        val menuScene = Scene(stack)
        menuScene.fill = Color.TRANSPARENT
        // Library sheets come before app sheets, and the dark sheet is appended last so its rules
        // win.
        menuScene.stylesheets.addAll(
            Constants.CSS_RESOURCES.map { it.toExternalForm() } + CSS.DEFAULT_RESOURCES.map { it.toExternalForm() }
        )
        if (Theming.theme.isDark)
            menuScene.stylesheets.add("/res/application_dark.css")
        menu.scene = menuScene
        // Each opening creates a new TrayMenu, so releasing it on hide keeps closed menus from
        // accumulating.
        menu.setOnHidden {
            trayMenu.dispose()
        }
        menu.isAlwaysOnTop = true
        menu.show()
        // Requesting focus is what later lets the focus-loss listener close the menu.
        menu.requestFocus()
    }

    // Opens the menu on the FX thread next to the current mouse position
    private fun showMenuStage(stage: Stage) {
        execOnFx {
            mouseLocation?.let { mouseLoc ->
                val screen = getScreenFromPoint(mouseLoc)
                screen?.let {
                    val pos = getPositionWithinScreen(mouseLoc, screen)
                        ?: if (os == OS.MAC) ScreenPosition.UPPER_RIGHT else ScreenPosition.LOWER_RIGHT
                    showMenu(screen, pos, stage)
                }
            }
        }
    }

    /**
     * Adapts AWT's five-method MouseListener to optional lambdas; unset handlers default to
     * no-ops, so callers pass only the events they need.
     */
    class TrayMouseListener(
        private val onMouseEntered: (MouseEvent?) -> Unit = {},
        private val onMouseExited: (MouseEvent?) -> Unit = {},
        private val onMousePressed: (MouseEvent?) -> Unit = {},
        private val onMouseReleased: (MouseEvent?) -> Unit = {},
        private val onMouseClicked: (MouseEvent?) -> Unit = {}
    ) : MouseListener {
        override fun mouseClicked(e: MouseEvent?) {
            onMouseClicked(e)
        }

        override fun mouseReleased(e: MouseEvent?) {
            onMouseReleased(e)
        }

        override fun mouseEntered(e: MouseEvent?) {
            onMouseEntered(e)
        }

        override fun mouseExited(e: MouseEvent?) {
            onMouseExited(e)
        }

        override fun mousePressed(e: MouseEvent?) {
            onMousePressed(e)
        }
    }
}
