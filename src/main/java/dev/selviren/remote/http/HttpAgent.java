/*
 * Type of the HTTP application's remote driver agent; it adds no methods.
 */
package dev.selviren.remote.http;

import dev.selviren.core.webdriver.RemoteDriverAgent;

public interface HttpAgent extends RemoteDriverAgent {
}
