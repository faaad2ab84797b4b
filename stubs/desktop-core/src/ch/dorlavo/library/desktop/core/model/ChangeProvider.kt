// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.model), written from its callers in this program.
package ch.dorlavo.library.desktop.core.model

import java.util.UUID
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/** Settings holder whose property changes are reported to registered listeners. */
abstract class ChangeProvider {
    private val listeners = LinkedHashMap<UUID, ChangeProvider.() -> Unit>()

    /** While false, changes are not reported unless forced. (Accessor names kept off the bean pattern, so serializers skip it.) */
    @get:JvmName("notifyEnabled")
    @set:JvmName("notifyEnabled")
    var notify: Boolean = true

    fun setNotify(notify: Boolean) {
        this.notify = notify
    }

    fun notifyListener(force: Boolean) {
        if (notify || force) listeners.values.toList().forEach { it(this) }
    }

    fun register(listener: ChangeProvider.() -> Unit): UUID = UUID.randomUUID().also { listeners[it] = listener }

    fun unregister(id: UUID) {
        listeners.remove(id)
    }

    /** A property delegate whose every set is reported. */
    protected fun <V> observable(initial: V): ReadWriteProperty<Any?, V> =
        Delegates.observable(initial) { _, _, _ -> notifyListener(false) }
}
