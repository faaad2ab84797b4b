package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import javafx.beans.property.StringProperty

/**
 * A task to set the message and the label text when fetching the server list finished.
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param messageProperty The message to show instead of the list.
 * @param service The service used for getting the resource handler.
 * @param result The result of the call. Can be null.
 * @param idProperty The id/property of the FX text to set.
 */
internal class FetchServerListResultTask(
    private val messageProperty: StringProperty?,
    private val service: ServerListService,
    private val result: HSIServerList?,
    private val idProperty: StringProperty?
) {

    operator fun invoke() {
        messageProperty?.apply {
            // A null result picks the key serverlist.task.err, and any other result picks
            // serverlist.task.done.
            value = service.resource.getSafeString(
                "serverlist.task.${if (result == null) "err" else "done"}"
            )
        }
        // An empty id clears the error style that a retry may have set before.
        idProperty?.value = if (result == null) "label-error" else ""
    }

}
