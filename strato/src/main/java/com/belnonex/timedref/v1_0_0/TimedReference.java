/*
 * Wraps a value in a soft reference together with a creation timestamp and a lifetime in
 * milliseconds, so a holder can tell when it expired or was cleared by the collector.
 */
package com.belnonex.timedref.v1_0_0;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class TimedReference<T>
{
	// Attributes
	private Reference<T> object;
	private long cacheTime;
	private int timeToLive;
	
	public TimedReference(T object)
	{
		this(object,500);
	}

	public TimedReference(T object,int timeToLive)
	{
		this.object = new SoftReference<T>(object);
		this.timeToLive = timeToLive;
		cacheTime = System.currentTimeMillis();
	}
	public T getObject()
	{
		if (object == null)
		{
			return null;
		}
		// Returns null once the collector has cleared the soft reference, even if the entry has
		// not expired.
		return object.get();
	}

	public long getCacheTime()
	{
		return cacheTime;
	}

	public boolean isExpired()
	{
		// With cacheTime 1000 and timeToLive 500, expiry starts at 1501.
		if (System.currentTimeMillis() > cacheTime + timeToLive)
		{
			return true;
		}
		return false;
	}

	public void setCacheTime(long cacheTime)
	{
		this.cacheTime = cacheTime;		
	}

	
	
	
	
	
}
