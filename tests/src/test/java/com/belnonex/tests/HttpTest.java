/*
 * Sends HTTP requests to the running runtime and checks status, headers and bodies from the
 * example bundle, the probes' RequestProbe and the built-in syserr pages. Requests go through
 * StratoRuntime.http, which launches the runtime if needed and retries while the port refuses
 * connections. Where http() cannot shape a request, such as a DELETE or a malformed Host header, a
 * raw HttpURLConnection or Socket is used instead.
 */
package com.belnonex.tests;

import static com.belnonex.tests.StratoRuntime.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnonex.tests.StratoRuntime.Answer;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/**
 * HTTP requests through the running runtime and the example bundle.
 */
public class HttpTest {

	@Test
	public void pathVariableParameterAndSession() throws Exception {
		Answer first = http("/example/hello/Ann?greeting=Hi", null);
		assertEquals("Hi, Ann! visits=1", first.body);
		// Only the part before the first ';' is sent back as the Cookie header. The second request
		// must then join the same session: visits becomes 2 and no new cookie is set.
		String cookie = first.header("Set-Cookie");
		assertTrue(cookie, cookie.startsWith("JSESSIONID="));
		Answer second = http("/example/hello/Ann", null, "Cookie", cookie.split(";")[0]);
		assertEquals("Hello, Ann! visits=2", second.body);
		assertEquals(null, second.header("Set-Cookie"));
	}

	@Test
	public void requestsTellTheirClientPathLengthParametersAndBody() throws Exception {
		// The fields are remote address, path info, content length 0 for a GET, parameter p, and
		// null as the first line of an empty body.
		assertEquals("127.0.0.1|/probes/request|0|1|null", http("/probes/request?p=1", null).body);
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"p\"\r\n\r\nm\r\n--XyZ--\r\n";
		// The expected length equals multipart.length() only because the body is ASCII, one byte
		// per char. p is read from the form part, yet the reader still returns the boundary line
		// --XyZ as the first line.
		assertEquals("127.0.0.1|/probes/request|" + multipart.length() + "|m|--XyZ",
				http("/probes/request", multipart, "Content-Type", "multipart/form-data; boundary=XyZ").body);
		// http() sends only GET or POST, so the DELETE goes through a connection opened here.
		HttpURLConnection delete = (HttpURLConnection) new URL("http://127.0.0.1:" + StratoRuntime.HTTP_PORT + "/probes/request?p=2").openConnection();
		delete.setRequestMethod("DELETE");
		try (Scanner in = new Scanner(delete.getInputStream(), "UTF-8")) {
			assertEquals("127.0.0.1|/probes/request|0|2|null", in.nextLine());
		}
	}

	@Test
	public void viewNameRendersItsTemplateWithTheModel() throws Exception {
		Answer answer = http("/example/view/Bob", null);
		assertEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("<h1>Hello, Bob!</h1>"));
	}

	@Test
	public void formAndMultipartReachGetParameter() throws Exception {
		assertEquals("posted", http("/example/echo", "text=posted", "Content-Type", "application/x-www-form-urlencoded").body);
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nmulti\r\n--XyZ--\r\n";
		assertEquals("multi", http("/example/echo", multipart, "Content-Type", "multipart/form-data; boundary=XyZ").body);
	}

	@Test
	public void staticFilesAreServedAndTemplatesAndMetaInfRefused() throws Exception {
		Answer file = http("/example/static/hello.html", null);
		assertEquals(200, file.status);
		assertEquals("text/html", file.header("Content-Type"));
		assertTrue(file.body.contains("A static file"));
		// Template (.vm) files and META-INF entries under the static folder are refused with 403.
		assertEquals(403, http("/example/static/hello.vm", null).status);
		assertEquals(403, http("/example/static/META-INF/MANIFEST.MF", null).status);
		assertTrue(http("/syserr/403", null).body.contains("<h1>"));
	}

	@Test
	public void errorPages() throws Exception {
		Answer missing = http("/no/such/page", null);
		assertEquals(404, missing.status);
		assertTrue(missing.header("Content-Type").startsWith("text/html"));
		assertTrue(missing.body.contains("404"));
		// With Request-Type: Raw, the 404 answer carries no HTML page.
		Answer raw = http("/no/such/page", null, "Request-Type", "Raw");
		assertEquals(404, raw.status);
		assertFalse(raw.body.contains("<html>"));
		Answer failed = http("/example/fail", null);
		assertEquals(500, failed.status);
		assertTrue(failed.body.contains("example failure"));
		assertEquals("OK", http("/syserr/defaults/sleep?s=10", null).body.trim());
		// Asking for s=20000 must still answer OK within 10 s, measured here in nanoseconds.
		long start = System.nanoTime();
		assertEquals("OK", http("/syserr/defaults/sleep?s=20000", null).body.trim());
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
		// a request that fails before it reaches the gateway
		try (Socket socket = new Socket("127.0.0.1", StratoRuntime.HTTP_PORT)) {
			// The Host header's port is not a number; the server must still reply with a 500
			// status line.
			socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost:port\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals("HTTP/1.1 500 Internal Server Error", new Scanner(socket.getInputStream(), "US-ASCII").nextLine());
		}
	}

	@Test
	public void transactionInterceptorCommitsOnSuccessAndRollsBackOnFailure() throws Exception {
		// One add commits and the failing add rolls back, so the count rises by exactly one from
		// before.
		int before = Integer.parseInt(http("/example/notes/count", null).body);
		assertEquals("added", http("/example/notes/add/one", null).body);
		assertEquals(500, http("/example/notes/add/fail", null).status);
		assertEquals(before + 1, Integer.parseInt(http("/example/notes/count", null).body));
	}
}
