/*
 * Backs each WebApplication proxy: createProxy wraps a fresh instance in an
 * ApplicationProxyInvocationHandler for the requested interface. Starting a session creates a
 * RemoteWebAgent and a WebProxyFactory bound to it, and closing releases both. open then builds
 * page-object proxies from that factory, navigating first when a class carries Navigate.
 */
package dev.selviren.web;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.core.webdriver.RemoteDriverAgent;
import dev.selviren.web.actions.Navigate;

import java.lang.reflect.Proxy;
import java.util.Map;

public class WebApplicationSupport extends ApplicationSupport<WebApplication> implements WebApplication, WebAgentAccessor {

    private WebProxyFactory factory;
    private WebAgent agent;

    public static <APPLICATION_OBJECT extends WebApplication> APPLICATION_OBJECT createProxy(Class<?> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
        // Rejects classes and interfaces outside the WebApplication hierarchy, because a JDK proxy
        // can only implement interfaces and the cast to the return type relies on that.
        if (!type.isInterface()) {
            throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
        } else if (!WebApplication.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("proxy type must extend WebApplication");
        }
        return (APPLICATION_OBJECT) Proxy
                .newProxyInstance(WebApplicationSupport.class.getClassLoader(), new Class[]{type}, new ApplicationProxyInvocationHandler<>(type, new WebApplicationSupport(core, driverUrl, capabilities)));
    }

    private WebApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }

    @Override
    protected void startSessionImplementation() {
        agent = newAgent();
        factory = new WebProxyFactory(agent, core);
    }

    @Override
    public RemoteWebAgent newAgent() {
        return new RemoteWebAgent(capabilities, driverUrl, core.getConfig());
    }

    @Override
    public RemoteDriverAgent agent() {
        return agent;
    }

    @Override
    protected void closeSessionImplementation() {
        // A null agent means no session is open, so a repeated close does nothing.
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
            factory = null;
        }
    }

    @Override
    public <PAGE_OBJECT> PAGE_OBJECT open(Class<PAGE_OBJECT> page) {
        // factory and agent are only set once startSessionImplementation has run.
        checkSessionStarted();

        // Interface page objects get a proxy without navigation; only classes honour Navigate.
        if (page.isInterface()) {
            return factory.prepareProxy(page, true, core);
        }

        Navigate[] navigateAnnotations = page.getAnnotationsByType(Navigate.class);
        if (navigateAnnotations.length >= 1) {
            Navigate navigateAnnotation = navigateAnnotations[0];
            // The annotation value is first looked up as a config key and, when absent, used as
            // the URL itself. Only the first Navigate counts.
            String url = getConfig().getOrDefault(navigateAnnotation.value(), navigateAnnotation.value());
            this.agent.usingSelenideDo(selenideDriver -> this.agent.open(url));
        }

        return factory.prepareClassProxy(page);
    }

    @Override
    public WebAgent getAgent() {
        return agent;
    }

}
