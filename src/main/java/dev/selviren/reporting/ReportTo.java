package dev.selviren.reporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This marks the test to be reported to the corresponding reporting system. Can be repeated to report
 * to more than one system.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(ReportTos.class)
public @interface ReportTo {
	// Names of the reporting systems this test method reports to.
	String[] value();
	// These two defaults match the ones used by Reporter.startTestcase(String key).
	Reporter.StepFailureBehaviour stepFailureMode() default Reporter.StepFailureBehaviour.STOP_AS_FAILED;
	FailureMode testcaseFailureMode() default FailureMode.STOP;
	boolean autostartTestcase() default true;
	boolean autostartStep() default true;
	boolean cloud() default false;
}
