/*
 * Drives a form page in Chrome through annotated page interfaces. Each annotation declares the
 * element action, and each method returns the next page type, so calls chain. The extensions
 * inject a FormApp into every test, which opens the form and hands back proxies for Form and
 * Frame. The tests cover clicks, value setting and typing, keys, selects, iframe switching,
 * scrolling, window and refresh actions, a download, and default methods with retries.
 */
package dev.selviren.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selviren.actions.Click;
import dev.selviren.actions.ClickAndDownload;
import dev.selviren.actions.DoubleClick;
import dev.selviren.actions.ExtendedAction;
import dev.selviren.actions.GetAttributeValue;
import dev.selviren.actions.GetElementContent;
import dev.selviren.actions.MaximizeWindow;
import dev.selviren.actions.RefreshPage;
import dev.selviren.actions.ScrollIntoView;
import dev.selviren.actions.SendKeys;
import dev.selviren.actions.SetValue;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.core.webdriver.ValueType;
import dev.selviren.web.actions.Navigate;
import dev.selviren.web.actions.PressEnter;
import dev.selviren.web.actions.Select;
import dev.selviren.web.actions.SwitchToIframe;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.JavascriptExecutor;

@ExtendWith({WebFixture.class, WebApplicationExtension.class})
class WebActionsTest {

    @Capability(key = "browserName", value = "chrome")
    @Capability(key = "goog:chromeOptions", value = WebFixture.CHROME, type = ValueType.OBJECT)
    interface FormApp extends WebApplication {
        default Form form() {
            // Opens the page given by the Navigate annotation on Form and returns its proxy.
            return open(Form.class);
        }
    }

    @Navigate("web.form")
    interface Form {
        /**
         * Interface fields are implicitly static and final, so this counter is shared by every
         * Form proxy and never reset; the check for 3 assumes flaky runs in one test only.
         */
        AtomicInteger TRIES = new AtomicInteger();

        /**
         * "{}" is filled from the argument, so click(1) targets "b-1".
         */
        @Click("b-{}")
        Form click(int button);

        @DoubleClick("b-2")
        Form doubleClick();

        @SetValue("name")
        Form setName(String name);

        /**
         * Scrolls the field into view, then types the characters instead of setting the value
         * directly.
         */
        @SetValue(value = "name", byTyping = true, scrollIntoView = true)
        Form typeName(String name);

        /**
         * Sends the fixed key "!", so setName("Marvin").bang() leaves "Marvin!".
         */
        @SendKeys(value = "name", keys = "!")
        Form bang();

        @SendKeys("name")
        Form keys(String keys);

        /**
         * Sends the keys and then presses Enter, after which the page shows "Zaphod42?" in its
         * output.
         */
        @SendKeys("name")
        @PressEnter
        Form enter(String keys);

        /**
         * Overloads pick by argument type: pick(1) selects by index and yields "b", while
         * pick("c") selects by value.
         */
        @Select("pick")
        Form pick(int index);

        @Select("pick")
        Form pick(String value);

        /**
         * Selects by visible text, so "Alpha" yields the option whose value is "a".
         */
        @Select(value = "pick", byText = true)
        Form pickText(String text);

        /**
         * Switches into the iframe and returns Frame, whose methods act inside it until leave is
         * called.
         */
        @SwitchToIframe("frame")
        Frame frame();

        @ScrollIntoView("far")
        Form scroll();

        @MaximizeWindow
        Form maximize();

        @RefreshPage
        Form refresh();

        @ClickAndDownload("dl")
        File download();

        @GetElementContent("out")
        String out();

        /**
         * "{}" takes the element id, and the method reads that element's value attribute.
         */
        @GetAttributeValue(value = "{}", attributeName = "value")
        String value(String id);

        /**
         * With 3 retries the counter goes 1 and 2, each throwing, then 3, which returns out().
         */
        @ExtendedAction(retries = 3)
        default String flaky() {
            if (TRIES.incrementAndGet() < 3) throw new IllegalStateException("not yet");
            return out();
        }

        default String outTwice() {
            return out() + out();
        }
    }

    interface Frame {
        @GetElementContent("inner")
        String inner();

        /**
         * An empty locator switches back out of the iframe to the form.
         */
        @SwitchToIframe("")
        Form leave();
    }

    @Test
    void actions(FormApp app) {
        Form form = app.form();
        assertEquals("one", form.click(1).out());
        assertEquals("double", form.doubleClick().out());
        assertEquals("Marvin!", form.setName("Marvin").bang().value("name"));
        assertEquals("Zaphod42", form.typeName("Zaphod").keys("42").value("name"));
        assertEquals("Zaphod42?", form.enter("?").out());
        assertEquals("b", form.pick(1).value("pick"));
        assertEquals("c", form.pick("c").value("pick"));
        assertEquals("a", form.pickText("Alpha").value("pick"));
    }

    @Test
    void framesScrollingAndWindow(FormApp app) {
        Form form = app.form();
        Frame frame = form.frame();
        assertEquals("inside", frame.inner());
        assertEquals("one", frame.leave().click(1).out());
        // The raw driver is used for JavaScript to read the scroll position.
        JavascriptExecutor js = (JavascriptExecutor) app.getAgent().getDriver();
        form.scroll();
        assertTrue(((Number) js.executeScript("return window.scrollY")).intValue() > 0);
        // After refresh the output shows "none" again, although this test had clicked button 1
        // earlier.
        assertEquals("none", form.maximize().refresh().out());
    }

    @Test
    void downloads(FormApp app) throws Exception {
        File file = app.form().download();
        assertEquals("hello\n", Files.readString(file.toPath()));
    }

    @Test
    void defaultMethods(FormApp app) {
        Form form = app.form().click(1);
        assertEquals("one", form.flaky());
        assertEquals(3, Form.TRIES.get());
        // A default method calling out() twice gives "one" plus "one".
        assertEquals("oneone", form.outTwice());
    }
}
