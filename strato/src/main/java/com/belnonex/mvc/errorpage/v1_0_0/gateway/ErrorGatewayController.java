/*
 * Gives each error page a fixed address under /syserr and forwards it to the same page under the
 * configurable prefix, where DefaultErrorController is mapped. A forward keeps the same request,
 * unlike a redirect, so attributes such as javax.servlet.error.exception still reach the 500
 * handler.
 */
package com.belnonex.mvc.errorpage.v1_0_0.gateway;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.annotation.ConfigItem;
import com.belnonex.mvc.annotation.v1_0_0.annotation.Controller;
import com.belnonex.mvc.annotation.v1_0_0.annotation.RequestMapping;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Controller
@ConfigItem(
	name = "strato.errorpage.gateway.prefix",
	comment = "错误页面的URL前缀",
	defaultValue = "/syserr/defaults"
	)
@RequestMapping("/syserr")
public class ErrorGatewayController {
	@RequestMapping("/404")
	public void e404(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		// With the default prefix this resolves to /syserr/defaults/404. With the prefix
		// /oa/syserr/defaults it becomes /oa/syserr/defaults/404.
		String url = GlobalEnvironment.getInstance().resolveString("${strato.errorpage.gateway.prefix}/404");
		request.getRequestDispatcher(url).forward(request, response);
	}
	
	@RequestMapping("/403")
	public void e403(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		String url = GlobalEnvironment.getInstance().resolveString("${strato.errorpage.gateway.prefix}/403");
		request.getRequestDispatcher(url).forward(request, response);		
	}
	
	@RequestMapping("/500")
	public void e500(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = GlobalEnvironment.getInstance().resolveString("${strato.errorpage.gateway.prefix}/500");
		request.getRequestDispatcher(url).forward(request, response);
	}
}
