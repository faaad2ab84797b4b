/*
 * Looks up another result by id and, if it is found, shows it on the JavaFX thread.
 */
package ch.dorlavo.uxtest.ui.pages.results

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.withContext

internal suspend fun <RESULT_TYPE : Result> BaseResultDetailsController<RESULT_TYPE>.switchDetails(
    id: Long?,
) {
    // A null id or an empty lookup leaves the shown details unchanged.
    val details = id?.let { localId -> getOtherResultByID(localId) }

    if (null != details)
        // The UI's result, the view and the previous/next state are updated in that order.
        withContext(Dispatchers.JavaFx) {
            (ui as BaseResultDetails).result = details
            update(details)
            managePreviousAndNext()
        }

}
