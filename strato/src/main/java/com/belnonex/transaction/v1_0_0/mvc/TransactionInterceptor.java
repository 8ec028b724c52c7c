/*
 * Wraps every HTTP invocation in a transaction. Before the call it begins a status from the
 * configured manager and holds it for the thread. It then commits on success or rolls back on
 * failure, and finally ends the status and clears the thread's holder. Code run by the handler
 * reaches the same connections through TransactionStatusHolder, and that includes required, which
 * joins whatever status is held.
 */
package com.belnonex.transaction.v1_0_0.mvc;

import com.belnonex.mvc.api.v1_0_0.control.HttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvokerInterceptor;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.transaction.v1_0_0.api.TransactionManager;
import com.belnonex.transaction.v1_0_0.api.TransactionStatus;
import com.belnonex.transaction.v1_0_0.api.TransactionStatusHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 提供声明式事务控制能力的拦截器，会对http请求的执行进行事务控制
 */
public class TransactionInterceptor implements HttpInvokerInterceptor {

	/**
	 * Returned by getOrder to place this interceptor among the others.
	 */
	private static final int ORDER = 100;
	
	/**
	 * Must be set before the first request, because beforeInvocation uses it without a null check.
	 */
	private TransactionManager transactionManager;
	
	public TransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	/**
	 * 设置事务管理器
	 * @param transactionManager
	 */
	public void setTransactionManager(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Override
	public boolean canHandle(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, RequestMeta meta, HttpInvoker invoker) {
		// Accepts every request, so every invocation is run in a transaction.
		return true;
	}

	@Override
	public boolean beforeInvocation(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker) {
		TransactionStatus status = transactionManager.beginTransaction();
		// Replaces any status already held on this thread.
		TransactionStatusHolder.hold(status);
		return true;
	}

	@Override
	public void invocationSuccess(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker) {
		TransactionStatus status = TransactionStatusHolder.get();
		// A failed commit throws, and the request fails.
		transactionManager.commit(status);
	}

	@Override
	public void invocationFailed(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, Exception e,HttpInvoker invoker) {
		TransactionStatus status = TransactionStatusHolder.get();
		transactionManager.rollback(status);
	}

	@Override
	public void invokeFinally(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, HttpInvoker invoker) {
		TransactionStatus status = TransactionStatusHolder.get();
		transactionManager.endTransaction(status);
		// Runs after endTransaction so the closed status does not stay on this thread after the
		// request.
		TransactionStatusHolder.unhold();
	}

	@Override
	public int getOrder() {
		return ORDER;
	}

}
