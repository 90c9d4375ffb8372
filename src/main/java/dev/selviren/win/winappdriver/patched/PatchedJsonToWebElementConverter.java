/*
 * Converts decoded driver results, going down into collections, and turns maps whose ELEMENT entry
 * is a string into elements bound to the driver. Everything else goes to Selenium's converter.
 */
package dev.selviren.win.winappdriver.patched;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.openqa.selenium.remote.JsonToWebElementConverter;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.RemoteWebElement;

/**
 * Also turns WinAppDriver's {@code {"ELEMENT": id}} maps into {@link RemoteWebElement}s.
 */
public class PatchedJsonToWebElementConverter extends JsonToWebElementConverter {

    public PatchedJsonToWebElementConverter(RemoteWebDriver driver) {
        super(driver);
    }

    @Override
    public Object apply(Object result) {
        if (result instanceof Collection) {
            // Each member goes through this same method, so element maps nested inside lists are
            // handled too. The result is always a List, whatever the collection type.
            return ((Collection<?>) result).stream().map(this::apply).collect(Collectors.toList());
        }
        // A map whose ELEMENT is not a string falls through to the base converter.
        if (result instanceof Map && ((Map<?, ?>) result).get("ELEMENT") instanceof String) {
            RemoteWebElement element = newRemoteWebElement();
            element.setId((String) ((Map<?, ?>) result).get("ELEMENT"));
            return element;
        }
        return super.apply(result);
    }
}
