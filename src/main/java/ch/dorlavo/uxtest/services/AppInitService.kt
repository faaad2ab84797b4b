package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Runs its work on the given context, which is Dispatchers.Default unless another is passed.
 */
class AppInitService(
	override val coroutineContext: CoroutineContext = Dispatchers.Default
) : CoroutineScope, KoinComponent {
	private val logger: Logger by lazy { createLogger(this) }
	private val dao: PerformanceDAO by inject()

	// Dependencies
	private val appReady: AppReady by inject()
	private val appSettings: AppSettings by inject()
	private val serverSelection: ServerSelectionService by inject()

	/**
	 * Selects a reference server according to the current server selection
	 * rules. Defaults to selecting a server automatically.
	 *
	 * @return False indicates that the selected server couldn't be stored.
	 */
	suspend fun initServer(): Boolean {
		return withContext(coroutineContext) {
			logger.info("Attempt to initialize the appropriate reference server.")

			// An unset flag counts as automatic selection and is written back, so later checks see
			// a definite value.
			if (appSettings.useAutomaticServerSelection == null) {
				appSettings.useAutomaticServerSelection = true
			}

			// Don't select a new server if one is already set in the settings
			// and automatic selection is disabled.
			if (appSettings.useAutomaticServerSelection == false
				&& appSettings.selectedServer != null
			) {
				appReady.serverInitDone = true
				return@withContext true
			}

			// Pick a server from all available offers; the fallback is always
			// requested and used only when the selection failed.
			appSettings.serverType = ServerToggle.ALL
			val server = runCatching { serverSelection.getSelectedServer() }
				.onFailure { error ->
					logger.error("Failed to select a server: ${error.message}", error)
				}
				.getOrDefault(serverSelection.getFallback())

			if (ServerSelectionService.isDefaultServer(server)) {
				logger.warn("The default server was selected.")
			}

			// An unchanged server skips the database write.
			if (appSettings.selectedServer == server) {
				appReady.serverInitDone = true
				return@withContext true
			}

			logger.info("Updating selected server.")
			// The in-memory setting changes before the write, so a failed store still leaves this
			// server selected for the current run.
			appSettings.selectedServer = server

			// Store the selected server in the database
			val storedServer = withContext(coroutineContext) {
				// An exception is handled like a false result from setPreference.
				try {
					dao.setPreference(
						"settings.selected-server",
						createDefaultObjectMapper().writeValueAsString(server)
					)
				} catch (e: Exception) {
					logger.error("Couldn't store selected server to the database.")
					false
				}
			}
			// Readiness is flagged even when storing fails; false only reports that the choice was
			// not persisted.
			if (!storedServer) {
				appReady.serverInitDone = true
				return@withContext false
			}

			appReady.serverInitDone = true
			true
		}
	}
}
