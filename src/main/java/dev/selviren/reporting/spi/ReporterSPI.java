/*
 * Defines what a reporting plugin does. It marks a test case as started, passed or failed, tracks
 * numbered steps, and adds comments, throwables and attachments to the test or to a given step.
 * Test-case and suite lifecycle hooks do nothing unless a reporter overrides them.
 */
package dev.selviren.reporting.spi;

import java.io.InputStream;

/**
 * Interface for reporting plugins.
 */

public interface ReporterSPI {

    String getTestcaseKey();

    default String getName() {
        // Example: an implementation class named FileReporter reports the name FileReporter.
        return this.getClass().getSimpleName();
    }

    default void startTestcase() {
    }

    default void startTestcase(String testCaseName) {
    }

    default void startTestSuite() {
    }

    boolean markTestAsStarted();

    void markTestAsPassed();

    void markTestAsFailed();

    int numberOfSteps();

    void markStepsAsPending();

    void markStepAsStarted(int stepNumber);

    void markStepAsSkipped(int stepNumber);

    void markStepAsPassed(int stepNumber);

    void markStepAsFailed(int stepNumber);

    /**
     * stepNumber is a boxed Integer, so callers can pass null here and in addThrowable and attach.
     */
    void addComment(String comment, Integer stepNumber);

    void addThrowable(Throwable throwable, Integer stepNumber);

    void attach(String attachmentName, String mimeType, String fileExtension, InputStream content, Integer stepNumber);

    default void completeTestcase() {
    }

    default void completeTestcase(String testCaseName) {
    }

    default void completeTestcaseFailed() {
    }

    default void completeTestcaseFailed(String testCaseName) {
    }

    default void completeTestSuite() {
    }

}
