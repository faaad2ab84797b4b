package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.ui.BoxPlotChart
import javafx.scene.chart.LineChart
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton

// View fields for the upload, round-trip time and ICMP result labels, the graph controls and the charts.
class PerformanceResultDetails : BaseResultDetails<PerformanceDetails>() {
    /**
     * Every field here is lateinit, so reading one before it has been assigned throws
     * UninitializedPropertyAccessException. Code that reads these views must run only after all of
     * them are set.
     */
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
    internal lateinit var graphSwitcher: Button
    /**
     * Both axes are typed as Number, so any numeric type can be used for the data points on either
     * axis.
     */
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
}
