package dev.selviren.web;

import org.openqa.selenium.WebDriver;

/**
 * Implements {@link WebAgentAccessor} and {@link WebDriverAccessor},
 * and thus always provides means for low level access.
 */
public class WebSupport implements WebAgentAccessor, WebDriverAccessor {
    private final WebAgent agent;

    public WebSupport(final WebAgent agent) {
        this.agent = agent;
    }

    @Override
    public WebAgent getAgent() {
        return this.agent;
    }

    @Override
    public WebDriver getDriver() {
        // Asks the agent on every call, so it returns the driver the agent currently holds.
        return this.agent.getDriver();
    }
}
