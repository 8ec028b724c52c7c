/*
 * Adds or changes entries of a view model map in place.
 */
package com.belnonex.mvc.api.v1_0_0.view;

import java.util.Map;

public interface ModelEnhancer {

	void enhance(Map<Object, Object> model);
}
