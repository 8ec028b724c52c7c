package com.belnonex.osgi.repository.v1_0_0.manifest;

/**
 * A version range of a manifest header, as the OSGi framework parses it.
 */
public class VersionRange extends org.osgi.framework.VersionRange {

	private VersionRange(String range) {
		super(range);
	}

	public static VersionRange parse(String range) {
		return new VersionRange(range);
	}

	public boolean isInRange(Version version) {
		return includes(version);
	}
}
