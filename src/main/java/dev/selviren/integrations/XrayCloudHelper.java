/*
 * Static helpers for calling Xray Cloud through REST Assured: they build a Basic authorization
 * header, wrap a GraphQL query in a JSON request body, and read strings or lists out of a response
 * by JSON path. The class keeps no state and cannot be instantiated. The enum gives the run
 * statuses whose names are sent as they stand.
 */
package dev.selviren.integrations;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.restassured.response.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Static helpers of {@link XrayCloudClient}.
 */
public final class XrayCloudHelper {

  /** Xray test-run statuses; the constant names are sent verbatim. */
  public enum testStatus { TODO, EXECUTING, PASSED, FAILED, ABORTED }

  private XrayCloudHelper() {
  }

  public static String getBasicAuthenticationHeader(String user, String token) {
    // For user "a" and token "b", the text "a:b" is encoded as UTF-8 bytes and then as Base64,
    // with "Basic " in front.
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
  }

  public static String parseResponseAsString(Response response, String jsonPath) {
    return response.jsonPath().getString(jsonPath);
  }

  public static String graphqlToJson(String query) {
    // The query becomes the only "query" field of a JSON object, so quotes and newlines in it are
    // escaped by Jackson.
    return JsonNodeFactory.instance.objectNode().put("query", query).toString();
  }

  public static ArrayList<String> transformIssueIdTestCasesAsArray(Response response, String path) {
    // Collects the issueId of each element under the given path.
    List<String> ids = response.jsonPath().getList(path + ".issueId", String.class);
    // A null lookup result becomes an empty list, so callers can iterate without checking.
    return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
  }
}
