/*
 * Builds a settings card with a geolocation switch and, on Windows only, a separator and a
 * script-permission switch, and passes its behaviour to a lazily created
 * OtherSettingsCardController. The card is built once, on the first build call, and cached in
 * shadowRoot; that same pass fills the lateinit card, label and switch fields. init runs the
 * controller's init only the first time but update on every call, while reinit runs dispose, init
 * and update again. dispose and applyDefaults just forward to the controller.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.ui.animation.Switch
import ch.dorlavo.uxtest.ui.animation.switch
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.text.TextAlignment

class OtherSettingsCard : UIComponent<Any?, Any?>, Disposable, Reinitializable {
    private val controller: OtherSettingsCardController by lazy {
        OtherSettingsCardController(this)
    }

    private var shadowRoot: Pane? = null

    /**
     * Assigned only while root is first built, so reading these before build throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane
    internal lateinit var cardTitle: Label

    internal lateinit var labelLocationToggle: Label
    internal lateinit var locationSwitch: Switch

    /**
     * The script label and switch are only shown on Windows; elsewhere the label stays null and
     * the switch is a detached one that stays disabled and off.
     */
    internal var labelAllowPowerShellScriptsToggle: Label? = null
    internal var allowPowerShellScriptsSwitch: Switch = Switch()

    /**
     * Returns the cached card when present; otherwise builds it, then stores both the CardPane and
     * its card node, so later build calls return the same node.
     */
    private val root: Pane
        get() = shadowRoot ?: createCardPane(
            collapsible = false) { labelTitle, _ ->
            (labelTitle.parent as Pane).applySize(height = FXSize(28, max = 28))
            cardTitle = labelTitle

            // Create card content
            cardContentGrid(FXSize(200.0, max = 200.0)) { labelWidth, _ ->
                var row = 0
                labelLocationToggle = Label("Geolocation").wrapping(labelWidth, textAlignment = TextAlignment.LEFT)
                val locationBox = HBox().apply {
                    locationSwitch = switch()
                }
                addRow(row++, labelLocationToggle, locationBox)

                // The script permission toggle is only offered on Windows
                when (GetSystemInfo.collect(false)) {
                    is SystemInfoWindows -> {
                        add(0, row++, 2) { cardContentSeparator }

                        labelAllowPowerShellScriptsToggle = Label("Allow Scripts").wrapping(labelWidth, textAlignment = TextAlignment.LEFT)
                        val allowPowerShellScriptsBox = HBox().apply {
                            allowPowerShellScriptsSwitch = switch()
                        }
                        addRow(row++, labelAllowPowerShellScriptsToggle, allowPowerShellScriptsBox)
                    }
                    else -> {}
                }
            }
        }.let {
            cardPane = it
            shadowRoot = it.card
            it.card
        }

    override var isInitiated: Boolean = false

    private var shadowInitParam: Any? = null
    /**
     * Exposes the private field read-only through a property-reference delegate; each init call
     * replaces its value.
     */
    override val initParam: Any? by this::shadowInitParam

    private var shadowBuildParam: Any? = null
    override val buildParam: Any? by this::shadowBuildParam

    override fun init(initParams: Any?) {
        if (!isInitiated) {
            isInitiated = true
            controller.init()
        }
        shadowInitParam = initParams
        controller.update()
    }

    override fun build(buildParams: Any?): Pane {
        shadowBuildParam = buildParams
        return root
    }

    /**
     * Leaves isInitiated unchanged, so a later init call still skips controller.init.
     */
    override fun reinit() {
        controller.dispose()
        controller.init()
        controller.update()
    }

    override fun dispose() {
        controller.dispose()
    }

    fun applyDefaults(){
        controller.applyDefaults()
    }
}
