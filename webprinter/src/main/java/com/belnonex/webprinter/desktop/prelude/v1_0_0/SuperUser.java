package com.belnonex.webprinter.desktop.prelude.v1_0_0;

/**
 * The local user of the desktop client, who holds every right on the console.
 */
public class SuperUser {

	public String getUserId() {
		return "superuser";
	}
}
