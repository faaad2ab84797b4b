// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.wizard), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.wizard

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import java.util.Locale

/** Names a wizard page; the program's page enums implement it. */
interface WizardPages

/** [NONE]: no page (no way back, or the end); [DONE]: the end. */
enum class DefaultWizardPages : WizardPages { NONE, DONE }

/** One page of a [Wizard]. */
interface WizardPage {
    val previous: WizardPages
    val next: WizardPages
    /** Enables Next. */
    val ready: BooleanProperty
    /** Set to true, it moves the wizard on to the next page. */
    val triggerNext: BooleanProperty
    val allowToGoBack: BooleanProperty
    val root: Pane
    fun updateText()
    /** Receives the previous page's output. */
    fun setInput(input: Any?)
    fun getOutput(): Any?
    fun dispose()
}

/** A page that is handed the wizard's injection facade. */
interface WizardPageDI {
    var di: InjectionFacade?
}

/** A page that renames the buttons or runs its own step first; a handler returning false cancels the step. */
interface WizardOverride {
    val previousTitle: ObservableValue<String>?
    val nextTitle: ObservableValue<String>?
    val closeTitle: ObservableValue<String>?
    val onNext: (suspend () -> Boolean)?
    val onPrevious: (suspend () -> Boolean)?
    val onClose: (suspend () -> Boolean)?
}

/** The header of a page: its container, title and subtitle. */
fun buildPageTitle(): Triple<Pane, Label, Label> {
    val title = Label().apply { styleClass.add("wizard-title"); isWrapText = true }
    val subtitle = Label().apply { styleClass.add("wizard-subtitle"); isWrapText = true }
    return Triple(VBox(2.0, title, subtitle).apply { styleClass.add("wizard-header") }, title, subtitle)
}

private fun WizardPages.isEnd() = this == DefaultWizardPages.NONE || this == DefaultWizardPages.DONE

/**
 * Leads through the pages of [pageToUIMapping], starting with its first entry: Back and Next follow
 * each page's previous and next, the output of a page becomes the input of the next, and after the
 * last page [onFinish] runs. With a [footer] given, the buttons go there (or wherever [buildFooter]
 * puts them); else the wizard shows its own footer. [allowSkip] offers closing on every page; without it
 * Close shows on the last page once that page is ready (a page never ready is closed by the dialog around it).
 */
class Wizard(
    private val resource: Resource,
    private val pageToUIMapping: Map<WizardPages, WizardPage>,
    private val di: InjectionFacade? = null,
    private val footer: Pane? = null,
    private val allowSkip: Boolean = true,
    private val onFinish: Wizard.() -> Unit,
) : UIComponent<Any, Any>, Disposable {
    override var isInitiated: Boolean = false
    override var initParam: Any? = null
    override var buildParam: Any? = null

    private val currentPage = SimpleObjectProperty<WizardPages?>(this, "currentPage", null)
    val currentPageProperty: ReadOnlyObjectProperty<WizardPages?> get() = currentPage

    /** The pane holding the buttons now. */
    var footerContainer: Pane? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)
    private val back = Button().apply { styleClass.add("wizard-back"); setOnAction { step(forward = false) } }
    private val next = Button().apply { styleClass.add("wizard-next"); isDefaultButton = true; setOnAction { step(forward = true) } }
    private val close = Button().apply { styleClass.add("wizard-close"); setOnAction { finish() } }
    private val progress = ProgressIndicator().apply { isVisible = false; isManaged = false; setPrefSize(24.0, 24.0) }
    private var footerProgress = false
    private val busyOverlay = BorderPane(ProgressIndicator()).apply { styleClass.add("overlay"); isVisible = false }
    private val pageBox = VBox().apply { styleClass.add("wizard-page") }
    private var root: StackPane? = null
    private var busy = false
    private val pageListener = ChangeListener<Any?> { _, _, _ -> update() }
    private val triggerListener = ChangeListener<Boolean> { _, _, triggered -> if (triggered == true) step(forward = true, triggered = true) }
    private val localeListener = ChangeListener<Locale> { _, _, _ -> updateText() }

    private val page: WizardPage? get() = currentPage.get()?.let { pageToUIMapping[it] }

    override fun build(param: Any?): Pane {
        buildParam = param
        root?.let { return it }
        // each page is built before it is handed the facade (its setter may start its controller on the built page)
        pageToUIMapping.values.forEach { page -> if (page is WizardPageDI) { page.root; page.di = di } }
        val container = BorderPane(pageBox).apply { styleClass.add("wizard-container") }
        if (footer == null) container.bottom = HBox(5.0).apply { styleClass.add("wizard-footer"); alignment = Pos.CENTER_RIGHT }
        (container.bottom as? Pane ?: footer)?.let { buildFooter(it, finalize = true, showProgress = footer != null) }
        show(pageToUIMapping.keys.firstOrNull(), null)
        return StackPane(container, busyOverlay).also { root = it }
    }

    override fun init(param: Any?) {
        initParam = param
        if (isInitiated) return
        isInitiated = true
        resource.localeProperty().addListener(localeListener)
        updateText()
    }

    /** Puts Back, Next and Close into [footer]; [finalize] right-aligns them behind a spacer, [showProgress] shows a running step there instead of over the page. */
    fun buildFooter(footer: Pane, finalize: Boolean, showProgress: Boolean) {
        footerContainer?.children?.removeAll(back, next, close, progress)
        if (finalize) footer.children += Region().also { HBox.setHgrow(it, Priority.ALWAYS) }
        footer.children.addAll(progress, back, next, close)
        footerProgress = showProgress
        footerContainer = footer
        update()
    }

    /** Brings the buttons in line with the current page. */
    fun update() {
        val page = page ?: return
        val override = page as? WizardOverride
        val last = page.next.isEnd()
        back.text = resource.getSafeString("dialog.button.back")
        next.text = resource.getSafeString("dialog.button.next")
        close.text = resource.getSafeString("dialog.button.close")
        override?.previousTitle?.value?.let { back.text = it }
        override?.nextTitle?.value?.let { next.text = it }
        override?.closeTitle?.value?.let { close.text = it }
        back.isDisable = busy || page.previous.isEnd() || !page.allowToGoBack.get()
        next.isDisable = busy || !page.ready.get()
        next.isVisible = !last
        next.isManaged = !last
        close.isVisible = allowSkip || (last && page.ready.get())
        close.isManaged = close.isVisible
        close.isDisable = busy || (last && !page.ready.get())
        close.isDefaultButton = last
    }

    private fun updateText() {
        page?.updateText()
        update()
    }

    private fun show(target: WizardPages?, input: Any?) {
        page?.let { old ->
            old.ready.removeListener(pageListener)
            old.allowToGoBack.removeListener(pageListener)
            old.triggerNext.removeListener(triggerListener)
        }
        currentPage.set(target)
        val page = page ?: return
        page.setInput(input)
        page.ready.addListener(pageListener)
        page.allowToGoBack.addListener(pageListener)
        page.triggerNext.addListener(triggerListener)
        pageBox.children.setAll(page.root.also { VBox.setVgrow(it, Priority.ALWAYS) })
        if (isInitiated) page.updateText()
        update()
    }

    /** Runs the page's own handler for the step (if any), then moves on unless it answered false. */
    private fun runStep(handler: (suspend () -> Boolean)?, then: () -> Unit) {
        if (busy) return
        if (handler == null) return then()
        busy = true
        setProgress(true)
        update()
        scope.launch {
            val go = try { handler() } finally {
                busy = false
                setProgress(false)
            }
            if (go) then() else update()
        }
    }

    private fun setProgress(shown: Boolean) {
        val indicator = if (footerProgress) progress else busyOverlay
        indicator.isVisible = shown
        if (indicator === progress) progress.isManaged = shown
    }

    /** A page's [WizardPage.triggerNext] moves on even while the page is not ready (its Next is off). */
    private fun step(forward: Boolean, triggered: Boolean = false) {
        val page = page ?: return
        val override = page as? WizardOverride
        if (forward) {
            if (!page.ready.get() && !triggered) return
            runStep(override?.onNext) {
                page.triggerNext.set(false)
                if (page.next.isEnd()) finish() else show(page.next, page.getOutput())
            }
        } else {
            if (page.previous.isEnd() || !page.allowToGoBack.get()) return
            runStep(override?.onPrevious) { show(page.previous, page.getOutput()) }
        }
    }

    private fun finish() {
        runStep((page as? WizardOverride)?.onClose) { onFinish() }
    }

    /** Disposes every page and stops following the language. */
    override fun dispose() {
        resource.localeProperty().removeListener(localeListener)
        pageToUIMapping.values.forEach { it.dispose() }
        scope.cancel()
    }
}
