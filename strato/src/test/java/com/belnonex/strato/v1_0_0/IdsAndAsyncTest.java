/*
 * Checks that SnowflakeIdWorker keeps one instance per ordered pair and yields strictly rising ids
 * that carry the pair. Also checks that both AsyncChain variants pass a result or an exception to
 * the matching callback and call whenFinally in both cases.
 */
package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.snowflake.v1_0_0.SnowflakeIdWorker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class IdsAndAsyncTest {

	@Test
	public void snowflakeIdsAreUniqueAndRisingWithOneWorkerPerPair() {
		// Instances are keyed by the ordered pair: (3, 4) again gives the same worker and (4, 3) a
		// different one.
		SnowflakeIdWorker worker = SnowflakeIdWorker.getInstance(3, 4);
		assertSame(worker, SnowflakeIdWorker.getInstance(3, 4));
		assertNotSame(worker, SnowflakeIdWorker.getInstance(4, 3));
		long last = -1;
		for (int i = 0; i < 20000; i++) {
			long id = worker.nextId();
			assertTrue(id > last);
			last = id;
		}
		// Bits 12 to 16 of the id hold the first argument and bits 17 to 21 the second; the mask
		// 31 keeps five bits each.
		assertEquals(3, (last >> 12) & 31);
		assertEquals(4, (last >> 17) & 31);
	}

	/** Holds the execution until its callbacks are registered. */
	private static void await(CountDownLatch registered) {
		try {
			// The boolean result is ignored, so after 5 s without a count-down the task simply
			// goes on.
			registered.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void check(AsyncChain chain) throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		// whenDone and whenFinally each count down once, so the await succeeds only if both ran.
		CountDownLatch done = new CountDownLatch(2);
		CountDownLatch registered = new CountDownLatch(1);
		chain.execute(ctx -> {
			// Blocks until registered is counted down below, after both callbacks have been
			// attached.
			await(registered);
			// 42 only when the context passed to the task is the chain's own.
			return ctx == chain.getContext() ? 42 : -1;
		}).whenDone(r -> {
			result.set(r);
			done.countDown();
		}).whenFinally(v -> done.countDown());
		registered.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(42, result.get());

		// Same shape for failure: whenException and whenFinally each count down once.
		CountDownLatch failed = new CountDownLatch(2);
		CountDownLatch registeredToo = new CountDownLatch(1);
		chain.<Integer>execute(ctx -> {
			await(registeredToo);
			throw new IllegalStateException("boom");
		}).whenException(e -> {
			result.set(e.getMessage());
			failed.countDown();
		}).whenFinally(v -> failed.countDown());
		registeredToo.countDown();
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		assertEquals("boom", result.get());
	}

	@Test
	public void asyncChainPromisesCallResultExceptionAndFinallyCallbacks() throws Exception {
		check(AsyncChain.create());
	}

	@Test
	public void nativeAsyncChainPromisesToo() throws Exception {
		check(AsyncChain.createNative());
	}
}
