// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.bufferbloat), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.util.ArrayList;
import java.util.List;

/** Settings of a bufferbloat measurement: the ping series of each phase and the load of the saturated phases. */
public class BufferBloatConfiguration {
    /** How the round-trip times are measured: TCP connects to a test port or ICMP echo. */
    public enum Type { TCP, ICMP }

    private final MeasurementConfiguration configuration;
    private final Type type;
    private final int pingsPerPhase;
    private final int pingInterval;

    private BufferBloatConfiguration(MeasurementConfiguration configuration, Type type, int pingsPerPhase, int pingInterval) {
        this.configuration = configuration;
        this.type = type;
        this.pingsPerPhase = pingsPerPhase;
        this.pingInterval = pingInterval;
    }

    /** The measurement configuration the pings and the load run with. */
    public MeasurementConfiguration getConfiguration() { return configuration; }
    public Type getType() { return type; }
    public int getPingsPerPhase() { return pingsPerPhase; }
    /** Interval between two pings in ms. */
    public int getPingInterval() { return pingInterval; }
    public boolean isForceIPv4() { return configuration.isForceIpv4(); }
    public boolean getForceIPv4() { return configuration.isForceIpv4(); }
    public void setForceIPv4(boolean forceIPv4) { configuration.setForceIpv4(forceIPv4); }

    @Override
    public String toString() {
        return "BufferBloatConfiguration{type=" + type + ", pingsPerPhase=" + pingsPerPhase + ", pingInterval=" + pingInterval
                + ", " + configuration + "}";
    }

    public static class Builder {
        private final MeasurementConfiguration configuration = new MeasurementConfiguration();
        private Type type = Type.ICMP;
        private int pings = 50;
        private int interval = 200;

        public static Builder create() { return new Builder(); }

        public Builder userId(long userId) { configuration.setUserId(userId); return this; }

        public Builder usingReferenceServer(String host, List<Integer> testPorts) {
            configuration.setReferenceServer(host);
            configuration.setTestPortList(new ArrayList<>(testPorts));
            return this;
        }

        public Builder usingClientIspDomain(String domain) { configuration.setClientIspDomain(domain); return this; }
        public Builder useHttps(boolean https) { configuration.setHttps(https); return this; }
        public Builder seriesId(int seriesId) { configuration.setTestSeriesId(seriesId); return this; }
        public Builder testId(int testId) { configuration.setTestId(testId); return this; }

        public Builder numberOfStreams(int down, int up) {
            configuration.setNumberOfParallelDownloadStreams(down);
            configuration.setNumberOfParallelUploadStreams(up);
            return this;
        }

        public Builder pingType(Type type) { this.type = type; return this; }
        public Builder numberOfPings(int pings) { this.pings = pings; return this; }
        public Builder pingInterval(int interval) { this.interval = interval; return this; }
        public Builder satelliteConnection(boolean sat) { configuration.setSatConnection(sat); return this; }
        public Builder forceIPv4(boolean force) { configuration.setForceIpv4(force); return this; }

        public BufferBloatConfiguration build() {
            configuration.setNumberOfTcpResponseTimeTests(pings);
            configuration.setNumberOfIcmpResponseTimeTests(pings);
            configuration.setTcpRttIntervalMs(interval);
            configuration.setIcmpRttIntervalMs(interval);
            configuration.setServerMeasurement(true);
            return new BufferBloatConfiguration(configuration, type, pings, interval);
        }
    }
}
