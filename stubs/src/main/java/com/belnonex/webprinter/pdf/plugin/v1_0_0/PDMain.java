package com.belnonex.webprinter.pdf.plugin.v1_0_0;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the PDF printing plug-in that PDP loads: it listens on the port on this machine
 * and answers each connection with one line saying that it prints nothing.
 */
public class PDMain {

	public void listen(int port) throws IOException {
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("PDMain stand-in listening on " + port);
			while (true) {
				try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
					out.write("PDMain stand-in: no PDF printing here\n".getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}
}
