/*
 * Describes one repository bundle: its location, symbolic name, version and raw bytes.
 */
package com.belnonex.osgi.repository.v1_0_0;

public interface BundleMeta {
	public String getPath();
	public String getSymbolicName();
	public String getVersion();
	public byte[] getContent();
	public void setContent(byte[] bytes);
}
