package com.belnonex.kernel.sjar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarInputStream;

/**
 * Opens bundle archives. The archive is read fully first, so the caller may close the source
 * before it reads the result. .jar and .sjar archives are read the same way.
 */
public class SJar {

	public static JarInputStream getJarInputStream(String location, InputStream in) throws IOException {
		return new JarInputStream(getInputStream(location, in));
	}

	public static InputStream getInputStream(String path, InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
