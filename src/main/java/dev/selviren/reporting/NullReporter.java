/*
 * Implements the reporter SPI as a no-op: marking a test as started always succeeds, and each test
 * or step status change, comment, throwable and attachment only writes a TRACE log line. The suite
 * and test-case lifecycle hooks do nothing at all.
 */
package dev.selviren.reporting;

import dev.selviren.core.LogLevel;
import dev.selviren.core.PumpoEvents;
import dev.selviren.reporting.spi.AbstractReporterSPI;

import java.io.InputStream;

/**
 * A dummy Reporter
 */
public class NullReporter extends AbstractReporterSPI {
	/**
	 * Each reporter instance creates its own event logger, which is the only state the class
	 * holds.
	 */
	private PumpoEvents logger = new PumpoEvents();

	@Override
	public boolean markTestAsStarted() {
		// Accepts the start right away without contacting any backend.
		return true;
	}

	@Override
	public void markTestAsPassed() {
		logger.log(LogLevel.TRACE, "NullReporter: markTestAsPassed()");
	}

	@Override
	public void markTestAsFailed() {
		logger.log(LogLevel.TRACE, "NullReporter: markTestAsFailed()");
	}

	@Override
	public void markStepsAsPending() {
		logger.log(LogLevel.TRACE, "NullReporter: markStepsAsPending()");
	}

	@Override
	public void markStepAsStarted(int step) {
		logger.log(LogLevel.TRACE, "NullReporter: markStepAsStarted(), step {}", step);
	}

	@Override
	public void markStepAsSkipped(int step) {
		logger.log(LogLevel.TRACE, "NullReporter: markStepAsSkipped(), step {}", step);
	}

	@Override
	public void markStepAsPassed(int step) {
		logger.log(LogLevel.TRACE, "NullReporter: markStepAsPassed(), step {}", step);
	}

	@Override
	public void markStepAsFailed(int step) {
		logger.log(LogLevel.TRACE, "NullReporter: markStepAsFailed(), step {}", step);
	}

	@Override
	public void addComment(String comment, Integer step) {
		// A null step is logged as N/A, so a comment not tied to a step still gives a readable
		// line instead of a null.
		logger.log(LogLevel.TRACE, "NullReporter: addComment(), comment {}, step {}", comment, step == null ? "N/A" : step);
	}

	@Override
	public void addThrowable(Throwable cause, Integer step) {
		logger.log(LogLevel.TRACE, "NullReporter: addComment(), cause {}, step {}", cause, step == null ? "N/A" : step);
	}

	@Override
	public void attach(String name, String fileExtension, String type, InputStream stream, Integer step) {
		// The stream is not passed to the logger and is neither read nor closed here, so the
		// caller still owns it and must close it.
		logger.log(LogLevel.TRACE, "NullReporter: attach(), name {}, fileExtension {}, type {}, step {}", name, fileExtension, type, step == null ? "N/A" : step);
	}

	@Override
	public void completeTestSuite() {
	}

	@Override
	public void startTestSuite() {
	}

	@Override
	public void startTestcase() {
	}

	@Override
	public void completeTestcase() {
	}
}
