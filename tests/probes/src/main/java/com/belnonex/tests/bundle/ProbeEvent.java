/*
 * An empty event type, the only one that EventsProbe's filter admits.
 */
package com.belnonex.tests.bundle;

import com.belnonex.event.api.v1_0_0.Event;

public class ProbeEvent implements Event {
}
