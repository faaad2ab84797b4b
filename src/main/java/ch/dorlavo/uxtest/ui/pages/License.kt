/*
 * Builds the licence page as a JavaFX layout that wraps the licence text view in a
 * ResponsiveContainer, and passes init and dispose on to a LicenseController. The root getter
 * builds the layout on the first call and stores it in shadowRoot, so every later build returns
 * that same pane. init marks the component initiated and then starts the controller.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import javafx.geometry.HPos
import javafx.geometry.Pos
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class License: UIComponent<Nothing?, Nothing?>, Disposable {

    /**
     * Created on first use by init or dispose, since lazy defers the constructor call.
     */
    private val controller by lazy { LicenseController(this) }
    private var shadowRoot: Pane? = null

    internal lateinit var pane: Pane
    internal lateinit var container: VBox

    private val root: Pane
        get() {
            // Returns the cached layout so the tree and its children are built only once.
            shadowRoot?.let { return it }

            return VBox().apply {
                children += ResponsiveContainer(true).apply {
                    // pane is assigned only while the root is first built, so reading it before
                    // the first build throws the lateinit exception.
                    this@License.pane = this
                    maxHeight = Double.MAX_VALUE
                    setVgrow(Priority.SOMETIMES)

                    content = (VBox(10.0).apply {
                        translateX = 5.0
                        GridPane.setHalignment(this, HPos.CENTER)
                        alignment = Pos.TOP_CENTER
                        maxWidth = 1000.0
                        maxHeight = Double.MAX_VALUE
                        // A value of -1.0 is USE_COMPUTED_SIZE, so the preferred height comes from
                        // the children while maxHeight lets the box stretch.
                        prefHeight = -1.0
                        setVgrow(Priority.SOMETIMES)
                        setPaddingTop(5.0)
                        setPaddingBottom(5.0)

                        // The licence text view, shown without its own accept controls
                        children += ch.dorlavo.uxtest.ui.root.licence.License(true, false) { }
                            .initAndBuild()
                            .apply {
                                setVgrow(Priority.SOMETIMES)
                                prefHeight = -1.0
                                maxHeight = Double.MAX_VALUE
                            }
                    })
                }
            }.apply { shadowRoot = this }
        }

    /**
     * Both parameters are typed Nothing?, so null is the only value they can hold.
     */
    override val buildParam: Nothing?
        get() = null
    override var isInitiated = false
    override val initParam: Nothing?
        get() = null

    override fun init(param: Nothing?) {
        isInitiated = true

        controller.init()
    }

    override fun build(param: Nothing?) : Pane {
        return root
    }

    override fun dispose() {
        controller.dispose()
    }
}
