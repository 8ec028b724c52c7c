/*
 * Timing tests for NCache reloads after its lifetime, SimpleCache and TimedReference expiry, and
 * the FIFODataStore size bound. Expiry is awaited through eventually rather than a fixed sleep, so
 * a slow machine only delays a test, up to ten seconds.
 */
package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnonex.cache.simple.v1_0_0.SimpleCache;
import com.belnonex.ncache.v2_6_5.NCache;
import com.belnonex.ncache.v2_6_5.store.fifo.FIFODataStore;
import com.belnonex.timedref.v1_0_0.TimedReference;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Test;

public class CachesTest {

	/** Waits up to 10 s for the condition. */
	private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and checks the deadline only after a false condition, so a condition
		// already true returns at once.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void ncacheGivesTheStaleValueWhileAReloadIsDueThenAReloadedOne() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		AtomicInteger gets = new AtomicInteger();
		NCache<String> cache = NCache.<String>newInstance().setTimeToLive(1000);
		// Counts every read in gets and every loader call in loads, so the last assertion can
		// compare them.
		Supplier<String> get = () -> {
			gets.incrementAndGet();
			return cache.get("ncache", () -> "v" + loads.incrementAndGet());
		};
		assertEquals("v1", get.get());
		assertEquals("v1", get.get());
		Thread.sleep(1100); // past the lifetime
		// The first read after expiry still returns the stale v1 instead of waiting for a reload.
		assertEquals("v1", get.get());
		// whichever reload lands first
		assertTrue(eventually(() -> !"v1".equals(get.get())));
		// At least one reload ran, and fewer loads than reads shows that most reads were served
		// from the cache.
		assertTrue(loads.get() >= 2 && loads.get() < gets.get());
	}

	@Test
	public void simpleCacheDropsEntriesAfterTheirTTL() throws Exception {
		SimpleCache<String, Integer> cache = new SimpleCache<String, Integer>().setCacheTTL(1000);
		cache.put("a", 1);
		assertEquals(Integer.valueOf(1), cache.get("a"));
		assertTrue(eventually(() -> cache.get("a") == null));
	}

	@Test
	public void timedReferenceExpiresAfterItsLifetime() throws Exception {
		TimedReference<String> ref = new TimedReference<String>("x", 1000);
		assertFalse(ref.isExpired());
		assertTrue(eventually(ref::isExpired));
		// Expiry leaves the held object in place; getObject still returns x.
		assertEquals("x", ref.getObject());
	}

	@Test
	public void fifoDataStoreDropsTheOldestBeyondItsCapacity() {
		// Capacity 10: after 100 puts the oldest key k0 is gone and the newest key k99 remains.
		FIFODataStore store = FIFODataStore.newInstance(10);
		for (int i = 0; i < 100; i++) {
			store.put("k" + i, i);
		}
		assertNull(store.get("k0"));
		assertNotNull(store.get("k99"));
	}
}
