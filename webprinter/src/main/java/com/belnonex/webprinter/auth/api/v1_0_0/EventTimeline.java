package com.belnonex.webprinter.auth.api.v1_0_0;

import javax.swing.ImageIcon;

/**
 * A stretch of time during which the tray icon shows what happens, e.g. blinking at start-up. The
 * tray keeps its timelines sorted: the one of highest priority drives the icon.
 */
public interface EventTimeline extends Comparable<EventTimeline> {

	/**
	 * False once the timeline has ended; the tray then drops it.
	 */
	boolean isValid();

	/**
	 * The icon to show now, or null for the plain one.
	 */
	ImageIcon getCurrentIcon();

	int getPriority();
}
