// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.configuration), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.configuration;

import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Settings shared by all measurements of one run; durations and intervals in ms. */
public class MeasurementConfiguration {
    private String subscriptionIp;
    private boolean forceIpv4;
    private String referenceServer;
    private InetAddress referenceServerIp;
    private String clientIspDomain;
    private int tcpRttPacketLossTimeoutMs = 2000;
    private int tcpRttConnectTimeoutMs = 3000;
    private int tcpRttIntervalMs = 200;
    private int icmpRttConnectTimeoutMs = 2000;
    private int icmpRttIntervalMs = 200;
    private int importInterval = 100;
    private int measurementServiceUpdates = 500;
    private int numberOfParallelDownloadStreams = 4;
    private int numberOfParallelUploadStreams = 1;
    private int fixSocketBufferSize;
    private int downloadDuration = 10000;
    private int uploadDuration = 10000;
    private int numberOfTcpResponseTimeTests = 10;
    private int numberOfIcmpResponseTimeTests = 10;
    private int testId;
    private int testSeriesId;
    private long userId;
    private MeasurementByType measurementByType = MeasurementByType.HOSTNAME;
    private boolean serverMeasurement;
    private Boolean https;
    private List<Integer> testPortList = new ArrayList<>();
    private long testPort = -1;
    private int traceRouteMaxHopCount = 32;
    private int traceRouteMeasurementsPerHop = 3;
    private String dnsResolveTarget;
    private boolean satConnection;
    private String optInterface;
    private MeasurementRemoteValues remoteValues = new MeasurementRemoteValues();

    public String getSubscriptionIp() { return subscriptionIp; }
    public void setSubscriptionIp(String subscriptionIp) { this.subscriptionIp = subscriptionIp; }
    public boolean isForceIpv4() { return forceIpv4; }
    public void setForceIpv4(boolean forceIpv4) { this.forceIpv4 = forceIpv4; }
    public String getReferenceServer() { return referenceServer; }
    public void setReferenceServer(String referenceServer) { this.referenceServer = referenceServer; }
    public InetAddress getReferenceServerIp() { return referenceServerIp; }
    public void setReferenceServerIp(InetAddress referenceServerIp) { this.referenceServerIp = referenceServerIp; }
    public String getClientIspDomain() { return clientIspDomain; }
    public void setClientIspDomain(String clientIspDomain) { this.clientIspDomain = clientIspDomain; }
    public int getTcpRttPacketLossTimeoutMs() { return tcpRttPacketLossTimeoutMs; }
    public void setTcpRttPacketLossTimeoutMs(int v) { tcpRttPacketLossTimeoutMs = v; }
    public int getTcpRttConnectTimeoutMs() { return tcpRttConnectTimeoutMs; }
    public void setTcpRttConnectTimeoutMs(int v) { tcpRttConnectTimeoutMs = v; }
    public int getTcpRttIntervalMs() { return tcpRttIntervalMs; }
    public void setTcpRttIntervalMs(int v) { tcpRttIntervalMs = v; }
    public int getIcmpRttConnectTimeoutMs() { return icmpRttConnectTimeoutMs; }
    public void setIcmpRttConnectTimeoutMs(int v) { icmpRttConnectTimeoutMs = v; }
    public int getIcmpRttIntervalMs() { return icmpRttIntervalMs; }
    public void setIcmpRttIntervalMs(int v) { icmpRttIntervalMs = v; }
    /** Sampling period of the transfer measurements in ms. */
    public int getImportInterval() { return importInterval; }
    public void setImportInterval(int v) { importInterval = v; }
    /** Period of the data-rate listener in ms. */
    public int getMeasurementServiceUpdates() { return measurementServiceUpdates; }
    public void setMeasurementServiceUpdates(int v) { measurementServiceUpdates = v; }
    public int getNumberOfParallelDownloadStreams() { return numberOfParallelDownloadStreams; }
    public void setNumberOfParallelDownloadStreams(int v) { numberOfParallelDownloadStreams = v; }
    public int getNumberOfParallelUploadStreams() { return numberOfParallelUploadStreams; }
    public void setNumberOfParallelUploadStreams(int v) { numberOfParallelUploadStreams = v; }
    public int getFixSocketBufferSize() { return fixSocketBufferSize; }
    public void setFixSocketBufferSize(int v) { fixSocketBufferSize = v; }
    public int getDownloadDuration() { return downloadDuration; }
    public void setDownloadDuration(int v) { downloadDuration = v; }
    public int getUploadDuration() { return uploadDuration; }
    public void setUploadDuration(int v) { uploadDuration = v; }
    public int getNumberOfTcpResponseTimeTests() { return numberOfTcpResponseTimeTests; }
    public void setNumberOfTcpResponseTimeTests(int v) { numberOfTcpResponseTimeTests = v; }
    public int getNumberOfIcmpResponseTimeTests() { return numberOfIcmpResponseTimeTests; }
    public void setNumberOfIcmpResponseTimeTests(int v) { numberOfIcmpResponseTimeTests = v; }
    public int getTestId() { return testId; }
    public void setTestId(int testId) { this.testId = testId; }
    public int getTestSeriesId() { return testSeriesId; }
    public void setTestSeriesId(int testSeriesId) { this.testSeriesId = testSeriesId; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public MeasurementByType getMeasurementByType() { return measurementByType; }
    public void setMeasurementByType(MeasurementByType v) { measurementByType = v; }
    public boolean isServerMeasurement() { return serverMeasurement; }
    public void setServerMeasurement(boolean v) { serverMeasurement = v; }
    public Boolean isHttps() { return https; }
    public void setHttps(Boolean https) { this.https = https; }
    public List<Integer> getTestPortList() { return testPortList; }
    public void setTestPortList(List<Integer> testPortList) { this.testPortList = testPortList; }
    /** A fixed test port, or -1 to pick one of {@link #getTestPortList()}. */
    public long getTestPort() { return testPort; }
    public void setTestPort(long testPort) { this.testPort = testPort; }
    public int getTraceRouteMaxHopCount() { return traceRouteMaxHopCount; }
    public void setTraceRouteMaxHopCount(int v) { traceRouteMaxHopCount = v; }
    public int getTraceRouteMeasurementsPerHop() { return traceRouteMeasurementsPerHop; }
    public void setTraceRouteMeasurementsPerHop(int v) { traceRouteMeasurementsPerHop = v; }
    public String getDnsResolveTarget() { return dnsResolveTarget; }
    public void setDnsResolveTarget(String dnsResolveTarget) { this.dnsResolveTarget = dnsResolveTarget; }
    public boolean isSatConnection() { return satConnection; }
    public void setSatConnection(boolean satConnection) { this.satConnection = satConnection; }
    /** The network device to send from (needed for link-local addresses). */
    public String getOptInterface() { return optInterface; }
    public void setOptInterface(String optInterface) { this.optInterface = optInterface; }
    public MeasurementRemoteValues getRemoteValues() { return remoteValues; }
    public void setRemoteValues(MeasurementRemoteValues remoteValues) { this.remoteValues = remoteValues; }

    /** The ports to measure on: the fixed test port if set, else the list. */
    public List<Integer> effectiveTestPorts() {
        return testPort > 0 ? List.of((int) testPort) : testPortList;
    }

    @Override
    public String toString() {
        return "MeasurementConfiguration{referenceServer=" + referenceServer + ", referenceServerIp=" + referenceServerIp
                + ", forceIpv4=" + forceIpv4 + ", https=" + https + ", testPortList=" + testPortList + ", testPort=" + testPort
                + ", streams(down/up)=" + numberOfParallelDownloadStreams + "/" + numberOfParallelUploadStreams
                + ", duration(down/up)=" + downloadDuration + "/" + uploadDuration + " ms, fixSocketBufferSize=" + fixSocketBufferSize
                + ", importInterval=" + importInterval + ", measurementServiceUpdates=" + measurementServiceUpdates
                + ", tcpRtt(count/interval/connect/loss)=" + numberOfTcpResponseTimeTests + "/" + tcpRttIntervalMs + "/"
                + tcpRttConnectTimeoutMs + "/" + tcpRttPacketLossTimeoutMs + ", icmp(count/interval/timeout)="
                + numberOfIcmpResponseTimeTests + "/" + icmpRttIntervalMs + "/" + icmpRttConnectTimeoutMs
                + ", traceRoute(maxHops/perHop)=" + traceRouteMaxHopCount + "/" + traceRouteMeasurementsPerHop
                + ", dnsResolveTarget=" + dnsResolveTarget + ", userId=" + userId + ", series/test=" + testSeriesId + "/" + testId
                + ", measurementByType=" + measurementByType + ", serverMeasurement=" + serverMeasurement
                + ", satConnection=" + satConnection + ", optInterface=" + optInterface + ", subscriptionIp=" + subscriptionIp
                + ", clientIspDomain=" + clientIspDomain + "}";
    }
}
