/*
 * Base for applications reached through WebDriver: it forwards store, config, reporter and logger
 * lookups to the wrapped CoreAccessor and guards starting and closing a session behind the
 * sessionManagerUnlocked flag. The constructor reads the pn5:manualSession capability to choose
 * the mode. Automatic mode unlocks, starts a session at once and locks again after each start or
 * close, so later direct calls throw. Manual mode leaves the flag open for good. Subclasses supply
 * the agent and the real start and close steps through the abstract hooks.
 */
package dev.selviren.core.webdriver;

import dev.selviren.config.Config;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.LogLevel;
import dev.selviren.core.Logger;
import dev.selviren.core.SessionManager;
import dev.selviren.core.Store;
import dev.selviren.reporting.Reporter;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * This abstract class represents an application that can be connected via WebDriver.
 *
 * @param <APP> The app type.
 */
public abstract class ApplicationSupport<APP>
        implements EndpointDsl, CoreAccessor, SessionManager<APP> {

    protected final CoreAccessor core;
    protected String driverUrl;
    protected Map<String, Object> capabilities;
    /**
     * Set only from pn5:manualSession at construction and never changed afterwards.
     */
    protected boolean manualSessionManagement;
    /**
     * Every start or close checks this gate; in automatic mode it is opened just before a start or
     * close and shut again right after.
     */
    private boolean sessionManagerUnlocked = false;
    /**
     * Overwritten on every startSession call, so only the most recent start decides whether
     * closeSession may skip closing.
     */
    private boolean invokedByBeforeAllMethodInTests = false;

    /**
     * In automatic mode the start happens inside this constructor, so the subclass hook
     * startSessionImplementation runs before the subclass constructor body has run.
     */
    public ApplicationSupport(
            CoreAccessor core,
            String driverUrl,
            Map<String, Object> capabilities
    ) {
        this.core = core;
        this.driverUrl = driverUrl;
        this.capabilities = capabilities;

        resolveSessionManagementMode(capabilities);
        if (!manualSessionManagement) {
            unlockSessionManagement();
            getLogger().log(LogLevel.INFO, "Session management AUTO, starting session for {}", getEndpointDslName());
            startSession();
        } else {
            getLogger().log(LogLevel.INFO, "Session management MANUAL for {}", getEndpointDslName());
        }
    }

    private void resolveSessionManagementMode(Map<String, Object> capabilities) {
        if (capabilities.containsKey("pn5:manualSession")) {
            // The value is cast to Boolean; a false value leaves the mode automatic and the flag
            // closed.
            if ((Boolean) capabilities.get("pn5:manualSession")) {
                manualSessionManagement = true;
                sessionManagerUnlocked = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Store getLocalStore() {
        return core.getLocalStore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Store getGlobalStore() {
        return core.getGlobalStore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Config getConfig() {
        return core.getConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reporter getReporter() {
        return core.getReporter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getLogger() {
        return core.getLogger();
    }

    public abstract RemoteDriverAgent newAgent();

    public abstract RemoteDriverAgent agent();

    /**
     * Allows a programmer to manually manage or close sessions.
     * This works in conjunction with Application configuration pn5:manualSession.
     */
    void unlockSessionManagement() {
        this.sessionManagerUnlocked = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public APP startSession() {
        // Looks for a caller method whose name contains invokeBeforeAllMethods on the current
        // thread's stack; closeSession uses the result to keep such a session open.
        invokedByBeforeAllMethodInTests = Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(method -> method.getMethodName().contains("invokeBeforeAllMethods"));
        if (sessionManagerUnlocked) {
            if (manualSessionManagement) {
                getLogger().log(LogLevel.INFO, "Manually starting session for {}",
                        getEndpointDslName());
            }
            startSessionImplementation();
            // This runs after the hook, which must have made agent() return an agent whose driver
            // is a RemoteWebDriver, or the cast fails.
            getLogger().log(LogLevel.INFO, "Session {} created for {}",
                    ((RemoteWebDriver) agent().getDriver()).getSessionId(),
                    getEndpointDslName());
            // Locking again here means a later direct startSession or closeSession in automatic
            // mode reaches throwIllegalAccessToSessionManagement.
            if (!manualSessionManagement) {
                this.sessionManagerUnlocked = false;
            }
        } else {
            throwIllegalAccessToSessionManagement();
        }
        return (APP) this;
    }

    private void throwIllegalAccessToSessionManagement() {
        // The checked IllegalAccessException is wrapped in a RuntimeException so start and close
        // need no throws clause.
        throw new RuntimeException(new IllegalAccessException(
                "This method is forbidden because session management has been left as automatic. "
                        + "If you want to manage sessions manually, add to the given "
                        + "Application the capability pn5:manualSession to true."));
    }

    /**
     * This method allows the implementation to have its starting session implementation.
     */
    protected abstract void startSessionImplementation();

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public APP closeSession() {
        // A session started from a before-all chain is left open: close returns early unless the
        // current stack also contains invokeAfterAllMethods.
        if (invokedByBeforeAllMethodInTests) {
            boolean invokedByAfterAllMethodInTests = Arrays.stream(Thread.currentThread().getStackTrace())
                    .anyMatch(method -> method.getMethodName().contains("invokeAfterAllMethods"));
            if (!invokedByAfterAllMethodInTests) {
                return (APP) this;
            }
        }
        // With no agent there is nothing to close, so the lock is not checked and no exception is
        // thrown.
        if (agent() != null) {
            if (this.sessionManagerUnlocked) {
                // The log line is skipped when the driver's session id is already null, but the
                // close hook still runs.
                if (!isSessionIdNull()) {
                    getLogger().log(LogLevel.INFO, "Closing session for {}",
                            getEndpointDslName());
                }
                closeSessionImplementation();
                if (!manualSessionManagement) {
                    this.sessionManagerUnlocked = false;
                }
            } else {
                throwIllegalAccessToSessionManagement();
            }
        }
        return (APP) this;
    }

    /**
     * This method allows the implementation to have its closing session implementation.
     */
    protected abstract void closeSessionImplementation();

    protected void checkSessionStarted() {
        if (agent() == null) {
            throw new IllegalStateException("Session is not started");
        }
    }

    /**
     * Quits the given agent's driver and logs any failure at WARN with its stack trace instead of
     * rethrowing it.
     */
    protected void attemptClosingSession(RemoteDriverAgent agent) {
        try {
            agent.getDriver().quit();
        } catch (Exception e) {
            core.getLogger().log(LogLevel.WARN,
                    "Exception thrown when attempting to close the previous "
                            + "session: {}", ExceptionUtils.getStackTrace(e));
        }
    }

    protected void closeSessionAfterTest() {
        // Unless pn5:keepSession parses as true, the gate is opened first so the close below
        // passes even in automatic mode.
        if (!isBooleanCapabilityOn("pn5:keepSession")) {
            this.unlockSessionManagement();
            this.closeSession();
        }
    }

    private boolean isBooleanCapabilityOn(String feature) {
        // The value's string form is parsed, so Boolean true and the string "true" both count; any
        // other value counts as off.
        return capabilities.containsKey(feature)
                && Boolean.parseBoolean(capabilities.get(feature).toString());
    }

    private String getEndpointDslName() {
        // Picks the first interface the concrete class declares directly that itself directly
        // extends EndpointDsl; a class implementing MyApp, where MyApp extends EndpointDsl, gives
        // "MyApp". Otherwise the class's own simple name is used.
        return Arrays.stream(getClass().getInterfaces())
                .filter(aClass -> Arrays.asList(aClass.getInterfaces()).contains(EndpointDsl.class))
                .findFirst()
                .map(Class::getSimpleName)
                .orElse(getClass().getSimpleName());
    }

    private boolean isSessionIdNull() {
        return ((RemoteWebDriver) agent().getDriver()).getSessionId() == null;
    }
}
