package ch.dorlavo.performanceapplet.fx.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The version manifest of an older update source: version, revision and a message for the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Manifest {
	private String version;
	private String revision;
	private String updateMessage;

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getRevision() {
		return revision;
	}
	public void setRevision(String revision) {
		this.revision = revision;
	}
	public String getUpdateMessage() {
		return updateMessage;
	}
	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}
}
