/*
 * Builds and runs a system-tray icon for the print client, registered as an OSGi service and
 * listener. init creates the icon, then hands the popup menu build to SW.invokeLater; menu clicks
 * look up the runnables stored through registerCallback under keys such as "refresh" and queue
 * each one. The icon image is driven every 800 ms by the first valid EventTimeline in the shared
 * sorted set, starting with a StartupTimeline that the first SystemReadyEvent ends. openConsole
 * opens a local admin page with a fresh ticket that validate later accepts. A Robot on its own
 * Timer can press keys periodically to keep the screen from locking.
 */
package com.belnonex.webprinter.desktop.prelude.v1_0_0;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiWired;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.beans.v1_0_0.BeanLifeCycle;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventFilter;
import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.mvc.api.v1_0_0.user.Principal;
import com.belnonex.repository.watcher.event.v1_0_0.SystemReadyEvent;
import com.belnonex.webprinter.auth.api.v1_0_0.AuthenticationProvider;
import com.belnonex.webprinter.auth.api.v1_0_0.DefaultPrincipal;
import com.belnonex.webprinter.auth.api.v1_0_0.EventTimeline;
import com.belnonex.webprinter.desktop.api.v1_0_0.ConsoleWindow;
import com.belnonex.webprinter.desktop.api.v1_0_0.DesktopTray;
import com.belnonex.webprinter.desktop.api.v1_0_0.MessageBox;
import com.belnonex.webprinter.desktop.prelude.v1_0_0.util.IconUtil;
import com.belnonex.webprinter.desktop.prelude.v1_0_0.util.OSUtil;
import com.belnonex.webprinter.desktop.prelude.v1_0_0.util.SW;
import com.belnonex.webprinter.desktop.prelude.v1_0_0.util.XTimiCache;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.BundleContext;

@OsgiService
@EventFilter(SystemReadyEvent.class)
public class DesktopTrayImpl implements DesktopTray, BeanLifeCycle, AuthenticationProvider,EventListener {
	@OsgiWired
	private Log logger;

	@OsgiWired
	private BundleContext bundleContext;
	@OsgiWired
	private MessageBox mbox;
	@OsgiWired
	private ConsoleWindow consoleWindow;

	/**
	 * Maps an action key such as "refresh" or "click_DINGDING" to the runnables queued when the
	 * matching menu item is clicked; sets are created on first registerCallback.
	 */
	private Map<String,Set<Runnable>> callbacks = new HashMap<>();
	
	/**
	 * A sorted set without a comparator, safe for the blink timer and other threads, so its
	 * elements must be mutually comparable; iteration order decides which timeline drives the icon.
	 */
	private Set<EventTimeline> timelines = new ConcurrentSkipListSet<>();

	@Override
	public void destroy() {
		// Only the screen-lock timer is stopped here; the tray icon is removed by the shutdown
		// hook added in init.
		disablePreventScreenLock();
	}

	/**
	 * Turns false when init cannot set up the look and feel or create the icon; tray methods check
	 * it before touching trayIcon, which may then be null.
	 */
	private boolean supported = true;
	private TrayIcon trayIcon = null;
	
	/**
	 * Menu items by name, such as "REFRESH" or "UPGRADE", so toggleMenuItemLabel,
	 * setMenuItemEnabled and removeItem can reach them after the menu is built.
	 */
	private Map<String,MenuItemMeta> metas = new HashMap<String, DesktopTrayImpl.MenuItemMeta>();
	
	@Override
	public void removeItem(String name) {
		// The item is detached from its menu, but its entry stays in metas, so later label or
		// enable calls by that name still reach the detached item.
		MenuItemMeta meta = metas.get(name);
		if(meta != null) {
			meta.getMenu().remove(meta.getMenuItem());
		}
	}
	private void reg(String name,MenuItem item,Menu menu,int index) {
		MenuItemMeta meta = new MenuItemMeta(item, menu,0);
		// Registering a name a second time replaces the earlier entry.
		metas.put(name, meta);
	}
	
	/**
	 * An unset property also counts as generic, because getPreferredPlatform falls back to
	 * "general"; the match ignores case, so "General" passes too.
	 */
	public static boolean isGenericPlatformPreferred() {
		String prefer = getPreferredPlatform();
		return "general".equalsIgnoreCase(prefer);
	}
	
	public static String getPreferredPlatform() {
		String preferredPlatform = GlobalEnvironment.getInstance().get("webprinter.preferred.platform");
		if(preferredPlatform == null) {
			preferredPlatform = "general";
		}else {
			// Trimmed so a value with surrounding spaces, such as " general ", still matches.
			preferredPlatform = preferredPlatform.trim();
		}
		return preferredPlatform;
	}
	
	/**
	 * Must run before the other tray methods are of use: the icon is made right away, the menu
	 * later on the queued task, and a failure here leaves every tray call logging only.
	 */
	public void init() {
		
		
		try {
			initUI();
			if(this.trayIcon == null) {
				// The gray title icon shows until the blink timer starts swapping images.
				trayIcon = new TrayIcon(IconUtil.getInstance().getTitleIconGray().getImage());
				trayIcon.setImageAutoSize(true);
			}
		} catch (Throwable ex) {
			// Catching Throwable also covers the HeadlessException or
			// UnsupportedOperationException that AWT raises where no system tray exists.
			supported = false;
			logger.error("trayIcon", ex);
		}
		
		SW.invokeLater(new Runnable() {
			@Override
			public void run() {
				// without a tray there is no icon to hold the menu
				if (!supported) {
					return;
				}
				boolean genericPreferred = isGenericPlatformPreferred();
				String dedicatedPlatform = GlobalEnvironment.getInstance().get("webprinter.dedicated.platform");
				PopupMenu popupMenu = new PopupMenu();
				
				// This block appears only when no dedicated platform is set, or it is "ZIM", and
				// the preferred platform is generic; with the dedicated platform unset and the
				// preferred platform "x", it is hidden.
				if((StringUtils.isEmpty(dedicatedPlatform) || "ZIM".equals(dedicatedPlatform) ) && genericPreferred) {
					MenuItem menuItem = new MenuItem("未登录智睦云");
					menuItem.setEnabled(false);
					// Disabled, so it acts as a status label whose text is changed through
					// toggleMenuItemLabel("ZIM_ACCOUNT_STATUS", ...).
					reg("ZIM_ACCOUNT_STATUS", menuItem, popupMenu, 0);
					popupMenu.add(menuItem);
					menuItem = new MenuItem("微信扫码登录");
					menuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Callbacks are looked up at click time, not at build time, so
							// runnables registered after the menu exists still run; each is queued
							// separately.
							String event = "click_ZIM_ACCOUNT_LOGIN";
							Set<Runnable> actions = callbacks.get(event);
							if(actions != null) {
								for(Runnable action : actions) {
									SW.invokeLater(action);
								}
							}
						}
					});
					
					reg("ZIM_ACCOUNT_LOGIN", menuItem, popupMenu, 0);
					popupMenu.add(menuItem);
					
					popupMenu.addSeparator();
				}
				
				// An empty app id gives the item with the "click_THIRDFEISHU" key and the name
				// "FEISHU3RD_ACCOUNT"; otherwise the same label uses "click_FEISHU" and the name
				// "FEISHU_ACCOUNT".
				String appId = GlobalEnvironment.getInstance().get("webprinter.client.custom.feishu.appid");
				if(StringUtils.isEmpty(appId)) {
					if((StringUtils.isEmpty(dedicatedPlatform) || "THIRDFEISHU".equals(dedicatedPlatform) ) ) {
						MenuItem menuItem = new MenuItem("绑定飞书账号");
						menuItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								String event = "click_THIRDFEISHU";
								Set<Runnable> actions = callbacks.get(event);
								if(actions != null) {
									for(Runnable action : actions) {
										SW.invokeLater(action);
									}
								}
							}
						});
						popupMenu.add(menuItem);
						reg("FEISHU3RD_ACCOUNT", menuItem, popupMenu, 0);
					}
				}else {
					if((StringUtils.isEmpty(dedicatedPlatform) || "FEISHU".equals(dedicatedPlatform) ) ) {
						MenuItem menuItem = new MenuItem("绑定飞书账号");
						menuItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								String event = "click_FEISHU";
								Set<Runnable> actions = callbacks.get(event);
								if(actions != null) {
									for(Runnable action : actions) {
										SW.invokeLater(action);
									}
								}
							}
						});
						popupMenu.add(menuItem);
						reg("FEISHU_ACCOUNT", menuItem, popupMenu, 0);
					}
				}
				
				// With no dedicated platform every account item is added; a value such as
				// "DINGDING" leaves only the matching item, and the ZIM block above also drops
				// out.
				if((StringUtils.isEmpty(dedicatedPlatform) || "THIRDWEIXINWORK".equals(dedicatedPlatform) ) ) {
					MenuItem menuItem =new MenuItem("绑定企微账号");
					popupMenu.add(menuItem);
					
					menuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							String event = "click_THIRDWEIXINWORK";
							Set<Runnable> actions = callbacks.get(event);
							if(actions != null) {
								for(Runnable action : actions) {
									SW.invokeLater(action);
								}
							}
						}
					});
					reg("WXWORK3RD_ACCOUNT", menuItem, popupMenu, 1);
				}
				
				if((StringUtils.isEmpty(dedicatedPlatform) || "DINGDING".equals(dedicatedPlatform) ) ) {
					MenuItem menuItem = new MenuItem("绑定钉钉账号");
					popupMenu.add(menuItem);
					
					menuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							String event = "click_DINGDING";
							Set<Runnable> actions = callbacks.get(event);
							if(actions != null) {
								for(Runnable action : actions) {
									SW.invokeLater(action);
								}
							}
						}
					});
					reg("DINGDING_ACCOUNT", menuItem, popupMenu, 2);
				}
				
				popupMenu.addSeparator();
				
				// The console item calls openConsole directly instead of going through callbacks.
				MenuItem menuItem = new MenuItem("控制台");
				menuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						openConsole();
					}
				});
				reg("CONSOLE", menuItem, popupMenu, 1);
				popupMenu.add(menuItem);
				

				
				menuItem = new MenuItem("刷新设备");
				menuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String event = "refresh";
						Set<Runnable> actions = callbacks.get(event);
						if(actions != null) {
							for(Runnable action : actions) {
								SW.invokeLater(action);
							}
						}
					}
				});
				popupMenu.add(menuItem);
				reg("REFRESH", menuItem, popupMenu, 3);
				
				popupMenu.addSeparator();

				// A missing version is concatenated as the text "null" in the label.
				String version = GlobalEnvironment.getInstance().get("mainframe.version");
				menuItem = new MenuItem("已是最新版本"+version);
				menuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String event = "click_UPGRADE";
						Set<Runnable> actions = callbacks.get(event);
						if(actions != null) {
							for(Runnable action : actions) {
								SW.invokeLater(action);
							}
						}
					}
				});
				// Starts disabled; setMenuItemEnabled("UPGRADE", true) makes it fire
				// "click_UPGRADE", and toggleMenuItemLabel can change its text.
				menuItem.setEnabled(false);
				reg("UPGRADE", menuItem, popupMenu, 1);
				popupMenu.add(menuItem);

				menuItem = new MenuItem("退出");
				menuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// If System.exit has not ended the process within 500 ms, for example
						// because a shutdown hook blocks, halt ends the JVM without running
						// further hooks.
						new Thread(){

							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									logger.error("", e);
								}
								Runtime.getRuntime().halt(0);
							}
							
						}.start();
						System.exit(0);
					}
				});
				popupMenu.add(menuItem);
				reg("EXIT", menuItem, popupMenu, 4);
				// On Linux the TrayIcon action event opens the console; elsewhere a left-button
				// double click is detected from the raw mouse events.
				if (OSUtil.isLinux()) {
					trayIcon.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							DesktopTrayImpl.this.openConsole();
						}
					});
				} else {
					trayIcon.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
								DesktopTrayImpl.this.openConsole();
							}
						}
					});
				}
				trayIcon.setPopupMenu(popupMenu);
				trayIcon.setImageAutoSize(true);
				trayIcon.setToolTip("云打印客户端");
				// Added last, so the icon appears only once its menu and listeners are attached.
				addToSystemTray();
			}
		});

		// Removes the icon whenever the JVM shuts down normally, including through the exit item's
		// System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (supported) {
					SystemTray.getSystemTray().remove(trayIcon);
				}
			}
		});
	}

	/**
	 * new Timer() starts its thread at construction, whether or not blinkTask is ever scheduled.
	 */
	private Timer blinkTimer = new Timer();
	
	/**
	 * Runs every 800 ms. It first drops invalid timelines, then shows the icon of the first
	 * remaining one in sorted order, falling back to the plain title icon when none is left or it
	 * has no icon.
	 */
	private TimerTask blinkTask = new TimerTask() {
		
		@Override
		public void run() {
			// Invalid timelines are removed before the pick, so an expired one never drives the
			// icon.
			List<EventTimeline> tobeRemoved = new ArrayList<>();
			for(EventTimeline tl : timelines) {
				if(!tl.isValid()) {
					tobeRemoved.add(tl);
				}
			}
			for(EventTimeline tlr :tobeRemoved) {
				timelines.remove(tlr);
			}
			
			ImageIcon icon = null;
			if(!timelines.isEmpty()) {
				EventTimeline timeline = timelines.iterator().next();
				icon = timeline.getCurrentIcon();
			}
			if(icon == null) {
				icon = IconUtil.getInstance().getTitleIcon();
			}
			
			try {
				Image lastImage = trayIcon.getImage();
				// Image equality decides the update, so the same image object on consecutive ticks
				// skips setImage and the redraw it causes.
				if(lastImage == null || !icon.getImage().equals(lastImage)) {
					trayIcon.setImage(icon.getImage());
					trayIcon.setImageAutoSize(true);
				}
			}catch(Exception | Error e){
				e.printStackTrace();
			}
		}
	};

	// the blink task runs on the timer once, however often the icon is added again
	private boolean blinkScheduled = false;

	private void initBlink() {
		// A TimerTask can be scheduled only once; scheduling blinkTask a second time would throw
		// IllegalStateException.
		if (blinkTimer != null && !blinkScheduled) {
			blinkScheduled = true;
			Date now = new Date();
			blinkTimer.scheduleAtFixedRate(blinkTask, now, 800L);
		}
	}

	/**
	 * Passing replace as true keeps one StartupTimeline, even when the icon is added again after a
	 * removal.
	 */
	private void startBlink() {
		StartupTimeline stl = new StartupTimeline();
		addTimeline(stl, true);
	}
	
	/**
	 * Only flags the timeline; taking it out of the set is left to the blink task's isValid check.
	 */
	private void stopBlink() {
		StartupTimeline stl = getTimeline(StartupTimeline.class);
		if(stl != null) {
			stl.setEnded(true);
		}
	}
	

	/**
	 * invokeAndWait makes the Windows look and feel take effect before the icon and menu are
	 * built; a failure is logged and init goes on.
	 */
	private void initUI() {
		if (OSUtil.isWindows()) {
			SW.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					String lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
					try {
						UIManager.setLookAndFeel(lookAndFeel);
					} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
							| UnsupportedLookAndFeelException e) {
						logger.error("", e);
					}
				}
			});
		}
	}

	@Override
	public void openConsole() {
		
		// The ticket travels as the _tgt_ query parameter and is later checked by validate.
		String ticket = generateTicket();
		String url = "http://127.0.0.1:39899/admin?_tgt_="+ticket;
		logger.warn("Console URL:");
		logger.warn(url);
		
		// With a tray, the order is browser, then console window, then browser again; without one,
		// /usr/bin/firefox on Linux, then console window, then browser. The first attempt that
		// does not throw returns.
		if(supported) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				consoleWindow.openConsole(url);
				return;
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else {
		    if(OSUtil.isLinux()) {
				File firefox = new File("/usr/bin/firefox");
				if(firefox.exists()) {
					try {
						// The method returns after this exec even when it throws, so the later
						// fallbacks are not tried on Linux once firefox exists.
						Runtime.getRuntime().exec(firefox.getPath()+" "+url);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
		    }
		    try {
				consoleWindow.openConsole(url);
				return;
			}catch(Exception e) {
				e.printStackTrace();
			}
		    try {
		    	Desktop.getDesktop().browse(new URI(url));
		    	return;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String generateTicket() {
		// A random UUID with its dashes removed, 32 hex characters.
		String ticket = UUID.randomUUID().toString().replaceAll("-", "");
		ticketCache.put(ticket, 1);
		return ticket;
	}

	@Override
	public void removeFromSystemTray() {
		if (supported) {
			SW.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// getTrayIcons lists only this application's icons; invokeAndWait means the
					// icon is gone when the method returns.
					if (SystemTray.getSystemTray().getTrayIcons().length > 0) {
						SystemTray.getSystemTray().remove(trayIcon);
					}
				}
			});
		}
	}

	@Override
	public void addToSystemTray() {
		if (supported) {
			SW.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Adds the icon only when this application has none in the tray, so a repeated
					// call does nothing; each real add restarts the startup timeline.
					if (SystemTray.getSystemTray().getTrayIcons().length == 0) {
						try {
							SystemTray.getSystemTray().add(trayIcon);
						} catch (AWTException e1) {
							// The blink is still set up when adding fails; the failure is only
							// logged.
							logger.error("", e1);
						}
						initBlink();
						startBlink();
					}
				}
			});
		}
	}

	@Override
	public void trayInfo(String title, String message) {
		// The message is logged even when the tray is unsupported, so it is not lost.
		logger.info("Tray:\t" + message);
		try {
			if (supported) {
				trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
			}
		}catch(Exception | Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trayInfo(String message) {
		logger.info("Tray:\t" + message);
		
		try {
			if (supported) {
				trayIcon.displayMessage("消息", message, TrayIcon.MessageType.INFO);
			}
		}catch(Exception | Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trayError(String message) {
		// Errors and warnings are also logged at info level.
		logger.info("Tray:\t" + message);
		try {
			if (supported) {
				trayIcon.displayMessage("错误", message, TrayIcon.MessageType.ERROR);
			}
		}catch(Exception | Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trayWarn(String message) {
		logger.info("Tray:\t" + message);
		try {
			if (supported) {
				trayIcon.displayMessage("警告", message, TrayIcon.MessageType.WARNING);
			}
		}catch(Exception | Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Console tickets; 5*60*1000 = 300,000 is passed to setCacheTTL.
	 */
	private XTimiCache<String,Integer> ticketCache = new XTimiCache<>().setCacheTTL(5*60*1000);
	@Override
	public Principal validate(String ticket) {
		// A ticket the cache no longer holds, or never held, gives null.
		Integer i = ticketCache.get(ticket);
		if(i == null) {
			return null;
		}
		DefaultPrincipal p = new DefaultPrincipal();
		
		SuperUser su = new SuperUser();
		
		p.setUserId(su.getUserId());
		p.setUser(su);
		return p;
	}
	
	private boolean loaded = false;

	@Override
	public void on(Event event) {
		if(SystemReadyEvent.class.isInstance(event)) {
			
			// Only the first SystemReadyEvent sets the property, ends the startup blink and may
			// open the console.
			if(loaded) {
				return;
			}
			System.setProperty("strato.system.ready","true");
			stopBlink();

			loaded = true;
			// The system property takes precedence over the environment; only the exact text
			// "true" suppresses the console.
			String quietMode = System.getProperty("strato.bootstrap.quiet");
			if(StringUtils.isEmpty(quietMode)) {
				quietMode = GlobalEnvironment.getInstance().get("strato.bootstrap.quiet");
			}
			if(!"true".equals(quietMode)) {
				// On Ubuntu the console opens 5 seconds later on a separate thread, so on returns
				// at once.
				if(OSUtil.isUbuntu()) {
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(5000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							openConsole();
						}
					}.start();
				}
			}
		}
	}
	
	private Timer _timer = null;
	/**
	 * disablePreventScreenLock nulls _timer after cancel, so the next enable gets a new Timer; a
	 * cancelled Timer would reject new tasks with IllegalStateException.
	 */
	private synchronized Timer getTimer() {
		if(_timer == null) {
			_timer = new Timer();
		}
		return _timer;
	}
	
	private synchronized Robot getRobot() {
		if(_robot == null) {
			try {
				_robot = new Robot();
			} catch (AWTException e) {
				e.printStackTrace();
			}
		}
		return _robot;
	}
	
	@Override
	public void setPreventScreenLock(boolean prevent) {
		if(prevent) {
			//先停止,以免重复
			disablePreventScreenLock();
			
			enablePreventScreenLock();
		}else {
			disablePreventScreenLock();
		}
	}

	/**
	 * Nulling _robot makes the next getRobot create a new Robot.
	 */
	private void disablePreventScreenLock() {
		this._robot = null;
		
		if(_timer!= null) {
			_timer.cancel();
			_timer.purge();
		}
		_timer = null;
	}

	private void enablePreventScreenLock() {
		if(!supported) {
			return;
		}
		
		// Nothing is scheduled without tray support, on macOS, or when Robot creation fails.
		if(OSUtil.isMacOSX()) {
			 return;
		}
		Robot r = getRobot();
		if(r == null) {
			return;
		}
		Timer t = getTimer();
		// 50,000 ms: the first key toggle comes 50 seconds after enabling, then every 50 seconds.
		int interval = 50000;
		// A TimerTask runs on one timer only, so each enabling schedules a fresh one.
		t.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				robotTask.run();
			}
		}, interval,interval);
	}
	
	/**
	 * Never scheduled itself; each wrapper scheduled in enablePreventScreenLock calls its run.
	 */
	private TimerTask robotTask = new TimerTask() {
		@Override
		public void run() {
			Robot r = getRobot();
			if(r == null) {
				return;
			}
			// toggle Scroll Lock twice so the key state ends up unchanged
			r.waitForIdle();
			r.keyPress(KeyEvent.VK_SCROLL_LOCK);
			r.keyRelease(KeyEvent.VK_SCROLL_LOCK);
			// 800 ms pass between the two toggles.
			r.delay(800);
			r.keyPress(KeyEvent.VK_SCROLL_LOCK);
			r.keyRelease(KeyEvent.VK_SCROLL_LOCK);
		}
	};
	
	@Override
	public boolean isPreventScreenLock() {
		return true;
	}

	@Override
	public void registerCallback(String action, Runnable callback) {
		// A HashSet, so registering the same runnable twice for one action still runs it once per
		// click, and order among runnables is unspecified.
		Set<Runnable> set = callbacks.get(action);
		if(set == null) {
			set  = new HashSet<>();
		}
		set.add(callback);
		callbacks.put(action, set);
	}
	
	@Override
	public void unregisterCallback(String action, Runnable callback) {
		// The set stays in the map even when it becomes empty.
		Set<Runnable> set = callbacks.get(action);
		if(set != null) {
			set.remove(callback);			
		}
	}
	
	/**
	 * Links an item to the menu holding it, so removeItem can detach it.
	 */
	static class MenuItemMeta{
		private MenuItem menuItem;
		private Menu menu;
		private int index;
		
		public MenuItemMeta(MenuItem menuItem, Menu menu,int index) {
			this.menuItem = menuItem;
			this.menu = menu;
			this.index = index;
		}
		
		public MenuItem getMenuItem() {
			return menuItem;
		}
		
		public Menu getMenu() {
			return menu;
		}
		
		public int getIndex() {
			return index;
		}
		
	}
	
	@Override
	public void toggleMenuItemLabel(String name, String label) {
		// Label changes are queued; a name with no entry in metas is ignored.
		if(supported) {
			SW.invokeLater(new Runnable() {
				@Override
				public void run() {
					MenuItemMeta meta = metas.get(name);
					if(meta != null) {
						meta.getMenuItem().setLabel(label);
					}
				}
			});
		}
	}

	@Override
	public void setMenuItemEnabled(String name, boolean enabled) {
		if(supported) {
			SW.invokeLater(new Runnable() {
				@Override
				public void run() {
					MenuItemMeta meta = metas.get(name);
					if(meta != null) {
						meta.getMenuItem().setEnabled(enabled);
					}
				}
			});
		}
	}
	
	@Override
	public void addTimeline(EventTimeline timeline,boolean replace) {
	    // With replace, the first timeline found whose class is timeline's class or a subclass of
	    // it is removed first; add leaves the set unchanged if an element comparing equal is still
	    // present.
	    if(replace) {
	    	EventTimeline currentTimeline = getTimeline(timeline.getClass());
	    	if(currentTimeline != null)
	    		timelines.remove(currentTimeline);
	    }
		timelines.add(timeline);
	}	
	
	@Override
	public <T extends EventTimeline> T getTimeline(Class<T> cls) {
		// Returns the first match in sorted order, subclasses included, or null; the cast holds
		// because isInstance passed.
		for(EventTimeline timeline : timelines) {
			if(cls.isInstance(timeline)) {
				return (T)timeline;
			}
		}
		return null;
	}
	
	/**
	 * Created lazily by the synchronized getRobot and cleared by disablePreventScreenLock.
	 */
	private Robot _robot = null;

	
}
