package com.belnonex.logging.v1_0_0.log4j.tracecall;

import com.belnonex.event.api.v1_0_0.Event;
import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.tracecall.v1_0_0.FrameEnterEvent;
import com.belnonex.tracecall.v1_0_0.FrameExitEvent;
import com.belnonex.tracecall.v1_0_0.Tracer;

import org.apache.log4j.MDC;

/**
 * The listener interface for receiving trace2MDC events. <br>
 * This class listens to fired events, in order to manipulate MDC.
 * Enter frame creates a new mdc binding where the TXID key is registered to the current TX id information:
 * global id + thread id + local id (the global id is printed hex encoded). 
 * Exit frame destroys the mdc field. This means that within one current frame, TXID is defined and easily 
 * accessible by log appenders while within other frames it is not defined. 
 */
public class Trace2MDCListener implements EventListener
{
  private static Trace2MDCListener instance = new Trace2MDCListener();
  
  public static Trace2MDCListener getInstance()
  {
    return instance;  
  }

  /** The MDC key under which the TX id is stored. */
  public static String PROP_TXID = "stratoTXID";


  /* (non-Javadoc)
   * @see com.belnonex.event.api.v1_0_0.EventListener#on(com.belnonex.event.api.v1_0_0.Event)
   */
  public void on(Event event)
  {
    // Events of any other type leave the MDC unchanged.
    if (FrameEnterEvent.class.isInstance(event))
    {
      FrameEnterEvent fee = FrameEnterEvent.class.cast(event);
      // For example, global id 255, thread 12 and local id 3 give "ff-12.3".
      String txid = Long.toHexString(Tracer.getThreadLocal().getGlobalId()) + "-" + Thread.currentThread().getId() + "."
          + fee.getLocalId();
      // The MDC is per thread, and this replaces any id set by an enclosing frame.
      MDC.put(PROP_TXID, txid);
    }
    else if (FrameExitEvent.class.isInstance(event))
    {
      // The key is removed rather than restored, so after a nested frame exits the outer frame
      // logs without TXID.
      MDC.remove(PROP_TXID);
    }
  }

}
