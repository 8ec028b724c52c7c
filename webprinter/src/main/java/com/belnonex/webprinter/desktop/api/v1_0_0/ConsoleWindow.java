package com.belnonex.webprinter.desktop.api.v1_0_0;

/**
 * Shows the console when no browser opens it.
 */
public interface ConsoleWindow {

	void openConsole(String url);
}
