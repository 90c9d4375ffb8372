package dev.selviren.web;

import dev.selviren.core.webdriver.Capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this to bind a descriptor and desired capabilities to {@link WebApplication}s when used as parameter to a parameterized test.
 *
 * @see WebApplication
 */
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Browsers.class)
@Inherited
public @interface Browser {
	// Default for description(). It is empty, and so blank: a template invocation whose
	// description is still blank is displayed as "invocation". Two or more @Browser on one
	// parameter turn the test into a template.
	String EMPTY_DESCRIPTION = "";

	/**
	 * the descriptive name of this device that can be set in reports (usually when {@link #capabilities()} are empty)<br> This defaults to any known value in {@link #capabilities()}
	 * or "invocation" if unknown.
	 *
	 * @return the descriptive name of this device
	 */
	String description() default EMPTY_DESCRIPTION;

	/**
	 * The {@link Capability} annotations representing desired capabilities
	 * 
	 * @return the capability-annotations
	 * @see Capability
	 */
	Capability[] capabilities() default {};

	/**
	 * whether to inherit capabilities from the parent class
	 * 
	 * @return true to inherit capabilities, false otherwise
	 */
	boolean inheritCapabilities() default true;
}
