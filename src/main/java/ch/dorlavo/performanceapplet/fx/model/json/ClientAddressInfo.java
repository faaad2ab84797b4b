/*
 * Holds the client's public address details as read from JSON: external IP and hostname, the as
 * value, ISP name and domain, several optional flags and a VPN range.
 */
package ch.dorlavo.performanceapplet.fx.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON keys are skipped rather than failing the read, so extra fields in the source do not
 * break this binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientAddressInfo {
    private String externalIp;
    private String externalHostname;
    private String as;
    /**
     * The flags are wrapper Booleans that stay null when the JSON omits them, so callers must
     * check for null before unboxing.
     */
    private Boolean sme = null;
    private String ispName = null;
    private String ispDomain = null;
    private Boolean leo = null;
    private Boolean vpn = null;
    private String vpnRange = null;
    

    public String getExternalIp() {
		return externalIp;
	}
	public void setExternalIp(String externalIp) {
		this.externalIp = externalIp;
	}
	public String getExternalHostname() {
		return externalHostname;
	}
	public void setExternalHostname(String externalHostname) {
		this.externalHostname = externalHostname;
	}
	public String getAs() {
		return as;
	}
	public void setAs(String as) {
		this.as = as;
	}
	public Boolean isSme() {
		return sme;
	}
	public void setSme(Boolean sme) {
		this.sme = sme;
	}
	public String getIspName() {
		return ispName;
	}
	public void setIspName(String ispName) {
		this.ispName = ispName;
	}
	public String getIspDomain() {
		return ispDomain;
	}
	public void setIspDomain(String ispDomain) {
		this.ispDomain = ispDomain;
	}
	public Boolean isLeo() {
		return leo;
	}
	public void setLeo(Boolean leo) {
		this.leo = leo;
	}
	public Boolean getVpn() {
		return vpn;
	}
	public void setVpn(Boolean vpn) {
		this.vpn = vpn;
	}
	public String getVpnRange() {
		return vpnRange;
	}
	public void setVpnRange(String vpnRange) {
		this.vpnRange = vpnRange;
	}
    
    @Override
    public String toString() {
    	// For a null Boolean, %b prints false, so an absent flag looks the same as a false one
    	// here, while a null string prints as 'null'.
    	return String.format("{externalIp:'%s', externalHostname:'%s', as:'%s', sme:%b, ispName:'%s', ispDomain:'%s', leo:%b, vpn:%b, vpnRange:'%s'}",
    			externalIp, externalHostname, as, sme, ispName, ispDomain, leo, vpn, vpnRange);
    }

}
