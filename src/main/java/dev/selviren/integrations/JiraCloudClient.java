/*
 * Wraps a Jersey REST client aimed at the Jira Cloud server named in the config, and offers
 * operations to read issues, move them through workflow transitions, delete attachments and
 * resolve custom field ids. Every request goes through the private invoke methods, which hand the
 * built Invocation to RetryUtils with a try count and an interval. A transition is first looked up
 * by name with a GET, and its id is then POSTed. Attachment cleanup first fetches the issue, then
 * deletes matching attachments one request at a time. The custom field map is fetched on first use
 * and kept in an instance field for later lookups.
 */
package dev.selviren.integrations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.Logger;
import dev.selviren.core.util.RetryUtils;
import dev.selviren.logging.TestSpecificLogger;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.stream.Collectors;

import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class JiraCloudClient {

    private static final Logger LOG = TestSpecificLogger.getLogger(JiraCloudClient.class);
    private static final String ISSUE_DETAIL_URL_TEMPLATE = "rest/api/3/issue/%s";
    private static final String ISSUE_TRANSITIONS_URL_TEMPLATE = "rest/api/2/issue/%s/transitions";
    private static final String FIELD_TYPES_URL_TEMPLATE = "rest/api/2/field";
    public static final String ATTACHMENT_URL_TEMPLATE = "rest/api/2/attachment/%s";
    public static final String TRANSITIONS_DELIMITER = ",";
    /**
     * Number of tries handed to RetryUtils for each ordinary request, with RETRY_INTERVAL between
     * them.
     */
    public static final int MAX_RETRIES = 3;
    /**
     * Bounds the POST loop in transitionIssue. With a 30 second sleep after each failed attempt,
     * one transition name can take about five minutes before it gives up.
     */
    public static final int MAX_RETRIES_CHECK_STATUS = 10;
    public static final Duration RETRY_INTERVAL_CHECK_STATUS = Duration.ofSeconds(30L);
    /**
     * removePumpoAttachments deletes only attachments whose filename starts with this prefix.
     */
    public static final String PUMPO_ATTACHMENT_PREFIX = "pn5::attachment::";
    public static final Duration RETRY_INTERVAL = Duration.ofSeconds(30L);

    private final Client client;
    private final WebTarget target;
    /**
     * Filled lazily by getCustomFieldId. It stays null until the first lookup, then holds either
     * the fetched fields or an empty map after a failure.
     */
    private Map<String, FieldType> customFieldType;
    private final Config config;

    public JiraCloudClient(Config config) {
        this.config = config;
        // The request filter below captures the token, so it stays fixed for the life of this
        // client.
        String apiToken = ConfigHelper.getOrThrow(config, "jira.cloud.token");
        ClientConfig clientConfig = new ClientConfig()
                .register(JacksonFeature.class)
                .register(JacksonJsonProvider.class)
                .register(MultiPartFeature.class)
                .register((ClientRequestFilter) requestContext -> {
                    // Added to every request this client sends, so callers of target() get the
                    // same credentials and header without setting them.
                    requestContext.getHeaders().add("Authorization", "Bearer " + apiToken);
                    requestContext.getHeaders().add("X-Atlassian-Token", "no-check");
                });

        // Boolean.parseBoolean yields false for a missing key or for any value other than true (in
        // any case), so payload logging stays off unless enabled. Bodies up to 1048576 bytes are
        // written at INFO to the named JUL logger.
        if (Boolean.parseBoolean(config.get("jira.log.enable"))) {
            clientConfig.register(new LoggingFeature(LogManager.getLogManager().getLogger("JiraClientLogger"),
                    Level.INFO, LoggingFeature.Verbosity.PAYLOAD_ANY, 1048576));
        }

        ClientBuilder clientBuilder = ClientBuilder.newBuilder()
                .withConfig(clientConfig)
                .sslContext(SslConfigurator.newInstance().createSSLContext());

        this.client = clientBuilder.build();
        // Every request path below is resolved relative to this base.
        this.target = client.target(ConfigHelper.getOrThrow(config, "jira.cloud.server"));
    }

    /**
     * Exposes the shared base target so other code can send requests with the same filters and
     * headers.
     */
    public WebTarget target() {
        return target;
    }

    /**
     * Splits the names on commas and tries them in order, returning true as soon as one succeeds.
     * The stream is lazy, so names after a success are never looked up. Names are not trimmed, so
     * "Done, Closed" searches for " Closed" with a leading space. A name with no matching
     * transition counts as false.
     */
    public boolean transitionIssue(final String testCaseKey, final String transitionsName) {
        LOG.trace("Trying to transition an issue {} using transition {}", testCaseKey, transitionsName);
        return Arrays
                .stream(transitionsName.split(TRANSITIONS_DELIMITER))
                .map(t -> getTransitionId(testCaseKey, t)
                        .map(transitionId -> {
                            int attempts = 0;
                            Response response = null;
                            // Each attempt sends its POST through invoke, so that method's own
                            // retries run inside each of these ten outer attempts.
                            while (attempts < MAX_RETRIES_CHECK_STATUS) {
                                try {
                                    String url = String.format(ISSUE_TRANSITIONS_URL_TEMPLATE, testCaseKey);
                                    LOG.trace("POSTing to URL: {}", url);
                                    response = invoke(target.path(url).request().buildPost(Entity.json(new TransitionIssue(new Transition(transitionId)))));
                                    LOG.trace("Got response, status code: {}", response.getStatus());
                                    LOG.trace("Response: {}", response);
                                    // Only 204 and 202 count as success. Any other status,
                                    // including other 2xx codes, waits and retries.
                                    if (response.getStatus() == 204 || response.getStatus() == 202) {
                                        LOG.trace("Transition issue {} using transition {} was successful", testCaseKey, transitionsName);
                                        return true;
                                    }
                                    LOG.trace("Transition for issue {} using transition {} failed with status: {}. Retrying...",
                                            testCaseKey, transitionsName, response.getStatus());
                                    Thread.sleep(RETRY_INTERVAL_CHECK_STATUS.toMillis());
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    break;
                                } finally {
                                    // Closes the response of every attempt, the successful one
                                    // included, before the attempt is counted.
                                    if (response != null) {
                                        response.close();
                                    }
                                    attempts++;
                                }
                            }
                            return false;
                        })
                        .orElse(false))
                .filter(r -> r)
                .findFirst()
                .orElse(false);
    }

    /**
     * Fetches the issue's available transitions and returns the id of the first one whose name
     * equals transitionName exactly, case included. The result is empty when none matches or the
     * response has no transitions array.
     */
    public Optional<String> getTransitionId(String testCaseKey, String transitionName) {
        try (Response response = invoke(target.path(String.format(ISSUE_TRANSITIONS_URL_TEMPLATE, testCaseKey))
                .queryParam("expand", "transitions.fields")
                .request()
                .buildGet())) {
            // The body is read while the try-with-resources still holds the response open.
            Transition[] transitions = response.readEntity(Transitions.class).transitions;
            if (transitions != null) {
                return Arrays.stream(transitions)
                        .filter(t -> transitionName.equals(t.name))
                        .map(t -> t.id)
                        .findFirst();
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Reads the issue from the version 3 endpoint into the caller's type. Status 200 or 202
     * returns the body; 404 and any other status throw IllegalStateException.
     */
    public <T> T fetchJiraTicketByKey(String key, Class<T> clazz) {
        try (Response response = invoke(target.path(String.format(ISSUE_DETAIL_URL_TEMPLATE, key)).request().buildGet())) {
            switch (response.getStatus()) {
                case 200:
                case 202:
                    return response.readEntity(clazz);
                case 404:
                    throw new IllegalStateException(String.format("Cannot fetch Jira ticket by key [%s]. Things you should check: 1) that ticket exists, 2) that you have rights to view it and 3) that you correctly configured credentials for Jira Client", key));
                default:
                    throw new IllegalStateException(String.format("Jira server returned unexpected status code: %s", response.getStatus()));
            }
        }
    }

    /**
     * Reads the server address from the config on each call.
     */
    public String getUrl() {
        return ConfigHelper.getOrThrow(config, "jira.cloud.server");
    }

    private Response invoke(Invocation invocation) {
        return invoke(MAX_RETRIES, RETRY_INTERVAL, invocation);
    }

    /**
     * Every request in this class passes through here. The try count and wait apply to
     * RetryUtils.invokeWithRetry.
     */
    private Response invoke(int maxTries, Duration retryInterval, Invocation invocation) {
        return RetryUtils.invokeWithRetry(maxTries, retryInterval, invocation);
    }

    /**
     * Deletes one attachment by id. Status 202 or 204 returns normally; 404 and any other status
     * throw IllegalStateException, so a caller looping over attachments stops at the first
     * failure.
     */
    public void removeAttachment(String id) {
        LOG.info("Removing attachment with id: {}", id);
        String path = String.format(ATTACHMENT_URL_TEMPLATE, id);
        try (Response response = invoke(target.path(path).request().buildDelete())) {
            switch (response.getStatus()) {
                case 202:
                case 204:
                    break;
                case 404:
                    throw new IllegalStateException(String.format("Cannot delete attachment, got a 404 response on following path: %s", path));
                default:
                    throw new IllegalStateException(String.format("Jira server returned unexpected status code: %s", response.getStatus()));
            }
        }
    }

    /**
     * Deletes only attachments that were uploaded under the configured jira.cloud.username and
     * whose filename starts with PUMPO_ATTACHMENT_PREFIX; both conditions must hold. Each deletion
     * is a separate request, in the order the issue lists the attachments.
     */
    public void removePumpoAttachments(String jiraKey) {
        FieldsTicket fieldsTicket = fetchJiraTicketByKey(jiraKey, FieldsTicket.class);
        Attachment[] attachments = fieldsTicket.fields.attachment;
        for (Attachment attachment : attachments) {
            if (attachment.author.name.equals(config.get("jira.cloud.username")) && attachment.filename.startsWith(PUMPO_ATTACHMENT_PREFIX)) {
                removeAttachment(attachment.id);
            }
        }
    }

    private Map<String, FieldType> getCustomFields() {
        // The inner invoke gets one try and no wait, so retries happen only in this outer
        // RetryUtils.retry. That call is given RetryUtils.NETWORK_EXCEPTIONS as the exceptions to
        // retry on.
        FieldType[] fields = RetryUtils.retry(MAX_RETRIES, RETRY_INTERVAL, () -> {
            try (Response response = invoke(1, Duration.ofSeconds(0L),
                    target.path(FIELD_TYPES_URL_TEMPLATE)
                            .request().buildGet())) {
                return response.readEntity(FieldType[].class);
            }
        }, RetryUtils.NETWORK_EXCEPTIONS);
        // Keys the map by schema custom type and drops fields without one. When two fields share a
        // key, the first listed wins: ids customfield_1 and then customfield_2, both of type X,
        // leave X mapped to customfield_1.
        return Arrays.stream(fields)
                .filter(fieldType -> fieldType.customTypeKey != null)
                .collect(Collectors.toMap(
                        fieldType -> fieldType.customTypeKey,
                        fieldType -> fieldType,
                        (left, right) -> left)
                );
    }

    /**
     * Returns the id of the field whose schema custom type equals schemaTypeKey, or null when none
     * does.
     */
    public String getCustomFieldId(String schemaTypeKey) {
        if (customFieldType == null) {
            try {
                customFieldType = getCustomFields();
            } catch (Exception e) {
                LOG.error("Failed getting custom fields from Jira:", e);
                customFieldType = new HashMap<>();
            }
        }
        FieldType fieldType = customFieldType.get(schemaTypeKey);
        if (fieldType != null) {
            return fieldType.id;
        }
        return null;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Transitions {
        public Transition[] transitions;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Transition {
        public String id;
        public String name;

        /**
         * The no-arg constructor lets Jackson build instances when it reads the transitions
         * response.
         */
        public Transition() {
        }

        public Transition(String id) {
            this.id = id;
        }
    }

    /**
     * Becomes the update member of the POST body. It has no fields, and TransitionIssue never sets
     * it.
     */
    private static class Update {
    }

    /**
     * Request body for the transition POST; only the transition id is set.
     */
    private static class TransitionIssue {
        public Transition transition;
        public Update update;

        public TransitionIssue() {
        }

        public TransitionIssue(Transition transition) {
            this.transition = transition;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class FieldType {
        public String id;
        public String customTypeKey;

        /**
         * Jackson calls this setter for the schema property and keeps only its custom member, as
         * text. Fields whose schema lacks custom keep a null key, and getCustomFields drops them.
         */
        public void setSchema(JsonNode schema) {
            JsonNode custom = schema.get("custom");
            if (custom != null) {
                this.customTypeKey = custom.asText();
            }
        }
    }

    /**
     * Wraps the issue's fields object, of which only the attachment array is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class FieldsTicket {
        public Fields fields;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Fields {
        public Attachment[] attachment;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Attachment {
        public String self;
        public String id;
        public String filename;
        public Author author;
        public String created;
        public int size;
        public String mimeType;
        public String content;
        public String thumbnail;
    }

    /**
     * Only name is used, compared against jira.cloud.username when choosing attachments to delete.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Author {
        public String self;
        public String name;
        public String key;
        public String emailAddress;
        public String displayName;
        public boolean active;
        public String timeZone;
    }
}
