/*
 * Builds a bottom-right column holding one green floating action button, whose action is forwarded
 * to a lazily created StartStopSimpleFABController. getRoot creates the column and the play and
 * cancel icons once and caches them. The start and stop translation keys and the services are
 * exposed as constructor properties. init and dispose delegate to the controller.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.fx.addFAB
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementService
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignP

class StartStopSimpleFAB<PHASE : MeasurementPhase>(
    val settings: ChangeProvider,
    val measurement: MeasurementService<PHASE>,
    val startTranslationKey: String,
    val stopTranslationKey: String
) : UIComponent<Any?, Any?>, Disposable {

    /**
     * Constructed on the first of init, a FAB action or dispose, and handed this component so it
     * can reach the internal fields.
     */
    private val controller: StartStopSimpleFABController by lazy { StartStopSimpleFABController(this) }

    //############################# UI ###################################

    private var shadowRoot: Pane? = null

    private fun getRoot(): Pane {
        // Returning the cached pane keeps build idempotent, so the FAB and icon fields are
        // assigned only once.
        if (shadowRoot != null) return shadowRoot!!

        //main measurement FAB
        val measurementColumn = VBox(12.0).apply {
            alignment = Pos.BOTTOM_RIGHT

            // Neither icon is attached to the FAB here; addFAB receives its own
            // MaterialDesignP.PLAY icon.
            playIcon = FontIcon.of(MaterialDesignP.PLAY)
            cancelIcon = FontIcon.of(MaterialDesignC.CLOSE)

            addFAB(MaterialDesignP.PLAY).apply {
                measurementFab = this
                styleClass += "green"

                // onFAB takes no argument, so this view passes no play or stop state, unlike the
                // multi variant.
                action {
                    controller.onFAB()
                }
            }
        }

        return measurementColumn.also { shadowRoot = it }
    }

    /**
     * Assigned only in getRoot, so reading these fields before build throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var measurementFab: Button


    internal lateinit var playIcon: FontIcon
    internal lateinit var cancelIcon: FontIcon

    //############################# UI ###################################

    override var isInitiated: Boolean = false

    override val initParam = null
    override fun init(params: Any?) {
        // isInitiated is set before controller.init, so it is true during that call even if the
        // call fails.
        isInitiated = true
        controller.init()
    }

    override val buildParam: Nothing? = null
    override fun build(params: Any?): Pane = getRoot()

    override fun dispose() {
        controller.dispose()
    }
}
