/*
 * Adapts the Log interface to Log4j: each method passes its message object, and any Throwable,
 * unchanged to the one Logger given at construction.
 */
package com.belnonex.logging.v1_0_0.log4j;

import com.belnonex.logging.v1_0_0.api.Log;

import org.apache.log4j.Logger;

/**
 * The Class Log4jLog.
 * 
 * A {@link Log} that writes to a Log4j {@link Logger}.
 */
public class Log4jLog implements Log
{

  /** The wrapped logger. */
  private Logger logger;

  /**
   * The logger is stored as given; a null one makes the first logging call throw
   * NullPointerException.
   */
  public Log4jLog(Logger logger)
  {
    this.logger = logger;
  }

  @Override
  public void debug(Object message)
  {
    logger.debug(message);
  }

  @Override
  public void info(Object message)
  {
    logger.info(message);
  }

  @Override
  public void warn(Object message)
  {
    logger.warn(message);
  }

  @Override
  public void warn(Object message, Throwable t)
  {
    logger.warn(message, t);
  }

  @Override
  public void error(Object message)
  {
    logger.error(message);
  }

  @Override
  public void error(Object message, Throwable t)
  {
    logger.error(message, t);
  }

  @Override
  public boolean isDebugEnabled()
  {
    return logger.isDebugEnabled();
  }
}
