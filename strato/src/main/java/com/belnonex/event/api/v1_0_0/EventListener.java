/*
 * Declares a single-method callback interface that receives events.
 */
package com.belnonex.event.api.v1_0_0;

/**
 * Receives events.
 */
public interface EventListener {
	/**
	 * Takes one event per call as its only argument.
	 */
	void on(Event event);
}
