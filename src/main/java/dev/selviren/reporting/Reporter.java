package dev.selviren.reporting;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A combined Reporter interface that deals with test cases and test steps.
 * <p>
 * This reporter interface follows the following approach:
 * <ol>
 * <li>It expects <strong>a single active test case, and its steps</strong> practically making
 * reporting a single-threaded affair (for the time the test case is being executed).</li>
 * <li>Ultimately Test Suites will be reported, but must be treated as test cases requiring
 * the ability to start steps and complete a suite by a given status. </li>
 * <li>Most operations return the Dispatcher Thread Reporter, that can be used for chaining
 * calls.</li>
 * <li>Reports should be filed with a key <code>String</code> object that is not opaque but can be
 * read by humans to recognise the item at a glance.</li>
 * <li>The reporter should be able to produce output that can be used during a live run,
 * and/or report after the execution. Differences in how a live reporter and a post-report
 * are to be <strong>hidden from the implementation</strong>.</li> 
 * <li>As a rule of thumb, binaries are sent to the reporter back-end, and the (UI) rendition 
 * is done afterwards in a modern browser, instead of on the desktop code. This drops 
 * the demand for binary versions of PDF reporters and the like, with the exception of
 * post-execution reporters that dump out static versions for persistence... unless you 
 * overdo it with technological advancement. YMMV.</li>
 * <li>During post-execution, a "subscribe" model (ExtentReports, XUnit) is followed whereby 
 * completed test-case and -step results are pushed to the reporting backend. The opposite, 
 * a publish model,  should be suitable for live reporting (such as Allure, Pumpo 4 Console)
 * to huge grids or massively distributed workers... <q>Subscribe in real-time, reconcile
 * later?</q> Maybe.</li>
 * </ol>
 */
public interface Reporter {
	/**
	 * The possible outcomes of a whole test case.
	 */
	public enum TestcaseResult { PASSED_UNTIL_FAILURE, PASSED, FAILED }
	//controlled by ReportTOs
	public enum StepFailureBehaviour { STOP_AS_FAILED, CONTINUE_AS_PASSED_UNTIL_FAILURE, CONTINUE_AS_FAILED, CONTINUE_AS_PASSED }
	
	/**
	 * Single-method interface, so doAsSingleStep can take a lambda or method reference.
	 */
	@FunctionalInterface
	public interface Flow {
		/**
		 * Takes nothing, returns nothing and declares no checked exceptions, so a flow that can
		 * raise one must handle or wrap it inside the lambda.
		 */
		void execute();
	}
	
	/**
	 * Runs the whole flow as one step. The failure behaviour given here applies to that step only.
	 */
	public Reporter doAsSingleStep(StepFailureBehaviour stepFailureBehaviour, Flow flow);
	
	/**
	 * After this call the suite is complete, and no test case may be started.
	 */
	public void completeTestSuite();
	
	public void startTestSuite();

	/**
	 * Starts the current test case with the default failure modes {@link #startTestcase(FailureMode, StepFailureBehaviour)}
	 * and then auto-starts a default "Testcase" step. This method must not be called 
	 * after the test suite was completed.
	 * <p>If this steps want to behave differently, or the default step isn't auto-started it must
	 * be closed manually.</p>
	 * 
	 * <p> In a parallel context, each reporter can only have one active test case. This is
	 * usually achieved by designation of a feature or test method up the chain, typically
	 * corresponding to the reporter expectation (a.k.a "test case").
	 * 
	 * 
	 * @return The Reporter to be used for chaining.
	 */
	public Reporter startTestcase();
	
	/**
	 * Starts the current test case with the specified failure modes. This method must not 
	 * be called after the test suite was completed. Unlike {@link #startTestcase()}, a default
	 * step is <strong>not</strong> started.
	 * 
	 * <p>Failure modes set here control the behaviour of all steps inside this test case 
	 * as they complete. All errors encountered during the run will be reported.</p>
	 * 
	 * <p> There is always a single active test case. No default case is provided, but
	 * implementations should auto-start if required. The last started test case is always
	 * current.
	 * 
	 * @param testcaseFailureMode	determines what happens if the test case is signalled as  
	 * 								completed <code>FAILED</code>
	 * 
	 * @param stepFailureBehaviour	determines what happens if a step inside this test case is 
	 * 								completed <code>FAILED</code>
	 * 
	 * @return The Reporter to be used for chaining.
	 */
	public Reporter startTestcase(FailureMode testcaseFailureMode, StepFailureBehaviour stepFailureBehaviour);
	
	/**
	 * Starts the current test case with the specified title and the default failure modes
	 * (<code>STOP</code> and <code>STOP_AS_FAILED</code>). This method must not 
	 * be called after the test suite was completed.
	 * 
	 * <p> There is always a single active test case. No default case is provided, but
	 * implementations should auto-start if required. The last started test case is always
	 * current.
	 * 
	 * @param key					a title by which this test case is recognised in the reports
	 * 
	 * @return The Reporter to be used for chaining.
	 */
	public default Reporter startTestcase(String key) {
		// Defaults to STOP for the test case and STOP_AS_FAILED for its steps.
		return startTestcase(key, FailureMode.STOP, StepFailureBehaviour.STOP_AS_FAILED);
	}
	
	/**
	 * The step failure behaviour defaults to STOP_AS_FAILED.
	 */
	public default Reporter startTestcase(String key, FailureMode testcaseFailureMode) {
		return startTestcase(key, testcaseFailureMode, StepFailureBehaviour.STOP_AS_FAILED);
	}
	
	/**
	 * Both shorter keyed overloads end up here, so an implementation only needs to provide this
	 * one to support all three.
	 */
	public Reporter startTestcase(String key, FailureMode testcaseFailureMode, StepFailureBehaviour stepFailureBehaviour);
	
	/**
	 * Completes the current test case as <code>PASSED</code>, unless it previously failed.
	 * No global step is auto-started, because we're blocking this execution from further
	 * running. Will raise an exception if no test case is currently running.         
	 * <p><strong>The current step will be closed</strong>, in case the default setting for
	 * auto-started steps was used and it wasn't finished as yet.
	 * 
	 * @return this invoking Reporter 
	 */
	public Reporter completeTestcasePassed();
	
	/**
	 * Completes the current test case as <code>PASSED</code>, unless it previously failed.
	 * This close any active step, add it without a close entry, and proceed to completing the
	 * test case as passed.
	 * 
	 * <p> Will raise an exception if no test case is currently running.</p>
	 * 
	 * @param comment 	message to be shown when closing this test case
	 * 
	 * @return this invoking Reporter
	 */
	public default Reporter completeTestcasePassed(String comment) {
		// The comment is added first so it lands while the test case is still current. Swapping
		// the two calls would add it after the case is closed.
		addComment(comment);
		completeTestcasePassed();
		return this;
	}
	
	/**
	 * Completes the current test case as <code>FAILED</code>. This tells the reporter 
	 * backend that this test case failed, and blocks this execution from further
	 * running.         
	 * <p><strong>The current step will be closed</strong>, in case the default setting for
	 * auto-started steps was used and it wasn't finished as yet.
	 * 
	 * @return this invoking Reporter 
	 * @throws Throwable 
	 */
	public Reporter completeTestcaseFailed() throws Throwable;
	
	/**
	 * Completes the current test case as <code>FAILED</code>. This tells the reporter 
	 * backend that this test case failed, and blocks this execution from further
	 * running.         
	 * <p><strong>The current step will be closed</strong>, in case the default setting for
	 * auto-started steps was used and it wasn't finished as yet.
	 * 
	 * @param comment		message to be shown when closing this test case
	 * 
	 * @return this invoking Reporter 
	 */
	public default Reporter completeTestcaseFailed(String comment) throws Throwable {
		// The comment goes in before the case is failed. If completeTestcaseFailed throws, the
		// return below is never reached.
		addComment(comment);
		completeTestcaseFailed();
		return this;
	}
	
	/**
	 * Completes the current test case as <code>FAILED</code>. This tells the reporter 
	 * backend that this test case failed, and blocks this execution from further
	 * running.         
	 * <p><strong>The current step will be closed</strong>, in case the default setting for
	 * auto-started steps was used and it wasn't finished as yet.
	 * 
	 * @param cause	  Throwable causing this outcome
	 * 
	 * @return this invoking Reporter 
	 * @throws Throwable 
	 */
	public default Reporter completeTestcaseFailed(Throwable cause) throws Throwable {
		// Passes an empty list, which the default two-argument version ignores anyway.
		completeTestcaseFailed(cause, Collections.emptyList());
		return this;
	}
	
	/**
	 * Completes the current test case as <code>FAILED</code>. This tells the reporter 
	 * backend that this test case failed, and blocks this execution from further
	 * running.         
	 * <p><strong>The current step will be closed</strong>, in case the default setting for
	 * auto-started steps was used and it wasn't finished as yet.
	 * 
	 * @param cause	  Throwable causing this outcome
	 * @param attachments list of Files for this test case; not used by the default implementation
	 * 
	 * @return this invoking Reporter 
	 * @throws Throwable 
	 */
	public default Reporter completeTestcaseFailed(Throwable cause, List<File> attachments) throws Throwable {
		// The attachments parameter is not used here. An implementation that wants the files must
		// override this method. The trace is added before the case is failed so it belongs to the
		// still-open step.
		addThrowable(cause);
		completeTestcaseFailed();
		return this;
	}
	
	/**
	 * Close the current test case successfully or failed, depending on how previous steps
	 * finished. 
	 * 
	 * Will raise an exception if no test case is currently running.
	 * 
	 * @return this invoking Reporter 
	 */
	public Reporter completeTestcase();
	
	/**
	 * Close the current test case successfully or failed, depending on how previous steps
	 * finished.
	 * <p> Will raise an exception if no test case is currently running.
	 * 
	 * @param comment	message to be shown when closing this test case
	 * @return this invoking Reporter
	 */
	public default Reporter completeTestcase(String comment) {
		// The comment is added before the outcome is decided, so it shows up on the case that is
		// closing.
		addComment(comment);
		completeTestcase();
		return this;
	}

	/**
	 * Override the failure mode set when this test case was started.
	 * 
	 * @param stepFailureBehaviour	new mode by which steps will be closed on failure
	 * 
	 * @return this invoking Reporter
	 */
	public Reporter setStepFailureBehaviour(StepFailureBehaviour stepFailureBehaviour);
	
	/**
	 * Override the failure mode set when this test case was started.
	 * 
	 * @param stepFailureBehaviour	new mode by which steps will be closed on failure
	 * 
	 * @return this invoking Reporter
	 */
	public Reporter setStepFailureBehaviourDefault(StepFailureBehaviour stepFailureBehaviour);
	
	/**
	 * Starts a new step and automatically handles step-number increase
	 * @return this Reporter
	 */
	public Reporter startStep();

	/**
	 * Ignore the step just started. Notice that the step is greyed out, without colour, but
	 * gets shown. This is useful in long running test suites where the mere appearance of 
	 * the error case would make you scream. 
	 * 
	 * @return this Reporter
	 */
	public Reporter skipStep();

	/**
	 * Ignore the step just started, including a comment. Notice that the step itself is 
	 * greyed out, but remains shown. 
	 * This is useful in long running test suites where the mere appearance of the error 
	 * case would make you scream. 
	 * 
	 * @param comment  the reason why this step is being skipped
	 * 
	 * @return this Reporter
	 */
	public default Reporter skipStep(String comment) {
		// The reason is added before skipping, so it is recorded on the step being skipped.
		addComment(comment);
		skipStep();
		return this;
	}
	
	/**
	 * Successfully complete the test step just started, anticipating the distribution and 
	 * merging of blocks.
	 * 
	 * @return this Reporter
	 */
	public Reporter completeStepPassed();

	/**
	 * Successfully complete the test step just started, anticipating the distribution and 
	 * merging of blocks. Include a comment in the step display.
	 * @param comment	the comment to be shown in the step
	 * 
	 * @return this Reporter
	 */
	public default Reporter completeStepPassed(String comment) {
		// The comment is added before the step is closed, so it appears on that step.
		addComment(comment);
		completeStepPassed();
		return this;
	}
	
	/**
	 * Fail the completion of the step just started. Depending on the test case failure mode, 
	 * this behaves differently:
	 * <ol>
	 * <li>If the <code>#STOP</code> option is set for this test case, a dummy step is started and 
	 * the whole test case is sent to failure. No more steps can be started until a new
	 * test case is started, the test suite is sent to failure.</li>
	 * <li>If the <code>#CONTINUE</code> option is set for this test case, the test case
	 * continues running.</li>
	 * </ol>
	 * 
	 * @return this invoking Reporter 
	 * @throws Throwable 
	 */
	public Reporter completeStepFailed() throws Throwable;
	
	/**
	 * Fail the completion of the step just started.
	 * 
	 * @param comment	comment describing the condition on failure.
	 * 
	 * @return this invoking Reporter
	 */
	public default Reporter completeStepFailed(String comment) throws Throwable {
		// The comment goes in before the step fails. Under STOP the failure can throw, and the
		// comment would be lost if it were added afterwards.
		addComment(comment);
		completeStepFailed();
		return this;
	}
	
	/**
	 * Fail the completion of the step just started. 
	 * 
	 * @param cause		the throwable on which this is failed
	 * 
	 * @return this invoking Reporter
	 */
	public default Reporter completeStepFailed(Throwable cause) throws Throwable {
		// The trace is attached before the step fails, for the same reason as the comment overload
		// above.
		addThrowable(cause);
		completeStepFailed();
		return this;
	}
	
	/**
	 * Adds a comment entry to the most recent thread current step.
	 * 
	 * @param comment	the entry to be added
	 * 
	 * @return this invoking Reporter
	 */
	public Reporter addComment(String comment);
	
	/**
	 * Adds a Throwable's trace entry to the most recent thread current step.
	 * 
	 * @param cause		the Throwable to be reported
	 * 
	 * @return this invoking Reporter
	 */
	public Reporter addThrowable(Throwable cause);

	/**
	 * Attaches a file to the current step.
	 */
	public Reporter attach(File file);

	/**
	 * Attaches the content of a stream to the current step.
	 * @param name the name of the attachment
	 * @param fileExtension the file extension of the attachment
	 * @param type the type of the attachment
	 * @param stream the content to be attached
	 * @return The Reporter 
	 */
	public Reporter attach(String name, String fileExtension, String type, InputStream stream);

}
