/*
 * Classifies the operating system from the os.name property, read once and lowercased; an absent
 * property gives an empty string, so every check is false.
 */
package com.belnonex.webprinter.desktop.prelude.v1_0_0.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OSUtil {

	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	public static boolean isMacOSX() {
		return OS.startsWith("mac");
	}

	/**
	 * A Linux whose /etc/os-release names Ubuntu.
	 */
	public static boolean isUbuntu() {
		// A missing or unreadable /etc/os-release counts as not Ubuntu.
		try {
			return isLinux() && new String(Files.readAllBytes(Paths.get("/etc/os-release"))).toLowerCase().contains("ubuntu");
		} catch (IOException e) {
			return false;
		}
	}
}
