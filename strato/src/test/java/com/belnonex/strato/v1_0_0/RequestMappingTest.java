/*
 * Maps /a/b to one invoker and /a/{x} to another, then checks which invoker each url reaches and
 * which path variables are collected on the way.
 */
package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belnonex.mvc.annotation.v1_0_0.invoker.MethodHttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.control.impl.DefaultRequestMappingRegistry;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RequestMappingTest {

	@Test
	public void aConstantPartWinsOverAPathVariableAndEachVariableIsCollectedOnce() {
		DefaultRequestMappingRegistry registry = new DefaultRequestMappingRegistry();
		MethodHttpInvoker constant = new MethodHttpInvoker();
		MethodHttpInvoker variable = new MethodHttpInvoker();
		registry.addRequestMapping("/a/b", Collections.emptyList(), constant);
		// Both patterns share the segment a and differ only in the second segment.
		registry.addRequestMapping("/a/{x}", Arrays.asList(new PathVariable("x", String.class, "")), variable);
		assertSame(constant, registry.getMappedInvoker("/a/b", new PathVariableCollector()));
		PathVariableCollector pvc = new PathVariableCollector();
		assertSame(variable, registry.getMappedInvoker("/a/c", pvc));
		// Exactly one variable is collected for /a/c, and it holds the segment c.
		assertEquals(1, pvc.getCollectedPathVariables().size());
		assertEquals("c", pvc.getPathVariable("x").getValue());
	}
}
