/*
 * Sends SQL to the remote driver and parses the reply into response objects. Both commands target
 * the same execute route; they differ in the queryType argument and the key holding the SQL text,
 * query or update. parseResponse binds the reply value to the requested class, then gives it the
 * full Response and a link back to the owning application for chaining.
 */
package dev.selviren.remote.sql;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class SqlAgentSupport extends AbstractRemoteDriverAgent implements SqlAgent {
  private static final String QUERY = "sql_query";
  private static final String UPDATE = "sql_update";

  private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();

  static {
    ADDITIONAL_COMMANDS.put(
        QUERY, new CommandInfo("/session/:sessionId/pn5-sql/execute", HttpMethod.POST));
    ADDITIONAL_COMMANDS.put(
        UPDATE, new CommandInfo("/session/:sessionId/pn5-sql/execute", HttpMethod.POST));
  }

  private static final ObjectMapper MAPPER =
      new ObjectMapper()
          .registerModule(new JavaTimeModule())
          .registerModule(new JodaModule())
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * Set by the constructor and copied into every parsed response so that andThen() can return it.
   * It also supplies the logger and config passed to the base class.
   */
  SqlApplication sqlApplication;

  public SqlAgentSupport(
      SqlApplication sqlApplication, Map<String, Object> capabilities, String farmUrl) {
    super(sqlApplication.getLogger(), sqlApplication.getConfig(), capabilities, farmUrl);
    this.sqlApplication = sqlApplication;
  }

  @Override
  protected Map<String, CommandInfo> getAdditionalCommands() {
    return ADDITIONAL_COMMANDS;
  }

  @Override
  public SelectResponse query(String query) {
    final Map<String, String> params = new HashMap<>();
    params.put("queryType", "query");
    params.put("query", query);

    final Response response = driver.execute(QUERY, params);

    return parseResponse(response, SelectResponse.class);
  }

  @Override
  public UpdateResponse update(String query) {
    final Map<String, String> params = new HashMap<>();
    params.put("queryType", "update");
    params.put("update", query);

    final Response response = driver.execute(UPDATE, params);

    return parseResponse(response, UpdateResponse.class);
  }

  private <T extends SqlResponse> T parseResponse(Response response, Class<T> clazz) {
    // A null reply is reported as IllegalStateException before any parsing; Jackson failures below
    // are wrapped the same way.
    if (response == null) {
      throw new IllegalStateException("Failed to get a valid response from the remote driver");
    }

    try {
      // Unknown properties are ignored by this mapper. setFullResponse must follow the bind,
      // because in SelectResponse it is what computes rowCount and rows.
      final T parsedResponse = MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), clazz);
      parsedResponse.setFullResponse(response);
      parsedResponse.sqlApplication = sqlApplication;
      return parsedResponse;
    } catch (JacksonException e) {
      throw new IllegalStateException(e);
    }
  }
}
