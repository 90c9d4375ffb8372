/*
 * Runs nested fixture classes through the JUnit Platform test kit, switching reporting on or off
 * with a system property for each run. It then checks two things: the strings the recording
 * plug-ins collected, filtered by the events helper, and the markers that fixture bodies appended
 * to REACHED to show which code ran after a failed step. Both static lists are cleared before each
 * test, and by hand between runs within one test.
 */
package dev.selviren.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import dev.selviren.reporting.Reporter.StepFailureBehaviour;
import dev.selviren.reporting.junit.JUnitReportingExtension;
import dev.selviren.reporting.junit.JUnitReportingParameterResolverExtension;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Events;

/**
 * Runs fixture test classes (static nested classes, which Surefire does not run by themselves) and checks what the
 * test plug-ins ({@link RecordingReporterService}) received.
 */
class ReportingTest {

    /**
     * Written by fixture bodies running inside the test kit and read afterwards by the outer
     * tests.
     */
    static final List<String> REACHED = new ArrayList<>();

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    @TestMethodOrder(MethodOrderer.MethodName.class)
    static class Lifecycle {
        @Test
        void a() {
        }

        @Test
        void b() {
            fail("boom");
        }
    }

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    static class Steps {
        @Test
        @ReportTo("recording")
        @ReportTo("second")
        void reports(Reporter reporter) {
            reporter.addComment("hello");
            // Ends step 0 as passed, so the throwable and attachment that follow are recorded
            // while step 1 is open.
            reporter.completeStepPassed();
            reporter.addThrowable(new IllegalStateException("noted"));
            // The arguments here run name, extension, MIME type, but the plug-in records "attached
            // log text/plain txt 7 bytes", since "content" is 7 bytes in UTF-8.
            reporter.attach("log", "txt", "text/plain", new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)));
        }
    }

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    static class Stops {
        @Test
        @ReportTo("recording")
        void stops(Reporter reporter) throws Throwable {
            // With the default behaviour a failed step throws, so the REACHED line below is never
            // run and the test fails.
            reporter.completeStepFailed("first");
            REACHED.add("after stop");
        }
    }

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    static class Continues {
        @Test
        @ReportTo(value = "recording", stepFailureMode = StepFailureBehaviour.CONTINUE_AS_FAILED)
        void continues(Reporter reporter) throws Throwable {
            reporter.completeStepFailed("first");
            REACHED.add("after continue");
            reporter.completeStepPassed();
        }
    }

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    static class SingleStep {
        @Test
        @ReportTo("recording")
        void flow(Reporter reporter) {
            // The whole lambda runs as step 0, so both markers are added and step 1 opens
            // afterwards.
            reporter.doAsSingleStep(StepFailureBehaviour.STOP_AS_FAILED, () -> {
                REACHED.add("one");
                REACHED.add("two");
            });
        }
    }

    /** One reporter through eight test cases: each case ends on its own outcome, whatever the one before left. */
    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
    static class Reuse {
        @Test
        @ReportTo("recording")
        void cases(Reporter reporter) {
            // Case 1, opened by the extension: a failed step under the default behaviour throws,
            // recorded as "Throwable".
            attempt(reporter::completeStepFailed);
            // Case 2: with FailureMode.CONTINUE, failing the case returns instead of throwing.
            reporter.startTestcase(FailureMode.CONTINUE, StepFailureBehaviour.CONTINUE_AS_FAILED);
            attempt(() -> reporter.completeTestcaseFailed("second"));
            reporter.startTestcase().completeTestcase();
            // Case 4: CONTINUE_AS_PASSED lets a failed step return, and the case still ends as
            // passed.
            reporter.startTestcase(FailureMode.CONTINUE, StepFailureBehaviour.CONTINUE_AS_PASSED);
            attempt(reporter::completeStepFailed);
            reporter.completeTestcase("fourth");
            // Case 5: CONTINUE_AS_FAILED lets the step return, but FailureMode.STOP makes failing
            // the case throw TestCaseFailureException.
            reporter.startTestcase(FailureMode.STOP, StepFailureBehaviour.CONTINUE_AS_FAILED);
            attempt(reporter::completeStepFailed);
            attempt(reporter::completeTestcaseFailed);
            reporter.startTestcase();
            attempt(() -> reporter.completeTestcaseFailed("sixth"));
            // Case 7 checks that a null throwable still fails the case with
            // TestCaseFailureException; case 8 is started last and left for the extension to end
            // as passed.
            reporter.startTestcase();
            attempt(() -> reporter.completeTestcaseFailed((Throwable) null));
            reporter.startTestcase();
        }

        // Records "returned" or the simple name of what was thrown; catching every Throwable keeps
        // the fixture method itself passing.
        static void attempt(Executable call) {
            try {
                call.execute();
                REACHED.add("returned");
            } catch (Throwable t) {
                REACHED.add(t.getClass().getSimpleName());
            }
        }
    }

    /**
     * Sets the reporting switch for this run only and clears it in finally, so later runs and
     * tests see no leftover value; only test events are returned, not container events.
     */
    static Events run(Class<?> fixture, boolean reporting) {
        System.setProperty("pn5.reporting.enabled", String.valueOf(reporting));
        try {
            return EngineTestKit.engine("junit-jupiter").selectors(selectClass(fixture)).execute().testEvents();
        } finally {
            System.clearProperty("pn5.reporting.enabled");
        }
    }

    /**
     * Keeps the entries of one plug-in, strips the plug-in name and the two characters ": ", and
     * keeps those starting with any given kind, or all of them when no kind is given. For example,
     * "Second: step 0 started" with kind "step" becomes "step 0 started".
     */
    static List<String> events(String plugin, String... kinds) {
        return RecordingReporterService.EVENTS.stream()
                .filter(e -> e.startsWith(plugin + ": "))
                .map(e -> e.substring(plugin.length() + 2))
                .filter(e -> kinds.length == 0 || List.of(kinds).stream().anyMatch(e::startsWith))
                .collect(Collectors.toList());
    }

    @BeforeEach
    void clear() {
        RecordingReporterService.EVENTS.clear();
        REACHED.clear();
    }

    @Test
    void lifecycleReachesThePlugins() {
        run(Lifecycle.class, true).assertStatistics(s -> s.succeeded(1).failed(1));
        // "step 0 started" and "step 0 passed" do not start with "started" or "passed", so step
        // events are left out and only the case-level sequence is compared.
        assertEquals(List.of("suite started", "started Lifecycle#a", "completed Lifecycle#a", "passed",
                        "started Lifecycle#b", "completed Lifecycle#b", "failed", "suite completed"),
                events("RecordingReporterService", "suite", "started", "completed", "passed", "failed"));
    }

    @Test
    void withReportingOffTestsStillRun() {
        run(Lifecycle.class, false).assertStatistics(s -> s.succeeded(1).failed(1));
        // With the switch off, no plug-in receives any event, yet the fixtures still pass and fail
        // as usual.
        assertTrue(RecordingReporterService.EVENTS.isEmpty());
    }

    @Test
    void reporterParameterReachesEveryPlugin() {
        run(Steps.class, true).assertStatistics(s -> s.succeeded(1));
        for (String plugin : List.of("RecordingReporterService", "Second")) {
            // Only the first six events are compared; further events after the attachment do not
            // affect the result.
            assertEquals(List.of("step 0 started", "comment hello", "step 0 passed", "step 1 started", "throwable noted",
                    "attached log text/plain txt 7 bytes"), events(plugin, "step", "comment", "throwable", "attached").subList(0, 6));
        }
    }

    @Test
    void failureModes() {
        run(Stops.class, true).assertStatistics(s -> s.failed(1));
        assertFalse(REACHED.contains("after stop"));
        // The failure text "first" is expected as a comment, next to step 0 failing and the test
        // failing.
        assertTrue(events("Second").containsAll(List.of("comment first", "step 0 failed", "failed")));

        run(Continues.class, true).assertStatistics(s -> s.failed(1));
        assertTrue(REACHED.contains("after continue"));

        // Several fixtures run inside one test, so the lists are reset by hand before the run
        // whose exact contents are compared.
        clear();
        run(SingleStep.class, true).assertStatistics(s -> s.succeeded(1));
        assertEquals(List.of("one", "two"), REACHED);
        assertEquals(List.of("step 0 started", "step 0 passed", "step 1 started"), events("Second", "step").subList(0, 3));
    }

    @Test
    void reusedReporterEndsEachTestcaseOnItsOwn() {
        run(Reuse.class, true).assertStatistics(s -> s.succeeded(1));
        // Seven markers for the seven attempt calls: Throwable for case 1, returned for cases 2, 4
        // and 5, and TestCaseFailureException for cases 5, 6 and 7.
        assertEquals(List.of("Throwable", "returned", "returned", "returned", "TestCaseFailureException",
                "TestCaseFailureException", "TestCaseFailureException"), REACHED);
        String started = "started Reuse#cases";
        // Eight started/outcome pairs: cases 1 and 2 failed, 3 and 4 passed, 5 to 7 failed, and
        // case 8 passed.
        assertEquals(List.of(started, "failed", started, "failed", started, "passed", started, "passed", started, "failed",
                started, "failed", started, "failed", started, "passed"), events("Second", "started", "passed", "failed"));
    }
}
