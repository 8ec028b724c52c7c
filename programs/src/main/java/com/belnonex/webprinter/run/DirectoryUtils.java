/*
 * Builds the program's working directory tree under the user's home and creates each part on
 * demand: .webprinter3 holds tmp and .virtual, and tmp/browser holds one folder per browser id.
 */
package com.belnonex.webprinter.run;

import java.io.File;

public class DirectoryUtils {
    
    /**
     * A shared instance handed out by getInstance; the class keeps no state, so any instance
     * behaves the same.
     */
    private static final DirectoryUtils instance = new DirectoryUtils();
    
    public static DirectoryUtils getInstance() {
        return instance;
    }
    
    public File getUserHomeDir() {
        String home = System.getProperty("user.home");
        return new File(home);
    }
    
    public File getCurrentDir() {
        String here = System.getProperty("user.dir");
        return new File(here);
    }
    
    public File getWebprinterDir() {
        File homeDir = getUserHomeDir();
        File webprinterDir = new File(homeDir, ".webprinter3");
        tryMkdir(webprinterDir);
        return webprinterDir;
    }
    
    public File getTmpDir() {
        File dir = getWebprinterDir();
        File tmp = new File(dir, "tmp");
        tryMkdir(tmp);
        return tmp;
    }
    
    public File getVirtualDir() {
        File dir = getWebprinterDir();
        File tmp = new File(dir, ".virtual");
        tryMkdir(tmp);
        return tmp;
    }
    
    /**
     * Each getter first calls its parent's getter, so the parents exist before tryMkdir creates
     * the child one level at a time.
     */
    public File getBrowserWorkDir() {
        File dir = getTmpDir();
        File browserDir = new File(dir, "browser");
        tryMkdir(browserDir);
        return browserDir;
    }
    
    public File getBrowserDir(String browserId) {
        File dir = getBrowserWorkDir();
        File browserDir = new File(dir, browserId);
        tryMkdir(browserDir);
        return browserDir;
    }
    
    /**
     * Creates only the last path component, as File.mkdir does, and only when nothing exists at
     * that path yet.
     */
    private void tryMkdir(File tmp) {
        if (!tmp.exists()) {
            tmp.mkdir();
        }
    }
}
