/*
 * Records every reporter callback into one shared list as text prefixed with the simple class name
 * of the service, so a test can tell the two registered plug-ins apart. Each getReporter call
 * builds a fresh anonymous reporter that writes into that same list.
 */
package dev.selviren.reporting;

import dev.selviren.reporting.junit.JUnitReporterService;
import dev.selviren.reporting.spi.AbstractReporterSPI;
import dev.selviren.reporting.spi.ReporterSPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A reporter plug-in of the tests: it records what it is told, prefixed with its name. Listed in
 * META-INF/services twice (this and {@link Second}), so that every call is seen by two plug-ins.
 */
public class RecordingReporterService implements JUnitReporterService {

    /**
     * Shared by every reporter of both plug-ins and by the tests reading it; the synchronized
     * wrapper keeps concurrent adds from corrupting it. Tests clear it before each run.
     */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Adds nothing but a different simple name, so its events carry the prefix "Second: ".
     */
    public static class Second extends RecordingReporterService {
    }

    @Override
    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        // For the subclass this is "Second", so one anonymous class serves both plug-ins.
        String name = getClass().getSimpleName();
        return new AbstractReporterSPI() {
            void record(String event) {
                EVENTS.add(name + ": " + event);
            }

            @Override
            public int numberOfSteps() {
                // Reports a fixed count of three steps.
                return 3;
            }

            @Override
            public void startTestSuite() {
                record("suite started");
            }

            @Override
            public void completeTestSuite() {
                record("suite completed");
            }

            @Override
            public void startTestcase(String testCaseName) {
                record("started " + testCaseName);
            }

            @Override
            public void completeTestcase(String testCaseName) {
                record("completed " + testCaseName);
            }

            @Override
            public void completeTestcaseFailed(String testCaseName) {
                // Records the same text as a passed case; the outcome shows up only through the
                // separate markTestAsPassed or markTestAsFailed event.
                record("completed " + testCaseName);
            }

            @Override
            public boolean markTestAsStarted() {
                return true;
            }

            @Override
            public void markTestAsPassed() {
                record("passed");
            }

            @Override
            public void markTestAsFailed() {
                record("failed");
            }

            @Override
            public void markStepAsStarted(int step) {
                record("step " + step + " started");
            }

            @Override
            public void markStepAsSkipped(int step) {
                record("step " + step + " skipped");
            }

            @Override
            public void markStepAsPassed(int step) {
                record("step " + step + " passed");
            }

            @Override
            public void markStepAsFailed(int step) {
                record("step " + step + " failed");
            }

            @Override
            public void addComment(String comment, Integer step) {
                // The step number is ignored; only the text is recorded, as "comment hello".
                record("comment " + comment);
            }

            @Override
            public void addThrowable(Throwable throwable, Integer step) {
                // Only the message is kept, so "noted" is recorded for an
                // IllegalStateException("noted").
                record("throwable " + throwable.getMessage());
            }

            @Override
            public void attach(String attachmentName, String mimeType, String fileExtension, InputStream content, Integer step) {
                // The try-with-resources closes the stream after every byte has been read to count
                // it; the text follows the order name, MIME type, extension.
                try (content) {
                    record(String.join(" ", "attached", attachmentName, mimeType, fileExtension, content.readAllBytes().length + " bytes"));
                } catch (IOException e) {
                    // The overridden method declares no IOException, so a read failure is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
