package dev.selviren.core;

/**
 * Page objects extending this interface reach the test's reporter.
 */
public interface Reportable {

    ReporterMixin reporter();
}
