/*
 * Describes one test server read from server-list JSON. It holds address data (hostname, port,
 * test port strings, CGI path), IPv4 and IPv6 flags, ISP names and AS values, location, speed,
 * weighting and a default flag. Four more fields hold reachability results and the time they were
 * checked; they are marked @JsonIgnore, so they exist only in memory and are filled through their
 * setters after loading. equals and hashCode are built on hostname, port and testPorts, so name,
 * location and weighting play no part in identity.
 */
package ch.dorlavo.performanceapplet.fx.model.json;

import ch.dorlavo.speedtest.library.reachability.Reachability;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Unknown keys in the incoming JSON are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HSIServer {
    private String name;
    private String hostname;
    private Boolean ipv4;
    private Boolean ipv6;
    /**
     * These lists have no setters and are created lazily by their getters, so the returned list is
     * the only way to fill them. Jackson's default handling of collection getters as setters can
     * fill them the same way.
     */
    private List<String> ispName;
    private List<String> ispAs;
    private String logo;
    private Integer port;
    private String testPorts;
    private String testPortsTls;
    private String cgiPath;
    private Long serverSpeed;
    private Double serverThreashold;
    private String city;
    private String country;
    private String countryCode;
    private Integer weighting;
    /**
     * Pins the JSON key to isDefault. Without it, the isDefault()/setDefault() pair would map to a
     * property named default.
     */
    @JsonProperty("isDefault")
    private Boolean isDefault;
    /**
     * Stays null until a reachability check records a time, and the three results below also stay
     * null for a server that was never checked, so readers must handle null.
     */
    @JsonIgnore
    private LocalDateTime reachabilityCheckedAt = null;
    @JsonIgnore
    private Reachability.Result generalReachability = null;
    @JsonIgnore
    private Reachability.Result portReachability = null;
    @JsonIgnore
    private Reachability.Result tlsPortReachability = null;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getHostname() {
        return hostname;
    }
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    public Boolean isIpv4() {
        return ipv4;
    }
    public void setIpv4(Boolean ipv4) {
        this.ipv4 = ipv4;
    }
    public Boolean isIpv6() {
        return ipv6;
    }
    public void setIpv6(Boolean ipv6) {
        this.ipv6 = ipv6;
    }
    /**
     * Creates and stores an empty list on the first call when none was read, so the result is
     * never null and later calls return the same instance.
     */
    public List<String> getIspName() {
        if(ispName == null){
            ispName = new ArrayList<>();
        }
        return ispName;
    }
    public List<String> getIspAs() {
        if(ispAs == null){
            ispAs = new ArrayList<>();
        }
        return ispAs;
    }
    public String getLogo() {
        return logo;
    }
    public void setLogo(String logo) {
        this.logo = logo;
    }
    public Integer getPort() {
        return port;
    }
    public void setPort(Integer port) {
        this.port = port;
    }
    public String getTestPorts() {
        return testPorts;
    }
    public void setTestPorts(String testPorts) {
        this.testPorts = testPorts;
    }
    public String getTestPortsTls() {
        return testPortsTls;
    }
    public void setTestPortsTls(String testPortsTls) {
        this.testPortsTls = testPortsTls;
    }
    public String getCgiPath() {
        return cgiPath;
    }
    public void setCgiPath(String cgiPath) {
        this.cgiPath = cgiPath;
    }
    public Long getServerSpeed() {
        return serverSpeed;
    }
    public void setServerSpeed(Long serverSpeed) {
        this.serverSpeed = serverSpeed;
    }
    public Double getServerThreashold() {
        return serverThreashold;
    }
    public void setServerThreashold(Double serverThreashold) {
        this.serverThreashold = serverThreashold;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    public Integer getWeighting() {
        return weighting;
    }
    public void setWeighting(Integer weighting) {
        this.weighting = weighting;
    }
    public Boolean isDefault() {
        return isDefault;
    }
    public void setDefault(Boolean b) {
        isDefault = b;
    }

    public LocalDateTime getReachabilityCheckedAt() {
        return reachabilityCheckedAt;
    }

    public void setReachabilityCheckedAt(LocalDateTime reachabilityCheckedAt) {
        this.reachabilityCheckedAt = reachabilityCheckedAt;
    }

    public Reachability.Result getGeneralReachability() {
        return generalReachability;
    }

    public void setGeneralReachability(Reachability.Result generalReachability) {
        this.generalReachability = generalReachability;
    }

    public Reachability.Result getPortReachability() {
        return portReachability;
    }

    public void setPortReachability(Reachability.Result portReachability) {
        this.portReachability = portReachability;
    }

    public Reachability.Result getTlsPortReachability() {
        return tlsPortReachability;
    }

    public void setTlsPortReachability(Reachability.Result tlsPortReachability) {
        this.tlsPortReachability = tlsPortReachability;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines hostname, port and testPorts with the 31-multiplier scheme, with null counting
        // as 0; no other field affects the hash.
        result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + ((testPorts == null) ? 0 : testPorts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance is never equal to an HSIServer.
        if (getClass() != obj.getClass())
            return false;
        HSIServer other = (HSIServer) obj;
        if (hostname == null) {
            if (other.hostname != null)
                return false;
        } else if (!hostname.equals(other.hostname))
            return false;
        // testPorts is compared only when this port is non-null and equal to the other's, using
        // null-safe Objects.equals. When both ports are null, the comparison ends after hostname
        // and port.
        if (port == null) {
            if (other.port != null)
                return false;
        } else if (!port.equals(other.port))
            return false;
        else if (!Objects.equals(testPorts, other.testPorts)) {
            return false;
        }
        return true;
    }
}
