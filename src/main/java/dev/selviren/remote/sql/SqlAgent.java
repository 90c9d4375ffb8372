/*
 * Agent contract that runs SQL text remotely as a select or an update.
 */
package dev.selviren.remote.sql;

import dev.selviren.core.webdriver.RemoteDriverAgent;

public interface SqlAgent extends RemoteDriverAgent {
  SelectResponse query(String query);

  UpdateResponse update(String query);
}
