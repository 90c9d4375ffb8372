/*
 * Turns annotations on page-object types and methods into browser actions carried out through a
 * WebAgent. It extends the core ProxyFactory and supplies PageProxyInvocationHandler, which
 * receives this factory, the core accessor and the agent. It brackets each invocation with
 * entering and leaving the agent's Selenide context. Page-level processing navigates once, then
 * runs waits and URL assertions over the whole interface hierarchy. Method-level handlers build
 * their selector with processSelector from the annotation value and the call arguments, then call
 * the agent, with retry loops for clicks and downloads and a one-second polling loop for @Switch.
 */
package dev.selviren.web;

import dev.selviren.PumpoException;
import dev.selviren.actions.Click;
import dev.selviren.actions.ClickAndDownload;
import dev.selviren.actions.DoubleClick;
import dev.selviren.actions.MaximizeWindow;
import dev.selviren.actions.RefreshPage;
import dev.selviren.actions.ScrollIntoView;
import dev.selviren.actions.Switch;
import dev.selviren.config.Config;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.State;
import dev.selviren.core.util.TestUtils;
import dev.selviren.core.webdriver.ProxyFactory;
import dev.selviren.core.webdriver.PumpoProxy;
import dev.selviren.web.actions.Navigate;
import dev.selviren.web.actions.PressEnter;
import dev.selviren.web.actions.Select;
import dev.selviren.web.actions.SwitchToIframe;

import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ClassUtils;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriverException;

/**
 * The only per-instance state is the agent; each handler reads its settings fresh from the
 * annotations on the method passed in.
 */
public final class WebProxyFactory extends ProxyFactory {

    /**
     * Kept with its WebAgent type, next to the copy handed to the superclass, so the handlers can
     * call web-specific agent methods.
     */
    private final WebAgent agent;

    public WebProxyFactory(final WebAgent agent, final CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
    }

    /**
     * Paired with exitInvocation below; the two enter and leave the agent's Selenide context
     * around an invocation.
     */
    @Override
    public void enterInvocation() {
        this.agent.enterSelenideContext();
    }

    @Override
    public void exitInvocation() {
        this.agent.exitSelenideContext();
    }

    /**
     * Builds a new handler on each call, wired to this factory so the handler can reach the do*
     * methods below.
     */
    @Override
    protected PumpoProxy getInvocationHandler() {
        return new PageProxyInvocationHandler(this, this.core, this.agent);
    }

    @Override
    protected void processPageObjectAnnotations(final Class<?> pageObject,
                                                final boolean navigate,
                                                final CoreAccessor core) {
        // The list holds only interfaces; for a page object P implementing A, which extends B, it
        // is [A, B].
        final List<Class<?>> interfaces = ClassUtils.getAllInterfaces(pageObject);
        // Prepending the page object itself makes the list [P, A, B], so an annotation on the
        // concrete type is checked first.
        interfaces.add(0, pageObject);

        // The first type in that order that carries @Navigate opens its URL and stops the search,
        // so at most one navigation happens per call.
        if (navigate) {
            for (final Class<?> anInterface : interfaces) {
                final boolean navigateWasApplied = doNavigate(anInterface, core.getConfig());
                if (navigateWasApplied) {
                    break;
                }
            }
        }

        // waits and URL assertions run from the most general interface down to the page object itself
        Collections.reverse(interfaces);
        // Two separate passes: every wait across the hierarchy finishes before the first URL
        // assertion runs.
        interfaces.forEach(iface -> doWait(iface));
        interfaces.forEach(iface -> doAssertUrl(iface));
    }

    void doSwitchToIframe(final Method method, final Object[] args) {
        final SwitchToIframe annotation = method.getAnnotation(SwitchToIframe.class);
        if (annotation != null) {
            // An empty value is the signal to leave all iframes, so no selector is built and no
            // lookup is made.
            if (annotation.value().isEmpty()) {
                LOG.debug("{} > @SwitchToIframe with empty value -> switch back to default content",
                          getAnnotatedElementShortName(method));
                this.agent.switchToDefaultContent();
                return;
            }

            final String finalSelector = processSelector(annotation.value(), args, 0, annotation);

            LOG.debug("{} > @SwitchToIframe for {} by {} for option with timeout {}s",
                      getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
            // The failure is logged and the same exception rethrown, so callers see the original
            // WebDriver error type and message.
            try {
                this.agent.switchToIframe(finalSelector, annotation.by(), annotation.timeout());
            }
            catch (WebDriverException e) {
                LOG.debug("{} > @SwitchToIframe failed with exception thrown {} ({})",
                          getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName());
                throw e;
            }
        }
    }

    /**
     * Returns true only when it opened a URL, which is what lets processPageObjectAnnotations stop
     * at the first annotated type.
     */
    boolean doNavigate(final AnnotatedElement pageObject, final Config config) {
        final Navigate[] navigateAnnotations = pageObject.getAnnotationsByType(Navigate.class);

        // getAnnotationsByType also unpacks repeated annotations, so two @Navigate on one type end
        // up here and are rejected.
        if (navigateAnnotations.length > 1) {
            throw new IllegalArgumentException("@Navigate annotation does not make sense to be present multiple times");
        }

        if (navigateAnnotations.length == 1) {
            final Navigate navigateAnnotation = navigateAnnotations[0];
            // The annotation value is first tried as a config key; with no such entry the value
            // itself is opened, so a literal URL works without config.
            final String url = config.getOrDefault(navigateAnnotation.value(), navigateAnnotation.value());
            LOG.debug("{} > @Navigate to {}", getAnnotatedElementShortName(pageObject), url);
            this.agent.open(url);

            return true;
        }

        return false;
    }

    void doSelect(final Method method, final Object[] args) {
        final Select annotation = method.getAnnotation(Select.class);
        if (annotation != null) {
            // A proxied method with no parameters receives null args, so this rejects @Select on
            // such methods before the array is read.
            if (args == null) {
                throw new IllegalArgumentException("@Select requires at least one parameter (which should specify " +
                                                   "either option name or option index)");
            }
            final Object untypedArgument = args[args.length - 1];

            // Passes 1 here where the other handlers pass 0; the last argument is the option,
            // which is read separately above.
            final String finalSelector = processSelector(annotation.value(), args, 1, annotation);

            // A primitive int parameter arrives boxed as Integer and selects by index; a long or
            // any other type is turned into a string and used as text or value.
            if (untypedArgument instanceof Integer) {
                final Integer optionIndex = (Integer) untypedArgument;
                LOG.debug("{} > @Select for {} by {} for option at index {}",
                          getAnnotatedElementShortName(method), finalSelector, annotation.by(), optionIndex);
                this.agent.selectOption(finalSelector, annotation.by(), annotation.timeout(), annotation.actionDelay(),
                                        optionIndex);
            }
            else {
                // String.valueOf turns a null argument into the string "null" rather than failing.
                final String textOrValue = String.valueOf(untypedArgument);
                if (annotation.byText()) {
                    LOG.debug("{} > @Select for {} by {} for option with text {}",
                              getAnnotatedElementShortName(method), finalSelector, annotation.by(), textOrValue);
                    this.agent.selectOption(finalSelector, annotation.by(), annotation.timeout(),
                                            annotation.actionDelay(), textOrValue);
                }
                else {
                    LOG.debug("{} > @Select for {} by {} for option with value {}",
                              getAnnotatedElementShortName(method), finalSelector, annotation.by(), textOrValue);
                    this.agent.selectOptionByValue(finalSelector, annotation.by(), annotation.timeout(),
                                                   annotation.actionDelay(), textOrValue);
                }
            }
        }
    }

    /**
     * Polls all @Switch options of the method about once per second and returns the return option of the first
     * one whose condition holds. A VISIBLE option matches if its element is found before its timeout elapses,
     * an ABSENT option matches if its element is missing once its timeout has elapsed.
     * Fails when no option matched after the longest timeout.
     */
    Integer doSwitch(final Method method, final Object[] args) {
        // Repeated @Switch annotations come back in declaration order, and that order decides
        // which option wins when several match in the same poll.
        final Switch[] switchAnnotations = method.getAnnotationsByType(Switch.class);

        if (switchAnnotations.length > 0) {
            // The longest option timeout sets the overall deadline; options with shorter timeouts
            // stop being checked for visibility earlier.
            int longestTimeout = 0;

            // This first pass only logs each option and finds the longest timeout; selectors are
            // rebuilt in every poll below.
            for (final Switch aSwitch : switchAnnotations) {
                final String finalSelector = processSelector(aSwitch.value(), args, 0, aSwitch);

                LOG.debug("{} > @Switch returning {} if {} by {} is {} {} {}s",
                          getAnnotatedElementShortName(method), aSwitch.returnOption(), finalSelector,
                          aSwitch.by(), aSwitch.state(), aSwitch.state() == State.VISIBLE ? "anytime before" :
                                                         "just after", aSwitch.timeout());
                longestTimeout = Math.max(longestTimeout, aSwitch.timeout());
            }

            // Example: options with timeouts 3 and 5 give a deadline 5000 ms after the start.
            final long initialTime = System.currentTimeMillis();
            final long deadline = initialTime + longestTimeout * 1000L;

            //noinspection InfiniteLoopStatement
            while (true) {
                // One timestamp per round is shared by all options, so every option in a round is
                // judged against the same moment.
                final long iterationStartTime = System.currentTimeMillis();
                for (final Switch aSwitch : switchAnnotations) {
                    final String finalSelector = processSelector(aSwitch.value(), args, 0, aSwitch);

                    final State state = aSwitch.state();
                    // A VISIBLE option is tried only in rounds starting before its own timeout;
                    // with timeout 3 that is rounds starting within the first 3000 ms.
                    if (state == State.VISIBLE && iterationStartTime < initialTime + aSwitch.timeout() * 1000L) {
                        try {
                            // A timeout of 0 makes each round a single lookup; the pacing comes
                            // from this loop, not from find.
                            this.agent.find(finalSelector, aSwitch.by(), 0);

                            return returnOptionLogged(method, aSwitch);
                        }
                        catch (final NoSuchElementException | NoSuchWindowException ignored) {
                            // no match
                        }
                    }
                    else if (state == State.ABSENT && iterationStartTime >= initialTime + aSwitch.timeout() * 1000L) {
                        // An ABSENT option is checked only from its own timeout on, so an element
                        // that vanishes earlier does not count until then; with timeout 0 it is
                        // checked from the first round.
                        try {
                            this.agent.find(finalSelector, aSwitch.by(), 0);
                        }
                        catch (final NoSuchElementException | NoSuchWindowException ignored) {
                            // absent match
                            return returnOptionLogged(method, aSwitch);
                        }
                    }
                }

                // Tested after the options, so a round starting past the deadline still checks
                // every option once before failing, which gives an ABSENT option with the longest
                // timeout its chance.
                if (iterationStartTime > deadline) {
                    throw new PumpoException("No switch option was validated after the longest timeout.");
                }

                // Sleeps only the rest of a one-second slot; if the lookups took longer than a
                // second the next round starts at once.
                final long timeToSleep = iterationStartTime + 1000L - System.currentTimeMillis();
                if (timeToSleep > 0) {
                    TestUtils.threadSleep(timeToSleep);
                }
            }
        }
        // Null tells the caller the method has no @Switch, unlike an Integer returned by a
        // matching option.
        return null;
    }

    /**
     * Logs which option won before handing back its return value, which doSwitch boxes into an
     * Integer.
     */
    private int returnOptionLogged(final Method method, final Switch aSwitch) {
        LOG.debug("{} > @Switch returning {}", getAnnotatedElementShortName(method), aSwitch.returnOption());
        return aSwitch.returnOption();
    }

    public File doClickAndDownload(final Method method, final Object[] args) {
        // Holds the result because the lambda below cannot assign a local variable.
        final AtomicReference<File> file = new AtomicReference<>();

        Arrays.stream(method.getAnnotationsByType(ClickAndDownload.class)).forEach(annotation -> {

            final String finalSelector = processSelector(annotation.value(), args, 0, annotation);
            LOG.debug("{} > @ClickAndDownload for {} by {} for option with timeout {}s",
                      getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());

            // Example with retries 3: a failed try drops it to 2 and sleeps, a second failure to 1
            // and sleeps, a third to 0 with no sleep, and the loop ends.
            int retries = annotation.retries();
            final Duration pause = Duration.ofSeconds(annotation.pause());
            WebDriverException lastException = null;

            // A successful download breaks out early, leaving the remaining retries unused.
            do {
                try {
                    file.set(this.agent.clickAndDownload(finalSelector, annotation.by(), annotation.timeout(),
                                                         annotation.actionDelay()));
                    break;
                }
                catch (WebDriverException e) {
                    LOG.debug("{} > @ClickAndDownload failed with exception thrown {} ({}), retries {}, pause {}",
                              getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(),
                              retries, pause);
                    lastException = e;
                    // Pre-decrement means no pause follows the last failed attempt, since it is
                    // compared after subtracting.
                    if (--retries != 0) {
                        LOG.trace("{} > @ClickAndDownload waiting {}s before retrying",
                                  getAnnotatedElementShortName(method), pause);
                        TestUtils.threadSleep(pause.toMillis());
                        LOG.trace("{} > @ClickAndDownload now retrying", getAnnotatedElementShortName(method));
                    }
                }
            } while (retries > 0);

            // After running out of retries the last WebDriver error is rethrown with a note of the
            // configured count attached as a suppressed exception, and any later annotations are
            // not processed.
            if (file.get() == null) {
                LOG.warn("{} > @ClickAndDownload ran out of retries", getAnnotatedElementShortName(method));
                lastException.addSuppressed(new PumpoException(String.format("Failed after %s retries",
                                                                             annotation.retries())));
                throw lastException;
            }
        });

        return file.get();
    }

    void doClick(final Method method, final Object[] args) {

        Arrays.stream(method.getAnnotationsByType(Click.class)).forEach(annotation -> {

            final String finalSelector = processSelector(annotation.value(), args, 0, annotation);
            LOG.debug("{} > @Click for {} by {} for option with timeout {}s",
                      getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());

            // Same counting as in doClickAndDownload: retries 2 means a failure, a pause, a second
            // try, and on its failure a throw with no further pause.
            int retries = annotation.retries();
            final Duration pause = Duration.ofSeconds(annotation.pause());
            WebDriverException lastException = null;

            do {
                try {
                    this.agent.click(finalSelector, annotation.by(), annotation.timeout(),
                                     annotation.tryCoordinates(), annotation.actionDelay());
                    break;
                }
                catch (WebDriverException e) {
                    LOG.debug("{} > @Click failed with exception thrown {} ({}), retries {}, pause {}",
                              getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(),
                              retries, pause);
                    lastException = e;
                    // The count is decremented once per failure; the check below sees the new
                    // value.
                    if (--retries != 0) {
                        LOG.trace("{} > @Click waiting {}s before retrying",
                                  getAnnotatedElementShortName(method), pause);
                        TestUtils.threadSleep(pause.toMillis());
                        LOG.trace("{} > @Click now retrying", getAnnotatedElementShortName(method));
                    }
                    // Unlike doClickAndDownload, the throw happens inside the catch as soon as the
                    // count reaches zero, so the while test is only reached after a pause.
                    if (retries <= 0) {
                        LOG.warn("{} > @Click ran out of retries", getAnnotatedElementShortName(method));
                        lastException.addSuppressed(new PumpoException(String.format("Failed after %s retries",
                                                                                     annotation.retries())));
                        throw lastException;
                    }
                }
            } while (retries > 0);
        });
    }

    /**
     * Mirrors doClick, including the retry counting, pauses and rethrow, but calls the agent's
     * doubleClick.
     */
    void doDoubleClick(final Method method, final Object[] args) {

        Arrays.stream(method.getAnnotationsByType(DoubleClick.class)).forEach(annotation -> {

            final String finalSelector = processSelector(annotation.value(), args, 0, annotation);
            LOG.debug("{} > @DoubleClick for {} by {} for option with timeout {}s",
                      getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());

            int retries = annotation.retries();
            final Duration pause = Duration.ofSeconds(annotation.pause());
            WebDriverException lastException = null;

            do {
                try {
                    this.agent.doubleClick(finalSelector, annotation.by(), annotation.timeout(),
                                           annotation.tryCoordinates(), annotation.actionDelay());
                    break;
                }
                catch (WebDriverException e) {
                    LOG.debug("{} > @DoubleClick failed with exception thrown {} ({}), retries {}, pause {}",
                              getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(),
                              retries, pause);
                    lastException = e;
                    if (--retries != 0) {
                        LOG.trace("{} > @DoubleClick waiting {}s before retrying",
                                  getAnnotatedElementShortName(method), pause);
                        TestUtils.threadSleep(pause.toMillis());
                        LOG.trace("{} > @DoubleClick now retrying", getAnnotatedElementShortName(method));
                    }
                    if (retries <= 0) {
                        LOG.warn("{} > @DoubleClick ran out of retries", getAnnotatedElementShortName(method));
                        lastException.addSuppressed(new PumpoException(String.format("Failed after %s retries",
                                                                                     annotation.retries())));
                        throw lastException;
                    }
                }
            } while (retries > 0);
        });
    }

    /**
     * Enter is sent only after the superclass has finished its send-keys handling, so it follows
     * any typed text.
     */
    @Override
    protected void doSendKeys(final Method method, final Object[] args) {
        super.doSendKeys(method, args);
        if (method.getAnnotation(PressEnter.class) != null) {
            LOG.debug("{} > @PressEnter", getAnnotatedElementShortName(method));
            // Goes straight to the WebDriver and the currently focused element, not through the
            // agent's selector lookup, so no selector or timeout applies.
            this.agent.getDriver().switchTo().activeElement().sendKeys(Keys.ENTER);
        }
    }

    void doMaximizeWindow(final Method method) {
        if (method.getAnnotation(MaximizeWindow.class) != null) {
            LOG.debug("{} > @MaximizeWindow", getAnnotatedElementShortName(method));
            this.agent.maximizeWindow();
        }
    }

    void doRefreshPage(final Method method) {
        if (method.getAnnotation(RefreshPage.class) != null) {
            LOG.debug("{} > @RefreshPage", getAnnotatedElementShortName(method));
            this.agent.refreshPage();
        }
    }

    void doScrollIntoView(final Method method, final Object[] args) {
        final ScrollIntoView annotation = method.getAnnotation(ScrollIntoView.class);
        if (annotation != null) {
            final String finalSelector = processSelector(annotation.value(), args, 0, annotation);

            LOG.debug("{} > @ScrollIntoView for {} by {} for option with timeout {}s",
                      getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
            this.agent.scrollIntoView(finalSelector, annotation.by(), annotation.timeout());
        }
    }


}
