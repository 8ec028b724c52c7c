/*
 * Keeps a per-thread trace identity made of a global id, taken once from a snowflake id worker,
 * and a local counter. enter advances the counter and dispatches a frame-enter event, and exit
 * dispatches a frame-exit event with the current counter, both only once the bundle context is
 * available. toString and fromString turn the pair into text of the form global-local, so
 * restoreFrom can install the same identity on another thread.
 */
package com.belnonex.tracecall.v1_0_0;

import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.snowflake.v1_0_0.SnowflakeIdWorker;
import com.belnonex.tracecall.v1_0_0.activator.Activator;

import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;

public class Tracer
{
	//Statics
	private static final String DELIMITER = "-";
	public static final String KEY = "stratoTracer";
	private static ThreadLocal<Tracer> instanceTL = new ThreadLocal<Tracer>();
	// Attributes
	private AtomicInteger localId;
	private long globalId;
	
	private int nextLocalId()
	{
		return localId.incrementAndGet();
	}


	public static Tracer getThreadLocal()
	{
		Tracer tracer = instanceTL.get();
		if (tracer == null)
		{
			SnowflakeIdWorker snowflake = SnowflakeIdWorker.getInstance(0L,0L);
			long globalId = snowflake.nextId();
			tracer = new Tracer(globalId,0);
			instanceTL.set(tracer);
		}
		return tracer;
	}

	private Tracer(long globalId, int localId)
	{
		this.globalId = globalId;
		this.localId = new AtomicInteger(localId);
		
	}
	public long getGlobalId()
	{
		return globalId;
	}
	public void enter(String tag)
	{
		// The counter advances even when no event container is found.
		int nextLocalId = nextLocalId();
		EventContainer ec = getEventContainer();
		if (ec != null)
		{
			ec.dispatch(new FrameEnterEvent(nextLocalId));
		}
	}

	private EventContainer getEventContainer()
	{
		BundleContext context = Activator.getContext();
		if (context == null)
		{
			//Bundle not started yet; no events are dispatched.
			return null;
		}
		return BundleUtil.getCachedService(context, EventContainer.class, null);

	}

	public void exit()
	{
		EventContainer ec = getEventContainer();
		if (ec != null)
		{
			// The counter is not decremented, so after enter, enter, exit the exit event carries
			// 2.
			ec.dispatch(new FrameExitEvent(localId.intValue()));
		}
		
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder(String.valueOf(globalId)).append(DELIMITER).
				append(localId).toString();
	}
	static Tracer fromString(String s)
	{
		// Splitting at the last dash keeps a leading minus in the global id: "-7-3" gives global
		// id -7 and local id 3.
		int index = s.lastIndexOf(Tracer.DELIMITER);
		String sGlobalId = s.substring(0, index);
		String sLocalId = s.substring(index + 1);
		long lGlobalId = Long.parseLong(sGlobalId);
		int iLocalId = Integer.parseInt(sLocalId);
		return new Tracer(lGlobalId,iLocalId);
	}

	public static void restoreFrom(String s)
	{
		Tracer t = fromString(s);
		instanceTL.set(t);
		
	}
}
