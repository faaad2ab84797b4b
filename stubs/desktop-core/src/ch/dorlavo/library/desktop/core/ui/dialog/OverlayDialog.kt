// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.dialog), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.dialog

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.ContextMenu
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.stage.Window
import javafx.util.Duration
import java.util.concurrent.CompletableFuture

/** What happens to an overlay dialog: it was shown, or it was hidden (closed). */
enum class DialogEvent { SHOWN, HIDDEN }

/**
 * A dialog shown over the window's content, on the [overlay] stack. With [waitForResult], [show]
 * waits until the dialog is closed (events keep being handled meanwhile) and returns its result;
 * else it returns at once and the result is read on [DialogEvent.HIDDEN].
 */
class OverlayDialog(val overlay: StackPane, private val waitForResult: Boolean = true) {
    enum class Animation { NONE, FADE }

    fun interface OnDialogEvent {
        fun onEvent(dialog: OverlayDialog, event: DialogEvent)
    }

    companion object {
        private val openDialogs = mutableListOf<OverlayDialog>()

        fun isDialogWithIdOpen(id: String): Boolean = openDialogs.any { it.id == id }

        val areDialogOpen: Boolean get() = openDialogs.isNotEmpty()

        /** Closes every open dialog whose id is not among [exceptionIds]. */
        fun closeAllDialogs(exceptionIds: Array<String> = emptyArray()) {
            openDialogs.filter { it.id == null || it.id !in exceptionIds }.reversed().forEach { it.close(Animation.NONE) }
        }

        /** Closes the topmost dialog shown in [scene] if it may be popped; true when one was. */
        fun popLastDialog(scene: Scene): Boolean {
            val top = openDialogs.lastOrNull { it.overlay.scene === scene } ?: return false
            if (!top.popAllowed) return false
            top.close { top.popResult }
            return true
        }
    }

    /** The id given to [show], by which the open-dialog registry finds it. */
    var id: String? = null
        private set

    @get:JvmName("resultValue")
    @set:JvmName("resultValue")
    var result: Any? = null

    fun setResult(result: Any?) {
        this.result = result
    }

    val isShowing: Boolean get() = layer != null

    private var popAllowed = false
    private var popResult: Any? = null
    private var eventHandler: OnDialogEvent? = null
    private var layer: StackPane? = null
    private var loopKey: Any? = null
    private var waiting: CompletableFuture<Any?>? = null

    /** Whether Esc (pop last dialog) may close this dialog. */
    fun canPop(allowed: Boolean) {
        popAllowed = allowed
    }

    /** The result when the dialog is popped. */
    fun onPopResult(result: Any?) {
        popResult = result
    }

    fun setDialogEventHandler(handler: OnDialogEvent?) {
        eventHandler = handler
    }

    /**
     * Shows the pane [content] builds, sized by [width] and [height] ([maximized]: the whole overlay),
     * optionally in a scroll pane. Returns the result once closed (null when not waiting for it),
     * as the type the caller expects.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R> show(
        width: FXSize? = null,
        height: FXSize? = null,
        id: String? = null,
        maximized: Boolean = false,
        scrollable: Boolean = false,
        animation: Animation? = null,
        content: OverlayDialog.() -> Pane,
    ): R? {
        if (!Platform.isFxApplicationThread()) {
            val shown = CompletableFuture<CompletableFuture<Any?>>()
            Platform.runLater {
                shown.complete(CompletableFuture<Any?>().also { waiting = it })
                runCatching { showOnFx(width, height, id, maximized, scrollable, animation, content, wait = false) }
                    .onFailure { waiting?.completeExceptionally(it) }
            }
            return if (waitForResult) shown.get().get() as R? else null
        }
        return showOnFx(width, height, id, maximized, scrollable, animation, content, waitForResult && Platform.canStartNestedEventLoop()) as R?
    }

    private fun showOnFx(
        width: FXSize?, height: FXSize?, id: String?, maximized: Boolean, scrollable: Boolean,
        animation: Animation?, content: OverlayDialog.() -> Pane, wait: Boolean,
    ): Any? {
        if (isShowing) return null
        this.id = id
        result = null
        val pane = content()
        val body: Region = if (scrollable) PrettyScrollPane().apply { this.content = pane } else pane
        if (maximized) {
            body.maxWidth = Double.MAX_VALUE
            body.maxHeight = Double.MAX_VALUE
        } else {
            body.applySize(width, height)
            // Without a maximum the pane would be stretched over the whole overlay.
            if (width?.max == null) body.maxWidth = Region.USE_PREF_SIZE
            if (height?.max == null) body.maxHeight = Region.USE_PREF_SIZE
        }
        val layer = StackPane(body).apply {
            styleClass.add("overlay-dialog")
            alignment = Pos.CENTER
            style = "-fx-background-color: rgba(0,0,0,0.35);"
            isPickOnBounds = true
        }
        this.layer = layer
        openDialogs += this
        overlay.children += layer
        if (animation != Animation.NONE) FadeTransition(Duration.millis(150.0), layer).apply { fromValue = 0.0; toValue = 1.0 }.play()
        eventHandler?.onEvent(this, DialogEvent.SHOWN)
        if (!wait) return null
        // A menu whose item opened the dialog would close only once the item's action returns.
        Window.getWindows().filterIsInstance<ContextMenu>().forEach { it.hide() }
        val key = Any()
        loopKey = key
        return Platform.enterNestedEventLoop(key)
    }

    /** Closes the dialog; [result], when given, supplies its result first. */
    fun close(animation: Animation? = null, result: (() -> Any?)? = null) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater { close(animation, result) }
            return
        }
        val layer = layer ?: return
        result?.let { this.result = it() }
        this.layer = null
        openDialogs -= this
        val finish = {
            overlay.children.remove(layer)
            eventHandler?.onEvent(this, DialogEvent.HIDDEN)
            loopKey?.let { key ->
                loopKey = null
                Platform.exitNestedEventLoop(key, this.result)
            }
            waiting?.let { w ->
                waiting = null
                w.complete(this.result)
            }
        }
        if (animation == Animation.NONE) finish()
        else FadeTransition(Duration.millis(150.0), layer).apply {
            fromValue = layer.opacity; toValue = 0.0
            setOnFinished { finish() }
        }.play()
    }
}
