package com.belnonex.event.api.v1_0_0;

/**
 * Interface used to publish events.
 */
public interface EventContainer {
	/**
	 * Dispatches an Event.
	 * @param event The event to be dispatched.
	 */
	void dispatch(Event event);
}
