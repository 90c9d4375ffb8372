/*
 * Binds the generic WebDriver client extension to WindowsApplication. The base class receives the
 * interface class, and proxy creation is delegated to WindowsApplicationSupport.createProxy with
 * the driver URL, capabilities and core.
 */
package dev.selviren.win;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.WebDriverClientExtension;

import java.util.Map;

public class WindowsApplicationExtension extends WebDriverClientExtension<WindowsApplication> {

    public WindowsApplicationExtension() {
        super(WindowsApplication.class);
    }

    @Override
    protected WindowsApplication createProxy(Class<? extends WindowsApplication> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
        return WindowsApplicationSupport.createProxy(type, driverUrl, capabilities, core);
    }

}
