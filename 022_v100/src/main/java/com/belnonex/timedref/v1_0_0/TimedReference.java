/*
 * Keeps a value through a weak reference with a creation time and lifetime, so callers can check
 * expiry while the garbage collector may still reclaim the value sooner.
 */
package com.belnonex.timedref.v1_0_0;

import java.lang.ref.WeakReference;

public class TimedReference<T> {



    private WeakReference<T> object;
    private long cacheTime;
    // lifetime in milliseconds, counted from cacheTime
    private int timeToLive;



    public TimedReference(T object) {
        // Default lifetime is 500 ms.
        this(object, 500);
    }

    public TimedReference(T object, int timeToLive) {
        this.object = new WeakReference<>(object);
        this.timeToLive = timeToLive;
        cacheTime = System.currentTimeMillis();
    }



    // *********************
    // **** PUBLIC METH ****
    // *********************
    public T getObject() {
        // Returns null once the value is collected, even before expiry.
        return object == null ? null : object.get();
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public boolean isExpired() {
        // Strict comparison: with cacheTime 1000 and timeToLive 500, expiry starts at 1501.
        return System.currentTimeMillis() > cacheTime + timeToLive;
    }

    /**
     * Passing the current time restarts the lifetime.
     */
    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

}
