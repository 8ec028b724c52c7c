package com.belnonex.webprinter.desktop.prelude.v1_0_0.util;

import javax.swing.ImageIcon;

/**
 * The tray's icons, loaded once from this package (blank placeholders: a light and a gray square).
 */
public class IconUtil {

	private static final IconUtil instance = new IconUtil();

	private final ImageIcon titleIcon = new ImageIcon(IconUtil.class.getResource("title.png"));

	private final ImageIcon titleIconGray = new ImageIcon(IconUtil.class.getResource("title-gray.png"));

	public static IconUtil getInstance() {
		return instance;
	}

	public ImageIcon getTitleIcon() {
		return titleIcon;
	}

	public ImageIcon getTitleIconGray() {
		return titleIconGray;
	}
}
