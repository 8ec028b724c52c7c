package com.belnonex.tests.bundle;

import com.belnonex.mvc.annotation.v1_0_0.annotation.Controller;
import com.belnonex.mvc.annotation.v1_0_0.annotation.RequestMapping;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers with what the request tells of itself: client address, path info, content length,
 * the parameter p and the body's first line.
 */
@Controller
@RequestMapping("/probes")
public class RequestProbe {

	@RequestMapping("/request")
	public void request(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		out.print(request.getRemoteAddr() + "|" + request.getPathInfo() + "|" + request.getContentLength() + "|"
				+ request.getParameter("p") + "|" + request.getReader().readLine());
	}
}
