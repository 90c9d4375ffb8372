/*
 * Backs WindowsApplication proxies. createProxy checks the requested type and wraps a new support
 * instance in an invocation handler, so calls on the interface reach this object. Starting a
 * session builds a WinAppDriver agent from the stored capabilities and URL, plus a proxy factory
 * over that agent. Closing the session ends the agent and drops both. find and close go through
 * the factory, so they need a started session.
 */
package dev.selviren.win;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.SessionManager;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.core.webdriver.RemoteDriverAgent;
import dev.selviren.remote.ocr.OcrAgent;
import dev.selviren.win.winappdriver.WinAppDriverAgent;

import java.lang.reflect.Proxy;
import java.util.Map;

public class WindowsApplicationSupport extends ApplicationSupport<WindowsApplication>
        implements WindowsApplication, WindowsAgentAccessor, SessionManager<WindowsApplication> {

    private WindowsProxyFactory factory;
    private WindowsAgent agent;

    public static <APPLICATION_OBJECT extends WindowsApplication> APPLICATION_OBJECT createProxy
            (Class<?> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {

        // Proxy.newProxyInstance accepts only interfaces, so a class is refused here with a
        // message naming it.
        if (!type.isInterface())
            throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));

        // The proxy is returned as a WindowsApplication subtype, so any other interface is refused
        // before a proxy is built.
        if (!WindowsApplication.class.isAssignableFrom(type))
            throw new IllegalArgumentException(String.format("proxy type must extend WindowsApplication"));

        // Each call builds a fresh support object, so each proxy holds its own agent, factory and
        // session state.
        return (APPLICATION_OBJECT) Proxy.newProxyInstance(
                WindowsApplicationSupport.class.getClassLoader(),
                new Class[]{type},
                new ApplicationProxyInvocationHandler<>(type, new WindowsApplicationSupport(core, driverUrl, capabilities)));
    }

    private OcrAgent ocrAgent;

    public WindowsApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
        this.ocrAgent = null;
    }

    @Override
    protected void startSessionImplementation() {
        // A new agent is made on every session start, and the factory is rebuilt around it so
        // later find calls use the current driver.
        agent = newAgent();
        if (ocrAgent == null) {
            factory = new WindowsProxyFactory(agent, core);
        } else {
            factory = new WindowsProxyFactory(agent, ocrAgent, core);
        }
    }

    @Override
    public WinAppDriverAgent newAgent() {
        return new WinAppDriverAgent(capabilities, driverUrl);
    }

    @Override
    public RemoteDriverAgent agent() {
        return agent;
    }

    @Override
    protected void closeSessionImplementation() {
        // The null check makes a repeated close, or a close before any start, do nothing; clearing
        // both fields lets the next start create new ones.
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
            factory = null;
        }
    }

    @Override
    public <WINDOW_OBJECT> WINDOW_OBJECT find(Class<WINDOW_OBJECT> page) {
        return factory.prepareProxy(page, true, core);
    }

    @Override
    public void close() {
        // Quits the driver through the factory; unlike closeSessionImplementation, it leaves agent
        // and factory set.
        factory.close();
    }

    @Override
    public WindowsAgent getAgent() {
        return agent;
    }

}
