package com.belnonex.http.netty.v1_0_0.ssl;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.kernel.KernelFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS context of the HTTPS server, built once from the keystore that the settings name:
 * strato.https.keystore (a PKCS12 file under conf/, as keytool makes it) and
 * strato.https.keystore.password.
 */
public class SSLContextFactory {

	private static SSLContext sslContext;

	public static synchronized SSLContext getSslContext() throws Exception {
		if (sslContext == null) {
			GlobalEnvironment env = GlobalEnvironment.getInstance();
			File file = new File(KernelFileSystem.getDefault().getConfDir(), env.get("strato.https.keystore", "strato.jks"));
			char[] password = env.get("strato.https.keystore.password", "").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			sslContext = context;
		}
		return sslContext;
	}
}
