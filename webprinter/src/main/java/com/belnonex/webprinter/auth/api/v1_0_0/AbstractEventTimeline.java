package com.belnonex.webprinter.auth.api.v1_0_0;

import java.util.Date;

/**
 * A timeline that starts when it is created and is valid until it is ended. Higher priority
 * sorts first.
 */
public abstract class AbstractEventTimeline implements EventTimeline {

	private final Date startTime = new Date();

	private volatile boolean ended = false;

	public Date getStartTime() {
		return startTime;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	@Override
	public boolean isValid() {
		return !ended;
	}

	@Override
	public int compareTo(EventTimeline other) {
		int byPriority = Integer.compare(other.getPriority(), getPriority());
		return byPriority != 0 ? byPriority : Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
	}
}
