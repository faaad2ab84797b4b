package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.ui.BoxPlotChart
import javafx.scene.chart.LineChart
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.layout.VBox

/**
 * isDialog is passed on to the base class, which is typed to PerformanceDetails results.
 */
class PerformanceResultDetails(
    override var isDialog: Boolean = false
) : BaseResultDetails<PerformanceDetails>(isDialog) {

    // Created lazily on first access
    private var iController: PerformanceResultDetailsController? = null
    /**
     * The first read builds the controller with this view and caches it, so every later read
     * returns the same instance.
     */
    override val controller: PerformanceResultDetailsController
        get() = iController ?: PerformanceResultDetailsController(this).also { iController = it }

    /**
     * These views are lateinit. They must be assigned before anything reads them, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var performanceCard: CardPane
    /**
     * Each metric uses a Title label and a Value label, grouped under a Header label for its
     * section.
     */
    internal lateinit var pTcpDownloadHeader: Label
    internal lateinit var pTcpDownloadAvgTitle: Label
    internal lateinit var pTcpDownloadAvgValue: Label
    internal lateinit var pTcpDownloadMaxTitle: Label
    internal lateinit var pTcpDownloadMaxValue: Label
    internal lateinit var pTcpDownloadMinTitle: Label
    internal lateinit var pTcpDownloadMinValue: Label
    internal lateinit var pTcpDownloadStreamsTitle: Label
    internal lateinit var pTcpDownloadStreamsValue: Label
    internal lateinit var pTcpUploadServerHeader: Label
    internal lateinit var pTcpUploadServerMessage: Label
    internal lateinit var pTcpUploadServerAvgTitle: Label
    internal lateinit var pTcpUploadServerAvgValue: Label
    internal lateinit var pTcpUploadServerMaxTitle: Label
    internal lateinit var pTcpUploadServerMaxValue: Label
    internal lateinit var pTcpUploadServerMinTitle: Label
    internal lateinit var pTcpUploadServerMinValue: Label
    internal lateinit var pTcpUploadServerStreamsTitle: Label
    internal lateinit var pTcpUploadServerStreamsValue: Label
    internal lateinit var pTcpUploadHeader: Label
    internal lateinit var pTcpUploadAvgTitle: Label
    internal lateinit var pTcpUploadAvgValue: Label
    internal lateinit var pTcpUploadMaxTitle: Label
    internal lateinit var pTcpUploadMaxValue: Label
    internal lateinit var pTcpUploadMinTitle: Label
    internal lateinit var pTcpUploadMinValue: Label
    internal lateinit var pTcpUploadStreamsTitle: Label
    internal lateinit var pTcpUploadStreamsValue: Label

    /**
     * The chart views and the series toggles below follow the same rule: assign them before first
     * use.
     */
    internal lateinit var graphSwitcher: Button
    internal lateinit var speedChart: LineChart<Number, Number>
    internal lateinit var boxPlot: BoxPlotChart
    internal lateinit var toggleSeriesDownload: ToggleButton
    internal lateinit var toggleSeriesServerUpload: ToggleButton
    internal lateinit var toggleSeriesUpload: ToggleButton

    internal lateinit var pRttHeader: Label
    internal lateinit var pTcpRttHeader: Label
    internal lateinit var pTcpRttAvgTitle: Label
    internal lateinit var pTcpRttAvgValue: Label
    internal lateinit var pTcpRttMinTitle: Label
    internal lateinit var pTcpRttMinValue: Label
    internal lateinit var pTcpRttMaxTitle: Label
    internal lateinit var pTcpRttMaxValue: Label
    internal lateinit var pTcpRttJitterAvgTitle: Label
    internal lateinit var pTcpRttJitterAvgValue: Label
    internal lateinit var pTcpRttPacketLossTitle: Label
    internal lateinit var pTcpRttPacketLossValue: Label
    internal lateinit var pIcmpHeader: Label
    internal lateinit var pIcmpAvgTitle: Label
    internal lateinit var pIcmpAvgValue: Label
    internal lateinit var pIcmpMinTitle: Label
    internal lateinit var pIcmpMinValue: Label
    internal lateinit var pIcmpMaxTitle: Label
    internal lateinit var pIcmpMaxValue: Label
    internal lateinit var pIcmpJitterAvgTitle: Label
    internal lateinit var pIcmpJitterAvgValue: Label
    internal lateinit var pIcmpPacketLossTitle: Label
    internal lateinit var pIcmpPacketLossValue: Label
    internal lateinit var pIcmpGatewayHeader: Label
    internal lateinit var pIcmpGatewayAvgTitle: Label
    internal lateinit var pIcmpGatewayAvgValue: Label
    internal lateinit var pIcmpGatewayMinTitle: Label
    internal lateinit var pIcmpGatewayMinValue: Label
    internal lateinit var pIcmpGatewayMaxTitle: Label
    internal lateinit var pIcmpGatewayMaxValue: Label
    internal lateinit var pIcmpGatewayJitterAvgTitle: Label
    internal lateinit var pIcmpGatewayJitterAvgValue: Label
    internal lateinit var pIcmpGatewayPacketLossTitle: Label
    internal lateinit var pIcmpGatewayPacketLossValue: Label
    internal lateinit var pTcpFctTitle: Label
    internal lateinit var pTcpFctTitle2: Label
    internal lateinit var pTcpFctValue: Label
    internal lateinit var pDnsHeader: Label
    internal lateinit var pDnsServerTitle: Label
    internal lateinit var pDnsServerValue: Label
    internal lateinit var pDnsServerIpTitle: Label
    internal lateinit var pDnsServerIpValue: Label
    internal lateinit var pDnsTargetTitle: Label
    internal lateinit var pDnsTargetValue: Label
    internal lateinit var pDnsTargetIpTitle: Label
    internal lateinit var pDnsTargetIpValue: Label
    internal lateinit var pDnsTiming1Title: Label
    internal lateinit var pDnsTiming1Value: Label
    internal lateinit var pDnsTiming2Title: Label
    internal lateinit var pDnsTiming2Value: Label

    internal lateinit var pTcpDownloadBytesTitle: Label
    internal lateinit var pTcpDownloadBytesValue: Label
    internal lateinit var pTcpUploadBytesTitle: Label
    internal lateinit var pTcpUploadBytesValue: Label
    internal lateinit var pBytesTotalTitle: Label
    internal lateinit var pBytesTotalValue: Label

    /**
     * Both a null result and an empty Optional count as "no previous result", so this never throws
     * for a missing key.
     */
    override fun PerformanceDetails.hasPrevious(): Boolean =
        optionalLong("id.previous")?.isPresent ?: false

    /**
     * Same rule as hasPrevious, for the "id.next" key.
     */
    override fun PerformanceDetails.hasNext(): Boolean =
        optionalLong("id.next")?.isPresent ?: false

    /**
     * The receiver is untyped. The op runs only when it is a PerformanceDetails; any other value
     * is ignored without an error.
     */
    override fun Any.onCorrectResultType(op: (PerformanceDetails) -> Unit) {
        if (this is PerformanceDetails) {
            op(this)
        }
    }

    /**
     * These card builders run with this VBox as receiver. Reordering the calls changes the order
     * in which they run.
     */
    override fun VBox.createDetailsContent() {
        createMeasurementCard()
        createPerformanceCard()
        createConnectionCard()
        createReferenceSystemCard()
        createNotesCard()
    }

}
