/*
 * Supplies the disruptor with empty slot objects when each ring buffer is created; one shared
 * factory instance serves all disruptors.
 */
package com.belnonex.async.v1_0_0.disruptor;

import com.lmax.disruptor.EventFactory;

public class FullExecutionInfoFactory implements EventFactory<FullExecutionInfo<?>> {

	private static FullExecutionInfoFactory instance = new FullExecutionInfoFactory();
	public static FullExecutionInfoFactory getInstance() {
		return instance;
	}
	@Override
	public FullExecutionInfo<?> newInstance() {
		return new FullExecutionInfo<>();
	}

}
