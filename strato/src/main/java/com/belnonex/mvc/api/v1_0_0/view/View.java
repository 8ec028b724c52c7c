/*
 * Renders a response for a request from the given model map.
 */
package com.belnonex.mvc.api.v1_0_0.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface View {

	void render(HttpServletRequest request, HttpServletResponse response, Map<?, ?> model);
}
