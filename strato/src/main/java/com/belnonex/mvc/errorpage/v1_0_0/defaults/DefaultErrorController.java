/*
 * Serves the error pages under the configurable prefix. Each error handler returns the bare
 * resource/raw view when the Request-Type header names something other than Html, and a full page
 * view otherwise. The 500 handler first stores the error exception's stack trace and a nested
 * cause's message as request attributes. Paths under resource are passed to StaticResource
 * together with the resolved prefix.
 */
package com.belnonex.mvc.errorpage.v1_0_0.defaults;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.annotation.ConfigItem;
import com.belnonex.mvc.annotation.v1_0_0.annotation.Controller;
import com.belnonex.mvc.annotation.v1_0_0.annotation.RequestMapping;
import com.belnonex.mvc.api.v1_0_0.control.StaticResource;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

/**
 * Description: <br/> 
 *  默认错误页面处理
 *  依赖config属性： strato.errorpage.gateway.prefix ，请求的固定前缀，默认值为/syserr/defaults
 *      例如，strato.errorpage.gateway.prefix=/oa/syserr/defaults，那么生成的url路径为/oa/syserr/defaults/xxx
 */
@Controller
@ConfigItem(
	name = "strato.errorpage.gateway.prefix",
	comment = "错误页面的URL前缀",
	defaultValue = "/syserr/defaults"
	)
@RequestMapping("${strato.errorpage.gateway.prefix}")
public class DefaultErrorController {
	
	/**
	 * Only a value equal to Html, ignoring case, or no header at all gets the page view.
	 */
	String REQUEST_TYPE_HEADER = "Request-Type";
	String HTML_REQUEST_TYPE = "Html";
	// the longest sleep a request may ask for, in milliseconds
	int MAX_SLEEP = 1000;
	
	@RequestMapping("/404")
	public String d404(HttpServletRequest request, HttpServletResponse response){
		if(!isHtmlRequest(request)){
			return "resource/raw";
		}
		return "resource/404";
	}

	@RequestMapping("/sleep")
	public void sleep(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String sleep = request.getParameter("s");
		if(sleep!=null){
			// A non-numeric s makes parseInt throw. A negative s stays negative after Math.min,
			// and Thread.sleep then throws IllegalArgumentException.
			int iSleep = Integer.parseInt(sleep);
			Thread.sleep(Math.min(iSleep, MAX_SLEEP));
		}
		response.getWriter().println("OK");
	}
	
	private boolean isHtmlRequest(HttpServletRequest request) {
		String requestType = request.getHeader(REQUEST_TYPE_HEADER);
		// A missing header counts as Html, so a plain browser request gets the page. A request
		// with Request-Type: Json gets resource/raw instead.
		if(requestType==null){
			requestType = HTML_REQUEST_TYPE;
		}
		return HTML_REQUEST_TYPE.equalsIgnoreCase(requestType);
	}
	
	@RequestMapping("/403")
	public String d403(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		if(!isHtmlRequest(request)){
			return "resource/raw";
		}
		
		// The 403 page has no view of its own, so it is shown through the 500 view with this
		// message.
		request.setAttribute("message", "您没有权限访问此页面");
		return "resource/500";
	}
	
	@RequestMapping("/500")
	public String d500(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");
		if(exception!=null){			
			StringWriter w = new StringWriter();
			PrintWriter s = new PrintWriter(w);
			exception.printStackTrace(s);
			String stacktrace = w.toString();
			// These attributes are set before the request-type check, so both the raw view and the
			// page view can read them.
			request.setAttribute("stacktrace", stacktrace);	
			
			// Depth 5 follows at most six getCause links and stops early at the first exception
			// without a cause. The message passed on may be null.
			Throwable cause = getCause(exception, 5);
			request.setAttribute("message", cause.getMessage());	
		}
		
		if(!isHtmlRequest(request)){
			return "resource/raw";
		}
		return "resource/500";
	}
	
	private Throwable getCause(Throwable exception, int depth) {
		if(depth<0){
			return exception;
		}
		Throwable cause = exception.getCause();
		if(cause == null){
			return exception;
		}
		return this.getCause(cause, depth-1);
	}

	// 资源相关的请求
	@RequestMapping("/resource/**")
	public void staticResource(HttpServletRequest request, HttpServletResponse response, Bundle bundle){
		// The prefix is resolved on every request, so the value passed on matches the one in this
		// class's mapping.
		String prefix = GlobalEnvironment.getInstance().resolveString("${strato.errorpage.gateway.prefix}");
		StaticResource.delegateToWebApp(request, response, bundle, prefix);
	}
}
