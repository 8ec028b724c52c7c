/*
 * Runs the built small programs in separate JVMs, using the same java binary as the tests, and
 * checks their output, exit code or effects on files and sockets. java() builds a command with a
 * given classpath and main class. output() starts it, reads all it prints and requires exit code 0
 * within 60 s. The desk balloon test also drives the X display with xdotool and reads screen
 * pixels through Robot.
 */
package com.belnonex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.UIManager;

import org.junit.Test;

/**
 * The small programs, each run as the README runs it. .ci/run sets up the two CUPS queues and the
 * X display they need.
 */
public class ProgramsTest {

	/**
	 * These paths are resolved against the working directory the tests run in.
	 */
	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
	private static final String PROGRAMS = new File("../programs/target/programs.jar").getAbsolutePath();
	private static final String STUBS = new File("../stubs").getAbsolutePath();

	private static ProcessBuilder java(String classpath, String... args) {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", classpath));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so output() reads one stream and assertion messages show
		// everything printed.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	private static String output(ProcessBuilder builder) throws Exception {
		Process p = builder.start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full pipe;
		// the read ends when the child closes its output.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void printerListerNamesEachQueue() throws Exception {
		// The output is split on \n, so each queue name must appear as a whole line.
		List<String> lines = Arrays.asList(output(java(PROGRAMS, "com.belnonex.print.service.external.Main")).split("\n"));
		assertTrue(lines.toString(), lines.contains("strato-file-a") && lines.contains("strato-file-b"));
	}

	@Test
	public void viewResolverPrintsANameAndTheSameNameParsedBack() throws Exception {
		// ViewResolver's main runs from strato.jar in the home template and prints a name and then
		// that name parsed back, so both lines are equal.
		String strato = new File(System.getProperty("strato.home.template"), "plugins/strato.jar").getPath();
		assertEquals("vml:/a/b/c@bundle.bundle2.v1_0_0\nvml:/a/b/c@bundle.bundle2.v1_0_0\n",
				output(java(strato, "com.belnonex.mvc.api.v1_0_0.view.ViewResolver")));
	}

	@Test
	public void iefixAddsTheHostsLineOnceAndStoresTheHttpsSwitch() throws Exception {
		// Builds a temporary tree: system32 with drivers/etc and an empty cmd.exe, and home/conf
		// holding an http.properties with HTTPS on. IEFIX is then run from home/bin.
		File root = Files.createTempDirectory("iefix").toFile();
		File system = new File(root, "system32");
		new File(system, "drivers/etc").mkdirs();
		new File(system, "cmd.exe").createNewFile();
		File conf = new File(root, "home/conf");
		conf.mkdirs();
		Files.write(new File(conf, "http.properties").toPath(), "strato.https.enabled=on\nstrato.http.port=39899\n".getBytes());
		File bin = new File(root, "home/bin");
		bin.mkdirs();
		// IEFIX runs twice to show the hosts line is added only once. The stubs folder goes first
		// on PATH, and STRATO_SYSTEM_DIR is set to the temporary system32.
		for (int i = 0; i < 2; i++) {
			ProcessBuilder iefix = java(PROGRAMS, "com.belnonex.webprinter.run.IEFIX", "off").directory(bin);
			iefix.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
			iefix.environment().put("STRATO_SYSTEM_DIR", system.getPath());
			output(iefix);
		}
		String hosts = new String(Files.readAllBytes(new File(system, "drivers/etc/hosts").toPath()));
		// After both runs the hosts file holds exactly one entry.
		assertEquals("\n127.0.0.1\tapi.labelhub.example\n", hosts);
		Properties props = new Properties();
		props.load(Files.newInputStream(new File(conf, "http.properties").toPath()));
		// The off argument turns strato.https.enabled from on to false and leaves the port line as
		// it was.
		assertEquals("false", props.getProperty("strato.https.enabled"));
		assertEquals("39899", props.getProperty("strato.http.port"));
	}

	@Test
	public void pdpLetsThePluginListenOnThePort() throws Exception {
		// The stubs jar is on the classpath next to the programs, and 39871 is passed as the port.
		Process pdp = java(PROGRAMS + File.pathSeparator + STUBS + "/target/stubs.jar", "com.belnonex.webprinter.run.pd.PDP", "39871").start();
		try {
			// Keeps connecting until something listens on 39871, treating a refused connection as
			// not ready yet, then reads the first line sent.
			String line = StratoRuntime.waitFor(() -> {
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 39871)) {
					return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				} catch (java.net.ConnectException e) {
					return null;
				}
			});
			assertEquals("PDMain stand-in: no PDF printing here", line);
		} finally {
			// Destroyed in finally so a failed assertion does not leave the process holding the
			// port.
			pdp.destroy();
		}
	}

	@Test
	public void deskBalloonShowsItsMenuAndQuitEndsIt() throws Exception {
		Process balloon = java(PROGRAMS, "com.belnonex.webprinter.run.DeskBalloon").start();
		try {
			// xdotool prints width then height, separated by a space. For a 1920 px wide display,
			// x = 1920 - 400 + 50 = 1570, the window's horizontal centre.
			String[] screen = output(new ProcessBuilder("xdotool", "getdisplaygeometry")).trim().split(" ");
			// the window stands 400 px left of the right edge, 200 px down, 100 px square
			int x = Integer.parseInt(screen[0]) - 400 + 50;
			// the menu opens at (32, 32) in the label; "退出" is its second item. Right-click until
			// the item's background shows beside its label (the window may not listen yet).
			Robot robot = new Robot();
			Color menu = UIManager.getColor("MenuItem.background");
			// The menu counts as shown when the pixel at (x + 20, 262) has the look and feel's
			// MenuItem background.
			BooleanSupplier shown = () -> menu.equals(robot.getPixelColor(x + 20, 262));
			// Makes up to ten right-clicks at (x - 40, 210), each followed by up to 3 s of polling
			// every 50 ms.
			for (int i = 0; i < 10 && !shown.getAsBoolean(); i++) {
				output(new ProcessBuilder("xdotool", "mousemove", "" + (x - 40), "210", "click", "3"));
				for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !shown.getAsBoolean();) {
					Thread.sleep(50);
				}
			}
			assertTrue(shown.getAsBoolean());
			assertTrue(balloon.isAlive());
			// A left-click on the second item's row at y 262 must end the program with exit code 0
			// within 30 s.
			output(new ProcessBuilder("xdotool", "mousemove", "" + (x + 10), "262", "click", "1"));
			assertTrue(balloon.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, balloon.exitValue());
		} finally {
			// Runs in finally so a balloon still open after a failed check is killed.
			balloon.destroyForcibly();
		}
	}
}
