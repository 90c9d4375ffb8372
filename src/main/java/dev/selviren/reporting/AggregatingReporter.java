package dev.selviren.reporting;

import com.google.common.io.Files;

import dev.selviren.Utils;
import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.LogLevel;
import dev.selviren.core.PumpoEvents;
import dev.selviren.reporting.spi.ReporterSPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Forwards each reporting call to every child ReporterSPI and tracks one test case and at most one
 * open step at a time.
 */
public class AggregatingReporter implements Reporter {

    protected PumpoEvents logger = new PumpoEvents();

    protected Config config;
    final List<ReporterSPI> reporters = new ArrayList<>();
    ExtensionContext extensionContext;

    boolean testSuiteStarted = false;
    boolean testCaseStarted = false;
    boolean testCaseCompleted = false;
    Integer currentStep;
    boolean stepStarted = false;

    boolean haltOnError;

    int stepsSkipped = 0;
    int stepsPassed = 0;
    int stepsFailed = 0;

    FailureMode testcaseFailureMode;
    protected TestcaseResult testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;

    protected StepFailureBehaviour defaultStepFailureBehaviour;
    protected StepFailureBehaviour currentStepFailureBehaviour;

    protected Throwable mainFailureCause = null;

    boolean autostartTestcase = true;
    boolean autostartStep = true;
    Throwable failureCause;
    String displayId;
    int numberOfSteps;

    public AggregatingReporter() {
    }

    public AggregatingReporter(List<ReporterSPI> reporters) {
        this.reporters.addAll(reporters);
    }

    public void init(ExtensionContext extensionContext, String configPrefix) {
        this.config = new Config(ConfigHelper.getConfig(extensionContext), configPrefix);
        this.extensionContext = extensionContext;
        this.haltOnError = config.getOrDefault("pn5.reporting.haltOnError", false);
        this.autostartTestcase = getAutostartTestcase(extensionContext);
        this.autostartStep = getAutostartStep(extensionContext);

        // A mode already set before init is kept; the annotation or default only fills a null.
        this.testcaseFailureMode = testcaseFailureMode == null ? getTestcaseFailureMode(extensionContext)
                : testcaseFailureMode;
        this.defaultStepFailureBehaviour = defaultStepFailureBehaviour == null
                ? getTeststepFailureMode(extensionContext)
                : defaultStepFailureBehaviour;
        this.displayId = extensionContext.getDisplayName();
        // Must come before the autostart below, because startTestcase reads numberOfSteps to
        // decide whether to open the first step.
        this.numberOfSteps = setNumberOfSteps();

        if (autostartTestcase) {
            // A context without a test method is class level, so a suite is started instead of a
            // test case.
            if (extensionContext.getTestMethod().isEmpty()) {
                startTestSuite();
            } else {
                startTestcase();
            }

        }

        logger.log(LogLevel.DEBUG, "Aggregating reporter '{}' initialized. Child reporters: {}", displayId(),
                reporters.stream().map(ReporterSPI::getName).toArray());

    }

    private StepFailureBehaviour getTeststepFailureMode(ExtensionContext extensionContext) {
        List<ReportTo> optionalAnnotation = AnnotationSupport.findRepeatableAnnotations(

                extensionContext.getElement(),

                ReportTo.class);
        ReportTo annotation = filterReportToAnnotations(optionalAnnotation);
        if (annotation != null) {
            return annotation.stepFailureMode();
        }
        return StepFailureBehaviour.STOP_AS_FAILED;
    }

    boolean getAutostartTestcase(ExtensionContext extensionContext) {
        List<ReportTo> optionalAnnotation = AnnotationSupport.findRepeatableAnnotations(

                extensionContext.getElement(),

                ReportTo.class);
        ReportTo annotation = filterReportToAnnotations(optionalAnnotation);
        if (annotation != null) {

            return annotation.autostartTestcase();
        }
        return true;
    }

    boolean getAutostartStep(ExtensionContext extensionContext) {
        List<ReportTo> optionalAnnotation = AnnotationSupport.findRepeatableAnnotations(

                extensionContext.getElement(),

                ReportTo.class);
        ReportTo annotation = filterReportToAnnotations(optionalAnnotation);
        if (annotation != null) {

            return annotation.autostartStep();
        }

        return true;
    }

    FailureMode getTestcaseFailureMode(ExtensionContext extensionContext) {
        List<ReportTo> optionalAnnotation = AnnotationSupport.findRepeatableAnnotations(

                extensionContext.getElement(),

                ReportTo.class);
        ReportTo annotation = filterReportToAnnotations(optionalAnnotation);
        if (annotation != null) {

            return annotation.testcaseFailureMode();
        }
        return FailureMode.STOP;
    }

    /**
     * Lets be nice fault tolerant. Look for a non-cloud by default.
     */
    private ReportTo filterReportToAnnotations(List<ReportTo> optionalAnnotation) {

        if (optionalAnnotation.isEmpty()) {
            return null;
        }

        if (optionalAnnotation.size() == 1) {
            return optionalAnnotation.get(0);
        }

        return optionalAnnotation.stream()
                .filter(annotation -> !annotation.cloud())
                .findFirst()
                .orElseGet(() -> optionalAnnotation.get(0));

    }

    @Override
    public void startTestSuite() {
        // Repeated calls start the suite on the reporters only once until completeTestSuite clears
        // the flag.
        if (!testSuiteStarted) {
            reporters.forEach(ReporterSPI::startTestSuite);
            testSuiteStarted = true;
        }
    }

    @Override
    public void completeTestSuite() {
        reporters.forEach(ReporterSPI::completeTestSuite);
        testSuiteStarted = false;

    }

    @Override
    public Reporter startTestcase() {
        return startTestcase(testcaseFailureMode, defaultStepFailureBehaviour);
    }

    @Override
    public Reporter startTestcase(FailureMode testcaseFailureMode,
            StepFailureBehaviour stepFailureBehaviour) {
        // The modes are stored even when no test case name is found below and nothing is started.
        this.testcaseFailureMode = testcaseFailureMode;
        this.defaultStepFailureBehaviour = stepFailureBehaviour;
        String testCaseName = (String) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("testCaseName");

        if (testCaseName == null) {
            return this;
        }

        // A second start while a test case runs only logs, so the counters and result are not
        // reset mid-test.
        if (testCaseStarted) {
            logger.log(LogLevel.DEBUG, "Test case reporting already started");
        } else {
            logger.log(LogLevel.INFO, "Starting test case reporting");

            // Steps are marked pending before the test is marked started.
            reporters.forEach(reporterSPI -> {

                if (reporterSPI.numberOfSteps() > 0) {
                    reporterSPI.markStepsAsPending();
                }

            });

            reporters.forEach(reporterSPI -> {
                if (!reporterSPI.markTestAsStarted()) {
                    // With haltOnError the first reporter that fails to start aborts the loop, so
                    // later reporters are never marked started.
                    if (haltOnError) {
                        throw new IllegalStateException(
                                Utils.mFormat(
                                        "Reporter {} failed to start test {} for unknown reason. Check the reporter logs",
                                        reporterSPI.getName(), reporterSPI.getTestcaseKey()));
                    }

                    logger.log(LogLevel.WARN,
                            "Reporter {} failed to start test {} for unknown reason. Check the reporter logs",
                            reporterSPI.getName(), reporterSPI.getTestcaseKey());
                }
            });

            reporters.forEach(reporterSPI -> reporterSPI.startTestcase(testCaseName));

            // Per-test state is cleared here rather than in resetTestcase, so getResult still
            // shows the last outcome after completion.
            testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
            mainFailureCause = null;
            testCaseCompleted = false;
            testCaseStarted = true;
            if (numberOfSteps > 0 && autostartStep) {
                startStep();
            } else {
                logger.log(LogLevel.DEBUG, "The test {} has no steps", displayId());
            }

        }
        return this;
    }

    private int setNumberOfSteps() {

        // The first reporter with a positive step count decides the count for all; 0 when none has
        // steps.
        for (int i = 0; i < reporters.toArray().length; i++) {

            if (reporters.get(i).numberOfSteps() > 0) {

                return reporters.get(i).numberOfSteps();
            }

        }
        return 0;

    }

    @Override
    public Reporter startTestcase(String key, FailureMode testcaseFailureMode,
            StepFailureBehaviour stepFailureBehaviour) {
        throw new UnsupportedOperationException("Reporting to single test case by key is not supported yet");
    }

    @Override
    public Reporter startStep() {

        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot start step: there is not test case report running");
        }
        if (stepStarted) {
            throw new IllegalStateException(
                    "Cannot start step: there is a step already running and substeps are not supported");
        }

        // currentStep is null until the first step, which gets index 0.
        if (currentStep == null) {
            currentStep = 0;
        } else {
            currentStep++;
        }
        // Past the last step nothing is opened and stepStarted stays false, so a later
        // completeStep call throws.
        if (currentStep < numberOfSteps) {

            reporters.forEach(reporterSPI -> reporterSPI.markStepAsStarted(currentStep));
            stepStarted = true;
            currentStepFailureBehaviour = defaultStepFailureBehaviour;
        }
        return this;
    }

    @Override
    public Reporter skipStep() {

        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot skip step: there is not test case report running");
        }
        if (!stepStarted) {

            throw new IllegalStateException(
                    "Cannot skip step: there is no test step started. Did you forget to start it explicitly?");
        }

        // Counts as skipped, not passed or failed, in the failure summary.
        reporters.forEach(reporterSPI -> reporterSPI.markStepAsSkipped(currentStep));
        stepsSkipped++;
        stepStarted = false;
        if (autostartStep) {
            startStep();

        }

        return this;
    }

    @Override
    public Reporter addComment(String comment) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot add comment: there is not test case report running");
        }

        // A null step index sends the comment to the test case level.
        if (stepStarted) {
            reporters.forEach(reporter -> {
                reporter.addComment(comment, currentStep);
            });
        } else {
            reporters.forEach(reporter -> {
                reporter.addComment(comment, null);
            });
        }

        return this;
    }

    @Override
    public Reporter addThrowable(Throwable throwable) {
        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot add throwable: there is not test case report running");
        }

        if (stepStarted) {
            reporters.forEach(reporter -> {
                reporter.addThrowable(throwable, currentStep);
            });
        } else {
            reporters.forEach(reporter -> {
                reporter.addThrowable(throwable, null);
            });

        }

        return this;
    }

    @Override
    public Reporter attach(File file) {

        logger.log(LogLevel.DEBUG, "Attaching file {}", file.getName());

        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot attach file: there is not test case report running");
        }

        try {
            // For "log.txt" this passes "log" and "txt"; the stream opened here is closed by the
            // other overload.
            attach(Files.getNameWithoutExtension(file.getName()), Files.getFileExtension(file.getName()),
                    "application/octet-stream", new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Cannot attach file", e);
        }

        return this;
    }

    @Override
    public Reporter attach(String name, String fileExtension, String type, InputStream stream) {

        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot add attachment: there is not test case report running");
        }

        // One wrapper goes to every reporter; closeForReal runs even if a reporter throws, and its
        // IOException is ignored.
        InputStreamWrapper wrapper = new InputStreamWrapper(stream);

        try {
            reporters.forEach(reporter -> {
                reporter.attach(name, type, fileExtension, wrapper, currentStep);
            });
        } finally {
            try {
                wrapper.closeForReal();
            } catch (IOException e) {
            }
        }

        return this;
    }

    @Override
    public Reporter completeStepPassed() {
        return completeStepPassed(autostartStep);

    }

    Reporter completeStepPassed(boolean startNextStep) {
        if (!testCaseStarted) {

            throw new IllegalStateException("Cannot complete step as passed: there is not test case report running");
        }

        // A test case without steps accepts the call and only logs.
        if (numberOfSteps > 0) {

            if (!stepStarted) {
                throw new IllegalStateException(
                        "Cannot complete step as passed: there is no test step started. Did you forget to start it explicitly?");
            }

            reporters.forEach(reporterSPI -> reporterSPI.markStepAsPassed(currentStep));
            stepsPassed++;
            stepStarted = false;
            if (startNextStep) {
                startStep();
            }
        } else {
            logger.log(LogLevel.DEBUG, "Cannot complete test step as passed: this test case has no steps.");
        }
        return this;
    }

    @Override
    public Reporter completeStepFailed() throws Throwable {
        return completeStepFailed(autostartStep);

    }

    Reporter completeStepFailed(boolean startNextStep) throws Throwable {

        if (!testCaseStarted) {
            throw new IllegalStateException("Cannot complete step as failed: there is not test case report running");
        }

        if (numberOfSteps > 0) {

            if (!stepStarted) {
                throw new IllegalStateException(
                        "Cannot complete step as failed: there is no test step started. Did you forget to start it explicitly?");
            }

            // The failure is counted before the summary is built, so the counts include this step.
            // A throw from the evaluation skips starting the next step.
            doCompleteStepFailed();
            evaluateActionAfterStepFailure(new Throwable(Utils.mFormat(
                    "Test case failed: {} steps passed, {} steps failed, {} steps skipped. First exception encountered: ",
                    stepsPassed, stepsFailed, stepsSkipped)));
            if (startNextStep) {
                startStep();
            }
        } else {
            logger.log(LogLevel.DEBUG, "Cannot complete test step as failed: this test case has no steps.");
        }

        return this;
    }

    void doCompleteStepFailed() {
        reporters.forEach(reporterSPI -> reporterSPI.markStepAsFailed(currentStep));
        stepsFailed++;
        stepStarted = false;
    }

    @Override
    public Reporter completeTestcasePassed() {

        String testCaseName = (String) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("testCaseName");

        if (!testCaseStarted) {
            throw new IllegalStateException(
                    "Cannot complete test case as passed: there is not test case report running");
        }

        // Reporters get completeTestcase before any open step is closed as passed.
        reporters.forEach(reporterSPI -> reporterSPI.completeTestcase(testCaseName));

        if (stepStarted) {
            // Closes the open step without autostarting another, since the test case is ending.
            completeStepPassed(false);

        }

        reporters.forEach(ReporterSPI::markTestAsPassed);

        resetTestcase();

        return this;
    }

    @Override
    public Reporter completeTestcaseFailed() {

        doCompleteTestcaseFailed();

        // Throws only when a step failure was recorded and the mode is STOP; state is reset first
        // so the reporter can start the next test.
        if (mainFailureCause != null && testcaseFailureMode == FailureMode.STOP) {

            TestCaseFailureException failure = new TestCaseFailureException(
                    Utils.mFormat("Test case failed: {} steps passed, {} steps failed, {} steps skipped. First exception encountered: ",
                            stepsPassed, stepsFailed, stepsSkipped),
                    mainFailureCause);
            resetTestcase();
            throw failure;

        } else {
            testcaseResult = TestcaseResult.FAILED;
        }

        resetTestcase();

        return this;
    }

    void doCompleteTestcaseFailed() {

        if (!testCaseStarted) {
            throw new IllegalStateException(
                    "Cannot complete test case as failed: there is not test case report running");
        }

        if (stepStarted) {

            try {
                // startNextStep is false so no step opens while the test ends. A throw from the
                // STOP_AS_FAILED path becomes an Error carrying the main cause's stack trace.
                completeStepFailed(false);

            }

            catch (Throwable e) {

                throw new Error(e.getMessage() + (mainFailureCause != null ? " " + ExceptionUtils.getStackTrace(mainFailureCause) : ""), e);
            }

        }

        // Keeps markTestAsFailed to one call per test case, including when a nested completion
        // already ran.
        if (!testCaseCompleted) {
            reporters.forEach(ReporterSPI::markTestAsFailed);
            testCaseCompleted = true;
        }
    }

    void resetTestcase() {
        testCaseStarted = false;
        testCaseCompleted = false;
        currentStep = null;

        stepsFailed = 0;
        stepsPassed = 0;
        stepsSkipped = 0;

    }

    boolean hasTestcaseFailed() {
        return testcaseResult == TestcaseResult.FAILED;
    }

    @Override
    public Reporter completeTestcase() {

        // PASSED and PASSED_UNTIL_FAILURE both complete as passed; only FAILED takes the failure
        // route.
        if (testcaseResult == TestcaseResult.FAILED) {

            return completeTestcaseFailed();
        }

        return completeTestcasePassed();
    }

    @Override
    public Reporter completeTestcase(String comment) {

        if (hasTestcaseFailed()) {

            return completeTestcaseFailed(comment);
        }

        return completeTestcasePassed(comment);
    }

    @Override
    public Reporter completeTestcasePassed(String comment) {
        completeTestcasePassed();
        // Added after completion with no step index, so it lands at test case level.
        reporters.forEach(reporterSPI -> reporterSPI.addComment(comment, null));
        return this;
    }

    @Override
    public Reporter completeTestcaseFailed(String comment) {

        doCompleteTestcaseFailed();
        reporters.forEach(reporterSPI -> reporterSPI.addComment(comment, null));

        // Under STOP this throws even when no step failed.
        if (testcaseFailureMode == FailureMode.STOP) {
            resetTestcase();
            throw new TestCaseFailureException(String.format("Test case failed: %s", comment));
        } else {

            resetTestcase();
        }

        return this;
    }

    @Override
    public Reporter completeTestcaseFailed(Throwable cause, List<File> attachments) {

        logger.log(LogLevel.DEBUG, "Using aggregating reporter to complete test as failed with {} attachments.",
                attachments.size());

        String testCaseName = (String) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("testCaseName");
        // Reporters are told and attachments attached before the running check; attach throws if
        // no test case is running.
        reporters.forEach(reporterSPI -> reporterSPI.completeTestcaseFailed(testCaseName));

        attachments.forEach(this::attach);

        // Compared by identity: the cause stored by an earlier STOP throw, passed in again, ends
        // here after the reporter calls. Clearing it absorbs only one repeat.
        if (failureCause != null && failureCause == cause) {
            this.failureCause = null;
            return this;
        }

        if (!testCaseStarted) {
            throw new IllegalStateException(
                    "Cannot complete test case as failed: there is not test case report running");
        }
        if (stepStarted) {
            if (cause != null) {
                // The cause is recorded on the step; stepStarted is false by the second
                // addThrowable, so it is recorded again at test case level.
                this.addThrowable(cause);
            }
            doCompleteStepFailed();
        }
        reporters.forEach(ReporterSPI::markTestAsFailed);

        if (cause != null) {
            this.addThrowable(cause);
        }

        if (testcaseFailureMode == FailureMode.STOP) {
            // Kept so the identity check above can recognise this cause when it comes back.
            this.failureCause = cause;
            TestCaseFailureException failure = new TestCaseFailureException(Utils.mFormat(
                    "Test case failed: {} steps passed, {} steps failed, {} steps skipped. First exception encountered: {}",
                    stepsPassed, stepsFailed, stepsSkipped, cause != null ? cause.getMessage() : null),
                    this.failureCause);
            resetTestcase();
            throw failure;

        }

        resetTestcase();
        return this;
    }

    /**
     * STOP_AS_FAILED completes the test case failed and rethrows cause. If an earlier step already
     * set mainFailureCause under STOP mode, completeTestcaseFailed throws TestCaseFailureException
     * first. Other behaviours only set the result; only the first cause is kept.
     */
    private void evaluateActionAfterStepFailure(Throwable cause) throws Throwable {

        switch (currentStepFailureBehaviour) {

        case STOP_AS_FAILED -> {

            completeTestcaseFailed();
            // Set after the nested completion reset it, so an outer doCompleteTestcaseFailed does
            // not mark the test failed again.
            testCaseCompleted = true;
            throw cause;
        }

        case CONTINUE_AS_FAILED -> testcaseResult = TestcaseResult.FAILED;

        case CONTINUE_AS_PASSED -> testcaseResult = TestcaseResult.PASSED;

        case CONTINUE_AS_PASSED_UNTIL_FAILURE -> testcaseResult = TestcaseResult.PASSED_UNTIL_FAILURE;
        default -> throw new IllegalStateException("Unexpected value in switch statement");

        }

        if (mainFailureCause == null) {
            mainFailureCause = cause;
        }

    }

    @Override
    public Reporter setStepFailureBehaviour(StepFailureBehaviour stepFailureBehaviour) {

        // Starts the test case if needed. The behaviour applies to the current step only; the next
        // startStep restores the default.
        ensureTestcaseStarted();

        logger.log(LogLevel.TRACE, "Setting step {} behaviour for test {} to {}", currentStep, displayId(),
                stepFailureBehaviour);
        currentStepFailureBehaviour = stepFailureBehaviour;
        return this;
    }

    @Override
    public Reporter setStepFailureBehaviourDefault(StepFailureBehaviour stepFailureBehaviour) {

        logger.log(LogLevel.TRACE, "Setting default behaviour for test {} to {}", displayId(), stepFailureBehaviour);
        // Takes effect from the next startStep; the open step keeps its behaviour.
        defaultStepFailureBehaviour = stepFailureBehaviour;
        return this;
    }

    private void ensureTestcaseStarted() {

        if (!testCaseStarted) {
            startTestcase();
        }

    }

    protected String displayId() {
        return displayId;
    }

    public TestcaseResult getResult() {

        return testcaseResult;
    }

    private void startStepIfExists() {

        if (currentStep < numberOfSteps) {

            currentStepFailureBehaviour = defaultStepFailureBehaviour;
            remoteStepSetStarted();

        }
    }

    private void remoteStepSetStarted() {
        reporters.forEach(reporterSPI -> reporterSPI.markStepAsStarted(currentStep));
    }

    public Reporter setResult(TestcaseResult testcaseResult) {
        logger.log(LogLevel.TRACE, "Setting test {} result to {}", displayId(), testcaseResult);
        this.testcaseResult = testcaseResult;
        return this;
    }

    @Override
    public Reporter doAsSingleStep(StepFailureBehaviour stepFailureBehaviour,

            Flow flow) {
        setStepFailureBehaviour(stepFailureBehaviour);

        // A throwable rethrown by completeStepFailed that is the flow's own throwable is
        // swallowed; any other is wrapped in an Error.
        try {

            flow.execute();
            completeStepPassed();

        } catch (Throwable throwable) {
            try {
                completeStepFailed(throwable);

            } catch (Throwable rethrownThrowable) {

                if (rethrownThrowable != throwable) {
                    throw new Error(rethrownThrowable);
                }

            }

        }
        return this;
    }

}
