// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.model), written from its callers in this program.
package ch.dorlavo.library.desktop.core.model

import ch.dorlavo.library.desktop.core.ui.UIType
import javafx.application.HostServices
import javafx.scene.layout.StackPane
import java.util.UUID

/** The application's shared UI state: the current page and its listeners, the overlay, host services, key-binding flag. */
abstract class AppDataCore<T : UIType> {
    private val uiListeners = LinkedHashMap<UUID, (T) -> Unit>()

    /** Setting it hands the new page to every registered listener. */
    var currentUI: T? = null
        set(value) {
            field = value
            if (value != null) uiListeners.values.toList().forEach { it(value) }
        }

    fun registerUIListener(onCurrentUIChange: (T) -> Unit): UUID =
        UUID.randomUUID().also { uiListeners[it] = onCurrentUIChange }

    fun unregisterUIListener(id: UUID) {
        uiListeners.remove(id)
    }

    /** The window's root stack that overlay dialogs and snack bars are shown on. */
    var overlay: StackPane? = null
    var hostServices: HostServices? = null
    var hasOtherInstance: Boolean = false

    @set:JvmName("ignoreKeyBindingsValue")
    var ignoreKeyBindings: Boolean = false

    fun setIgnoreKeyBindings(ignore: Boolean) {
        ignoreKeyBindings = ignore
    }

    /** Runs [op] unless key bindings are ignored; then nothing is handled and false is returned. */
    fun ifNotIgnoreKeyBindings(op: () -> Boolean): Boolean = if (ignoreKeyBindings) false else op()
}
