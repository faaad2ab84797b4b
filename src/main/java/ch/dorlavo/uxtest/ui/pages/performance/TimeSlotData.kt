/*
 * Builds one time slot's chart point, with a hover node colored by phase: TCP download uses
 * colorItr, anything else colorSpeed.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.ui.HoveredThresholdNode

import javafx.scene.chart.XYChart

/**
 * Slots are half a second apart: slot 1 maps to x = 0.0, slot 3 to 1.0.
 */
private fun TcpTrafficCardController.timeSlotData(timeSlot: Int, lastBitsPerSecond: Long) =
    XYChart.Data<Number, Number>(
        (timeSlot - 1) * 500.0 / 1000.0,
        lastBitsPerSecond
    ).apply {
        if (lastBitsPerSecond > 0) {
            this.node = HoveredThresholdNode(
                lastBitsPerSecond,
                if (phase == PerformancePhase.TCP_DOWNLOAD) Theming.colorItr
                else Theming.colorSpeed
            )
        }
    }
