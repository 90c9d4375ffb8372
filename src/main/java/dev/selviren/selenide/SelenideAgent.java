package dev.selviren.selenide;

import com.codeborne.selenide.SelenideDriver;

import dev.selviren.core.webdriver.InteractiveRemoteDriverAgent;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Agent backed by a {@link SelenideDriver}.
 *
 *  <p> Static Selenide calls use the driver registered in WebDriverRunner. To direct them to this agent,
 *      wrap them in an enterSelenideContext()/exitSelenideContext() block (in try/finally), or use
 *      usingSelenideDo / usingSelenideDoAndReturn, which switch the context for the duration of the action
 *      and restore the previous driver afterwards.
 */
public interface SelenideAgent extends InteractiveRemoteDriverAgent {
    SelenideDriver getSelenideDriver();

    <T> T usingSelenideDoAndReturn(Function<SelenideDriver, T> action);

    /**
     * Same context switching as usingSelenideDoAndReturn, with the result discarded.
     */
    void usingSelenideDo(Consumer<SelenideDriver> action);

    /**
     * Every call must be paired with exitSelenideContext in a finally block. Entries form a stack,
     * so nested pairs restore in reverse order.
     */
    void enterSelenideContext();

    /**
     * Without a matching enter this only logs a warning and leaves the registered driver
     * unchanged.
     */
    void exitSelenideContext();
}
