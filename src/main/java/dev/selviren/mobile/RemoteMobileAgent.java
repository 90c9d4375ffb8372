package dev.selviren.mobile;

import dev.selviren.core.webdriver.AppiumAgent;

import io.appium.java_client.AppiumDriver;

/**
 * The agent of a {@link MobileApplication}. The mobile part is not included in this version: only what the reporting
 * extension needs.
 */
public abstract class RemoteMobileAgent extends AppiumAgent {

    @Override
    public abstract AppiumDriver getDriver();

    public abstract boolean isReportsFolderEnabled();

    public abstract String getReportsFolder();
}
