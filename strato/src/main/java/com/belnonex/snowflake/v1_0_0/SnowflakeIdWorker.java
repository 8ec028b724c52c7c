package com.belnonex.snowflake.v1_0_0;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snowflake ids: 41 bits of milliseconds since EPOCH, 5 bits of datacenter id, 5 bits of worker id
 * and a 12-bit sequence. One worker per (workerId, datacenterId) pair, ids 0..31.
 */
public class SnowflakeIdWorker {

	private static final long EPOCH = 1420041600000L;
	private static final long WORKER_ID_BITS = 5L;
	private static final long DATACENTER_ID_BITS = 5L;
	private static final long MAX_ID = ~(-1L << WORKER_ID_BITS);
	private static final long SEQUENCE_BITS = 12L;
	private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

	private static Map<String, SnowflakeIdWorker> instances = new ConcurrentHashMap<String, SnowflakeIdWorker>();

	private final long workerId;
	private final long datacenterId;
	private long sequence = 0L;
	private long lastTimestamp = -1L;

	private SnowflakeIdWorker(long workerId, long datacenterId) {
		if (workerId > MAX_ID || workerId < 0 || datacenterId > MAX_ID || datacenterId < 0) {
			throw new IllegalArgumentException("workerId and datacenterId must be between 0 and " + MAX_ID);
		}
		this.workerId = workerId;
		this.datacenterId = datacenterId;
	}

	public static SnowflakeIdWorker getInstance(long workerId, long datacenterId) {
		return instances.computeIfAbsent(workerId + ":" + datacenterId, k -> new SnowflakeIdWorker(workerId, datacenterId));
	}

	public long getWorkerId() {
		return workerId;
	}

	public long getDatacenterId() {
		return datacenterId;
	}

	public synchronized long nextId() {
		long timestamp = System.currentTimeMillis();
		// A clock that went back keeps the last timestamp, so ids still rise.
		if (timestamp <= lastTimestamp) {
			timestamp = lastTimestamp;
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if (sequence == 0) {
				timestamp = ++lastTimestamp;
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = timestamp;
		return ((timestamp - EPOCH) << (SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS))
				| (datacenterId << (SEQUENCE_BITS + WORKER_ID_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
	}
}
