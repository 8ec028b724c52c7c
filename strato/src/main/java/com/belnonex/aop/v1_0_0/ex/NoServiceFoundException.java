/*
 * Unchecked exception for a missing service; because it extends NullPointerException, handlers for
 * NullPointerException also catch it.
 */
package com.belnonex.aop.v1_0_0.ex;

public class NoServiceFoundException extends NullPointerException{

	private static final long serialVersionUID = -7772996125272079225L;

	public NoServiceFoundException(){
		super();
	}

	public NoServiceFoundException(String message){
		super(message);
	}
}
