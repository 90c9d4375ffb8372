/*
 * Marks a remote driver agent that also exposes the Samba DSL.
 */
package dev.selviren.remote.samba;

import dev.selviren.core.webdriver.RemoteDriverAgent;

public interface SambaAgent extends RemoteDriverAgent, SambaDsl {

}
