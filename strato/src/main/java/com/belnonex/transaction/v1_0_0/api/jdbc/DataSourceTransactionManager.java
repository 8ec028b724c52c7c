/*
 * Runs JDBC transactions two ways: through the TransactionManager methods, which forward to the
 * given status and ignore null, or through static helpers that wrap a callback. requiresNew runs
 * the callback under a fresh status held for the thread, commits on return, rolls back on any
 * throwable, then closes it and puts the outer status back. required joins the status already held
 * for the thread; only when there is none does it create, commit or roll back, and close its own.
 */
package com.belnonex.transaction.v1_0_0.api.jdbc;

import com.belnonex.transaction.v1_0_0.api.TransactionManager;
import com.belnonex.transaction.v1_0_0.api.TransactionStatus;
import com.belnonex.transaction.v1_0_0.api.TransactionStatusHolder;

/**
 * 数据库事务管理器
 */
public class DataSourceTransactionManager implements TransactionManager {

	@Override
	public TransactionStatus beginTransaction() {
		// Each call returns a new status with no connections yet; connections open the first time
		// getConnection is asked for a data source.
		return new DataSourceTransactionStatus();

	}
	
	@Override
	public void rollback(TransactionStatus status) {
		if(status == null) {
			return;
		}
		status.rollback();
	}
	
	@Override
	public void commit(TransactionStatus status) {
		if(status == null) {
			return;
		}
		status.commit();
		return;
	}
	
	@Override
	public void endTransaction(TransactionStatus status) {
		if(status != null) {
			status.close();
		}
	}
	
	/**
	 * 必须在新事务中执行
	 * @param execution
	 */
	public static <T> T requiresNew(Execution<T> execution) {
		TransactionStatus backupStatus = TransactionStatusHolder.get();
		TransactionStatus newTx = new DataSourceTransactionStatus();
		try {
			TransactionStatusHolder.hold(newTx);
			T result = execution.execute();
			newTx.commit();
			return result;
		}catch(Throwable e) {
			newTx.rollback();
			// Rethrowing a Throwable compiles because the try body throws no checked exceptions;
			// the caller gets the original error after the rollback.
			throw e;
		}finally {
			TransactionStatusHolder.unhold();
			newTx.close();
			// Puts back the outer status, which may be null; holding null makes the thread look as
			// if it were outside a transaction again.
			TransactionStatusHolder.hold(backupStatus);
		}
	}
	
	/**
	 * 在事务中执行，如果当前不在事务中，则会开启事务
	 * @param execution
	 */
	public static <T> T required(Execution<T> execution) {
		TransactionStatus currentStatus = TransactionStatusHolder.get();
		boolean createNew = false;
		if(currentStatus == null) {
			createNew = true;
			currentStatus = new DataSourceTransactionStatus();
			TransactionStatusHolder.hold(currentStatus);
		}
		try {
			T result = execution.execute();
			// A joined outer status is neither committed nor rolled back here, because its owner
			// does that, so an inner exception only propagates.
			if(createNew) {
				currentStatus.commit();
			}
			return result;
		}catch(Throwable e) {
			if(createNew) {
				currentStatus.rollback();
			}
			throw e;
		}finally {
			if(createNew) {
				TransactionStatusHolder.unhold();
				currentStatus.close();
			}
		}
	}
	
	@Deprecated
	public static void requiresNew(Runnable execution) {
		TransactionStatus backupStatus = TransactionStatusHolder.get();
		TransactionStatus newTx = new DataSourceTransactionStatus();
		try {
			TransactionStatusHolder.hold(newTx);;
			execution.run();
			newTx.commit();

		}catch(Throwable e) {
			newTx.rollback();
			throw e;
		}finally {
			TransactionStatusHolder.unhold();
			newTx.close();
			TransactionStatusHolder.hold(backupStatus);
		}
	}
	
	@Deprecated
	public static void required(Runnable execution) {
		TransactionStatus currentStatus = TransactionStatusHolder.get();
		boolean createNew = false;
		if(currentStatus == null) {
			createNew = true;
			currentStatus = new DataSourceTransactionStatus();
			TransactionStatusHolder.hold(currentStatus);
		}
		try {
			execution.run();
			if(createNew) {
				currentStatus.commit();
			}

		}catch(Throwable e) {
			if(createNew) {
				currentStatus.rollback();
			}
			throw e;
		}finally {
			if(createNew) {
				TransactionStatusHolder.unhold();
				currentStatus.close();
			}
		}
	}

}
