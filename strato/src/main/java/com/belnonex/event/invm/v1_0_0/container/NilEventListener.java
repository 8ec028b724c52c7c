/*
 * Registered as an EventListener service whose on method does nothing with any event it receives.
 */
package com.belnonex.event.invm.v1_0_0.container;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventListener;

@OsgiService
public class NilEventListener implements EventListener{

	@Override
	public void on(Event event) {
		//intentional null impl.
	}

}
