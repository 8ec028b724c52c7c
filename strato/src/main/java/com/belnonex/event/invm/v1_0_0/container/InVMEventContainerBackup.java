/*
 * Uses the same dispatch path as InVMEventContainer: the listeners for each event are looked up
 * and handed to a shared AsyncChain, one execution per listener. getListeners applies no
 * EventFilter check, so every EventListener service from the bundle context receives every event.
 * Lists are cached by event class name with a TTL of 5 * 1000.
 */
package com.belnonex.event.invm.v1_0_0.container;

import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.cache.simple.v1_0_0.SimpleCache;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.event.invm.v1_0_0.activator.Activator;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.util.List;

public class InVMEventContainerBackup implements EventContainer{ //submit events on managed thread
	
	private AsyncChain chain;
	
	/**
	 * Binds one listener to one event for the chain to run; there is no result, so it returns
	 * null.
	 */
	static class EventListenerExecution implements AsyncExecution<Void>{
		private EventListener listener;
		private Event event;
		public EventListenerExecution(EventListener listener, Event event){
			this.listener = listener;
			this.event = event;
		}
		
		@Override
		public Void execute(AsyncContext context) {
			this.listener.on(this.event);
			return null;
		}
		
	}
	
	public InVMEventContainerBackup(){
		chain = AsyncChain.create();
		System.out.println("Inited InVMEventContainer");
	}
	
	@Override
	public void dispatch(final Event event) {
		List<EventListener> listeners = getListeners(event);
		for(final EventListener listener : listeners){
			chain.execute(new EventListenerExecution(listener, event));
		}
	}
	
	private SimpleCache<String, List<EventListener>> cache = new SimpleCache<String, List<EventListener>>().setCacheTTL(5 * 1000);
	
	private List<EventListener> getListenersNoCache(Event event){
		return BundleUtil.getCachedServices(Activator.getContext(), EventListener.class, null);

	}
	
	/**
	 * A cached list is reused until the cache drops it; on a miss, the service list is stored
	 * unchanged.
	 */
	private List<EventListener> getListeners(Event event){
		Class<? extends Event> cls = event.getClass();
		String className = cls.getName();
		List<EventListener> list = cache.get(className);
		if(list == null){
			list = getListenersNoCache(event);
			cache.put(className, list);
			return list;
		}else{
			return list;
		}
	}
}
