/*
 * Implements a servlet RequestDispatcher that sends a request to a fixed path by rewriting the
 * request URI and re-entering the gateway servlet looked up through the bundle context. It works
 * only with this module's DelegateHttpRequest and DelegateHttpResponse, since forward casts to
 * them, and include behaves exactly like forward.
 */
package com.belnonex.http.netty.v1_0_0.servlet;

import com.belnonex.http.netty.v1_0_0.activate.Activator;
import com.belnonex.mvc.gateway.v1_0_0.GatewayServlet;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class DelegateRequestDispatcher implements RequestDispatcher {

	private String path;

	public DelegateRequestDispatcher(String path) {
		this.path = path;
	}

	@Override
	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		GatewayServlet gatewayServlet = BundleUtil.getCachedService(Activator.getContext(), GatewayServlet.class, null);

		DelegateHttpRequest deleReq = (DelegateHttpRequest) request;
		DelegateHttpResponse deleResp = (DelegateHttpResponse) response;
		deleReq.overrideRequestURI(path);
		// The response is retained around the nested gateway call and released in finally, so the
		// release happens even when forwarding throws; any exception is wrapped in
		// ServletException.
		deleResp.retain();
		try {
			gatewayServlet.forward(deleReq, (HttpServletResponse) response);
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			deleResp.release();
		}

	}

	@Override
	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		forward(request, response);
	}

}
