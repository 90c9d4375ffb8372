/*
 * Creates page-object proxies and runs the framework's action and assertion annotations on an
 * agent. Interfaces become JDK proxies, and abstract classes become ByteBuddy subclasses whose
 * abstract methods are intercepted; both use the invocation handler that subclasses supply.
 * Page-level @Wait and @AssertUrl run when a proxy is created. The package-private do*, assert*
 * and store methods take a called method and its arguments, and fill selector placeholders from
 * the arguments with processSelector. They then act through the agent, saving read values into the
 * core's local or global Store. handleReturnType decides what a call returns, chaining into new
 * page proxies.
 */
package dev.selviren.core.webdriver;

import dev.selviren.PumpoException;
import dev.selviren.Utils;
import dev.selviren.actions.AssertAttributeValue;
import dev.selviren.actions.AssertElementAbsent;
import dev.selviren.actions.AssertElementContent;
import dev.selviren.actions.AssertElementPresent;
import dev.selviren.actions.AssertUrl;
import dev.selviren.actions.ExtendedAction;
import dev.selviren.actions.GetAttributeValue;
import dev.selviren.actions.GetElementContent;
import dev.selviren.actions.SendKeys;
import dev.selviren.actions.SetValue;
import dev.selviren.actions.StoreAttributeValue;
import dev.selviren.actions.StoreElementContent;
import dev.selviren.actions.Wait;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.Logger;
import dev.selviren.core.Store;
import dev.selviren.core.util.ReflectionUtils;
import dev.selviren.core.util.TestUtils;
import dev.selviren.logging.TestSpecificLogger;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Creates page-object proxies and runs the action and assertion annotations of their methods on an agent.
 */
public abstract class ProxyFactory {

    /**
     * A single static logger shared by all factories; each annotation step logs its resolved
     * selector here.
     */
    protected static final Logger LOG = TestSpecificLogger.getLogger(ProxyFactory.class);

    protected final CoreAccessor core;
    private final InteractiveRemoteDriverAgent agent;

    protected ProxyFactory(InteractiveRemoteDriverAgent agent, CoreAccessor core) {
        this.agent = agent;
        this.core = core;
    }

    /**
     * No-op hook; subclasses may override it.
     */
    public void enterInvocation() {
    }

    public void exitInvocation() {
    }

    /**
     * Asked for once per created proxy, so whether proxies share a handler is up to the subclass.
     */
    protected abstract PumpoProxy getInvocationHandler();

    @SuppressWarnings("unchecked")
    public <T> T prepareProxy(Class<T> pageObject, boolean navigate, CoreAccessor core) {
        // Page-level annotations run before the proxy exists, so a failing wait or URL check means
        // no proxy is returned.
        processPageObjectAnnotations(pageObject, navigate, core);
        // Proxy accepts only interfaces here, so passing a class throws IllegalArgumentException;
        // the proxy class is defined in the page's class loader.
        return (T) Proxy.newProxyInstance(pageObject.getClassLoader(), new Class[]{pageObject}, getInvocationHandler());
    }

    /**
     * @return a proxy of the page class whose abstract methods run like the methods of a page interface
     */
    public <T> T prepareClassProxy(Class<T> pageObject) {
        // Unlike prepareProxy, this uses the factory's own core and never navigates.
        processPageObjectAnnotations(pageObject, false, core);
        try {
            // Only abstract methods are intercepted; concrete methods run as the class defines
            // them. An accessible no-argument constructor is needed.
            return new ByteBuddy().subclass(pageObject)
                    .method(ElementMatchers.isAbstract())
                    .intercept(InvocationHandlerAdapter.of(getInvocationHandler()))
                    .make()
                    // defined beside the page class, so that a page class that is not public can be subclassed
                    .load(pageObject.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(
                            MethodHandles.privateLookupIn(pageObject, MethodHandles.lookup())))
                    .getLoaded()
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            // Covers a missing constructor, refused access to the page's package, and exceptions
            // thrown by the constructor.
            throw new IllegalArgumentException("Cannot create a proxy of page class " + pageObject.getName(), e);
        }
    }

    protected void processPageObjectAnnotations(Class<?> pageObject, boolean navigate, CoreAccessor core) {
        doWait(pageObject);
        doAssertUrl(pageObject);
    }

    /**
     * Example: method open of LoginPage gives "LoginPage#open", and a class gives its simple name.
     */
    protected String getAnnotatedElementShortName(AnnotatedElement element) {
        if (element instanceof Method) {
            Method method = (Method) element;
            return method.getDeclaringClass().getSimpleName() + "#" + method.getName();
        }
        return element instanceof Class ? ((Class<?>) element).getSimpleName() : String.valueOf(element);
    }

    /**
     * Fills the selector's {@code {}} placeholders from the arguments, leaving out the last {@code reserved} ones.
     */
    protected String processSelector(String selector, Object[] args, int reserved, Annotation annotation) {
        // With no argument left after the reserved ones, the selector is returned unchanged.
        // Otherwise only the first args.length - reserved arguments go to mFormat; for example,
        // args (3, "x") with reserved 1 pass only 3.
        if (args == null || args.length <= reserved) return selector;
        String result = Utils.mFormat(selector, Arrays.copyOf(args, args.length - reserved));
        LOG.trace("@{} selector {} -> {}", annotation.annotationType().getSimpleName(), selector, result);
        return result;
    }

    /**
     * Actions take their value from the last parameter, and the ones before it fill the selector.
     */
    private static Object lastArgument(Method method, Object[] args, Annotation annotation) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException(String.format("@%s on %s requires a parameter",
                    annotation.annotationType().getSimpleName(), method.getName()));
        }
        return args[args.length - 1];
    }

    void doWait(Method method, Object[] args) {
        for (Wait wait : method.getAnnotationsByType(Wait.class)) {
            doWait(method, wait, processSelector(wait.value(), args, 0, wait));
        }
    }

    protected void doWait(AnnotatedElement element) {
        for (Wait wait : element.getAnnotationsByType(Wait.class)) {
            // At class level there are no arguments, so the raw value is used.
            doWait(element, wait, wait.value());
        }
    }

    private void doWait(AnnotatedElement element, Wait wait, String selector) {
        // An empty selector means a plain sleep of timeout seconds; the 1000L keeps the
        // multiplication in long arithmetic.
        if (selector.isEmpty()) {
            LOG.debug("{} > @Wait {}s", getAnnotatedElementShortName(element), wait.timeout());
            TestUtils.threadSleep(wait.timeout() * 1000L);
        } else {
            LOG.debug("{} > @Wait for {} by {} with timeout {}s", getAnnotatedElementShortName(element), selector, wait.by(), wait.timeout());
            agent.wait(selector, wait.by(), wait.timeout());
        }
    }

    void doAssertUrl(Method method, Object[] args) {
        AssertUrl assertUrl = method.getAnnotation(AssertUrl.class);
        if (assertUrl != null) {
            // An empty value takes the expected URL from the last argument, and a null argument
            // becomes "null".
            doAssertUrl(method, assertUrl.value().isEmpty() ? String.valueOf(lastArgument(method, args, assertUrl)) : assertUrl.value());
        }
    }

    protected void doAssertUrl(AnnotatedElement element) {
        AssertUrl assertUrl = element.getAnnotation(AssertUrl.class);
        // An empty value is skipped here, since a class has no argument to supply the URL.
        if (assertUrl != null && !assertUrl.value().isEmpty()) {
            doAssertUrl(element, assertUrl.value());
        }
    }

    /**
     * Asserts that the current URL contains the expected one (a config key or the URL itself).
     */
    private void doAssertUrl(AnnotatedElement element, String expected) {
        // The text is first tried as a config key. Example: "login.url" with config
        // login.url=/login checks for "/login", and with no such key the check looks for
        // "login.url" itself.
        String url = core.getConfig().getOrDefault(expected, expected);
        String actual = agent.getUrl();
        LOG.debug("{} > @AssertUrl {} on {}", getAnnotatedElementShortName(element), url, actual);
        // A containment check, so a fragment such as "/login" matches any URL that includes it; a
        // null current URL always fails.
        if (actual == null || !actual.contains(url)) {
            throw new AssertionError(String.format("Expected URL %s but was %s", url, actual));
        }
    }

    /**
     * Each repeated annotation is checked in turn, and the first missing element throws.
     */
    void assertElementPresent(Method method, Object[] args) {
        for (AssertElementPresent present : method.getAnnotationsByType(AssertElementPresent.class)) {
            String selector = processSelector(present.value(), args, 0, present);
            LOG.debug("{} > @AssertElementPresent {} by {}", getAnnotatedElementShortName(method), selector, present.by());
            // tryToFind waits up to the annotation's timeout in seconds before giving empty.
            if (agent.tryToFind(selector, present.by(), Duration.ofSeconds(present.timeout())).isEmpty()) {
                throw new AssertionError(String.format("Element %s (by %s) is not present", selector, present.by()));
            }
        }
    }

    void assertElementAbsent(Method method, Object[] args) {
        for (AssertElementAbsent absent : method.getAnnotationsByType(AssertElementAbsent.class)) {
            String selector = processSelector(absent.value(), args, 0, absent);
            LOG.debug("{} > @AssertElementAbsent {} by {}", getAnnotatedElementShortName(method), selector, absent.by());
            // Polls with zero-timeout lookups every 500 ms until the element is gone or the
            // deadline passes. A timeout of 0 checks once and fails at once if the element is
            // present; a timeout of 2 checks at about 0, 0.5, 1, 1.5 and 2 s, plus the lookup
            // time.
            long deadline = System.currentTimeMillis() + absent.timeout() * 1000L;
            while (agent.tryToFind(selector, absent.by(), Duration.ZERO).isPresent()) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new AssertionError(String.format("Element %s (by %s) is present", selector, absent.by()));
                }
                TestUtils.threadSleep(500);
            }
        }
    }

    /**
     * {@link AssertElementContent}: the element's text must contain the method's last argument.
     */
    void assertElementContent(Method method, Object[] args) {
        AssertElementContent content = method.getAnnotation(AssertElementContent.class);
        if (content != null) {
            // The last argument is the expected text, so it is reserved and only the other
            // arguments fill the selector.
            String expected = String.valueOf(lastArgument(method, args, content));
            String selector = processSelector(content.value(), args, 1, content);
            String text = agent.getText(selector, content.by(), content.timeout());
            LOG.debug("{} > @AssertElementContent {} by {}: '{}'", getAnnotatedElementShortName(method), selector, content.by(), text);
            // Substring match: the text may hold more than expected, and null text fails.
            if (text == null || !text.contains(expected)) {
                throw new AssertionError(String.format("Element %s should contain '%s' but was '%s'", selector, expected, text));
            }
        }
    }

    /**
     * {@link AssertAttributeValue}: the attribute must equal the method's last argument.
     */
    void assertAttributeValue(Method method, Object[] args) {
        AssertAttributeValue attribute = method.getAnnotation(AssertAttributeValue.class);
        if (attribute != null) {
            // A null argument becomes "null", which never equals a null attribute, so that case
            // fails.
            String expected = String.valueOf(lastArgument(method, args, attribute));
            String selector = processSelector(attribute.value(), args, 1, attribute);
            String value = agent.getAttribute(selector, attribute.by(), attribute.attributeName(), attribute.timeout());
            LOG.debug("{} > @AssertAttributeValue {} by {}: {}='{}'", getAnnotatedElementShortName(method), selector, attribute.by(), attribute.attributeName(), value);
            // Exact, case-sensitive equality; a missing attribute (null) fails.
            if (!expected.equals(value)) {
                throw new AssertionError(String.format("Attribute %s of %s should be '%s' but was '%s'", attribute.attributeName(), selector, expected, value));
            }
        }
    }

    void doStoreElementContent(Method method, Object[] args) {
        StoreElementContent content = method.getAnnotation(StoreElementContent.class);
        if (content != null) {
            String selector = processSelector(content.value(), args, 0, content);
            LOG.debug("{} > @StoreElementContent {} by {} at key {}", getAnnotatedElementShortName(method), selector, content.by(), content.key());
            // Replaces any value already stored under the key.
            store(content.globalStore()).store(content.key(), agent.getText(selector, content.by(), content.timeout()));
        }
    }

    void doStoreAttributeValue(Method method, Object[] args) {
        StoreAttributeValue attribute = method.getAnnotation(StoreAttributeValue.class);
        if (attribute != null) {
            String selector = processSelector(attribute.value(), args, 0, attribute);
            LOG.debug("{} > @StoreAttributeValue {} of {} by {} at key {}", getAnnotatedElementShortName(method), attribute.attributeName(), selector, attribute.by(), attribute.key());
            // The attribute value, possibly null, is stored under the key; MapStore rejects null
            // with NullPointerException.
            store(attribute.globalStore()).store(attribute.key(),
                    agent.getAttribute(selector, attribute.by(), attribute.attributeName(), attribute.timeout()));
        }
    }

    /**
     * The globalStore flag picks the core's global store; otherwise the test's local store.
     */
    private Store store(boolean global) {
        return global ? core.getGlobalStore() : core.getLocalStore();
    }

    void doLog(Method method, Object[] args) {
        // no logging annotation exists in this version
    }

    void doSetValue(Method method, Object[] args) {
        SetValue setValue = method.getAnnotation(SetValue.class);
        if (setValue != null) {
            // The value is the last argument, so the selector is filled from the others only.
            String value = String.valueOf(lastArgument(method, args, setValue));
            String selector = processSelector(setValue.value(), args, 1, setValue);
            LOG.debug("{} > @SetValue {} by {}", getAnnotatedElementShortName(method), selector, setValue.by());
            // Scrolling happens before the value is set, using the same selector and timeout.
            if (setValue.scrollIntoView()) {
                agent.scrollIntoView(selector, setValue.by(), setValue.timeout());
            }
            agent.setValue(selector, setValue.by(), value, setValue.timeout(), setValue.byTyping(), setValue.actionDelay());
        }
    }

    protected void doSendKeys(Method method, Object[] args) {
        SendKeys sendKeys = method.getAnnotation(SendKeys.class);
        if (sendKeys != null) {
            // With empty keys, the last argument is the keys and is reserved from the selector;
            // otherwise all arguments fill the selector.
            boolean fromArgument = sendKeys.keys().isEmpty();
            String keys = fromArgument ? String.valueOf(lastArgument(method, args, sendKeys)) : sendKeys.keys();
            String selector = processSelector(sendKeys.value(), args, fromArgument ? 1 : 0, sendKeys);
            LOG.debug("{} > @SendKeys to {} by {}", getAnnotatedElementShortName(method), selector, sendKeys.by());
            agent.sendKeys(selector, sendKeys.by(), keys, sendKeys.timeout(), sendKeys.actionDelay());
        }
    }

    /**
     * {@link ExtendedAction}: runs the default method, retrying it with a pause between the attempts.
     */
    Optional<Object> doExtendedAction(Object proxy, Method method, Object[] args) throws Exception {
        // retries counts all attempts: retries 3 runs up to three times with pauses between, and 0
        // or 1 runs once. Exceptions and AssertionErrors are retried, while other Errors propagate
        // at once. A null result becomes an empty Optional.
        ExtendedAction action = method.getAnnotation(ExtendedAction.class);
        for (int attempt = 1; ; attempt++) {
            try {
                return Optional.ofNullable(invokeDefaultMethod(proxy, method, args));
            } catch (Exception | AssertionError e) {
                if (attempt >= action.retries()) throw e;
                LOG.debug("{} > @ExtendedAction attempt {} failed ({}), retrying in {}s",
                        getAnnotatedElementShortName(method), attempt, e.getMessage(), action.pause());
                TestUtils.threadSleep(action.pause() * 1000L);
            }
        }
    }

    /**
     * Exceptions and Errors are rethrown as they are; any other Throwable is wrapped in
     * PumpoException with its message.
     */
    Object invokeDefaultMethod(Object proxy, Method method, Object[] args) throws Exception {
        try {
            return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new PumpoException(t.getMessage(), t);
        }
    }

    Object handleReturnType(Optional<Object> result, CoreAccessor core, Object proxy, Method method, Object[] args) {
        // A non-null value from the default method wins over the getter annotations.
        if (result.isPresent()) return result.get();

        // GetElementContent is checked first, so a method carrying both annotations returns the
        // text.
        GetElementContent content = method.getAnnotation(GetElementContent.class);
        if (content != null) {
            return agent.getText(processSelector(content.value(), args, 0, content), content.by(), content.timeout());
        }
        GetAttributeValue attribute = method.getAnnotation(GetAttributeValue.class);
        if (attribute != null) {
            return agent.getAttribute(processSelector(attribute.value(), args, 0, attribute), attribute.by(),
                    attribute.attributeName(), attribute.timeout());
        }

        // For fluent page methods, a return type the current proxy already satisfies gets the
        // proxy itself.
        Class<?> type = method.getReturnType();
        if (type.isInstance(proxy)) return proxy;
        // Another interface becomes a fresh page proxy, without navigation, whose page annotations
        // run now.
        if (type.isInterface()) return prepareProxy(type, false, core);
        // void counts as primitive, so void methods return null, as do arrays and final classes
        // such as String.
        if (type.isPrimitive() || type.isArray() || Modifier.isFinal(type.getModifiers())) return null;
        // Any other class is taken as an abstract page class and subclassed.
        return prepareClassProxy(type);
    }
}
