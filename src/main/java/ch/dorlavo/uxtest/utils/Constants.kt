/*
 * Holds shared window, layout, tooltip and ping-test settings, plus a dev-build check that reads
 * version data injected through Koin.
 */
package ch.dorlavo.uxtest.utils

import ch.dorlavo.library.desktop.core.util.VersionInfoData
import javafx.util.Duration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object Constants {
	const val WINDOW_MIN_WIDTH = 800.0

	const val WINDOW_MIN_HEIGHT = 600.0

	const val WINDOW_DEFAULT_WIDTH = 1050.0

	const val WINDOW_DEFAULT_HEIGHT = 650.0

	const val CONTAINER_THRESHOLD = 850.0

	/**
	 * Left, center and right shares sum to 100.
	 */
	val CONTAINER_PERCENTAGES = Triple(
		15.0,   // Left
		70.0,   // Center
		15.0    // Right
	)

	val CONTAINER_PERCENTAGES_COLLAPSED = Triple(
		0.0,    // Left
		100.0,  // Center
		0.0     // Right
	)

	/**
	 * Widths below the first value select the small grid set, widths between the two select
	 * medium, and larger widths select large.
	 */
	val GRID_THRESHOLDS = Pair(
		650.0,  // Small to Medium
		875.0   // Medium to Large
	)

	val GRID_PERCENTAGES_SMALL = Triple(
		0.0,    // Column 1
		100.0,  // Column 2
		0.0     // Column 3
	)

	val GRID_PERCENTAGES_MEDIUM = Triple(
		50.0,   // Column 1
		50.0,   // Column 2
		0.0     // Column 3
	)

	/**
	 * Three columns of 33.333 sum to 99.999, not exactly 100.
	 */
	val GRID_PERCENTAGES_LARGE = Triple(
		33.333, // Column 1
		33.333, // Column 2
		33.333  // Column 3
	)

	const val MAX_CONTENT_WIDTH = 1000.0

	const val URL_PORT = 80

	val tooltipShowDelay = Duration.millis(100.0)

	val tooltipShowDuration = Duration.millis(10000.0)

	val tooltipHideDelay = Duration.millis(200.0)

	val pingCountList = listOf(5, 10, 20, 50, 100, 150, 200)

	val pingIntervalList = listOf(200, 250, 500)

	val bufferBloatTypes = listOf("ICMP", "TCP")

	const val LIBRARY_DATA_INTERVAL = 500
	const val QUALIFIER_NOTIFICATION_HELPER_EXTERNAL = "NotificationHelper.external"

	val hideRatingsDuration: java.time.Duration = java.time.Duration.ofDays(90)

	const val DEV_VERSION = "0.0.0"
	const val DEV_REVISION = "dev"
	/**
	 * Resolves at compile time to "0.0.0 #dev".
	 */
	const val DEV_FULL_VERSION = "$DEV_VERSION #$DEV_REVISION"

	/**
	 * Creates a throwaway KoinComponent only to inject VersionInfoData, so Koin must be started
	 * first. Returns true if dev mode is set, or if both version and revision match the dev
	 * defaults.
	 */
	fun isDevBuild() : Boolean =
		object : KoinComponent
		{}.let { component -> component.inject<VersionInfoData>()
				.value
		}
			.let { it.appDevMode || (it.appVersion == DEV_VERSION && it.appRevision == DEV_REVISION) }
}
