package com.belnonex.logging.v1_0_0.api;

import com.belnonex.logging.v1_0_0.activator.Activator;
import com.belnonex.logging.v1_0_0.log4j.Log4jLogFactory;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * A factory for creating Log objects. All logs obtained through this factory will be created 
 * based on the implementation of the log functionality found in the first registered @LogFactory service 
 * present. Default is @Log4jLog implementation belonging to logging bundle. 
 */
public interface LogFactory
{

  /**
   * Gets the log by name. This is not the classname, but an arbitrary string logging identity. 
   *
   * @param name - the name of the logger
   * @return the log
   */
  Log getLogByName(String name);

  /**
   * Return the default implementation of {@link LogFactory}, which is forcibly the Log4j implementation.
   * 
   * @return the system
   */
  static LogFactory getSystem()
  {
    return Log4jLogFactory.getInstance();
  }

  /**
   * Return the implementation of {@link LogFactory} registered under OSGi.
   * 
   * @return the default
   */
  static LogFactory getDefault()
  {
    BundleContext bc = Activator.getContext();

    // Outside OSGi, or before start and after stop, there is no context, so the Log4j factory is
    // used.
    if (bc == null)
      return getSystem();
    try
    {
      Collection<ServiceReference<LogFactory>> srs = bc.getServiceReferences(LogFactory.class, null);

      if ((srs != null) && !srs.isEmpty())
      {
        // Whichever reference the collection yields first is used, and its order is not sorted
        // here.
        ServiceReference<LogFactory> sr = srs.iterator().next();
        return bc.getService(sr);

      }
    }
    catch (InvalidSyntaxException e)
    {
      // With a null filter this is not expected; if it happens, the Log4j factory is returned
      // below.
      e.printStackTrace();
    }

    return getSystem();
  }

  /**
   * Gets the log.
   * 
   * @param name the name
   * @return the log
   */
  static Log getLog(String name)
  {
    // The service lookup is repeated on every call, so the factory registered at call time decides
    // the implementation.
    return getDefault().getLogByName(name);
  }

  /**
   * Gets the log.
   * 
   * @param clazz the clazz
   * @return the log
   */
  static Log getLog(Class<?> clazz)
  {
    // The fully qualified class name becomes the logger name, e.g. "com.belnonex.Foo".
    return getLog(clazz.getName());
  }

  /**
   * Gets the system log.
   *
   * @param name the name
   * @return the system log
   */
  static Log getSystemLog(String name)
  {
    // The OSGi registry is never consulted here.
    return getSystem().getLogByName(name);
  }

  /**
   * Gets the system log.
   *
   * @param clazz the clazz
   * @return the system log
   */
  static Log getSystemLog(Class<?> clazz)
  {
    return getSystemLog(clazz.getName());
  }
}
