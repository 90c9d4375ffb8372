/*
 * Routes page-object proxy calls that the shared proxy base class hands to its hook methods into
 * this web module. Methods declared by WebAgentAccessor or WebDriverAccessor run against a fresh
 * WebSupport wrapping the session's agent. Annotation-driven switching, click-and-download and
 * focus-changing steps go to the WebProxyFactory, which holds the same agent.
 */
package dev.selviren.web;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.Logger;
import dev.selviren.core.webdriver.PumpoProxy;
import dev.selviren.logging.TestSpecificLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;

public class PageProxyInvocationHandler extends PumpoProxy {

	protected static final Logger LOG = TestSpecificLogger.getLogger(PageProxyInvocationHandler.class);
	private final WebProxyFactory factory;
	private final WebAgent agent;

	public PageProxyInvocationHandler(WebProxyFactory factory, CoreAccessor core, WebAgent agent) {
		super(factory, core);
		this.factory = factory;
		this.agent = agent;

	}

	@Override
	protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
		// Matches only methods declared on the accessor interface itself, not overrides in a page
		// type; an empty Optional tells the base class to keep processing the call.
		if (WebAgentAccessor.class.equals(method.getDeclaringClass())) {
			return Optional.of(method.invoke(new WebSupport(agent), args));

		} else if (WebDriverAccessor.class.equals(method.getDeclaringClass())) { // TODO remove support for WebDriverAccessor
			// Names the page type for the warning: the first interface of a JDK proxy, or else the
			// superclass of a generated class proxy.
			LOG.warn("WebDriverAccessor is deprecated and will be removed. Please fix your page object {} by extending WebAgentAccessor",
					(Proxy.isProxyClass(proxy.getClass()) ? proxy.getClass().getInterfaces()[0] : proxy.getClass().getSuperclass()).getSimpleName());
			return Optional.of(method.invoke(new WebSupport(agent), args));
		}

		return Optional.empty();
	}

	@Override
	protected Integer processSwitchAnnotation(Method method, Object[] args) {
		return factory.doSwitch(method, args);
	}

	@Override
	protected File processClickAndDownloadAnnotation(Method method, Object[] args) {
		return factory.doClickAndDownload(method, args);
	}

	@Override
	protected void processFocusChangingAnnotations(Method method, Object[] args) {
		// The factory steps are called in this fixed order: scroll, iframe switch, click, double
		// click, select, maximize, refresh.
		factory.doScrollIntoView(method, args);
		factory.doSwitchToIframe(method, args);
		factory.doClick(method, args);
		factory.doDoubleClick(method, args);
		factory.doSelect(method, args);
		factory.doMaximizeWindow(method);
		factory.doRefreshPage(method);
	}

}
