/*
 * Windows driver that opens its session through the given HTTP executor and capabilities, then
 * swaps in its own element converter.
 */
package dev.selviren.win.winappdriver.patched;

import io.appium.java_client.windows.WindowsDriver;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;

public class WinAppWindowsDriver extends WindowsDriver {
  public WinAppWindowsDriver(HttpCommandExecutor executor, Capabilities capabilities) {
    super(executor, capabilities);
    // The converter is given this driver, so each element it builds from a response is tied to
    // this instance.
    this.setElementConverter(new PatchedJsonToWebElementConverter(this));
  }
}
