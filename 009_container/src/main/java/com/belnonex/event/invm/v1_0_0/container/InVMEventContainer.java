/*
 * Dispatches each event synchronously to every EventListener service found through the bundle
 * context. The listener list is cached in a timed reference and fetched again only once that
 * reference expires or holds null.
 */
package com.belnonex.event.invm.v1_0_0.container;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.event.invm.v1_0_0.activator.Activator;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.timedref.v1_0_0.TimedReference;

import java.util.List;

@OsgiService(id="invm")
public class InVMEventContainer implements EventContainer {

	/**
	 * Null until the first dispatch looks up listeners.
	 */
	private TimedReference<List<EventListener>> listenersRef = null;
	private static final int cacheTTL = 1000;

	public void dispatch(Event event) {
		List<EventListener> listeners = getListeners();
		for(EventListener listener : listeners){
			listener.on(event);
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<EventListener> getListeners(){
		if(listenersRef != null && !listenersRef.isExpired() && listenersRef.getObject() != null){
			return listenersRef.getObject();
		}
		List<EventListener> listeners = BundleUtil.getServices(Activator.getContext(), EventListener.class, null);
		// Listeners registered after this lookup receive no events until the cache expires.
		listenersRef = new TimedReference<List<EventListener>>(listeners, cacheTTL);
		return listeners;
	}
}
