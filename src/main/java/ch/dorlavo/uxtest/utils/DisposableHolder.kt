/*
 * Holds Disposable objects in a synchronized list and disposes them together.
 */
package ch.dorlavo.uxtest.utils

import java.util.Collections

class DisposableHolder {
    private val disposables: MutableList<Disposable> = Collections.synchronizedList(mutableListOf())

    fun disposeAll() {
        disposables.stream().forEach { it.dispose() }
    }
}
