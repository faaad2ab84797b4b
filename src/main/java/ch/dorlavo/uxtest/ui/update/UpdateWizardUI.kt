/*
 * Hosts an update wizard as a UI component. The first build creates the wizard with skipping
 * disabled, tightens the padding of its non-overlay page containers and caches the pane, so later
 * builds return the same root. Finishing sets a true result on the overlay dialog and closes it.
 * Injection lookups hand out the dialog, default dialog or wizard by type.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.uxtest.ui.DefaultDialog
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import kotlin.reflect.KClass

class UpdateWizardUI(private val resource: Resource) : UIComponent<Any, Any>, Disposable, InjectionFacade {
    private var shadowRoot: Pane? = null
    private fun getRoot(): Pane {
        return shadowRoot ?: run { Wizard(
            resource,
            UpdateWizardPages.pageToUIMapping(),
            this,
            HBox(),
            allowSkip = false,
            onFinish = {
                dialog?.setResult(true)
                dialog?.close()
            }
        ).also {
            // Assigned before initAndBuild runs, so get can already return the wizard by then.
            wizard = it
        }.initAndBuild().also{ pane ->
            // Tighten the padding of all non-overlay page containers
            val borderPane = pane.childrenUnmodifiable
                .mapNotNull {
                    if (it is BorderPane) {
                        if (!it.styleClass.contains("overlay"))
                            it
                        else
                            null
                    } else
                        null
                }
            // Only direct children that are BorderPanes without the overlay style class are
            // changed; a centre node is padded only when it is a VBox.
            borderPane.forEach {p ->
                p.padding = 2.0.insets
                val box = p.center as? VBox
                box?.padding = 2.0.insets
            }

            shadowRoot = pane
        }  }
    }

    /**
     * Set on the first build; asking get for Wizard before that throws, because the lateinit
     * property is still uninitialised.
     */
    lateinit var wizard: Wizard

    override var isInitiated: Boolean = false
    /**
     * Repeated calls keep the flag true and overwrite initParam with the latest parameter.
     */
    override fun init(param: Any?) {
        if(!isInitiated) {
            isInitiated = true
        }
        initParam = param
    }

    override fun dispose() {}

    override fun build(param: Any?): Pane {
        buildParam = param
        return getRoot()
    }

    var defaultDialog: DefaultDialog<Any, Any, Any>? = null
    /**
     * Must be assigned before the wizard finishes for onFinish to report a result; while it is
     * null, finishing touches no dialog.
     */
    var dialog: OverlayDialog? = null

    /**
     * The returned handler answers true for every action, whatever its arguments.
     */
    fun getOnActionHandler() = DefaultDialog.OnActionHandler{ _, _, _ -> true }
    override var initParam: Any? = null
    override var buildParam: Any? = null

    /**
     * namedQualifier and parameters are ignored, and any other type yields null.
     */
    override fun <T : Any> get(type: KClass<T>, namedQualifier: String?, vararg parameters: Any?): T? {
        return when(type) {
            OverlayDialog::class -> dialog as T?
            DefaultDialog::class -> defaultDialog as T?
            Wizard::class -> wizard as T?
            else -> null
        }
    }
}
