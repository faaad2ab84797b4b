/*
 * Renders one buffer-bloat result as a list cell by adding three icon-and-value label rows to the
 * base cell's grid and answering the base class's queries from the result's fields and its untyped
 * details map. createContent captures the value labels that fillOtherData later writes, so it has
 * to run first. Each row shows the median round-trip time for one load condition, or a dash when
 * that measurement is absent.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.parseNetworkInformationJson
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.pages.measurement.setMillisFromNanos
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.kordamp.ikonli.materialdesign2.MaterialDesignP

class BufferBloatResultListCell : BaseResultListCell<BufferBloatResult>(), KoinComponent {
    /**
     * Assigned only inside createContent; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var medianUnsaturated: Label
    private lateinit var medianSaturatedDown: Label
    private lateinit var medianSaturatedUp: Label

    override fun GridPane.createContent() {
        // Column 2 holds the icon and column 3 the value; rows 0, 1 and 2 are unsaturated,
        // saturated download and saturated upload.
        add(2, 0) {
            Label().apply {
                graphic = icons[MaterialDesignP.PROGRESS_CHECK]
                styleClass.add("text-small-11")
            }
        }

        add(3, 0) {
            Label().apply {
                medianUnsaturated = this
                styleClass.add("text-small-11")
            }
        }

        add(2, 1) {
            Label().apply {
                graphic = icons[MaterialDesignP.PROGRESS_DOWNLOAD]
                styleClass.add("text-small-11")
            }
        }

        add(3, 1) {
            Label().apply {
                medianSaturatedDown = this
                styleClass.add("text-small-11")
            }
        }

        add(2, 2) {
            Label().apply {
                graphic = icons[MaterialDesignP.PROGRESS_UPLOAD]
                styleClass.add("text-small-11")
            }
        }

        add(3, 2) {
            Label().apply {
                medianSaturatedUp = this
                styleClass.add("text-small-11")
            }
        }
    }

    /**
     * Only an Int above zero marks an error: 2 gives true, while a missing key, a Long or a String
     * "2" gives false.
     */
    override fun BufferBloatResult.erroneous(): Boolean =
            (details["errorDuringTest"] as? Int ?: 0) > 0

    override fun BufferBloatResult.title(): String = translate(
            "root.table.column.seriesTest.format",
            resource
    ).format(series.toString(), measurement.toString())

    override fun BufferBloatResult.connectionType(): ConnectionType =
            ConnectionType.fromName(settings.connectionType) ?: ConnectionType.DEFAULT

    override fun BufferBloatResult.timestamp(): Long = date

    override fun BufferBloatResult.secure(): Boolean = useHttps

    /**
     * Parsing through toString then toLongOrNull lets 1, 1L or "1" all count as true, while "true"
     * or 2 do not.
     */
    override fun BufferBloatResult.uploaded(): Boolean =
            details["uploadedToServer"]?.toString()?.toLongOrNull() == 1L

    override fun BufferBloatResult.uploadNotPossible(): Boolean? =
            details["uploadNotPossible"]?.toString()?.toLongOrNull() == 1L

    /**
     * Blocks the calling thread while parsing and returns null straight away when the key is
     * missing.
     */
    override fun BufferBloatResult.networkInformation(): NetworkInformation? = runBlocking(exceptionHandler(logger)) {
        (details["networkInformation"]?.toString() ?: return@runBlocking null).parseNetworkInformationJson()
    }

    override fun BufferBloatResult.fillOtherData() {
        (rttResults[BufferBloatRTTType.RESULT_RTT_UNSATURATED])?.median?.let {
            medianUnsaturated.setMillisFromNanos(it, 1)
        } ?: run {
            medianUnsaturated.text = "-"
        }

        (rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_DL])?.median?.let {
            medianSaturatedDown.setMillisFromNanos(it, 1)
        } ?: run {
            medianSaturatedDown.text = "-"
        }

        (rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_UL])?.median?.let {
            medianSaturatedUp.setMillisFromNanos(it, 1)
        } ?: run {
            medianSaturatedUp.text = "-"
        }
    }
}
