package com.belnonex.webprinter.desktop.prelude.v1_0_0.util;

import java.awt.EventQueue;

/**
 * Runs work on the Swing event thread.
 */
public class SW {

	public static void invokeLater(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}

	/**
	 * Runs at once when called on the event thread; failures are printed.
	 */
	public static void invokeAndWait(Runnable runnable) {
		if (EventQueue.isDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
