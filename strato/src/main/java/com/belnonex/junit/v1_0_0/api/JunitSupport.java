/*
 * Declares a one-method contract that accepts any object, returns nothing, and may throw any
 * exception.
 */
package com.belnonex.junit.v1_0_0.api;

public interface JunitSupport {
    void enhance(Object o) throws Exception;
}
