package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import javafx.scene.control.Label

/**
 * Labels for performance results, mostly as title and value pairs. No field is set in this class,
 * so each must be assigned before it is first read, or Kotlin throws
 * UninitializedPropertyAccessException. Being internal, they can be assigned only from within this
 * module.
 */
class PerformanceResultDetails : BaseResultDetails<PerformanceDetails>() {

    // icmp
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
    /**
     * The gateway group repeats the average, minimum, maximum, jitter and packet loss pairs above
     * under its own header label.
     */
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

    // tcp
    internal lateinit var pTcpFctTitle: Label
    internal lateinit var pTcpFctTitle2: Label
    internal lateinit var pTcpFctValue: Label

    // dns
    internal lateinit var pDnsHeader: Label
    internal lateinit var pDnsServerTitle: Label
    internal lateinit var pDnsServerValue: Label
    internal lateinit var pDnsServerIpTitle: Label
    internal lateinit var pDnsServerIpValue: Label

}
