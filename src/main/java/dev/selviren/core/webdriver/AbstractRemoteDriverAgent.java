package dev.selviren.core.webdriver;

import dev.selviren.config.Config;
import dev.selviren.core.Logger;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.remote.AppiumCommandExecutor;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandInfo;

/**
 * Base of the agents that open a WebDriver-protocol session on the farm and call the farm's own commands under
 * {@code /session/:sessionId/…}, which subclasses name in {@link #getAdditionalCommands()}.
 */
public abstract class AbstractRemoteDriverAgent implements RemoteDriverAgent {

    protected final Logger logger;
    protected final AppiumDriver driver;

    protected AbstractRemoteDriverAgent(Logger logger, Config config, Map<String, Object> capabilities,
            String farmUrl) {
        this.logger = logger;
        try {
            driver = new AppiumDriver(new AppiumCommandExecutor(getAdditionalCommands(), URI.create(farmUrl).toURL()),
                    new MutableCapabilities(capabilities));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid farm url: " + farmUrl, e);
        }
    }

    /**
     * @return the farm commands of this agent by name, as {@code driver.execute(name, params)} calls them
     */
    protected abstract Map<String, CommandInfo> getAdditionalCommands();

    @Override
    public AppiumDriver getDriver() {
        return driver;
    }
}
