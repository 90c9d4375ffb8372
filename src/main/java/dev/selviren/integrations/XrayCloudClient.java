/*
 * Calls the Xray Cloud GraphQL API and the Jira REST API through RestAssured to link tests to a
 * test execution, find test runs and set their status. It can also send a result to a separate Que
 * reporting endpoint. Every request method except sendReportToQue first writes the static
 * RestAssured.baseURI and then sends, so each call depends on setting that shared global just
 * before its request. Xray calls send the bearer token from the constructor, Jira calls use basic
 * authentication, and a status line other than HTTP/1.1 200 OK fails a RestAssured assertion.
 */
package dev.selviren.integrations;

import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.logging.TestSpecificLogger;

import io.restassured.RestAssured;
import io.restassured.config.HttpClientConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.filter.log.LogDetail;
import io.restassured.response.Response;

import java.util.ArrayList;

public class XrayCloudClient {

  private final Logger LOG = TestSpecificLogger.getLogger(JiraClientExtension.class);
  private final String XRAY_BASE_URL;
  private final String XRAY_API_SUFFIX;
  private final String XRAY_CLIENT_ID;
  private final String XRAY_CLIENT_SECRET;
  private final String JIRA_BASE_URL;
  private final String JIRA_API_SUFFIX;
  private final String JIRA_USERNAME;
  private final String JIRA_TOKEN;
  private final String QUE_REPORTING_URL;
  private final String QUE_REPORTING_PATH;
  /**
   * Stays null unless the constructor fetches it; the Xray GraphQL calls send it after Bearer.
   */
  private String XRAY_AUTH_TOKEN = null;


  public XrayCloudClient(Config config) {
    this.XRAY_BASE_URL = config.get("base.url");
    this.XRAY_API_SUFFIX = config.get("api.suffix");
    this.XRAY_CLIENT_ID = config.get("client.id");
    this.XRAY_CLIENT_SECRET = config.get("client.secret");
    this.JIRA_BASE_URL = config.get("jira.base.url");
    this.JIRA_API_SUFFIX = config.get("jira.api.suffix");
    this.JIRA_USERNAME = config.get("jira.username");
    this.JIRA_TOKEN = config.get("jira.token");
    this.QUE_REPORTING_URL = config.get("que.reporting.url");
    this.QUE_REPORTING_PATH = config.get("que.reporting.path");

    // An Xray token is requested only when no Que reporting URL is configured, so the constructor
    // makes a network call in that case.
    if (QUE_REPORTING_URL.isEmpty()) {
      this.XRAY_AUTH_TOKEN = getXrayCloudToken();
    }
  }

  /**
   * Adds only the tests the execution lacks. The input is copied so the caller's list is
   * untouched, then removeAll drops entries equal to any returned by getTestIdsFromTestExecution.
   * With A, B and C requested and B already present, A and C are added. transformIssueKeyToIssueId
   * runs inside the loop, so each added test costs one Jira lookup plus one Xray mutation.
   */
  public void addTestsToTestExecIfNotExist(ArrayList<String> annotatedTestCasesArray, String testExecId) {
    ArrayList<String> tempAnnotatedTestCasesArray = new ArrayList<>(annotatedTestCasesArray);
    ArrayList<String> testsInTestExecution = getTestIdsFromTestExecution(testExecId);
    tempAnnotatedTestCasesArray.removeAll(testsInTestExecution);

    if (!tempAnnotatedTestCasesArray.isEmpty()) {
      tempAnnotatedTestCasesArray.forEach(s -> addTestExecutionsToTest(s, transformIssueKeyToIssueId(testExecId)));
      LOG.info("Tests {} was added to test execution {}...", tempAnnotatedTestCasesArray, testExecId);
    }
  }

  /**
   * Exchanges the client id and secret for a token. The status line must be exactly HTTP/1.1 200
   * OK or the assertion fails. The token comes from the x-access-token response header, not the
   * body, and request and response are logged only when validation fails.
   */
  private String getXrayCloudToken() {
    RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/authenticate";
    String body = String.format("{ \"client_id\": \"%s\",\"client_secret\": \"%s\" }", XRAY_CLIENT_ID, XRAY_CLIENT_SECRET);

    Response response = RestAssured
        .given()
        .contentType("application/json")
        .body(body)
        .when()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .post();

    String token = response
        .then()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .assertThat()
        .statusLine("HTTP/1.1 200 OK")
        .extract()
        .header("x-access-token");

    LOG.info("Xray Cloud token was generated...");
    return token;
  }

  /**
   * Resolves a Jira issue key to the id that the Xray GraphQL calls take, by sending a GET to
   * /issue/<key> with basic auth and reading the id field.
   */
  public String transformIssueKeyToIssueId(String issueKey) {
    RestAssured.baseURI = String.format(JIRA_BASE_URL + JIRA_API_SUFFIX + "/issue/%s", issueKey);

    Response response = RestAssured
        .given()
        .contentType("application/json")
        .when()
        .header("Authorization", XrayCloudHelper.getBasicAuthenticationHeader(JIRA_USERNAME, JIRA_TOKEN))
        .log()
        .ifValidationFails(LogDetail.ALL)
        .get();

    response
        .then()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .assertThat()
        .statusLine("HTTP/1.1 200 OK");

    return XrayCloudHelper.parseResponseAsString(response, "id");
  }

  /**
   * Both testRunId and the enum's toString value are inserted directly into the mutation text.
   */
  public void updateTestRunStatus(String testRunId, Enum<XrayCloudHelper.testStatus> testStatus) {
    RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";

    final String query =
        "mutation {\n" +
            "    updateTestRunStatus( id: \"" + testRunId + "\", status: \"" + testStatus + "\")\n" +
            "}";

    // XrayCloudHelper.graphqlToJson turns the query text into the JSON request body before it is
    // posted.
    String jsonString = XrayCloudHelper.graphqlToJson(query);

    RestAssured
        .given()
        .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
        .contentType("application/json")
        .body(jsonString)
        .when()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .post()
        .then()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .assertThat()
        .statusLine("HTTP/1.1 200 OK");

    LOG.info("Test run {} was updated to status {}...", testRunId, testStatus);
  }

  /**
   * Links one test to one execution, with both arguments passed into the mutation as issue ids.
   * The addedTestExecutions and warning fields are requested but never read, so only the 200
   * status line is checked.
   */
  public void addTestExecutionsToTest(String testId, String testExecId) {
    RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";

    final String query =
        "mutation {\n" +
            "    addTestExecutionsToTest(\n" +
            "        issueId: \"" + testId + "\",\n" +
            "        testExecIssueIds: [\"" + testExecId + "\"]\n" +
            "    ) {\n" +
            "        addedTestExecutions\n" +
            "        warning\n" +
            "    }\n" +
            "}";

    String jsonString = XrayCloudHelper.graphqlToJson(query);

    RestAssured
        .given()
        .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
        .contentType("application/json")
        .body(jsonString)
        .when()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .post()
        .then()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .assertThat()
        .statusLine("HTTP/1.1 200 OK");
  }

  /**
   * Takes an execution key and converts it to an issue id before querying its tests. The query
   * asks for at most 100 results, and XrayCloudHelper reads them from
   * data.getTestExecution.tests.results.
   */
  public ArrayList<String> getTestIdsFromTestExecution(String testExecId) {
    testExecId = transformIssueKeyToIssueId(testExecId);
    String responseJsonPath = "data.getTestExecution.tests.results";

    RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";

    final String query =
        "{\n" +
            "    getTestExecution(issueId: \"" + testExecId + "\") {\n" +
            "        issueId\n" +
            "        tests(limit: 100) {\n" +
            "            total\n" +
            "            start\n" +
            "            limit\n" +
            "            results {\n" +
            "                issueId\n" +
            "                testType {\n" +
            "                    name\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "}";

    String jsonString = XrayCloudHelper.graphqlToJson(query);

    Response response = RestAssured
        .given()
        .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
        .contentType("application/json")
        .body(jsonString)
        .when()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .post();

    response
        .then()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .assertThat()
        .statusLine("HTTP/1.1 200 OK");

    return XrayCloudHelper.transformIssueIdTestCasesAsArray(response, responseJsonPath);
  }

  /**
   * Finds the test run linking a test and an execution by their issue ids and returns
   * data.getTestRun.id; the other requested fields are not used here.
   */
  public String getTestRunIdForTest(String testId, String testExecId) {
    String responseJsonPath = "data.getTestRun.id";
    RestAssured.baseURI = XRAY_BASE_URL + XRAY_API_SUFFIX + "/graphql";

    final String query =
        "{\n" +
            "    getTestRun( testIssueId: \"" + testId + "\", testExecIssueId: \"" + testExecId + "\") {\n" +
            "        id\n" +
            "        status {\n" +
            "            name\n" +
            "            color\n" +
            "            description\n" +
            "        }\n" +
            "        gherkin\n" +
            "        examples {\n" +
            "            id\n" +
            "            status {\n" +
            "                name\n" +
            "                color\n" +
            "                description\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "}";

    String jsonString = XrayCloudHelper.graphqlToJson(query);

    Response response = RestAssured
        .given()
        .header("Authorization", "Bearer " + XRAY_AUTH_TOKEN)
        .contentType("application/json")
        .body(jsonString)
        .when()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .post();

    response
        .then()
        .log()
        .ifValidationFails(LogDetail.ALL)
        .assertThat()
        .statusLine("HTTP/1.1 200 OK");

    return XrayCloudHelper.parseResponseAsString(response, responseJsonPath);
  }

  /**
   * Best-effort report: 3000 ms connect, socket and connection-manager timeouts bound the wait.
   * Both exceptions and RestAssured assertion errors are caught, so a slow or failing Que endpoint
   * only yields a warning and never fails the test. The URL is the configured base plus path, with
   * the test id, execution id and status sent as query parameters.
   */
  public void sendReportToQue(String testId, String testExecId, Enum<XrayCloudHelper.testStatus> testStatus) {
    try {
      RestAssuredConfig config = RestAssuredConfig.config()
          .httpClient(HttpClientConfig.httpClientConfig()
              .setParam("http.connection.timeout", 3000)
              .setParam("http.socket.timeout", 3000)
              .setParam("http.connection-manager.timeout", 3000));

      RestAssured.given().config(config)
          .queryParam("test_id", testId)
          .queryParam("test_exec_id", testExecId)
          .queryParam("test_status", testStatus)
          .when()
          .get(String.format(QUE_REPORTING_URL + QUE_REPORTING_PATH))
          .then()
          .assertThat()
          .statusLine("HTTP/1.1 200 OK");
      LOG.info("Report sent to Que for testId: {}, testExecId: {}, testStatus: {}", testId, testExecId, testStatus);
    } catch (Exception | AssertionError e) {
      LOG.warn("Failed to send report to Que for testId: {}, testExecId: {}, testStatus: {}", testId, testExecId, testStatus);
    }
  }
}
