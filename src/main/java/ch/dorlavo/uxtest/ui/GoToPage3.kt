/*
 * Function object that forwards each page it receives to the controller's goTo().
 */
package ch.dorlavo.uxtest.ui

private class GoToPage3(val controller: TrayMenuController) : (TrayMenuPage) -> Unit {
    override fun invoke(page: TrayMenuPage) {
        controller.goTo(page)
    }
}
