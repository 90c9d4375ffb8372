/*
 * Contract for an agent that drives a Windows application through a WindowsDriver. It covers
 * clicks at an offset from an element corner, clicks with an optional coordinate mode and delay,
 * clicks searched under a root element, and reading the clipboard. Every convenience overload
 * forwards to one of the three abstract full-argument methods. The overloads fill in a zero delay
 * and, for clickAt, the TOPLEFT corner.
 */
package dev.selviren.win;

import dev.selviren.core.Lookup;
import dev.selviren.core.webdriver.InteractiveRemoteDriverAgent;
import dev.selviren.win.actions.ClickAt;
import dev.selviren.win.coordinates.Coordinates;

import io.appium.java_client.windows.WindowsDriver;

import org.openqa.selenium.SearchContext;

public interface WindowsAgent extends InteractiveRemoteDriverAgent {

    /**
     * Narrows the inherited driver type, so callers get a WindowsDriver without casting.
     */
    @Override
    WindowsDriver getDriver();

    /**
     * For example, clickAt(s, by, c, 30, 5) becomes clickAt(s, by, c, TOPLEFT, 30, 5), while the
     * four-argument form also sets the delay to 0.
     */
    default void clickAt(String selector, Lookup by, Coordinates coordinates, int coordsTimeout, int delay) {
        clickAt(selector, by, coordinates, ClickAt.Corner.TOPLEFT, coordsTimeout, delay);
    }

    default void clickAt(String selector, Lookup by, Coordinates coordinates, int coordsTimeout) {
        clickAt(selector, by, coordinates, ClickAt.Corner.TOPLEFT, coordsTimeout, 0);
    }

    void clickAt(String selector, Lookup by, Coordinates coordinates, ClickAt.Corner relativeTo, int coordsTimeout, int delay);

    default void clickAt(String selector, Lookup by, Coordinates coordinates, ClickAt.Corner relativeTo, int coordsTimeout) {
        clickAt(selector, by, coordinates, relativeTo, coordsTimeout, 0);
    }

    @Override
    void click(String selector, Lookup by, int elementTimeout, boolean coordinatesClick, int delay);

    @Override
    default void click(String selector, Lookup by, int elementTimeout, boolean coordinatesClick) {
        click(selector, by, elementTimeout, coordinatesClick, 0);
    }

    void click(SearchContext rootElement, String selector, Lookup by, int elementTimeout, boolean coordinatesClick, int delay);

    default void click(SearchContext rootElement, String selector, Lookup by, int elementTimeout, boolean coordinatesClick) {
        click(rootElement, selector, by, elementTimeout, coordinatesClick, 0);
    }

    String getClipboard();

}
