/*
 * A Jersey HTTP client for a Jira server's REST API: fetching issues, applying workflow
 * transitions, deleting attachments and looking up custom field ids. Every request passes through
 * a filter that adds a session cookie. getAuthCookie logs in lazily on the first request and
 * caches the JSESSIONID. invoke wraps each call in RetryUtils and, on a 401, logs in again and
 * repeats the same Invocation, which runs the filter again with the new cookie. Custom field ids
 * are read once and cached in customFieldType.
 */
package dev.selviren.integrations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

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
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

public class JiraClient {

    private static final Logger LOG = TestSpecificLogger.getLogger(JiraClient.class);

    private static final String ISSUE_DETAIL_URL_TEMPLATE = "rest/api/2/issue/%s";
    private static final String ISSUE_TRANSITIONS_URL_TEMPLATE = "rest/api/2/issue/%s/transitions";
    private static final String FIELD_TYPES_URL_TEMPLATE = "rest/api/2/field";
    public static final String ATTACHMENT_URL_TEMPLATE = "rest/api/2/attachment/%s";
    public static final String TRANSITIONS_DELIMITER = ",";
    public static final int MAX_RETRIES = 3;
    public static final int MAX_RETRIES_CHECK_STATUS = 10;
    public static final Duration RETRY_INTERVAL_CHECK_STATUS = Duration.ofSeconds(30);
    public static final String PUMPO_ATTACHMENT_PREFIX = "pn5::attachment::";

    public static final Duration RETRY_INTERVAL = Duration.ofSeconds(30);
    private final Client client;
    private final WebTarget target;
    private Map<String, FieldType> customFieldType;
    private final Config config;

    /**
     * Holds the cookie as "JSESSIONID=value". It is null until the first login and replaced by
     * each later login.
     */
    private String sessionCookieRef = null;

    public JiraClient(Config config) {
        this.config = config;

        // The filter runs on every request from this client, so the first request triggers the
        // login through getAuthCookie.
        final ClientConfig clientConfig = new ClientConfig()
                .register(JacksonFeature.class)
                .register(JacksonJsonProvider.class)
                .register(MultiPartFeature.class)
                .register((ClientRequestFilter) requestContext ->
                {
                    requestContext.getHeaders().add("Cookie", getAuthCookie());
                    // Sent on every request alongside the cookie; the token header value is fixed.
                    requestContext.getHeaders().add("X-Atlassian-Token", "no-check");
                });
        if (Boolean.parseBoolean(config.get("jira.log.enable"))) {
            // The payload logging limit is 1048576 bytes, that is 1024 × 1024, so entity bodies up
            // to 1 MiB are logged.
            clientConfig.register(new LoggingFeature(
                    LogManager.getLogManager().getLogger("JiraClientLogger"),
                    Level.INFO,
                    LoggingFeature.Verbosity.PAYLOAD_ANY,
                    1048576));
        }
        ClientBuilder clientBuilder = ClientBuilder
                .newBuilder()
                .withConfig(clientConfig)
                .sslContext(SslConfigurator.newInstance().createSSLContext());
        String path = config.get("jira.truststore.path");
        String password = config.get("jira.truststore.password");
        try {
            // A truststore is loaded only when a path is configured. A missing password becomes an
            // empty one, so password.toCharArray() never sees null.
            if (path != null) {
                password = password != null ? password : "";
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream inputStream;
                // A file on disk takes precedence over a classpath resource with the same path.
                if (Files.exists(Paths.get(path))) {
                    inputStream = new FileInputStream(path);
                } else {
                    inputStream = getClass().getClassLoader().getResourceAsStream(path);
                }
                trustStore.load(inputStream, password.toCharArray());
                clientBuilder.trustStore(trustStore);
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            // Load failures are only logged, and the client is still built without the custom
            // truststore.
            LOG.warn("Failed to load custom truststore in the JIRA client", e);
        }
        client = clientBuilder.build();
        // The base target for every relative path used below; getUrl reads the same key again.
        target = client.target(ConfigHelper.getOrThrow(config, "jira.server"));
    }

    public WebTarget target() {
        return target;
    }

    public Ticket fetchJiraTicketByKey(String keyOrId) {
        return fetchJiraTicketByKey(keyOrId, Ticket.class);
    }

    /**
     * Splits transitionsName on commas and tries each name in order. Names are not trimmed, so "A,
     * B" looks for " B". The stream is lazy, so it stops at the first name whose POST returns 204
     * and returns true. It returns false when no name resolves to an id or every attempt fails.
     */
    public boolean transitionIssue(String testCaseKey, String transitionsName) {
        LOG.trace("Trying to transition an issue {} using transition {}", testCaseKey, transitionsName);
        return Arrays.stream(transitionsName.split(TRANSITIONS_DELIMITER))
                .map(transition -> getTransitionId(testCaseKey, transition)
                        .map(transitionId -> {
                            // Each resolved transition gets up to 10 POSTs. A 30 s sleep follows
                            // every non-204 reply, including the last, so a name that keeps
                            // failing blocks about 10 × 30 s = 300 s before the next name is
                            // tried.
                            int attempts = 0;
                            Response response = null;

                            while (attempts < MAX_RETRIES_CHECK_STATUS) {
                                try {
                                    String url = String.format(ISSUE_TRANSITIONS_URL_TEMPLATE, testCaseKey);
                                    LOG.trace("POSTing to URL: {}", url);
                                    response = invoke(target.path(url)
                                            .request()
                                            .buildPost(Entity.json(new TransitionIssue(new Transition(transitionId)))));

                                    LOG.trace("Got response, status code: {}", response.getStatus());
                                    LOG.trace("Response: {}", response);

                                    if (response.getStatus() == 204) {
                                        LOG.trace("Transition issue {} using transition {} was successful", testCaseKey, transitionsName);
                                        return true;
                                    }
                                    LOG.trace("Transition for issue {} using transition {} failed with status: {}. Retrying...", testCaseKey, transitionsName, response.getStatus());
                                    Thread.sleep(RETRY_INTERVAL_CHECK_STATUS.toMillis());
                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag and gives up on this transition,
                                    // which yields false for it.
                                    Thread.currentThread().interrupt();
                                    break;
                                } finally {
                                    // Closes each response, including the one from the successful
                                    // attempt, before the loop moves on or returns. attempts is
                                    // counted here so it advances even after an exception.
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
     * Asks for the issue's currently available transitions and matches transitionName exactly and
     * case-sensitively against their names. It returns the id of the first match, and empty when
     * there is no match or no transitions array.
     */
    public Optional<String> getTransitionId(String testCaseKey, String transitionName) {
        try (Response response = invoke(target.path(String.format(ISSUE_TRANSITIONS_URL_TEMPLATE, testCaseKey))
                .queryParam("expand", "transitions.fields")
                .request()
                .buildGet())) {

            Transitions transitions = response.readEntity(Transitions.class);
            if (transitions.transitions != null) {
                return Arrays.stream(transitions.transitions)
                        .filter(t -> transitionName.equals(t.name))
                        .map(t -> t.id)
                        .findFirst();
            }
            return Optional.empty();
        }
    }

    /**
     * A 401 has already been handled by invoke through a re-login, so statuses here come from the
     * retried call. The 404 message prefix is matched by EnableIfTicketPresentCondition, so
     * changing its wording breaks that check.
     */
    public <T> T fetchJiraTicketByKey(String key, Class<T> clazz) {
        try (Response response = invoke(target.path(String.format(ISSUE_DETAIL_URL_TEMPLATE, key)).request().buildGet())) {
            switch (response.getStatus()) {
                case 200:
                    return response.readEntity(clazz);
                case 404:
                    throw new IllegalStateException(String.format("Cannot fetch Jira ticket by key [%s]. " +
                            "Things you should check: 1) that ticket exists, 2) that you have rights to view it and 3) " +
                            "that you correctly configured credentials for Jira Client", key));
                default:
                    throw new IllegalStateException(String.format("Jira server returned unexpected status code: %s",
                            response.getStatus()));
            }
        }
    }

    /**
     * Same status handling as fetchJiraTicketByKey, with the id rendered through toString in the
     * issue path.
     */
    public <T> T fetchJiraTicketById(Integer id, Class<T> clazz) {
        try (Response response = invoke(target.path(String.format(ISSUE_DETAIL_URL_TEMPLATE, id.toString()))
                .request()
                .buildGet())) {
            switch (response.getStatus()) {
                case 200:
                    return response.readEntity(clazz);
                case 404:
                    throw new IllegalStateException(String.format("Cannot fetch Jira ticket by id [%s]. " +
                            "Things you should check: 1) that ticket exists, 2) that you have rights to view it and 3) " +
                            "that you correctly configured credentials for Jira Client", id));
                default:
                    throw new IllegalStateException(String.format("Jira server returned unexpected status code: %s",
                            response.getStatus()));
            }
        }
    }

    /**
     * path is taken as given, relative to the configured server. Any response body with 200 is
     * deserialised into type.
     */
    public <T> T fetchJiraTicketsByPath(String path, Class<T> type) {
        try (Response response = invoke(target.path(path).request().buildGet())) {
            switch (response.getStatus()) {
                case 200:
                    return response.readEntity(type);
                case 404:
                    throw new IllegalStateException(String.format("Got a 404 response when fetching JIRA tickets on following path: %s", path));
                default:
                    throw new IllegalStateException(String.format("Jira server returned unexpected status code: %s",
                            response.getStatus()));
            }
        }
    }

    /**
     * Returns the body of the /browse page as text whatever the status code, since no status check
     * is made.
     */
    public String getIssueAsUser(String testPlanKey){
        try (Response response = invoke(target.path("/browse/" + testPlanKey)
                .request()
                .buildGet())) {
            return response.readEntity(String.class);
        }
    }

    public String getUrl(){
        return ConfigHelper.getOrThrow(config, "jira.server");
    }

    /**
     * Synchronized with authenticate so concurrent first requests log in once and all see the same
     * cookie.
     */
    public synchronized String getAuthCookie() {
        if (sessionCookieRef == null) {
            authenticate();
        }
        return sessionCookieRef;
    }

    /**
     * Any failure here, including a missing config key, a non-200 reply or a missing JSESSIONID,
     * is rethrown as a RuntimeException wrapping the cause.
     */
    private synchronized void authenticate() {
        try {
            String username = ConfigHelper.getOrThrow(config, "jira.username");
            String password = ConfigHelper.getOrThrow(config, "jira.password");
            String loginBody = JsonNodeFactory.instance.objectNode()
                    .put("username", username)
                    .put("password", password)
                    .toString();

            // Use a fresh client without the Cookie filter
            ClientConfig plainClientConfig = new ClientConfig()
                    .register(JacksonFeature.class)
                    .register(JacksonJsonProvider.class);

            try (Client authClient = ClientBuilder.newBuilder().withConfig(plainClientConfig).sslContext(client.getSslContext()).build()) {
                WebTarget authTarget = authClient.target(ConfigHelper.getOrThrow(config, "jira.server"));

                if (authTarget != null) {
                    Response response = authTarget.path("/rest/auth/1/session")
                            .request()
                            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                            .buildPost(Entity.json(loginBody))
                            .invoke();

                    if (response.getStatus() != 200) {
                        LOG.error("Failed to authenticate with JIRA: HTTP {}", response.getStatus());
                        throw new IllegalStateException("Failed to authenticate with JIRA: HTTP " + response.getStatus());
                    }
                    List<Object> setCookieHeaders = response.getHeaders().get(HttpHeaders.SET_COOKIE);
                    if (setCookieHeaders != null) {
                        for (Object headerObj : setCookieHeaders) {
                            String cookieValue = headerObj.toString();
                            if (cookieValue.startsWith("JSESSIONID")) {
                                // Keeps only the part before the first semicolon. For example,
                                // "JSESSIONID=ab12; Path=/; HttpOnly" gives "JSESSIONID=ab12",
                                // which the filter sends as the Cookie header.
                                String jsessionId = cookieValue.split(";")[0]; // JSESSIONID=value
                                this.sessionCookieRef = jsessionId;
                                LOG.info("Authenticated with new JSESSIONID");
                                break;
                            }
                        }
                    }

                    if (sessionCookieRef == null) {
                        LOG.error("JSESSIONID not found in Set-Cookie headers");
                        throw new IllegalStateException("Failed to extract JSESSIONID from authentication response");
                    }

                    response.close();
                }
            }
        } catch (Throwable t) {
            LOG.error("Error occurred while logging in to Jira");
            throw new RuntimeException("Error occurred while logging in to Jira", t);
        }
    }

    /**
     * Default path for every request: up to MAX_RETRIES tries spaced RETRY_INTERVAL apart, through
     * RetryUtils.
     */
    private Response invoke(Invocation invocation) {
        return invoke(MAX_RETRIES, RETRY_INTERVAL, invocation);
    }

    private Response invoke(int maxTries, Duration retryInterval, Invocation invocation) {
        Response response = RetryUtils.invokeWithRetry(maxTries, retryInterval, invocation);
        // A 401 leads to one fresh login and a second retry round with the same Invocation.
        // Because the filter runs again on that invoke, the new cookie is sent. A second 401 is
        // returned to the caller as it is.
        if (response.getStatus() == 401) {
            response.close();
            authenticate();
            return RetryUtils.invokeWithRetry(maxTries, retryInterval, invocation);
        } else {
            return response;
        }
    }

    /**
     * Only 204 counts as success; 404 and every other status throw IllegalStateException.
     */
    public void removeAttachment(String id) {
        LOG.info("Removing attachment with id: {}", id);
        String path = String.format(ATTACHMENT_URL_TEMPLATE, id);
        try (Response response = invoke(target.path(path).request().buildDelete())) {
            switch (response.getStatus()) {
                case 204:
                    break; // successfully removed
                case 404:
                    throw new IllegalStateException(String.format("Cannot delete attachment, got a 404 response on following path: %s", path));
                default:
                    throw new IllegalStateException(String.format("Jira server returned unexpected status code: %s", response.getStatus()));

            }
        }
    }

    /**
     * Deletes only the ticket's attachments whose author name equals the configured jira.username
     * and whose filename starts with PUMPO_ATTACHMENT_PREFIX. Others are left alone. Each deletion
     * is a separate DELETE through removeAttachment.
     */
    public void removePumpoAttachments(String jiraKey) {
        FieldsTicket fieldsTicket = fetchJiraTicketByKey(jiraKey, FieldsTicket.class);
        for (Attachment attachment : fieldsTicket.fields.attachment) {
            if (attachment.author.name.equals(config.get("jira.username"))
                    && attachment.filename.startsWith(PUMPO_ATTACHMENT_PREFIX)) {
                removeAttachment(attachment.id);
            }
        }
    }

    private Map<String, FieldType> getCustomFields() {
        // Retrying happens here, through RetryUtils.retry on its network exception set. The inner
        // invoke gets one try with no delay, though a 401 still leads to a re-login.
        FieldType[] fields = RetryUtils.retry(MAX_RETRIES, RETRY_INTERVAL, () -> {
            try (Response response = invoke(1, Duration.ofSeconds(0), target.path(FIELD_TYPES_URL_TEMPLATE).request().buildGet())) {
                return response.readEntity(FieldType[].class);
            }
        }, RetryUtils.NETWORK_EXCEPTIONS);
        // Fields without a custom schema key are dropped. When two fields share a key, the first
        // in the response wins.
        return Arrays.stream(fields)
                .filter(f -> f.customTypeKey != null)
                .collect(Collectors.toMap(f -> f.customTypeKey, f -> f, (f1, f2) -> f1));
    }

    /**
     * Loads the field list on first use and keeps it for the life of the client. If loading fails,
     * an empty map is cached, so every later lookup returns null without another request.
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
        final FieldType fieldType = customFieldType.get(schemaTypeKey);
        if (fieldType != null) {
            return fieldType.id;
        }
        return null;
    }

    /**
     * Response shape of the transitions endpoint. Only id and name of each entry are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Transitions {
        public Transition[] transitions;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Transition {
        public String id;
        public String name;

        /**
         * Jackson needs this constructor to create instances while reading the transitions
         * response.
         */
        public Transition() {
            // a no-args constructor is needed in order for deserialization to kick in
        }

        public Transition(String id) {
            this.id = id;
        }
    }

    private static class Update {

    }

    /**
     * Request body for the transition POST. Only transition.id is set by transitionIssue.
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
         * Jackson calls this setter for the "schema" property, so customTypeKey comes from
         * schema.custom. For example, {"id":"cf1","schema":{"custom":"x"}} yields id "cf1" with
         * key "x", and a schema without "custom" leaves the key null.
         */
        public void setSchema(JsonNode schema) {
            JsonNode custom = schema.get("custom");
            if (custom != null) {
                this.customTypeKey = custom.asText();
            }
        }
    }

    /**
     * Minimal issue shape used by removePumpoAttachments; unknown JSON properties are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class FieldsTicket {
        public Fields fields;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Fields {
        public Attachment[] attachment;
    }

    /**
     * Of these fields, removePumpoAttachments reads only id, filename and author.name.
     */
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
