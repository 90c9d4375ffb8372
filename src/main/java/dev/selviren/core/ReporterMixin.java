/*
 * The Reporter type that page objects get from Reportable.reporter().
 */
package dev.selviren.core;

import dev.selviren.reporting.Reporter;

public interface ReporterMixin extends Reporter {
}
