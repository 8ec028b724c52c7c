/*
 * Describes one bundle that a repository found: where it is, its symbolic name and version, and
 * the local archive behind it, which callers may replace.
 */
package com.belnonex.osgi.repository.v1_0_0;

import java.io.File;

public interface BundleMeta {
	/**
	 * eg file:/xxx/yyy/bundles/bundle1.jar
	 * @return
	 */
    public String getPath();
    
    /**
     * org.eclipse.osgi
     * @return
     */
    public String getSymbolicName();
    
    /**
     * 3.8.0
     * @return
     */
    public String getVersion();
    
    public File getFile();
    
    public void setFile(File file);
}
