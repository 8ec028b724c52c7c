package com.belnonex.logging.v1_0_0.log4j;

import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;

import org.apache.log4j.Logger;

/**
 * A factory for creating Log4jLog objects.
 */
public class Log4jLogFactory implements LogFactory
{

  /** The instance. */
  private static Log4jLogFactory instance = new Log4jLogFactory();

  /**
   * Gets the single instance of Log4jLogFactory.
   *
   * @return single instance of Log4jLogFactory
   */
  public static Log4jLogFactory getInstance()
  {
    // Created when the class loads, so all callers share this one factory.
    return instance;
  }

  /* (non-Javadoc)
   * @see com.belnonex.logging.v1_0_0.api.LogFactory#getLogByName(java.lang.String)
   */
  @Override
  public Log getLogByName(String name)
  {
    // Log4j returns the same Logger for equal names; only the wrapper is new on each call.
    return new Log4jLog(Logger.getLogger(name));

  }

}
