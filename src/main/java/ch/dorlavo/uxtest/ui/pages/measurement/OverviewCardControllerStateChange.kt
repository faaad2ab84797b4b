/*
 * Passes the measurement state, which may be null, straight to onStateChange.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.uxtest.measurement.MeasurementState

private suspend fun OverviewCardController.handleMeasurementState(state: MeasurementState?) = onStateChange(state)
