/*
 * Contract for obtaining the reporter SPI that belongs to a given JUnit extension context.
 */
package dev.selviren.reporting.junit;

import dev.selviren.reporting.spi.ReporterSPI;

import org.junit.jupiter.api.extension.ExtensionContext;

public interface JUnitReporterService {

	ReporterSPI getReporter(ExtensionContext extensionContext);
	
}
