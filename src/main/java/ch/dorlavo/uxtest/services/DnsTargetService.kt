/*
 * Hands out DNS targets one at a time from a list that a DnsListService fetches synchronously. The
 * list's endpoint is built at construction from translated resource keys. Each chosen target is
 * recorded in a set so that later calls pick at random among targets not yet used. Once every
 * listed target has been used, the set is cleared and the cycle starts over. reset() clears the
 * set early.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.measurement.dns.DnsListService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DnsTargetService(ioDispatcher: CoroutineContext = Dispatchers.IO, defaultDispatcher: CoroutineContext = Dispatchers.Default) : KoinComponent {

    private val logger: Logger by lazy { createLogger() }
    private val resource by inject<Resource>()

    private val dnsListService: DnsListService
    /**
     * Targets handed out since the last clear; it may still hold names that have since dropped out
     * of the fetched list.
     */
    private val alreadyUsedTargets = mutableSetOf<String>()

    init {
        dnsListService = DnsListService(ioDispatcher, defaultDispatcher)
        val dnslistEndpoint = buildString {
            append(translateWith("performance.protocol", resource))
            append("://")
            append(translateWith("performance.url", resource))
            append("/")
            append(translateWith("dnslist.path", resource))
        }

        dnsListService.setEndpoint(dnslistEndpoint)
        logger.info("DnsTargetService initialized")
    }

    /**
     * Fetches the list on every call, so changes to the list take effect immediately; returns null
     * only when that list is empty.
     */
    fun getDnsTarget(): String? {
        val dnsList = dnsListService.getDnsListSync()
        if (dnsList.isEmpty()) {
            logger.warn("No DNS targets available! Returning null.")
            return null
        }

        // containsAll ignores stale extra entries: list [a, b] with used {a, b, c} still triggers
        // the clear.
        if (alreadyUsedTargets.containsAll(dnsList)) {
            logger.warn("All DNS targets have been used! Resetting and begin anew.")
            alreadyUsedTargets.clear()
        }

        val availableTargets = dnsList.toMutableList().also { target ->
            target.removeAll(alreadyUsedTargets)
        }

        // Uniform pick among unused targets; with list [a, b, c] and used {a}, the result is b or
        // c.
        val target = availableTargets.randomOrNull()

        if (target == null) {
            logger.warn("No more DNS targets available!")
            return null
        }

        logger.info("Using DNS target '$target'")
        alreadyUsedTargets.add(target)

        return target
    }

    fun reset() {
        alreadyUsedTargets.clear()
    }
}
