package com.belnonex.tests.bundle;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiWired;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventContainer;
import com.belnonex.event.api.v1_0_0.EventFilter;
import com.belnonex.event.api.v1_0_0.EventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Listens to ProbeEvents alone; get() dispatches a ProbeEvent and an OtherEvent and hands back,
 * for each event class received, the thread it came on.
 */
@OsgiService(id = "events")
@EventFilter(ProbeEvent.class)
public class EventsProbe implements EventListener, Supplier<Map<String, Object>> {

	@OsgiWired(query = "(id=invm)")
	private EventContainer events;

	private final Map<String, Object> seen = new ConcurrentHashMap<>();

	@Override
	public void on(Event event) {
		seen.put(event.getClass().getSimpleName(), Thread.currentThread().getName());
	}

	@Override
	public Map<String, Object> get() {
		seen.put("caller", Thread.currentThread().getName());
		events.dispatch(new OtherEvent());
		events.dispatch(new ProbeEvent());
		return seen;
	}
}
