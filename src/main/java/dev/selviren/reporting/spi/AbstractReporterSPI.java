/*
 * Gives reporters shared state and do-nothing defaults. init creates an event logger and a Config
 * read from the JUnit extension context under a prefix. Subclasses set testcaseKey, which
 * getTestcaseKey returns.
 */
package dev.selviren.reporting.spi;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.PumpoEvents;

import org.junit.jupiter.api.extension.ExtensionContext;

public abstract class AbstractReporterSPI implements ReporterSPI {
    protected PumpoEvents logger;
    protected Config config;
    protected String testcaseKey;

    /**
     * Subclasses must call this before using logger or config, because both stay null until it
     * runs.
     */
    protected void init(ExtensionContext extensionContext, String configPrefix) {
        logger = new PumpoEvents();
        config = new Config(ConfigHelper.getConfig(extensionContext), configPrefix);
    }

    @Override
    public String getTestcaseKey() {
        return testcaseKey;
    }

    @Override
    public int numberOfSteps() {
        // Reports zero steps unless a reporter overrides it.
        return 0;
    }

    @Override
    public void markStepsAsPending() {
        // NOP - to be overridden in reporters
    }

    public void completeStepFailed() {
    }
}
