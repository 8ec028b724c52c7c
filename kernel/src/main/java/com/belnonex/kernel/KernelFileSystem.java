package com.belnonex.kernel;

import java.io.File;

/**
 * The home folder of the runtime: system property strato.home, else the working folder.
 */
public class KernelFileSystem {

	private File home;

	private KernelFileSystem(File home) {
		this.home = home.getAbsoluteFile();
	}

	public static KernelFileSystem getDefault() {
		return new KernelFileSystem(new File(System.getProperty("strato.home", ".")));
	}

	public File getHome() {
		return home;
	}

	public File getConfDir() {
		return new File(home, "conf");
	}

	public File getPluinsDir() {
		return new File(home, "plugins");
	}
}
