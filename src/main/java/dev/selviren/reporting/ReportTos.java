package dev.selviren.reporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container annotation for the ReportTo repeatable annotation.
 * 
 * @see ReportTo
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Inherited
public @interface ReportTos {
	// Holds every ReportTo when the annotation is repeated on one method.
	ReportTo[] value();
}
