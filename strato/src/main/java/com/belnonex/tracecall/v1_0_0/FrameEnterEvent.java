/*
 * Event holding the new local frame number that Tracer.enter produced for the frame just entered.
 */
package com.belnonex.tracecall.v1_0_0;

import com.belnonex.event.api.v1_0_0.Event;

public class FrameEnterEvent implements Event {
	
	private int localId;
	
	public FrameEnterEvent(int localId) {
		this.localId = localId;
	}

	public int getLocalId() {
		return localId;
	}
}
