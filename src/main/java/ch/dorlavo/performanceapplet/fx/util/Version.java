/*
 * Reads the application version and revision once, when the class loads, from the "Versions"
 * section of the classpath manifest, and caches them in static fields. The getters only return or
 * format these cached values, so the manifest is never read again. If the manifest, the section or
 * an entry is missing, the dev defaults stay in place, and isDevBuild reports that case.
 * versionCompare compares dotted numeric version strings and treats any dev version as equal to
 * every other version.
 */
package ch.dorlavo.performanceapplet.fx.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Version {

	private static final Logger LOGGER = LogManager.getLogger(Version.class);

	public static final String DEV_VERSION = "dev.0.0";
	public static final String DEV_REVISION = "dev";
	public static final String DEV_FULL_VERSION = DEV_VERSION + " #" + DEV_REVISION;
	private static final int REVISION_LENGTH = 8;

	private static final String MANIFEST_FILENAME = "/META-INF/MANIFEST.MF";
	private static final String MANIFEST_SECTION = "Versions";
	private static final String MANIFEST_VERSION_ENTRY = "App-Version";
	private static final String MANIFEST_REVISION_ENTRY = "App-Revision";


	private static String cachedVersion = null;
	private static String cachedRevision = null;

	static {
		LOGGER.info("Loading Version information...");
		// The defaults are set before the manifest is read, so a missing stream, section or entry,
		// or an IOException, leaves the dev values.
		cachedVersion = DEV_VERSION;
		cachedRevision = DEV_REVISION;

		try (InputStream manifestStream = Version.class.getResourceAsStream(MANIFEST_FILENAME)) {
			if (manifestStream == null) {
				LOGGER.info("failed to load manifest file");
			} else {
				Manifest manifests = new Manifest(manifestStream);

				Attributes versionAttributes = manifests.getAttributes(MANIFEST_SECTION);
				if (versionAttributes != null) {
					String version = versionAttributes.getValue(MANIFEST_VERSION_ENTRY);
					String revision = versionAttributes.getValue(MANIFEST_REVISION_ENTRY);

					if (version != null) {
						cachedVersion = version;
					}
					if (revision != null) {
						// Keeps at most the first 8 characters, e.g. a 12-character revision
						// becomes its first 8, and a 5-character one stays whole.
						cachedRevision = revision.substring(0, Math.min(REVISION_LENGTH, revision.length()));
					}
				}
			}
		} catch (IOException ioe) {
			LOGGER.warn("failed to read manifest: ", ioe);
		}
	}

	public static String getFullVersionString() {
		return getVersionString() + " " + getRevisionString();
	}

	public static String getVersionString() {
		return cachedVersion;
	}

	public static String getRevisionString() {
		return String.format("#%s", cachedRevision);
	}

	/**
	 * compares two dot-separated version strings
	 *
	 * @return <0 when version1 < version2
	 *         0  when version1 = version2 or either one is a dev version
	 *         >0 when version1 > version2
	 */
	public static int versionCompare(String version1, String version2) {
        if (version1.toLowerCase().startsWith("dev") || version2.toLowerCase().startsWith( "dev" )) {
            return 0;
        }

        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // Parts are compared as integers, not as text, so "1.10" against "1.9" stops at index
            // 1 and returns 1 because 10 > 9; a non-numeric part makes Integer.valueOf throw
            // NumberFormatException.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
        // When one version is a prefix of the other, the longer one is greater, e.g. "1.2.1"
        // against "1.2" gives 1, and equal lengths give 0.
        return Integer.signum(vals1.length - vals2.length);
        }
	}


	public static boolean isDevBuild() {
		// substring(1) strips the "#" that getRevisionString adds; the result is true only if
		// neither the version nor the revision was replaced from the manifest.
		return DEV_VERSION.equals(getVersionString()) && DEV_REVISION.equals(getRevisionString().substring(1));
	}
}
