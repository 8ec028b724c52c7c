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

import org.junit.Test;

public class CachesTest {

	@Test
	public void ncacheGivesTheStaleValueThenTheReloadedOne() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		NCache<String> cache = NCache.<String>newInstance().setTimeToLive(50);
		assertEquals("v1", cache.get("k", () -> "v" + loads.incrementAndGet()));
		assertEquals("v1", cache.get("k", () -> "v" + loads.incrementAndGet()));
		Thread.sleep(100);
		assertEquals("v1", cache.get("k", () -> "v" + loads.incrementAndGet()));
		for (int i = 0; i < 50 && !"v2".equals(cache.get("k", () -> "v" + loads.incrementAndGet())); i++) {
			Thread.sleep(20);
		}
		assertEquals("v2", cache.get("k", () -> "v" + loads.incrementAndGet()));
		assertEquals(2, loads.get());
	}

	@Test
	public void simpleCacheDropsEntriesAfterTheirTTL() throws Exception {
		SimpleCache<String, Integer> cache = new SimpleCache<String, Integer>().setCacheTTL(50);
		cache.put("a", 1);
		assertEquals(Integer.valueOf(1), cache.get("a"));
		Thread.sleep(100);
		assertNull(cache.get("a"));
	}

	@Test
	public void timedReferenceExpiresAfterItsLifetime() throws Exception {
		TimedReference<String> ref = new TimedReference<String>("x", 50);
		assertFalse(ref.isExpired());
		Thread.sleep(80);
		assertTrue(ref.isExpired());
		assertEquals("x", ref.getObject());
	}

	@Test
	public void fifoDataStoreDropsTheOldestBeyondItsCapacity() {
		FIFODataStore store = FIFODataStore.newInstance(10);
		for (int i = 0; i < 100; i++) {
			store.put("k" + i, i);
		}
		assertNull(store.get("k0"));
		assertNotNull(store.get("k99"));
	}
}
