/*
 * Servlet output stream that appends each written byte directly to the body buffer of a Netty full
 * response and counts them, so getContentLength returns the running total, e.g. write(b, 2, 5)
 * adds 5.
 */
package com.belnonex.http.netty.v1_0_0.servlet;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class DelegateServletOutputStream extends ServletOutputStream {
	private ByteBuf content;

	public DelegateServletOutputStream(DefaultFullHttpResponse nettyResponse) {
		this.content = nettyResponse.content();
	}

	private int contentLength = 0;

	@Override
	public void write(int b) throws IOException {
		content.writeByte(b);
		contentLength++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		content.writeBytes(b);
		contentLength += b.length;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		content.writeBytes(b, off, len);
		contentLength += len;
	}

	public int getContentLength() {
		return contentLength;
	}
}
