/*
 * Tests a websocket endpoint of the running runtime with the JDK HttpClient. connect sends two
 * handshake headers, and its listener pushes each text reply and each pong into the received
 * queue, which next drains in arrival order. sessions reads the server's open sessions through the
 * OSGi registry, so the first test can check that closing the socket removes its session.
 */
package com.belnonex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The example's @Websocket handler through the running runtime.
 */
public class WebsocketTest {

	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	private WebSocket connect(String path) throws Exception {
		StratoRuntime.http("/syserr/defaults/sleep", null); // the server is up
		// join blocks until the handshake ends; a refused handshake surfaces as a
		// CompletionException, which the 404 test catches.
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.header("X-Real-IP", "10.1.2.3").header("custom-team", "blue")
				.buildAsync(URI.create("ws://127.0.0.1:" + StratoRuntime.HTTP_PORT + path), new WebSocket.Listener() {
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						received.add(data.toString());
						// Without asking for the next message, the listener would receive nothing
						// after this one.
						ws.request(1);
						return null;
					}

					public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
						received.add("pong");
						ws.request(1);
						return null;
					}
				}).join();
	}

	private String next() throws InterruptedException {
		// Gives null after ten seconds, so a missing reply fails the assertion instead of hanging
		// the test.
		return received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void messagesAreAnsweredWithThePathVariableAndTheHandshakeHeaders() throws Exception {
		WebSocket ws = connect("/example/ws/lobby");
		ws.sendText("hi", true).join();
		// The reply joins the last path segment, the sent text, the X-Real-IP value and the custom
		// header from connect.
		assertEquals("lobby: hi from 10.1.2.3 {custom-team=blue}", next());
		ws.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true).join();
		assertEquals("lobby: 3 bytes from 10.1.2.3 {custom-team=blue}", next());
		ws.sendPing(ByteBuffer.wrap(new byte[] { 9 })).join();
		assertEquals("pong", next());
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
		// The lambda gives null while sessions remain and true once the map is empty.
		assertTrue(StratoRuntime.waitFor(() -> sessions().isEmpty() ? true : null));
	}

	@Test
	public void unmappedPathIsRefusedWith404() throws Exception {
		try {
			connect("/example/nowhere");
			fail("connected");
		} catch (CompletionException e) {
			assertEquals(404, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
		}
	}

	private Map<?, ?> sessions() throws Exception {
		ServiceReference<?> ref = StratoRuntime.service("com.belnonex.websocket.api.v1_0_0.WebsocketSessionFactory", null);
		Object factory = StratoRuntime.context().getService(ref);
		// Called reflectively by method name; getSessions must return a Map or the cast fails.
		return (Map<?, ?>) factory.getClass().getMethod("getSessions").invoke(factory);
	}
}
