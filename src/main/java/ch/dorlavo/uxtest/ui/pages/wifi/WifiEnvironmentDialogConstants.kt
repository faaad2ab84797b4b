/*
 * Button id that links the dialog's help header button to its action handler.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

internal object WifiEnvironmentDialogConstants {
    const val ID_HELP = "WifiEnvironmentDialog.help"
}
