package com.belnonex.webprinter.desktop.api.v1_0_0;

import com.belnonex.webprinter.auth.api.v1_0_0.EventTimeline;

/**
 * The print client's icon in the system tray, its menu and its messages.
 */
public interface DesktopTray {

	void openConsole();

	void addToSystemTray();

	void removeFromSystemTray();

	void trayInfo(String title, String message);

	void trayInfo(String message);

	void trayWarn(String message);

	void trayError(String message);

	/**
	 * Menu items are named, e.g. "CONSOLE", "UPGRADE", "EXIT".
	 */
	void removeItem(String name);

	void toggleMenuItemLabel(String name, String label);

	void setMenuItemEnabled(String name, boolean enabled);

	/**
	 * Actions are e.g. "refresh" and "click_UPGRADE".
	 */
	void registerCallback(String action, Runnable callback);

	void unregisterCallback(String action, Runnable callback);

	void setPreventScreenLock(boolean prevent);

	boolean isPreventScreenLock();

	void addTimeline(EventTimeline timeline, boolean replace);

	<T extends EventTimeline> T getTimeline(Class<T> cls);
}
