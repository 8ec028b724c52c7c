/*
 * Keeps one TransactionStatus per thread in a ThreadLocal, so code on that thread finds its
 * current transaction; unhold removes the entry.
 */
package com.belnonex.transaction.v1_0_0.api;

/**
 * 当前事务状态持有器，如果当前线程是在事务中，则会返回不为空的事务状态
 */
public class TransactionStatusHolder {

	private static ThreadLocal<TransactionStatus> status = new ThreadLocal<TransactionStatus>();
	
	public static void hold(TransactionStatus status) {
		TransactionStatusHolder.status.set(status);;
	}
	
	public static TransactionStatus get() {
		return status.get();
	}
	
	public static void unhold() {
		status.remove();
	}
}
