/*
 * Helpers that reach the Koin-managed AppData from plain functions and write settings objects to a
 * log as JSON. Each key-binding helper creates a throwaway anonymous KoinComponent only to resolve
 * AppData, then forwards the call to it.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

fun ignoreKeyBindings(ignore: Boolean = true) =
    object : KoinComponent {
        // Koin must already be started with AppData registered, because the following .value
        // resolves this at once.
        val value: AppData by inject()
    }.value.setIgnoreKeyBindings(ignore)

fun ifNotIgnoreKeyBindings(op: () -> Boolean) =
    object : KoinComponent {
        val value: AppData by inject()
    }.value.ifNotIgnoreKeyBindings(op)

fun ChangeProvider.printToLog(logger: Logger, desc: String = "Application") {
    logger.apply {
        val mapper = createDefaultObjectMapper()
        // Serializes the receiver's runtime type, so subclasses of ChangeProvider log all their
        // own properties too.
        val json = mapper.writeValueAsString(this@printToLog)
        info("Current $desc Settings:\n$json")
    }
}

fun HSIServer.printToLog(logger: Logger) {
    logger.apply {
        val mapper = createDefaultObjectMapper()
        val json = mapper.writeValueAsString(this@printToLog)
        info("Selected Reference Server:\n$json")
    }
}
