package com.belnonex.transaction.v1_0_0.api;

/**
 * 事务管理器
 *
 */
public interface TransactionManager {

	/**
	 * 开启事务
	 * @return
	 */
	TransactionStatus beginTransaction();
	
	/**
	 * 回滚事务
	 * @param status
	 */
	void rollback(TransactionStatus status);
	
	/**
	 * 提交事务
	 * @param status
	 */
	void commit(TransactionStatus status);
	
	/**
	 * 结束事务
	 * @param status
	 */
	void endTransaction(TransactionStatus status);
	
}
