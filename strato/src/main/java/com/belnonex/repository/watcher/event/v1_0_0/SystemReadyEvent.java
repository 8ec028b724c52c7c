package com.belnonex.repository.watcher.event.v1_0_0;

import com.belnonex.event.api.v1_0_0.Event;

/**
 * Dispatched once, when start-up is over.
 */
public class SystemReadyEvent implements Event {

}
