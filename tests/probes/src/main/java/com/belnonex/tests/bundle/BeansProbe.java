/*
 * Exported under the id beans, this bean's get reports in a map what the bean factory did to it.
 * It records whether BeanCreator returns one instance per bundle, how many times init ran, and
 * whether greet came back advised. It also records what JunitSupport.enhance left in a fresh
 * WiringProbe, or the exception it threw.
 */
package com.belnonex.tests.bundle;

import com.belnonex.annotation.base.v1_0_0.lifecycle.BundleContextAware;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.beans.factory.v1_0_0.BeanCreator;
import com.belnonex.beans.v1_0_0.BeanLifeCycle;
import com.belnonex.junit.v1_0_0.api.JunitSupport;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

@OsgiService(id = "beans")
public class BeansProbe implements Supplier<Map<String, Object>>, BeanLifeCycle, BundleContextAware {

	private int inits;

	private WeakReference<BundleContext> context;

	@Override
	public void init() {
		// Counted so the map shows 2 or more if init runs more than once on one instance.
		inits++;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void setBundleContext(WeakReference<BundleContext> bundleContext) {
		this.context = bundleContext;
	}

	/** AdviceProbe wraps it. */
	public String greet() {
		return "hi";
	}

	@Override
	public Map<String, Object> get() {
		Map<String, Object> seen = new HashMap<>();
		// The context comes through setBundleContext; calling get before that throws
		// NullPointerException.
		Bundle bundle = context.get().getBundle();
		// Fields are read from the factory's instance, not from this object.
		BeansProbe bean = (BeansProbe) BeanCreator.getInstance(bundle, BeansProbe.class);
		seen.put("singleton", bean == BeanCreator.getInstance(bundle, BeansProbe.class));
		seen.put("inits", bean.inits);
		seen.put("greet", bean.greet());
		WiringProbe plain = new WiringProbe();
		try {
			// A failure to find or apply JunitSupport is recorded as text, so get still returns
			// the map.
			BundleUtil.getService(context.get(), JunitSupport.class, null).enhance(plain);
			seen.put("enhanced", plain.get().get("log"));
		} catch (Exception e) {
			seen.put("enhanced", e.toString());
		}
		return seen;
	}
}
