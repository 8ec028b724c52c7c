/*
 * Event holding the tracer's current local counter, dispatched by Tracer.exit when a frame ends.
 */
package com.belnonex.tracecall.v1_0_0;

import com.belnonex.event.api.v1_0_0.Event;

public class FrameExitEvent implements Event {
	
	private int localId;
	
	public FrameExitEvent(int localId) {
		this.localId = localId;
	}

	public int getLocalId() {
		return localId;
	}

}
