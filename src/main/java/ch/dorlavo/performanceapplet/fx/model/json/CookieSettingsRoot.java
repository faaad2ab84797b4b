/*
 * Plain bean holding a set of test settings with value equality: stream counts, buffer size,
 * duration, ping type, count and interval, the multi options, autostart, and two enable flags.
 * Every field is a nullable wrapper, so an unset value stays null rather than defaulting to zero
 * or false. equals and hashCode compare the same eleven fields, so equal instances always have
 * equal hash codes and can be compared directly or used as hash keys.
 */
package ch.dorlavo.performanceapplet.fx.model.json;

public class CookieSettingsRoot {

	private Long downloadStreams;
	private Long uploadStreams;
	private Long buffersize;
	private Long duration;
	private String pingType;
	private Long pingCount;
	private Long pingInterval;
	private String multi;
	/**
	 * multiMode has a getter and setter but is left out of toString, hashCode and equals. Two
	 * instances that differ only in this field therefore compare equal.
	 */
	private Long multiMode;
	private Long autostart;
	private Boolean locationEnabled;
	private Boolean httpsEnabled;
	
	public Long getDownloadStreams() {
		return downloadStreams;
	}
	public void setDownloadStreams(Long downloadStreams) {
		this.downloadStreams = downloadStreams;
	}
	public Long getUploadStreams() {
		return uploadStreams;
	}
	public void setUploadStreams(Long uploadStreams) {
		this.uploadStreams = uploadStreams;
	}
	public Long getBuffersize() {
		return buffersize;
	}
	public void setBuffersize(Long buffersize) {
		this.buffersize = buffersize;
	}
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public String getPingType() {
		return pingType;
	}
	public void setPingType(String pingType) {
		this.pingType = pingType;
	}
	public Long getPingCount() {
		return pingCount;
	}
	public void setPingCount(Long pingCount) {
		this.pingCount = pingCount;
	}
	public Long getPingInterval() {
		return pingInterval;
	}
	public void setPingInterval(Long pingInterval) {
		this.pingInterval = pingInterval;
	}
	public String getMulti() {
		return multi;
	}
	public void setMulti(String multi) {
		this.multi = multi;
	}
	public Long getMultiMode() {
		return multiMode;
	}
	public void setMultiMode(Long multiMode) {
		this.multiMode = multiMode;
	}
	public Long getAutostart() {
		return autostart;
	}
	public void setAutostart(Long autostart) {
		this.autostart = autostart;
	}
	
	public Boolean getHttpsEnabled() {
		return httpsEnabled;
	}
	public void setHttpsEnabled(Boolean httpsEnabled) {
		this.httpsEnabled = httpsEnabled;
	}

	public Boolean getLocationEnabled() {
		return locationEnabled;
	}
	public void setLocationEnabled(Boolean locationEnabled) {
		this.locationEnabled = locationEnabled;
	}
	
	@Override
	public String toString() {
		// For null fields, %d and %s print null, while %b prints false, so an unset httpsEnabled
		// or locationEnabled reads as false in this text.
		return String.format("{downloadStreams:%d, uploadStreams:%d, buffersize:%d, duration:%d, pingType:'%s', pingCount:%d, pingInterval:%d, "
				+ "multi:'%s', autostart:%d, httpsEnabled:%b, locationEnabled:%b}",
				downloadStreams,uploadStreams,buffersize,duration,pingType,pingCount,pingInterval,multi,autostart, httpsEnabled, locationEnabled);
	}
	@Override
	public int hashCode() {
		// Standard 31-multiplier combination over the fields that equals checks, with null
		// contributing 0 and int overflow simply wrapping. For example, an instance with every
		// field null hashes to 31 to the eleventh power, wrapped into int range.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((autostart == null) ? 0 : autostart.hashCode());
		result = prime * result + ((buffersize == null) ? 0 : buffersize.hashCode());
		result = prime * result + ((downloadStreams == null) ? 0 : downloadStreams.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + ((pingType == null) ? 0 : pingType.hashCode());
		result = prime * result + ((pingCount == null) ? 0 : pingCount.hashCode());
		result = prime * result + ((pingInterval == null) ? 0 : pingInterval.hashCode());
		result = prime * result + ((httpsEnabled == null) ? 0 : httpsEnabled.hashCode());
		result = prime * result + ((multi == null) ? 0 : multi.hashCode());
		result = prime * result + ((uploadStreams == null) ? 0 : uploadStreams.hashCode());
		result = prime * result + ((locationEnabled == null) ? 0 : locationEnabled.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance is never equal to a
		// CookieSettingsRoot, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		CookieSettingsRoot other = (CookieSettingsRoot) obj;
		// Each block applies the same null-safe rule: both null counts as equal, one null does
		// not, and otherwise the wrapper's equals decides. For example, Long 5 equals Long 5, but
		// a null pingCount differs from 0.
		if (autostart == null) {
			if (other.autostart != null)
				return false;
		} else if (!autostart.equals(other.autostart))
			return false;
		if (buffersize == null) {
			if (other.buffersize != null)
				return false;
		} else if (!buffersize.equals(other.buffersize))
			return false;
		if (downloadStreams == null) {
			if (other.downloadStreams != null)
				return false;
		} else if (!downloadStreams.equals(other.downloadStreams))
			return false;
		if (duration == null) {
			if (other.duration != null)
				return false;
		} else if (!duration.equals(other.duration))
			return false;
		if (httpsEnabled == null) {
			if (other.httpsEnabled != null)
				return false;
		} else if (!httpsEnabled.equals(other.httpsEnabled))
			return false;
		if (locationEnabled == null) {
			if (other.locationEnabled != null)
				return false;
		} else if (!locationEnabled.equals(other.locationEnabled))
			return false;
		if (multi == null) {
			if (other.multi != null)
				return false;
		} else if (!multi.equals(other.multi))
			return false;
		if (uploadStreams == null) {
			if (other.uploadStreams != null)
				return false;
		} else if (!uploadStreams.equals(other.uploadStreams))
			return false;
		if (pingType == null) {
			if (other.pingType != null)
				return false;
		} else if (!pingType.equals(other.pingType))
			return false;
		if (pingCount == null) {
			if (other.pingCount != null)
				return false;
		} else if (!pingCount.equals(other.pingCount))
			return false;
		if (pingInterval == null) {
			if (other.pingInterval != null)
				return false;
		} else if (!pingInterval.equals(other.pingInterval))
			return false;
		// Reached only after all eleven compared fields have matched.
		return true;
	}	

}
