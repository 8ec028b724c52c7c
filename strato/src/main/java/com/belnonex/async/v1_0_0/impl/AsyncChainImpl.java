/*
 * Submits each execution by claiming a slot in one of a static list of disruptors, filling it with
 * the execution, a fresh promise and this chain's context, and publishing it; the shared event
 * handler then moves the work to its thread pool. The disruptors are shared by every instance,
 * while each instance owns its own context, so all executions of one chain see the same
 * attributes. The caller gets the promise back at once, before the work runs.
 */
package com.belnonex.async.v1_0_0.impl;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.async.v1_0_0.disruptor.FullExecutionInfo;
import com.belnonex.async.v1_0_0.disruptor.FullExecutionInfoFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class AsyncChainImpl implements AsyncChain {

	private AsyncContextImpl context = new AsyncContextImpl();
	private static int disruptorindex;
	private static List<Disruptor<FullExecutionInfo<?>>> disruptors;
	private static boolean inited;

	static {
		// Runs when the class loads, so one disruptor exists before any chain is built;
		// disruptorindex starts at 0, so the first execute picks 1 % size.
		initDisruptors(1);
		disruptorindex = 0;
		inited = false;
	}
	public AsyncChainImpl() {
		context.setChain(this);
	}
	@Override
	public AsyncContextImpl getContext() {
		return context;
	}
	@Override
	public <T> AsyncPromise<T> execute(AsyncExecution<T> execution) {
		
		AsyncPromiseImpl<T> promise = new AsyncPromiseImpl<T>();

		// round-robin over the available disruptors
		int index = getDisruptorIndex();
		Disruptor<FullExecutionInfo<?>> disruptor = disruptors.get( index);
		RingBuffer<FullExecutionInfo<?>> ringbuffer = disruptor.getRingBuffer();
        // next() claims the next sequence and waits while all slots are still unprocessed; the
        // claimed slot must be published afterwards, or consumers stall at that sequence.
        long seq = ringbuffer.next();
        @SuppressWarnings("unchecked")
        FullExecutionInfo<T> info = (FullExecutionInfo<T>) ringbuffer.get(seq);
        info.setExecution(execution);
        info.setPromise(promise);
        info.setContext(context);
        ringbuffer.publish(seq);
        
		return promise;
	}
	
	private int getDisruptorIndex() {
		disruptorindex++;
		int size = disruptors.size();
		// Example with three disruptors: successive calls raise the counter to 1, 2, 3, 4 and
		// yield indices 1, 2, 0, 1. With the default single disruptor the index is always 0.
		return disruptorindex % size;
	}
	@SuppressWarnings("unchecked")
	public static synchronized void initDisruptors( int n) {
		if( inited) {
			return;
		}
		disruptors = new ArrayList<Disruptor<FullExecutionInfo<?>>>();
		FullExecutionInfoFactory factory = FullExecutionInfoFactory.getInstance();
		for( int i=0; i<n; i++) {
			// The Disruptor requires a power-of-two size; 262144 is 2^18 slots per disruptor, each
			// filled in advance by the factory.
			int ringBufferSize = 262144;
			Disruptor<FullExecutionInfo<?>> disruptor = new Disruptor<FullExecutionInfo<?>>( factory, ringBufferSize, Executors.defaultThreadFactory());
			// A worker pool with one handler processes each event once, and the same singleton
			// handler, with its single thread pool, serves every disruptor.
			disruptor.handleEventsWithWorkerPool( new WorkHandler[]{ FullExecutionInfoEventHandler.getInstance()});
			disruptor.start();
			disruptors.add( disruptor);
		}
	}

}
