package ch.dorlavo.uxtest.services

import javafx.beans.property.StringProperty

/**
 * A task to set the message text when fetching the server list starts.
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param messageProperty The message property to store the text.
 * @param service The service to get the resource handler from.
 */
internal class FetchServerListStartTask(
    private val messageProperty: StringProperty,
    private val service: ServerListService
) {

    /**
     * Overwrites any earlier message, so it has to run when a fetch begins and before any retry or
     * result text is set.
     */
    operator fun invoke() {
        messageProperty.value = service.resource.getSafeString("serverlist.task.msg")
    }

}
