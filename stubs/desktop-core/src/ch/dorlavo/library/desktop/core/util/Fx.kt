// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import javafx.application.Platform
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.beans.value.ObservableValue

typealias Subscription = javafx.util.Subscription

/** Runs [op] at once when on the FX thread, otherwise later on it. */
fun execOnFx(op: () -> Unit) {
    if (Platform.isFxApplicationThread()) op() else Platform.runLater(op)
}

/** Same as [execOnFx]. */
fun execFx(op: () -> Unit) = execOnFx(op)

/**
 * Runs [before] now, [block] on a worker of [ExecutorHelper], then on the FX thread [doOnSuccess] (only when
 * [block] returned) and [after] (always, with null on failure). [doOnException] runs on the worker.
 */
fun <T> doAsynchronously(
    before: () -> Unit = {},
    doOnException: Throwable.() -> Unit = {},
    doOnSuccess: T?.() -> Unit = {},
    after: T?.() -> Unit = {},
    block: () -> T,
) {
    var ok = false
    ExecutorHelper.doAsynchronously(
        pre = before,
        action = { block().also { ok = true } },
        onException = { it.doOnException() },
        post = { result ->
            if (ok) result.doOnSuccess()
            result.after()
        })
}

/** Calls [op] with the current value now and with every new value (as [ObservableValue.subscribe]). */
infix fun <T> ObservableValue<T>.subscribeCompat(op: (T) -> Unit): Subscription = subscribe(java.util.function.Consumer { op(it) })

/** Calls [op] with old and new value on every change (not for the current value). */
fun <T> ObservableValue<T>.subscribeCompat(op: (T?, T?) -> Unit): Subscription = subscribe { o, n -> op(o, n) }

/** Calls [op] with every change of the list. */
fun <E> ObservableList<E>.subscribeCompat(op: (ListChangeListener.Change<out E>) -> Unit): Subscription {
    val listener = ListChangeListener<E> { op(it) }
    addListener(listener)
    return Subscription { removeListener(listener) }
}

@JvmName("subscribeCompatTo")
fun <T> subscribeCompat(observable: ObservableValue<T>, op: (T) -> Unit): Subscription = observable.subscribeCompat(op)

@JvmName("subscribeCompatToChanges")
fun <T> subscribeCompat(observable: ObservableValue<T>, op: (T?, T?) -> Unit): Subscription = observable.subscribeCompat(op)
