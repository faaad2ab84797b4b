/*
 * Reports whether an update is available, optionally with its details and the old Manifest.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.performanceapplet.fx.model.json.Manifest

data class UpdateCheckResult (
    val updateAvailable: Boolean,
    val updateInfo: UpdateInfo? = null,
    val oldManifest: Manifest? = null
)
