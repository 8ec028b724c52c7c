package com.belnonex.annotation.base.v1_0_0.handler;

import com.belnonex.aop.v1_0_0.Invocation;

/**
 * The invocation of an annotated method, handed to handleMethodRuntime.
 */
public interface MethodInvocation extends Invocation {

}
