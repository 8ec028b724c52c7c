package com.belnonex.mvc.api.v1_0_0.model;

import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * The model of one request and the view that renders it: a View, or a view name that a
 * ViewResolver turns into one.
 */
public class ModelAndView {

	private Map<Object, Object> model = new HashMap<Object, Object>();
	private View view;
	private ViewName viewName;
	private Bundle invokingBundle;

	public Map<Object, Object> getModel() {
		return model;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public ViewName getViewName() {
		return viewName;
	}

	public void setViewName(ViewName viewName) {
		this.viewName = viewName;
	}

	/**
	 * Parsed as resolver:path@bundle; null clears the view name.
	 */
	public void setViewName(String viewName) {
		this.viewName = ViewName.parse(viewName);
	}

	public Bundle getInvokingBundle() {
		return invokingBundle;
	}

	public void setInvokingBundle(Bundle invokingBundle) {
		this.invokingBundle = invokingBundle;
	}
}
