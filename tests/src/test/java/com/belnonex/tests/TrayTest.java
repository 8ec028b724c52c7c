/*
 * Drives the print client's tray inside the running runtime. It finds the DesktopTray service and
 * the AWT tray icon, reads the popup menu's labels and fires menu item listeners on the event
 * thread. Tray methods are called by reflection, looked up by name and argument count, so the test
 * needs none of the tray's types. All tests share the one runtime, so label and enabled changes
 * made by one test stay in place for the tests that run after it.
 */
package com.belnonex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * The print client's tray, running in the runtime under the X display that .ci/run starts.
 */
public class TrayTest {

	private static Object tray() throws Exception {
		// Calling http() first also launches the runtime and waits until its HTTP server answers,
		// before the service lookup starts.
		StratoRuntime.http("/syserr/defaults/sleep", null); // start-up is over
		return StratoRuntime.context().getService(StratoRuntime.service("com.belnonex.webprinter.desktop.api.v1_0_0.DesktopTray", null));
	}

	/**
	 * Invokes the first public method with this name and argument count, without checking argument
	 * types; NoSuchMethodException if none matches.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static TrayIcon icon() throws Exception {
		tray();
		// Waits up to 30 s for the system tray to hold an icon and returns the first one.
		return StratoRuntime.waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 0 ? null : SystemTray.getSystemTray().getTrayIcons()[0]);
	}

	/**
	 * Returns the first menu item whose label matches exactly, or null when none does; separators
	 * count as items labelled "-".
	 */
	private static MenuItem item(String label) throws Exception {
		PopupMenu menu = icon().getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i).getLabel().equals(label)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private static void click(MenuItem item) throws Exception {
		// Runs each action listener directly on the AWT event thread and waits for them, instead
		// of clicking the native menu.
		EventQueue.invokeAndWait(() -> {
			for (ActionListener l : item.getActionListeners()) {
				l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
			}
		});
	}

	/**
	 * Queues an empty task and waits for it, so event-thread work queued earlier, such as menu
	 * updates, has already run.
	 */
	private static void settle() throws Exception {
		EventQueue.invokeAndWait(() -> {
		});
	}

	@Test
	public void iconAppearsWithTheMenuThatTheSettingsSelect() throws Exception {
		PopupMenu menu = icon().getPopupMenu();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			labels.add(menu.getItem(i).getLabel());
		}
		// no dedicated platform, "general" preferred, no custom Feishu app id, mainframe.version=1.0.0
		assertEquals(Arrays.asList("未登录智睦云", "微信扫码登录", "-", "绑定飞书账号", "绑定企微账号", "绑定钉钉账号", "-", "控制台", "刷新设备", "-",
				"已是最新版本1.0.0", "退出"), labels);
	}

	@Test
	public void consoleOpensWithAFreshTicketThatValidates() throws Exception {
		click(item("控制台"));
		// Polls visible frames titled 控制台 for the first text field in the content pane, which
		// holds the console address.
		JTextField field = StratoRuntime.waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isVisible() && "控制台".equals(frame.getTitle())) {
					for (java.awt.Component c : ((javax.swing.JFrame) frame).getContentPane().getComponents()) {
						if (c instanceof JTextField) {
							return (JTextField) c;
						}
					}
				}
			}
			return null;
		});
		assertNotNull(field);
		String url = field.getText();
		assertTrue(url, url.startsWith("http://127.0.0.1:39899/admin?_tgt_="));
		// The ticket is everything after the first '='; validating it must give the superuser
		// principal, while a made-up 32-hex-digit ticket gives null.
		Object principal = call(tray(), "validate", url.substring(url.indexOf('=') + 1));
		assertEquals("superuser", call(principal, "getUserId"));
		assertNull(call(tray(), "validate", "0123456789abcdef0123456789abcdef"));
	}

	@Test
	public void trayActionsActOnTheTray() throws Exception {
		Object tray = tray();
		CountDownLatch refreshed = new CountDownLatch(1);
		// The refresh callback counts the latch down when the menu item's listener runs; the wait
		// allows 5 s.
		call(tray, "registerCallback", "refresh", (Runnable) refreshed::countDown);
		click(item("刷新设备"));
		assertTrue(refreshed.await(5, TimeUnit.SECONDS));

		call(tray, "toggleMenuItemLabel", "REFRESH", "刷新中");
		call(tray, "setMenuItemEnabled", "UPGRADE", true);
		// The label and enabled changes are read only after the event thread has drained.
		settle();
		assertNotNull(item("刷新中"));
		assertTrue(item("已是最新版本1.0.0").isEnabled());

		// trayWarn must bring up a visible window whose class name contains Balloon.
		call(tray, "trayWarn", "paper low");
		assertNotNull(StratoRuntime.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && w.getClass().getName().contains("Balloon")) {
					return w;
				}
			}
			return null;
		}));
	}

	@Test
	public void startupTimelineStopsBlinkingOnceTheSystemIsReady() throws Exception {
		Object tray = tray();
		// The class is loaded through the tray's own class loader so it is the same Class object
		// the tray's getTimeline receives.
		Class<?> startup = tray.getClass().getClassLoader().loadClass("com.belnonex.webprinter.desktop.prelude.v1_0_0.StartupTimeline");
		// the blink timer's tick drops the ended timeline, then shows the title icon for good
		assertNotNull(StratoRuntime.waitFor(() -> call(tray, "getTimeline", startup) == null ? true : null));
		Object iconUtil = tray.getClass().getClassLoader().loadClass("com.belnonex.webprinter.desktop.prelude.v1_0_0.util.IconUtil")
				.getMethod("getInstance").invoke(null);
		javax.swing.ImageIcon title = (javax.swing.ImageIcon) call(iconUtil, "getTitleIcon");
		// The two images are compared by identity: the tray icon must end up holding the very
		// Image of the title icon.
		assertNotNull(StratoRuntime.waitFor(() -> title.getImage() == icon().getImage() ? true : null));
	}

	@Test
	public void preventScreenLockSchedulesAndCancelsTheKeyToggles() throws Exception {
		Object tray = tray();
		// _timer is declared on the tray's superclass and is opened by reflection so the test can
		// read it.
		Field timer = tray.getClass().getSuperclass().getDeclaredField("_timer");
		timer.setAccessible(true);
		call(tray, "setPreventScreenLock", true);
		assertNotNull(timer.get(tray));
		// enabled again, it starts over
		call(tray, "setPreventScreenLock", true);
		assertNotNull(timer.get(tray));
		call(tray, "setPreventScreenLock", false);
		// Disabling leaves the timer field null.
		assertNull(timer.get(tray));
	}
}
