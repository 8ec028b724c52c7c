/*
 * Checks that the HTTPS port serves the same sleep page as plain HTTP. The server uses the
 * self-signed keystore that StratoRuntime makes with keytool. The plain request goes first so the
 * runtime is launched and answering before the TLS connection opens.
 */
package com.belnonex.tests;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class HttpsTest {

	@Test
	public void httpsAnswersBesidePlainHttp() throws Exception {
		assertEquals("OK", StratoRuntime.http("/syserr/defaults/sleep", null).body.trim());
		// the keystore's certificate is self-signed, as curl -k takes it
		SSLContext trustAll = SSLContext.getInstance("TLS");
		// These trust managers accept any client or server chain and list no accepted issuers.
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + StratoRuntime.HTTPS_PORT + "/syserr/defaults/sleep").openConnection();
		// The accept-all socket factory and host check are set on this connection alone, not as
		// JVM defaults.
		c.setSSLSocketFactory(trustAll.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			assertEquals("OK", in.nextLine().trim());
		}
	}
}
