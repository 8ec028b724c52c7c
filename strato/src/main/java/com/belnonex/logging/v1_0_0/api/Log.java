package com.belnonex.logging.v1_0_0.api;

/**
 * The Interface Log.
 * 
 * A logging identity handed out by a {@link LogFactory}.
 */
public interface Log
{
  void debug(Object message);

  void info(Object message);

  void warn(Object message);

  void warn(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);

  boolean isDebugEnabled();
}
