/*
 * These tests drive annotated page-object methods against the served form page. The injected
 * Chrome application opens the Form interface, and each test then calls its methods. Assertion and
 * store methods return the Form, so calls chain. A failing assertion or an unmatched switch is
 * expected to throw PumpoException. Getter and switch methods return the value read or the chosen
 * option.
 */
package dev.selviren.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.selviren.PumpoException;
import dev.selviren.actions.AssertAttributeValue;
import dev.selviren.actions.AssertElementAbsent;
import dev.selviren.actions.AssertElementContent;
import dev.selviren.actions.AssertElementPresent;
import dev.selviren.actions.AssertUrl;
import dev.selviren.actions.GetAttributeValue;
import dev.selviren.actions.GetElementContent;
import dev.selviren.actions.SetValue;
import dev.selviren.actions.StoreAttributeValue;
import dev.selviren.actions.StoreElementContent;
import dev.selviren.actions.Switch;
import dev.selviren.config.ConfigKey;
import dev.selviren.core.State;
import dev.selviren.web.WebFixture.Chrome;
import dev.selviren.web.actions.Navigate;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;

@ExtendWith({WebFixture.class, WebApplicationExtension.class})
class WebAssertionsTest {

    // "web.form" is a system property that WebFixture sets to the form page's URL, so opening Form
    // loads that page.
    @Navigate("web.form")
    interface Form {
        /**
         * checked() asserts that title and out exist, that missing does not, and that the URL
         * matches web.form. The two methods below deliberately contradict it.
         */
        @AssertElementPresent("title")
        @AssertElementPresent("out")
        @AssertElementAbsent("missing")
        @AssertUrl("web.form")
        Form checked();

        @AssertElementContent("title")
        Form titleHas(String text);

        /**
         * The calls below show how the arguments are used: the first argument replaces "{}" as the
         * element, and the second is the expected class. classOf("dl", "link") passes and
         * classOf("dl", "nope") throws.
         */
        @AssertAttributeValue(value = "{}", attributeName = "class")
        Form classOf(String id, String value);

        /**
         * With no value, the expected URL comes from the argument. The fragment "/form.html"
         * passes and "other" throws.
         */
        @AssertUrl
        Form urlHas(String url);

        @AssertElementPresent("missing")
        void missing();

        @AssertElementAbsent("title")
        void noTitle();

        @GetElementContent("{}")
        String text(String id);

        @GetAttributeValue(value = "dl", attributeName = "class")
        String linkClass();

        @StoreElementContent(value = "title", key = "title")
        @StoreAttributeValue(value = "dl", attributeName = "class", key = "class", globalStore = true)
        Form store();

        /**
         * The argument is a config key rather than the text itself: name("sample.name") fills the
         * field with "Marvin", as readsAndStores checks.
         */
        @SetValue("name")
        Form name(@ConfigKey String key);

        @GetAttributeValue(value = "name", attributeName = "value")
        String name();

        /**
         * The option of the first switch whose element reaches the state within one second is
         * returned. "missing" never appears, so the result is 2.
         */
        @Switch(value = "missing", returnOption = 1, timeout = 1)
        @Switch(value = "title", returnOption = 2, timeout = 1)
        int visible();

        /**
         * title is present, so option 1 fails and the absent element gives 3.
         */
        @Switch(value = "title", state = State.ABSENT, returnOption = 1, timeout = 1)
        @Switch(value = "missing", state = State.ABSENT, returnOption = 3, timeout = 1)
        int absent();

        /**
         * The only option never matches, so the call throws instead of returning.
         */
        @Switch(value = "missing", returnOption = 1, timeout = 1)
        int none();
    }

    @Test
    void assertions(Chrome app) {
        Form form = app.open(Form.class).checked().titleHas("For").classOf("dl", "link").urlHas("/form.html");
        // Each executable is checked alone, so one failure cannot hide another that does not
        // throw.
        for (Executable failing : List.<Executable>of(form::missing, form::noTitle, () -> form.titleHas("Nope"),
                () -> form.classOf("dl", "nope"), () -> form.urlHas("other"))) {
            assertThrows(PumpoException.class, failing);
        }
    }

    @Test
    void readsAndStores(Chrome app) {
        // store() runs first so that both stores are filled before the getters and store lookups
        // below.
        Form form = app.open(Form.class).store();
        assertEquals("none", form.text("out"));
        assertEquals("link", form.linkClass());
        // The content of title lands in the local store under "title". The class of dl goes to the
        // global store because of globalStore = true.
        assertEquals("Form", app.getLocalStore().get("title"));
        assertEquals("link", app.getGlobalStore().get("class"));
        assertEquals("Marvin", form.name("sample.name").name());
    }

    @Test
    void switches(Chrome app) {
        Form form = app.open(Form.class);
        assertEquals(2, form.visible());
        assertEquals(3, form.absent());
        assertThrows(PumpoException.class, form::none);
    }
}
