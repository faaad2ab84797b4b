package ch.dorlavo.uxtest.utils

/**
 * Contract for objects that release what they hold when dispose is called.
 */
interface Disposable {
    fun dispose()
}
