package com.belnonex.transaction.v1_0_0.api;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * 事务状态
 *
 */
public interface TransactionStatus {

	/**
	 * 获取数据库连接
	 * @param datasource
	 * @return
	 */
	Connection getConnection(DataSource datasource);
	
	/**
	 * 关闭所有数据库连接
	 */
	void close();
	
	/**
	 * 回滚
	 */
	void rollback();
	
	/**
	 * 提交
	 */
	void commit();
	
}
