package com.belnonex.event.api.v1_0_0;

/**
 * The {@link EventListener} can handle only Events for
 * which the systems provide event types for. This interface
 * should be extended by any such event type.
 * <br>
 * The interface functions as a marker interface.
 */
public interface Event { }
