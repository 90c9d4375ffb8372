/*
 * Invocation handler for Windows window-object proxies, filling hook methods of PumpoProxy. Calls
 * declared on WindowsAgentAccessor are answered with the handler's agent. Focus-changing
 * annotations run through the factory in a fixed order, and clipboard annotations store clipboard
 * text.
 */
package dev.selviren.win;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.PumpoProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class WindowsProxyInvocationHandler extends PumpoProxy {

    private WindowsProxyFactory factory;
    private WindowsAgent agent;

    public WindowsProxyInvocationHandler(WindowsProxyFactory factory, CoreAccessor core, WindowsAgent agent) {
        super(factory, core);
        this.factory = factory;
        this.agent = agent;
    }

    @Override
    protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        // Matches only methods whose declaring class is WindowsAgentAccessor; a fresh
        // WindowsSupport wrapping this agent serves the call, and every other method gets an empty
        // result.
        if (WindowsAgentAccessor.class.equals(method.getDeclaringClass())) {
            return Optional.of(method.invoke(new WindowsSupport(agent), args));
        } else {
            return Optional.empty();
        }
    }

    @Override
    protected void processFocusChangingAnnotations(Method method, Object[] args) {
        // The maximize check comes first, so an unsupported annotation stops the call before
        // anything is clicked; image clicks run last.
        factory.failDoingMaximizeWindow(method, args);
        factory.doClick(method, args);
        factory.doDoubleClick(method, args);
        factory.doClickAt(method, args);
        factory.doClickByImageLocation(method, args);
    }

    @Override
    protected void processClipboardAnnotations(Method method, Object[] args) {
        factory.doStoreClipboardContent(method, args);
    }
}
