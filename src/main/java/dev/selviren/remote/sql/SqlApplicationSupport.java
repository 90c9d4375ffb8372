/*
 * Backs SqlApplication proxies and runs the statements built by its query builders. createProxy
 * validates the interface and wraps a new instance in an ApplicationProxyInvocationHandler.
 * Starting a session creates a SqlAgentSupport, and closing it releases the agent. query and
 * update call the agent and, when a reporter was found at construction, report every statement
 * with its response, or with null when the call failed.
 */
package dev.selviren.remote.sql;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.SessionManager;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.core.webdriver.RemoteDriverAgent;

import java.lang.reflect.Proxy;
import java.util.Map;

public class SqlApplicationSupport extends ApplicationSupport<SqlApplication>
    implements SqlApplication, SessionManager<SqlApplication> {
  protected SqlAgentSupport agent;
  protected SqlReporter sqlReporter;

  public SqlApplicationSupport(
      CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
    super(core, driverUrl, capabilities);
    prepareReporting();
  }

  @SuppressWarnings("unchecked")
  public static <APPLICATION_OBJECT extends SqlApplication> APPLICATION_OBJECT createProxy(
          Class<? extends SqlApplication> type,
      String driverUrl,
      Map<String, Object> capabilities,
      CoreAccessor core) {
    String parameterTypeName = type.getSimpleName();
    if (!SqlApplication.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException(
          String.format("%s type must extend SqlApplication", parameterTypeName));
    }
    // JDK dynamic proxies implement only interfaces, so a class type is refused up front.
    if (!type.isInterface()) {
      throw new IllegalArgumentException(
          String.format("%s type must be an interface", parameterTypeName));
    }

    return (APPLICATION_OBJECT)
        Proxy.newProxyInstance(
            SqlAgentSupport.class.getClassLoader(),
            new Class[] {type},
            new ApplicationProxyInvocationHandler<>(
                type, new SqlApplicationSupport(core, driverUrl, capabilities)));
  }

  private void prepareReporting() {
    // Looked up once at construction. An absent entry leaves the reporter null and disables
    // reporting, while an object of another type fails the cast with ClassCastException.
    this.sqlReporter = (SqlReporter) getGlobalStore().get("dev.selviren.sqlFilter");
  }

  @Override
  protected void startSessionImplementation() {
    this.agent = newAgent();
  }

  @Override
  public SqlAgentSupport newAgent() {
    return new SqlAgentSupport(this, capabilities, driverUrl);
  }

  @Override
  public RemoteDriverAgent agent() {
    return agent;
  }

  @Override
  protected void closeSessionImplementation() {
    // The guard turns repeated or premature closes into a no-op and leaves agent null for the next
    // start.
    if (agent != null) {
      attemptClosingSession(agent);
      agent = null;
    }
  }

  @Override
  public SelectQueryBuilder prepareQuery(String query) {
    return new SelectQueryBuilder(this, query);
  }

  @Override
  public UpdateQueryBuilder prepareUpdate(String query) {
    return new UpdateQueryBuilder(this, query);
  }

  /**
   * Package-private entry used by SelectQueryBuilder.execute. The catch reports the failed query
   * with a null response, then rethrows the original throwable unchanged.
   */
  SelectResponse query(String query) {
        checkSessionStarted();
    try {
      final SelectResponse selectResponse = agent.query(query);
      if (sqlReporter != null) {
        sqlReporter.reportSelect(query, selectResponse);
      }
      return selectResponse;
    } catch (Throwable t) {
      if (sqlReporter != null) {
        sqlReporter.reportSelect(query, null);
      }
      throw t;
    }
  }

  UpdateResponse update(String query) {
        checkSessionStarted();
    try {
      final UpdateResponse updateResponse = agent.update(query);
      if (sqlReporter != null) {
        sqlReporter.reportUpdate(query, updateResponse);
      }
      return updateResponse;
    } catch (Throwable t) {
      if (sqlReporter != null) {
        sqlReporter.reportUpdate(query, null);
      }
      throw t;
    }
  }
}
