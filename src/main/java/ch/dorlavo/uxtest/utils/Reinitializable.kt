/*
 * A contract for objects that can set themselves up again.
 */
package ch.dorlavo.uxtest.utils

interface Reinitializable {
    fun reinit()
}
