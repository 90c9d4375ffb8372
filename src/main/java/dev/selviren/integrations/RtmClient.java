/*
 * Wraps an RTM REST server behind a Jersey client. One root WebTarget built from config serves
 * every call. Each method appends its own path, sends JSON (or multipart for attachments) and
 * checks for a 2xx status. Most methods then read the body or throw IllegalStateException carrying
 * the status and response text. Reads cover test cases and test-case executions, the latter with
 * retries. Writes create test executions, stamp their summary, set execution, step and bulk step
 * statuses, and add step comments and attachments; getLatestExecution chains two reads to pick the
 * newest execution of a plan.
 */
package dev.selviren.integrations;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.PumpoEvents;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class RtmClient {

  /**
   * Used only for the non-fatal warning in updateExecutionWithStartTime.
   */
  private final PumpoEvents logger = new PumpoEvents();
  /**
   * Shared prefix of every test-case-execution endpoint: fetching, status changes, step results
   * and attachments.
   */
  private static final String TCE_PATH = "/v2/test-case-execution/";
  public static final String TC_PATH = "/v2/test-case";
  // Define the format (e.g., "14:03 25-06-25")
  public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm dd-MM-yy");

  /**
   * Built once from rtm.server. WebTarget.path returns a new target, so each method derives its
   * own endpoint and leaves this root untouched.
   */
  private final WebTarget target;
  private final Client client;

  public RtmClient(final Config config) {
    // The request filter runs on every outgoing request and reads rtm.token from config at that
    // moment, so every call carries the bearer header without per-method code. Jackson handles
    // JSON entities, and MultiPartFeature is needed for the form-data body in attach.
    final ClientConfig clientConfig = new ClientConfig().register(JacksonFeature.class)
        .register(JacksonJsonProvider.class)
        .register(MultiPartFeature.class)
        .register((ClientRequestFilter) requestContext -> requestContext.getHeaders()
            .add("Authorization", "Bearer  " + config.get("rtm.token")));

    // The SSL context comes from SslConfigurator's defaults rather than a custom trust store.
    client = ClientBuilder.newBuilder().withConfig(clientConfig).sslContext(SslConfigurator.newInstance()
        .createSSLContext()).build();

    // The server base URL is read through ConfigHelper.getOrThrow at construction, before any
    // request is made.
    target = client.target(ConfigHelper.getOrThrow(config, "rtm.server"));
  }

  /**
   * Fetches TC_PATH/testKey and deserialises the JSON body into clazz. There is no retry: any
   * non-2xx status becomes an IllegalStateException with the body text, and try-with-resources
   * closes the response on both paths.
   */
  public <T> T getRTMTestCase(final String testKey, final Class<T> clazz) {
    final WebTarget target = this.target.path(TC_PATH).path(testKey);

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get()) {
      if (!isResponseStatusCodeSuccess(response)) {
        String body = response.readEntity(String.class);
        throw new IllegalStateException("Failed to get test cases: " + response.getStatus() + " - " + body);
      }

      return response.readEntity(clazz);
    }
  }

  /**
   * Same kind of read against the test-case-execution endpoint, but retried. With maxRetries 3 and
   * a 5000 ms delay, attempts 1 and 2 log to stderr and sleep 5 s each, and attempt 3 throws, so a
   * call that keeps failing waits about 10 s in total. Both non-2xx statuses and
   * ProcessingException count as failed attempts.
   */
  public <T> T getRTMTestCaseExecution(final String testKey, final Class<T> clazz) {
    int maxRetries = 3;
    int retryDelayMillis = 5000;

    for (int attempt = 1; attempt <= maxRetries; attempt++) {
      final WebTarget target = this.target.path(TCE_PATH).path(testKey);

      try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get()) {
        final int status = response.getStatus();
        if (isResponseStatusCodeSuccess(response)) {
          return response.readEntity(clazz);
        }

        String body = response.readEntity(String.class);
        String message = String.format("Attempt %d/%d failed: %d - %s",attempt, maxRetries, status, body);

        // The last attempt throws before the sleep below, so there is never a trailing delay.
        if (attempt == maxRetries) {
          throw new IllegalStateException("Failed to get test cases after retries: " + message);
        }

        System.err.println(message + " → retrying in " + (retryDelayMillis / 1000) + "s...");

      } catch (ProcessingException e) {
        if (attempt == maxRetries) {
          throw new IllegalStateException("Request failed after retries: " + e.getMessage(), e);
        }

        System.err.println("Attempt " + attempt + " failed due to network error: " + e.getMessage());
      }

      // The sleep sits outside the try-with-resources, so the response is already closed while
      // waiting.
      try {
        Thread.sleep(retryDelayMillis);
      } catch (InterruptedException e) {
        // Interruption restores the thread's interrupt flag and leaves the loop early, which lands
        // on the exception below instead of another attempt.
        Thread.currentThread().interrupt();
        break;
      }
    }

    // Reached only through the interrupt break; every other path returns or throws inside the
    // loop.
    throw new IllegalStateException("Unexpected retry loop exit");
  }

  /**
   * Starts a new test execution for the plan by posting an empty JSON object and returns the
   * testKey field of the reply.
   */
  public String createExecution(String testPlanKey) {
    final WebTarget target = this.target.path("/v2/test-execution/execute/").path(testPlanKey);

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).header("X-Proxy-Throttle", false).post(Entity.json("{}"))) {
      if (!isResponseStatusCodeSuccess(response)) {
        String body = response.readEntity(String.class);
        throw new IllegalStateException("Failed to create execution: " + response.getStatus() + " - " + body);
      }
      final JsonNode json = response.readEntity(JsonNode.class);

      return json.get("testKey").asText();
    }
  }

  /**
   * Replaces the execution summary with the given text plus the current local time and day in
   * formatter's pattern. Unlike the other writes, a non-2xx reply is only logged as a warning, so
   * a failed stamp does not stop the caller.
   */
  public void updateExecutionWithStartTime(String testPlanKey, String testPlanSummary) {
    final WebTarget target = this.target.path("/v2/test-execution/").path(testPlanKey);
    String summary = String.format("%s (started at %s)", testPlanSummary, LocalDateTime.now().format(formatter));
    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).header("X-Proxy-Throttle", false).put(Entity.json(Collections.singletonMap("summary", summary)))) {

      if (!isResponseStatusCodeSuccess(response)) {
        String body = response.readEntity(String.class);
        logger.warn("Failed to update execution with start time: " + response.getStatus() +  " - " + body);
      }
    }
  }

  /**
   * Reads the plan's executions and treats the one with the highest issueId as the latest. It then
   * fetches that execution and checks that its testCaseExecutions include testCaseKey. Returns the
   * latest execution's key, or throws when the plan has no executions or the test case is missing
   * from the latest one.
   */
  public String getLatestExecution(String testPlanKey, String testCaseKey) {
    final WebTarget target = this.target.path("/test-plan/").path(testPlanKey);

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).header("X-Proxy-Throttle", false).get()) {
      if (!isResponseStatusCodeSuccess(response)) {
        String body = response.readEntity(String.class);
        throw new IllegalStateException("Failed to get test plan when retrieving latest execution: " + response.getStatus() + " - " + body);
      }
      JsonNode json = response.readEntity(JsonNode.class);
      JsonNode executions = json.get("executions");
      ArrayList<JsonNode> elements = new ArrayList<>();
      executions.forEach(elements::add);
      // Sorts descending by issueId: ids 10, 42 and 7 become 42, 10, 7, so index 0 holds 42.
      // path() yields a missing node for an absent issueId and asInt turns it into 0, so such
      // entries sort last.
      elements.sort(Comparator.comparingInt((JsonNode n) -> n.path("issueId").asInt()).reversed());

      // Checked after the sort, which does nothing on an empty list.
      if (elements.isEmpty()) {
        throw new IllegalStateException("No test execution was created for the test plan " + testPlanKey + " yet, please create one!");
      } else {
          String latestExecutionKey = elements.get(0).get("testKey").asText();
          final WebTarget target_latest_execution = this.target.path("/v2/test-execution/").path(latestExecutionKey);
          try (final Response response_latest_execution = target_latest_execution.request(MediaType.APPLICATION_JSON_TYPE)
              .header("X-Proxy-Throttle", false)
              .get()) {
              if (!isResponseStatusCodeSuccess(response_latest_execution)) {
                  String body = response_latest_execution.readEntity(String.class);
                  throw new IllegalStateException("Failed to get latest execution details: " + response_latest_execution.getStatus() + " - " + body);
                }

              json = response_latest_execution.readEntity(JsonNode.class);
              JsonNode testCaseExecutions = json.get("testCaseExecutions");
              ArrayList<JsonNode> testCaseExecutionsList = new ArrayList<>();
              testCaseExecutions.forEach(testCaseExecutionsList::add);
              // Only presence matters here; the matching node is used for the null check and is
              // not returned.
              JsonNode testCaseExecution = testCaseExecutionsList.stream()
                      .filter(execution -> execution.get("testKey").asText().equals(testCaseKey))
                      .findAny()
                      .orElse(null);

              if (testCaseExecution == null) {
                throw new IllegalStateException("Latest test execution created for test plan "+ testPlanKey + " does not include the test case " + testCaseKey
                    + ". Please, create a new test execution that includes this test case!");
              }
              return latestExecutionKey;
            }
        }
    }
  }

  /**
   * Sets the overall status of a test-case execution with a PUT whose body is ExecutionStatus, an
   * object with a single name field.
   */
  public void transitionExecutionStatus(final String executionKey, final String status) {
    final WebTarget target = this.target.path(TCE_PATH).path(executionKey);

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).put(Entity.json(new ExecutionStatus(status)))) {
      if (!isResponseStatusCodeSuccess(response)) {
        throw new IllegalStateException("Failed to transition execution status: " + response.getStatus() + " - " + response.readEntity(String.class));
      }
    }
  }

  /**
   * Per-step variant: the step number becomes a path segment, so step 3 targets .../step/3/status
   * with the same name body.
   */
  public void transitionStepStatus(String executionKey, Long step, String status) {
    WebTarget target = this.target
        .path(TCE_PATH)
        .path(executionKey)
        .path("/step/").path(String.valueOf(step))
        .path("/status");

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).put(Entity.json(new ExecutionStatus(status)))) {
      if (!isResponseStatusCodeSuccess(response)) {
        throw new IllegalStateException("Failed to transition execution status: " + response.getStatus() + " - " + response.readEntity(String.class));
      }
    }
  }

  /**
   * Any 2xx counts as success: 200, 201 and 204 pass, while 199 and 300 do not, so redirects are
   * treated as failures.
   */
  private boolean isResponseStatusCodeSuccess(Response response) {
    return response.getStatus() >= 200 && response.getStatus() < 300;
  }

  /**
   * Applies one status to every step of the execution in a single PUT to .../steps/status.
   */
  public void bulkTransitionStepStatus(String executionKey, String status) {
    WebTarget target = this.target
        .path(TCE_PATH)
        .path(executionKey)
        .path("/steps/status");

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).put(Entity.json(new ExecutionStatus(status)))) {
      if (!isResponseStatusCodeSuccess(response)) {
        throw new IllegalStateException("Failed to transition execution status: " + response.getStatus() + " - " + response.readEntity(String.class));
      }
    }
  }

  /**
   * Request body for the status endpoints. Jackson serialises the public field, so new
   * ExecutionStatus("PASS") becomes {"name":"PASS"}.
   */
  private static class ExecutionStatus {

    public String name;

    public ExecutionStatus(String result) {
      name = result;
    }
  }

  /**
   * Writes a step's result text with a PUT to .../step/N/result, sending StepComment as the body.
   * Failures reuse the status-transition error message.
   */
  public void addComment(String executionKey, long step, String comment) {
    WebTarget target = this.target.path(TCE_PATH).path(executionKey).path("/step/").path(String.valueOf(step)).path("/result");

    try (final Response response = target.request(MediaType.APPLICATION_JSON_TYPE).put(Entity.json(new StepComment(comment)))) {
      if (!isResponseStatusCodeSuccess(response)) {
        throw new IllegalStateException("Failed to transition execution status: " + response.getStatus() + " - " + response.readEntity(String.class));
      }
    }
  }

  /**
   * Serialised by Jackson to an object with one text field.
   */
  private static class StepComment {

    public String text;

    public StepComment(String text) {
      this.text = text;
    }
  }

  /**
   * Uploads one file to a step as multipart/form-data with a single part named file. The part's
   * filename joins name and fileExtension, so screenshot and png give screenshot.png, and the
   * stream is sent as its body under mediaType.
   */
  public void attach(String executionKey, long step, InputStream stream, MediaType mediaType, String name, String fileExtension) {
    final WebTarget target = this.target.path(TCE_PATH).path(executionKey).path("/attachment/step/").path(String.valueOf(step));
    final FormDataMultiPart multipart = new FormDataMultiPart();
    final String filename = name + "." + fileExtension;
    final FormDataBodyPart filePart = new FormDataBodyPart(
        FormDataContentDisposition
            .name("file")
            .fileName(filename)
            .build(),
        stream,
        mediaType);

    multipart.bodyPart(filePart);

    // The entity's media type is taken from the multipart object itself.
    Response response = target.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.entity(multipart, multipart.getMediaType()));

    if (!isResponseStatusCodeSuccess(response)) {
      String body = response.readEntity(String.class);
      throw new IllegalStateException("Failed to attach file: " + response.getStatus() + " - " + body);
    }

    // Closed explicitly because this response is not in try-with-resources; the multipart is
    // closed after the upload has been sent.
    response.close();

    try {
      multipart.close();
    } catch (IOException e) {
      throw new IllegalStateException("Failed to close multipart stream", e.getCause());
    }

  }
}
