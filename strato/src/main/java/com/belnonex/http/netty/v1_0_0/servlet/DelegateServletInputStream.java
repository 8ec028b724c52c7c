/*
 * Lets servlet code read the request body: single-byte and bulk reads go straight to the wrapped
 * stream and return what it returns, -1 at its end included.
 */
package com.belnonex.http.netty.v1_0_0.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The request body as a servlet input stream.
 */
public class DelegateServletInputStream extends ServletInputStream {

	private InputStream in;

	public DelegateServletInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}
}
