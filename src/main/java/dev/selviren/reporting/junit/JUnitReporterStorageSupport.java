/*
 * Keeps one Reporter per JUnit extension context in a store namespaced by the Reporter class and
 * keyed by that class, so storeReporter and findReporterIn share one slot.
 */
package dev.selviren.reporting.junit;

import dev.selviren.reporting.Reporter;

import org.junit.jupiter.api.extension.ExtensionContext;

public class JUnitReporterStorageSupport {
	public static Reporter findReporterIn(ExtensionContext extensionContext) {
		// JUnit's typed get yields null when no reporter was stored.
		return getReporterStore(extensionContext).get(Reporter.class, Reporter.class);
	}

	public static void storeReporter(ExtensionContext extensionContext, Reporter reporter) {
		getReporterStore(extensionContext).put(Reporter.class, reporter);
	}

	static ExtensionContext.Store getReporterStore(ExtensionContext extensionContext) {
		return extensionContext.getStore(ExtensionContext.Namespace.create(Reporter.class));
	}
}
