package com.belnonex.osgi.repository.v1_0_0.manifest;

/**
 * A bundle or package version, as the OSGi framework parses it.
 */
public class Version extends org.osgi.framework.Version {

	public Version(String version) {
		super(version);
	}
}
