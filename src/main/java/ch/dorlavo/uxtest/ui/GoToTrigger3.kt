/*
 * Function object that forwards each trigger it receives to the controller's trigger().
 */
package ch.dorlavo.uxtest.ui

private class GoToTrigger3(val controller: TrayMenuController) : (TrayMenuTrigger) -> Unit {
    override fun invoke(trigger: TrayMenuTrigger) {
        controller.trigger(trigger)
    }
}
