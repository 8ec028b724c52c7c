/*
 * Keeps one trace identity per thread: a global id from a snowflake worker, made on first use in
 * that thread, plus a counter of frames entered. enter raises the counter and dispatches a
 * FrameEnterEvent with the new value, while exit dispatches a FrameExitEvent with the current
 * value and leaves the counter unchanged. Events are sent only when a bundle context and an event
 * container are found. toString and restoreFrom carry the identity as "global-local" text, and
 * restoreFrom installs it as the calling thread's tracer.
 */
package com.belnonex.tracecall.v1_0_0;

import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.snowflake.v1_0_0.SnowflakeIdWorker;
import com.belnonex.tracecall.v1_0_0.activator.Activator;

import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;

public class Tracer {
		
	private final static String DELIMITER = "-";
	public final static String KEY  = "stratoTracer";
	
	/**
	 * Holds each thread's tracer, which getThreadLocal fills lazily and restoreFrom overwrites.
	 */
	private static ThreadLocal<Tracer> instanceTL = new ThreadLocal<Tracer>();
		
	private long globalId;
	private AtomicInteger localId;
	
	// return the next local id in the trace
	private int nextLocalId() {
		return localId.incrementAndGet();
	}

	public static Tracer getThreadLocal() {
		Tracer tracer = instanceTL.get();
		
		if ( tracer == null ) { 
			SnowflakeIdWorker snowflake = SnowflakeIdWorker.getInstance(0,0);
			long globalId = snowflake.nextId();
			
			// The counter starts at 0, so the first enter in a thread reports 1.
			tracer = new Tracer(globalId, 0);
			instanceTL.set(tracer);
		}
		return tracer;
	}
	
	private Tracer(long globalId, int localId) {
		this.globalId = globalId;
		this.localId = new AtomicInteger(localId);
	}
	
	public long getGlobalId() {
		return globalId;
	}
	
	public void enter(String tag) {
		int nextLocalId = nextLocalId();
		EventContainer ec = getEventContainer();
		if ( ec != null ) {
			ec.dispatch(new FrameEnterEvent(nextLocalId));
		}
	}

	private EventContainer getEventContainer() {
		BundleContext context = Activator.getContext();
		// With no bundle context, enter and exit skip dispatch silently.
		if ( context == null ) {
			return null;
		}
		return BundleUtil.getCachedService(context, EventContainer.class, null);

	}

	public void exit() {
		EventContainer ec = getEventContainer();
		if ( ec != null ) {
			// Reports the counter as it stands, so enter, enter, exit reports 2.
			ec.dispatch(new FrameExitEvent(localId.intValue()));
		}
	}


	@Override
	public String toString() {
		return globalId + DELIMITER + localId;
	}
	
	static Tracer fromString(String s) {
		// Splitting at the last dash keeps a negative global id whole: "-5-3" gives global -5 and
		// local 3.
		int index = s.lastIndexOf(DELIMITER);
		String sGlobalId = s.substring(0, index);
		String sLocalId = s.substring(index + 1);
		
		long lGlobalId = Long.parseLong(sGlobalId);
		int iLocalId = Integer.parseInt(sLocalId);
		
		return new Tracer(lGlobalId, iLocalId);
	}
	
	public static void restoreFrom(String s) {
		Tracer t = Tracer.fromString(s);
		instanceTL.set(t);
	}

	
}
