package com.belnonex.logging.v1_0_0.activator;

import com.belnonex.event.api.v1_0_0.EventListener;
import com.belnonex.logging.v1_0_0.log4j.tracecall.Trace2MDCListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The Class Activator.
 * 
 * Register the listener to tracecall for instrumentation to MDC while the bundle starts.
 */
public class Activator implements BundleActivator
{

  /** The context. */
  private static BundleContext context;

  /* (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext bc) throws Exception
  {
    // The context is stored first because LogFactory.getDefault reads it; while it is null, logs
    // come from the Log4j factory.
    Activator.context = bc;
    // One shared listener instance is registered for all trace events, with no service properties.
    context.registerService(EventListener.class, Trace2MDCListener.getInstance(), null);
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext ctx) throws Exception
  {
    // After stop, LogFactory.getDefault falls back to the Log4j factory.
    Activator.context = null;
  }

  /**
   * Gets the context.
   * 
   * @return the context
   */
  public static BundleContext getContext()
  {
    return context;
  }
}
