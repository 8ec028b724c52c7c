/*
 * Runs each execution on a Disruptor consumer thread and returns a promise for its result. execute
 * picks a disruptor round robin, claims a ring slot, and fills it with the execution, promise and
 * context. It then queues the disruptor index and sequence, and invokeNext publishes the queued
 * pairs so the handler can process them. The disruptor list and counter are static and shared by
 * all chains; the queue and context belong to one chain.
 */
package com.belnonex.async.v1_0_0.impl;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.async.v1_0_0.disruptor.FullExecutionInfo;
import com.belnonex.async.v1_0_0.disruptor.FullExecutionInfoFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

public class AsyncChainImpl implements AsyncChain {
	/**
	 * The handler reads the chain back from this context to call invokeNext.
	 */
	private AsyncContextImpl context;

	public AsyncChainImpl() {
		context = new AsyncContextImpl();
		context.setChain(this);
	}

	@Override
	public AsyncContextImpl getContext() {
		return context;
	}

	// Pending {disruptor index, sequence} pairs waiting to be published
	private Queue<Long[]> queue = new ConcurrentLinkedQueue<Long[]>();

	private static int disruptorindex = 0;
	private static List<Disruptor<FullExecutionInfo<?>>> disruptors = null;
	private static boolean inited = false;

	static {
		// Runs at class load with one disruptor, so every index is 0.
		initDisruptors(1);
	}

	@SuppressWarnings("unchecked")
	public <T> AsyncPromise<T> execute(AsyncExecution<T> execution) {
		AsyncPromiseImpl<T> promise = new AsyncPromiseImpl<T>();

		int index = this.getDisruptorIndex();
		Disruptor<FullExecutionInfo<?>> disruptor = disruptors.get(index);
		RingBuffer<FullExecutionInfo<?>> ringbuffer = disruptor.getRingBuffer();
		// Waits while all 65536 slots are unconsumed; the handler cannot see the slot until its
		// sequence is published.
		long seq = ringbuffer.next();
		FullExecutionInfo<T> info = (FullExecutionInfo<T>) ringbuffer.get(seq);
		info.setExecution(execution);
		info.setPromise(promise);
		info.setContext(this.context);
		// The pair is published by whichever invokeNext call drains it first, here or in the
		// handler.
		queue.offer(new Long[] { (long) index, seq });
		this.invokeNext();
		return promise;
	}

	public void invokeNext() {
		Long[] entry = queue.poll();
		while (entry != null) {
			Long index = entry[0];
			Disruptor<FullExecutionInfo<?>> disruptor = disruptors.get(index.intValue());
			long seq = entry[1];
			RingBuffer<FullExecutionInfo<?>> ringbuffer = disruptor.getRingBuffer();
			ringbuffer.publish(seq);
			entry = queue.poll();
		}
	}

	private int getDisruptorIndex() {
		disruptorindex += 1;
		int size = disruptors.size();
		// Round robin: with three disruptors, counter values 1, 2, 3 map to indexes 1, 2, 0.
		return disruptorindex % size;
	}

	public static synchronized void initDisruptors(int count) {
		if (inited)
			return;
		disruptors = new ArrayList<Disruptor<FullExecutionInfo<?>>>();
		FullExecutionInfoFactory factory = FullExecutionInfoFactory.getInstance();
		for (int i = 0; i < count; i++) {
			// Disruptor requires a power-of-two ring size.
			int bufferSize = 65536;
			Disruptor<FullExecutionInfo<?>> disruptor = new Disruptor<FullExecutionInfo<?>>(factory, bufferSize,
					Executors.defaultThreadFactory());
			disruptor.handleEventsWith(FullExecutionInfoEventHandler.getInstance());
			disruptor.start();
			disruptors.add(disruptor);
		}

	}
}
