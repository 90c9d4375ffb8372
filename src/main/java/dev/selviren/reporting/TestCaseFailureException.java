package dev.selviren.reporting;

import dev.selviren.PumpoException;

/**
 * Thrown when a Test case is marked as failed.
 */
public class TestCaseFailureException extends PumpoException {

	/**
	 * Use this when there is no underlying Throwable to chain.
	 */
	public TestCaseFailureException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so its stack trace is chained into this exception.
	 */
	public TestCaseFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
