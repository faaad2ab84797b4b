package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import javafx.scene.control.Label
import javafx.scene.layout.GridPane

/**
 * Details view for PerformanceDetails results.
 */
class PerformanceResultDetails : BaseResultDetails<PerformanceDetails>() {

    /**
     * Each binder only stores its receiver Label in the matching field; it sets no text or style.
     */
    private fun Label.bindTcpDownloadHeader() { pTcpDownloadHeader = this }
    private fun Label.bindTcpDownloadAvgTitle() { pTcpDownloadAvgTitle = this }
    private fun Label.bindTcpDownloadAvgValue() { pTcpDownloadAvgValue = this }
    private fun Label.bindTcpDownloadMaxTitle() { pTcpDownloadMaxTitle = this }
    private fun Label.bindTcpDownloadMaxValue() { pTcpDownloadMaxValue = this }
    private fun Label.bindTcpDownloadMinTitle() { pTcpDownloadMinTitle = this }
    private fun Label.bindTcpDownloadMinValue() { pTcpDownloadMinValue = this }
    private fun Label.bindTcpDownloadStreamsTitle() { pTcpDownloadStreamsTitle = this }
    private fun Label.bindTcpDownloadStreamsValue() { pTcpDownloadStreamsValue = this }

    /**
     * These assign the pTcpUploadServer fields even though their names leave out the Tcp part.
     */
    private fun Label.bindUploadServerAvgTitle() { pTcpUploadServerAvgTitle = this }
    private fun Label.bindUploadServerAvgValue() { pTcpUploadServerAvgValue = this }
    private fun Label.bindUploadServerMaxTitle() { pTcpUploadServerMaxTitle = this }
    private fun Label.bindUploadServerMaxValue() { pTcpUploadServerMaxValue = this }
    private fun Label.bindUploadServerMinTitle() { pTcpUploadServerMinTitle = this }
    private fun Label.bindUploadServerMinValue() { pTcpUploadServerMinValue = this }
    private fun Label.bindUploadServerStreamsTitle() { pTcpUploadServerStreamsTitle = this }
    private fun Label.bindUploadServerStreamsValue() { pTcpUploadServerStreamsValue = this }

    // The upload server grid is shown (and takes layout space) only while the
    // upload server message is hidden.
    private fun GridPane.buildUploadServerContent(
        size: FXSize,
        otherSize: FXSize
    ) {
        // Lets the grid grow to the full width its parent offers instead of stopping at its
        // preferred width.
        maxWidth = Double.MAX_VALUE
        // Every binder lambda takes a Label, so swapping two of them still compiles but stores
        // labels in the wrong fields; keep them in the order addTrafficContent expects.
        addTrafficContent(
            this,
            0,
            null,
            { it.bindUploadServerAvgTitle() },
            { it.bindUploadServerAvgValue() },
            { it.bindUploadServerMaxTitle() },
            { it.bindUploadServerMaxValue() },
            { it.bindUploadServerMinTitle() },
            { it.bindUploadServerMinValue() },
            { it.bindUploadServerStreamsTitle() },
            { it.bindUploadServerStreamsValue() }
        )
        // Binding managed to visible takes the hidden grid out of layout; with visibility alone it
        // would still reserve its space and leave a gap.
        this.managedProperty().bind(this.visibleProperty())
        // The qualified this is needed because plain this here is the GridPane, not the details
        // view that owns the message label.
        this.visibleWhen(
            this@PerformanceResultDetails.pTcpUploadServerMessage
                .visibleProperty().not()
        )
    }

    private fun Label.bindTcpUploadHeader() { pTcpUploadHeader = this }
    private fun Label.bindTcpUploadAvgTitle() { pTcpUploadAvgTitle = this }
    private fun Label.bindTcpUploadAvgValue() { pTcpUploadAvgValue = this }
    private fun Label.bindTcpUploadMaxTitle() { pTcpUploadMaxTitle = this }
    private fun Label.bindTcpUploadMaxValue() { pTcpUploadMaxValue = this }
    private fun Label.bindTcpUploadMinTitle() { pTcpUploadMinTitle = this }
    private fun Label.bindTcpUploadMinValue() { pTcpUploadMinValue = this }
    private fun Label.bindTcpUploadStreamsTitle() { pTcpUploadStreamsTitle = this }
    private fun Label.bindTcpUploadStreamsValue() { pTcpUploadStreamsValue = this }

    /**
     * Unlike the plain binders, this one also sets the text and bold style of the FCT title.
     */
    private fun Label.bindTcpFctTitle() {
        pTcpFctTitle = this
        styleClass.add("text-bold")
        text = "FCT"
    }

    /**
     * The leading space keeps a gap after the FCT text when the two labels sit next to each other.
     */
    private fun Label.bindTcpFctTitle2() {
        pTcpFctTitle2 = this
        text = " (First Connection Time)"
    }

    private fun Label.bindTcpRttHeader() { pTcpRttHeader = this }
    private fun Label.bindTcpRttAvgTitle() { pTcpRttAvgTitle = this }
    private fun Label.bindTcpRttAvgValue() { pTcpRttAvgValue = this }
    private fun Label.bindTcpRttMinTitle() { pTcpRttMinTitle = this }
    private fun Label.bindTcpRttMinValue() { pTcpRttMinValue = this }
    private fun Label.bindTcpRttMaxTitle() { pTcpRttMaxTitle = this }
    private fun Label.bindTcpRttMaxValue() { pTcpRttMaxValue = this }
    private fun Label.bindTcpRttJitterAvgTitle() { pTcpRttJitterAvgTitle = this }
    private fun Label.bindTcpRttJitterAvgValue() { pTcpRttJitterAvgValue = this }
    private fun Label.bindTcpRttPacketLossTitle() { pTcpRttPacketLossTitle = this }
    private fun Label.bindTcpRttPacketLossValue() { pTcpRttPacketLossValue = this }

    private fun Label.bindIcmpHeader() { pIcmpHeader = this }
    private fun Label.bindIcmpAvgTitle() { pIcmpAvgTitle = this }
    private fun Label.bindIcmpAvgValue() { pIcmpAvgValue = this }
    private fun Label.bindIcmpMinTitle() { pIcmpMinTitle = this }
    private fun Label.bindIcmpMinValue() { pIcmpMinValue = this }
    private fun Label.bindIcmpMaxTitle() { pIcmpMaxTitle = this }
    private fun Label.bindIcmpMaxValue() { pIcmpMaxValue = this }
    private fun Label.bindIcmpJitterAvgTitle() { pIcmpJitterAvgTitle = this }
    private fun Label.bindIcmpJitterAvgValue() { pIcmpJitterAvgValue = this }
    private fun Label.bindIcmpPacketLossTitle() { pIcmpPacketLossTitle = this }
    private fun Label.bindIcmpPacketLossValue() { pIcmpPacketLossValue = this }

    private fun Label.bindIcmpGatewayHeader() { pIcmpGatewayHeader = this }
    private fun Label.bindIcmpGatewayAvgTitle() { pIcmpGatewayAvgTitle = this }
    private fun Label.bindIcmpGatewayAvgValue() { pIcmpGatewayAvgValue = this }
    private fun Label.bindIcmpGatewayMinTitle() { pIcmpGatewayMinTitle = this }
    private fun Label.bindIcmpGatewayMinValue() { pIcmpGatewayMinValue = this }
    private fun Label.bindIcmpGatewayMaxTitle() { pIcmpGatewayMaxTitle = this }
    private fun Label.bindIcmpGatewayMaxValue() { pIcmpGatewayMaxValue = this }
    private fun Label.bindIcmpGatewayJitterAvgTitle() { pIcmpGatewayJitterAvgTitle = this }
    private fun Label.bindIcmpGatewayJitterAvgValue() { pIcmpGatewayJitterAvgValue = this }
    private fun Label.bindIcmpGatewayPacketLossTitle() { pIcmpGatewayPacketLossTitle = this }
    private fun Label.bindIcmpGatewayPacketLossValue() { pIcmpGatewayPacketLossValue = this }

}
