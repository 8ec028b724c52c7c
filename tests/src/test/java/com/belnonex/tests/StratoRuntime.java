package com.belnonex.tests;

import com.belnonex.kernel.KernelFileSystem;
import com.belnonex.kernel.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The real runtime, started once per test JVM from a fresh home folder holding the shipped
 * conf/ and the built plugins/.
 */
public class StratoRuntime {

	private static Framework framework;

	public static File home;

	public static synchronized Framework get() throws Exception {
		if (framework == null) {
			File template = new File(System.getProperty("strato.home.template", "../home"));
			home = Files.createTempDirectory("strato-home").toFile();
			copy(new File(template, "conf"), new File(home, "conf"));
			copy(new File(template, "plugins"), new File(home, "plugins"));
			enableHttps(new File(home, "conf"));
			bootstrapProbes(new File(home, "plugins/bootstrap"), new File(home, "conf/strato.properties"));
			System.setProperty("strato.home", home.getPath());
			framework = Main.launch(KernelFileSystem.getDefault());
		}
		return framework;
	}

	public static final int HTTPS_PORT = 39443;

	/**
	 * Makes a keystore with keytool and switches HTTPS on, as the README shows.
	 */
	private static void enableHttps(File conf) throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", new File(conf, "test.jks").getPath(), "-storepass", "secret1",
				"-keypass", "secret1", "-keyalg", "RSA", "-dname", "CN=localhost", "-alias", "strato").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		String settings = "\nstrato.https.enabled=on\nstrato.https.port=" + HTTPS_PORT
				+ "\nstrato.https.keystore=test.jks\nstrato.https.keystore.password=secret1\n";
		Files.write(new File(conf, "http.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
	}

	/**
	 * The probes bundle (tests/probes), as the bundle that the repository starts at start-up: it
	 * lies below plugins/, where the kernel does not look.
	 */
	private static void bootstrapProbes(File dir, File settings) throws Exception {
		dir.mkdirs();
		Files.copy(new File("probes/target/probes.jar").toPath(), new File(dir, "probes.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		String conf = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)
				.replace("bootstrap.bundle.name=\n", "bootstrap.bundle.name=com.belnonex.tests.bundle\n")
				.replace("bootstrap.bundle.version=\n", "bootstrap.bundle.version=1.0.0\n")
				// a loader's boolean field set from the settings
				+ "strato.env.loader.HTTP.editable=true\n";
		Files.write(settings.toPath(), conf.getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static BundleContext context() throws Exception {
		return get().getBundleContext();
	}

	/** The first service of the interface matching the filter, waiting up to 30 s. */
	public static ServiceReference<?> service(String clazz, String filter) throws Exception {
		return waitFor(() -> {
			ServiceReference<?>[] refs = context().getServiceReferences(clazz, filter);
			return refs == null ? null : refs[0];
		});
	}

	public static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = probe.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		return null;
	}

	public static final int HTTP_PORT = 39899;

	/** An HTTP answer: status, headers and body. */
	public static class Answer {
		public int status;
		public HttpURLConnection connection;
		public String body;

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	/**
	 * Sends a request to the running runtime, once its HTTP server is up. headers are name, value
	 * pairs; a body is sent as a POST.
	 */
	public static Answer http(String path, String body, String... headers) throws Exception {
		get();
		Answer answer = waitFor(() -> {
			try {
				return send(path, body, headers);
			} catch (java.net.ConnectException e) {
				return null;
			}
		});
		if (answer == null) {
			throw new IllegalStateException("HTTP server not up");
		}
		return answer;
	}

	private static Answer send(String path, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		answer.connection = c;
		answer.status = c.getResponseCode();
		InputStream in = answer.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		}
		answer.body = out.toString("UTF-8");
		return answer;
	}
}
