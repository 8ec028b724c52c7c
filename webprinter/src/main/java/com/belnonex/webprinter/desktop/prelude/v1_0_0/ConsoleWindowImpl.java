/*
 * Shows the console URL in a Swing window, built on the event thread through SW.invokeAndWait, so
 * the caller waits until the window is shown.
 */
package com.belnonex.webprinter.desktop.prelude.v1_0_0;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.webprinter.desktop.api.v1_0_0.ConsoleWindow;
import com.belnonex.webprinter.desktop.prelude.v1_0_0.util.SW;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A window showing the console's URL, for when no browser opens it.
 */
@OsgiService
public class ConsoleWindowImpl implements ConsoleWindow {

	/**
	 * Created on first use and reused; closing only hides it, so later calls show the same frame
	 * again.
	 */
	private JFrame frame;

	@Override
	public void openConsole(String url) {
		SW.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				if (frame == null) {
					frame = new JFrame("控制台");
					frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
				}
				// Clearing first stops repeated calls from stacking labels and fields.
				frame.getContentPane().removeAll();
				frame.getContentPane().add(new JLabel("在浏览器中打开控制台:"), BorderLayout.NORTH);
				JTextField field = new JTextField(url);
				field.setEditable(false);
				frame.getContentPane().add(field, BorderLayout.CENTER);
				frame.pack();
				// Null centres the window on the screen.
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				frame.toFront();
			}
		});
	}
}
