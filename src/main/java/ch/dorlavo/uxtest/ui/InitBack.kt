/*
 * Function object that calls the wrapped controller's back() each time it is invoked.
 */
package ch.dorlavo.uxtest.ui

private class InitBack(val controller: TrayMenuController) : () -> Unit {
    override fun invoke() {
        controller.back()
    }
}
