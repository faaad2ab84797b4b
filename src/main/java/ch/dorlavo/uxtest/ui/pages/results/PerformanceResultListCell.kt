/*
 * Shows one performance-test result as a list cell by overriding the hooks of BaseResultListCell.
 * createContent builds a grid of icon and value label pairs for average download, upload and
 * round-trip time. The PerformanceDetails extension functions read named fields to answer per-item
 * queries. createContent must run before fillOtherData, because fillOtherData writes into the
 * lateinit labels that createContent assigns.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.parseNetworkInformationJson
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.utils.getMillisFromNanos
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import org.kordamp.ikonli.materialdesign2.MaterialDesignU

class PerformanceResultListCell : BaseResultListCell<PerformanceDetails>(), KoinComponent {

    /**
     * Assigned only inside createContent; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var avgDown: Label
    private lateinit var avgUp: Label
    private lateinit var avgRtt: Label

    override fun GridPane.createContent() {
        // Column 2 holds each icon and column 3 its value; row 0 is download, row 1 upload, row 2
        // round trip.
        add(2, 0) {
            Label().apply {
                graphic = icons[MaterialDesignD.DOWNLOAD]
                styleClass.add("text-small-11")
            }
        }
        add(3, 0) {
            Label()
                .also { avgDown = it }
                .apply {
                    styleClass.add("text-small-11")
                }
        }
        add(2, 1) {
            Label().apply {
                graphic = icons[MaterialDesignU.UPLOAD]
                styleClass.add("text-small-11")
            }
        }
        add(3, 1) {
            Label()
                .also { avgUp = it }
                .apply {
                    styleClass.add("text-small-11")
                }
        }
        add(2, 2) {
            Label().apply {
                graphic = icons[MaterialDesignS.SWAP_HORIZONTAL]
                styleClass.add("text-small-11")
            }
        }
        add(3, 2) {
            Label()
                .also { avgRtt = it }
                .apply {
                    styleClass.add("text-small-11")
                }
        }
    }

    /**
     * Any positive error count marks the result as erroneous; a missing key reads as 0, so it does
     * not.
     */
    override fun PerformanceDetails.erroneous(): Boolean =
        (getLong("errorDuringTest", 0) > 0)

    /**
     * The series id fills the first placeholder of the translated format and the test id the
     * second.
     */
    override fun PerformanceDetails.title(): String =
        translate("root.table.column.seriesTest.format", resource).format(
            getFormattedStringByKey("testSeriesId"),
            getFormattedStringByKey("testTestId")
        )

    /**
     * A missing connectionType yields null without calling fromName.
     */
    override fun PerformanceDetails.connectionType(): ConnectionType? =
        getString("connectionType")?.let(ConnectionType::fromName)

    override fun PerformanceDetails.timestamp(): Long =
        getLong("testTimestamp")

    /**
     * Only exactly 1 counts as true; a value of 2 or a missing key gives false.
     */
    override fun PerformanceDetails.secure(): Boolean =
        getLong("tlsEnabled", 0) == 1L

    override fun PerformanceDetails.uploaded(): Boolean =
        getLong("uploadedToServer", 0) == 1L

    /**
     * Declared nullable, but this override always returns a non-null Boolean.
     */
    override fun PerformanceDetails.uploadNotPossible(): Boolean? =
        getLong("uploadNotPossible", 0) == 1L

    /**
     * Runs on the calling thread until parsing finishes; a missing key gives null without parsing.
     */
    override fun PerformanceDetails.networkInformation(): NetworkInformation? =
        runBlocking(exceptionHandler(logger)) {
            getString("networkInformation")
                ?.let { it.parseNetworkInformationJson() }
        }

    /**
     * For round-trip time, a nano value of 0 or below is dropped, so the formatted rttAverage is
     * used instead; if that is null or "n/a", the label shows "-".
     */
    override fun PerformanceDetails.fillOtherData() {
        // A null or empty formatted average shows as "-".
        getFormattedStringByKey("downloadAverage")
            .let { if (it.isNullOrEmpty()) "-" else it }
            .let { avgDown.text = it }
        getFormattedStringByKey("uploadAverage")
            .let { if (it.isNullOrEmpty()) "-" else it }
            .let { avgUp.text = it }

        // Prefer the nanosecond average when positive, otherwise use the formatted value
        (getNullableLong("rttAverage.nano")
            ?.let { if (it > 0) it else null }
            ?.let { getMillisFromNanos(it, 1) }
            ?: getFormattedStringByKey("rttAverage"))
            .let { if (it == null || it == "n/a") "-" else it }
            .let { avgRtt.text = it }
    }
}
