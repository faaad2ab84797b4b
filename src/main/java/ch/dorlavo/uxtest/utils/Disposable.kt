/*
 * Narrows the library Disposable to this package's own type.
 */
package ch.dorlavo.uxtest.utils

interface Disposable : ch.dorlavo.library.desktop.core.util.Disposable {
    override fun dispose()
}
