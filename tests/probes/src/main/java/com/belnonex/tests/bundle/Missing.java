package com.belnonex.tests.bundle;

/** A service that nothing offers. */
public interface Missing {
	String call();
}
