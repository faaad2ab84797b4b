package ch.dorlavo.uxtest.ui

import org.kordamp.ikonli.Ikon

/**
 * Action definition for a [SnackBar]. An action adds a button to the snack bar.
 *
 * @property label Optional label for the button
 * @property icon Optional icon for the button
 * @property onClick Callback for click events on the button
 */
data class SnackBarAction(
    val label: String? = null,
    val icon: Ikon? = null,
    val onClick: () -> Unit
){
    /**
     * At least one must be set so the button is never blank. Setting both shows text and icon
     * together.
     */
    init {
        if (label == null && icon == null) throw IllegalArgumentException("Either the label or the icon need to be set!")
    }

}
