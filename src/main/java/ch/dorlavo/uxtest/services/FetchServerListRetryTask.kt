package ch.dorlavo.uxtest.services

import javafx.beans.property.StringProperty

/**
 * A task to set the message and the label text when an error occurred.
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param idProperty The id/property of the FX text to set.
 * @param messageProperty The message to show instead of the list.
 * @param service The service used for getting the resource handler.
 * @param tryCounter The try which is retried already.
 */
internal class FetchServerListRetryTask(
    private val idProperty: StringProperty?,
    private val messageProperty: StringProperty?,
    private val service: ServerListService,
    private val tryCounter: Int
) {

    operator fun invoke() {
        // Either property may be null, and a null one is left unchanged.
        idProperty?.value = "label-error"
        messageProperty?.apply {
            // The format gets the one-based number of the next try and a fixed total of three. For
            // example, a tryCounter of 0 gives 1 of 3.
            value = String.format(
                service.resource.getSafeString("serverlist.task.retry"),
                tryCounter + 1, 3
            )
        }
    }

}
