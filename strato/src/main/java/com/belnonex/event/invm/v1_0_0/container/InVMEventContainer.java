/*
 * Delivers each dispatched event to the EventListener services: dispatch finds the listeners for
 * the event's runtime class and hands one execution per listener to a shared AsyncChain.
 * getListeners builds that list by checking each service's EventFilter, which getEventFilter
 * finds. It caches the list by event class name with a TTL of 5 * 1000, so later dispatches of the
 * same class reuse it.
 */
package com.belnonex.event.invm.v1_0_0.container;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.cache.simple.v1_0_0.SimpleCache;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.event.api.v1_0_0.EventFilter;
import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.event.invm.v1_0_0.activator.Activator;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.util.ArrayList;
import java.util.List;

@OsgiService(id="invm")
public class InVMEventContainer implements EventContainer{ //submit events on managed thread
	
	private AsyncChain chain;
	
	/**
	 * Binds one listener to one event so the chain can invoke its on callback; the execution
	 * yields no result, so it returns null.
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
	
	public InVMEventContainer(){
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
	
	private List<EventListener> getListeners(Event event){
		Class<? extends Event> cls = event.getClass();
		String className = cls.getName();
		List<EventListener> list = cache.get(className);
		// A null from the cache counts as a miss; the rebuilt list is stored even when empty, so
		// an event class with no listeners is also served from the cache.
		if(list == null){
			List<EventListener> all = getListenersNoCache(event);
			list = new ArrayList<EventListener>();
			for(EventListener l : all){
				EventFilter anno = getEventFilter(l.getClass());
				// Listeners with no EventFilter get every event; others are kept only if a filter
				// class is the event class or a supertype of it, e.g. a filter of Event.class
				// admits all events.
				if(anno != null){
					Class[] filterClasses = anno.value();
					boolean match = false;
					for(Class<?> filterClass : filterClasses){
						if(filterClass.isAssignableFrom(cls)){
							match = true;
							break;
						}
					}
					if(!match){
						continue;
					}
				}
				list.add(l);
			}
			cache.put(className, list);
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * Returns the first EventFilter on the class or its superclasses, or null if there is none;
	 * interfaces and Object itself are never checked.
	 */
	private EventFilter getEventFilter(Class<?> cls){
		EventFilter anno = null;
		Class<?> c = cls;
		while(anno == null){
			anno = c.getAnnotation(EventFilter.class);
			if(anno != null){
				return anno;
			}
			c = c.getSuperclass();
			if(c == null || c == Object.class){
				break;
			}
			
		}
		return null;
	}
}
