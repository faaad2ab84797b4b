// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui

import javafx.scene.control.MenuItem
import javafx.scene.layout.Pane

/** A piece of UI that is built into a [Pane] and initialised with its parameter. */
interface UIComponent<INIT, BUILD> {
    var isInitiated: Boolean
    /** The last parameters handed in, for components that keep them. */
    val initParam: INIT? get() = null
    val buildParam: BUILD? get() = null

    fun init(param: INIT?)
    fun build(param: BUILD? = null): Pane

    /** Builds first, so the controls exist when init wires them up, then initialises; returns the built pane. */
    fun initAndBuild(init: INIT? = null, build: BUILD? = null): Pane {
        val pane = build(build)
        init(init)
        return pane
    }
}

/** The controller half of a [UIComponent]; [ui] is the component it drives. */
abstract class UIController<UI>(ui: UI) {
    @get:JvmName("ui")
    val ui: UI = ui

    fun getUi(): UI = ui

    open fun dispose() {}
}

/** A page or part that can be shown inside a dialog. */
interface IsDialog {
    var isDialog: Boolean
}

/** Marks a component that offers named handlers to its controller. */
interface NamedHandler

/** A page that puts its own entries into the header menu. */
interface MenuProvider {
    fun getMenuItems(): List<MenuItem>
}

interface MenuConsumer {
    fun setMenu(menuItems: List<MenuItem>?)
}

/** A page asked before it is left; false keeps it. */
interface OnChangePage {
    fun onChangePage(): Boolean
}

/** A kind of page the application can switch to. */
interface UIType {
    fun buildUI(): UIComponent<*, *> =
        throw UnsupportedOperationException("$this has no UI builder of its own; the application maps it to its page")
}
