package dev.selviren.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.stubs.IssueTrackerStub;
import dev.selviren.stubs.KeyVaultStub;

import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.jupiter.api.extension.RegisterExtension;

class IntegrationsTest {

    /** Starts a fresh issue-tracker stand-in per class and points the config (system properties) at it. */
    static class IssueTracker implements BeforeAllCallback, AfterAllCallback, ParameterResolver {
        /**
         * Static so tests can read the stub's recorded data. Each nested class that registers this
         * extension gets a new stub in beforeAll.
         */
        static IssueTrackerStub stub;
        /**
         * Every client's base URL points at the same stub.
         */
        static final String[] URL_KEYS = {"jira.server", "jira.cloud.server", "rtm.server", "xray.base.url",
                "xray.jira.base.url", "relay.que.reporting.url"};
        /**
         * Flat key and value pairs walked two at a time, so the length must stay even. The bad.*
         * keys give the prefixed views in the failure tests a wrong secret and password.
         */
        static final String[] KEYS = {"jira.username", "tester", "jira.password", "secret",
                "jira.cloud.username", "cloud-bot", "jira.cloud.token", "cloud-token", "rtm.token", "rtm-token",
                "xray.api.suffix", "/api/v2", "xray.client.id", "xray-id", "xray.client.secret", "xray-secret",
                "xray.jira.api.suffix", "/rest/api/3", "xray.jira.username", "cloud-bot", "xray.jira.token", "cloud-token",
                "xray.que.reporting.url", "", "xray.que.reporting.path", "/que/report", "bad.client.secret", "wrong", "bad.jira.password", "wrong"};

        @Override
        public void beforeAll(ExtensionContext context) throws IOException {
            stub = IssueTrackerStub.start(0);
            for (String key : URL_KEYS) {
                System.setProperty(key, stub.url());
            }
            for (int i = 0; i < KEYS.length; i += 2) {
                System.setProperty(KEYS[i], KEYS[i + 1]);
            }
        }

        @Override
        public void afterAll(ExtensionContext context) {
            // Clears exactly the keys set in beforeAll. Unconfigured depends on none of them being
            // left.
            stub.stop();
            for (String key : URL_KEYS) {
                System.clearProperty(key);
            }
            for (int i = 0; i < KEYS.length; i += 2) {
                System.clearProperty(KEYS[i]);
            }
        }

        @Override
        public boolean supportsParameter(ParameterContext p, ExtensionContext c) {
            // ExtensionContext is also handed out, for tests that evaluate the condition
            // themselves.
            return List.of(JiraClient.class, JiraCloudClient.class, RtmClient.class, Config.class, ExtensionContext.class)
                    .contains(p.getParameter().getType());
        }

        @Override
        public Object resolveParameter(ParameterContext p, ExtensionContext c) {
            Class<?> type = p.getParameter().getType();
            // The helpers fetch clients from the context, so the matching client extension must
            // also be on the class.
            return type == JiraClient.class ? JiraExtensionHelper.getClient(c)
                    : type == JiraCloudClient.class ? JiraExtensionHelper.getCloudClient(c)
                    : type == RtmClient.class ? RtmExtensionHelper.getClient(c)
                    : type == Config.class ? ConfigHelper.getConfig(c) : c;
        }
    }

    /**
     * at() yields a missing node for an issue without attachments, and that iterates as empty,
     * giving an empty list.
     */
    static List<String> attachments(JsonNode issue) {
        List<String> ids = new ArrayList<>();
        issue.at("/fields/attachment").forEach(a -> ids.add(a.get("id").asText()));
        return ids;
    }

    @Nested
    @ExtendWith({IssueTracker.class, JiraClientExtension.class})
    class JiraServer {

        @Test
        void ticketTransitionAttachmentsAndFields(JiraClient jira) {
            assertEquals("10001", jira.fetchJiraTicketByKey("SEL-1").id);
            assertEquals("SEL-1", jira.fetchJiraTicketById(10001, Ticket.class).key);
            // Takes a comma-separated list of transition names. Afterwards the status is In
            // Progress.
            assertTrue(jira.transitionIssue("SEL-1", "Close,Start Progress"));
            assertEquals("In Progress", jira.fetchJiraTicketByKey("SEL-1", JsonNode.class).at("/fields/status/name").asText());
            assertTrue(jira.getIssueAsUser("SEL-1").contains("[SEL-1] Login works"));
            jira.removePumpoAttachments("SEL-1");
            // Only attachments 20002 and 20003 remain after the removal above.
            assertEquals(List.of("20002", "20003"), attachments(jira.fetchJiraTicketByKey("SEL-1", JsonNode.class)));
            assertEquals("customfield_10100", jira.getCustomFieldId("com.example.rtm:test-plan"));
            assertThrows(IllegalStateException.class, () -> jira.fetchJiraTicketByKey("NOPE-1"));
        }

        @Test
        @JiraTicket("SEL-3")
        @ExtendWith(EnableIfTicketPresentCondition.class)
        void runsWhenTicketExists(ExtensionContext context) {
            // The condition reads @JiraTicket from this method. The test runs at all only because
            // SEL-3 exists.
            assertTrue(new EnableIfTicketPresentCondition().evaluateExecutionCondition(context).getReason().get().contains("exists"));
        }

        // No condition is registered here, or the test would be skipped. It is evaluated directly
        // to inspect the result.
        @Test
        @JiraTicket("SEL-404")
        void conditionDisablesTestOfMissingTicket(ExtensionContext context) {
            ConditionEvaluationResult result = new EnableIfTicketPresentCondition().evaluateExecutionCondition(context);
            assertTrue(result.isDisabled());
            assertEquals("Test is mapped to non-existent jira ticket [SEL-404]", result.getReason().get());
        }

        @Test
        void wrongPasswordFailsAtOnce(Config config) {
            // The bad view takes bad.jira.password and falls back to the plain keys for everything
            // else.
            JiraClient jira = new JiraClient(new Config(config, "bad"));
            // The 10 second limit makes a client that keeps retrying after a 401 fail the test.
            RuntimeException e = assertTimeout(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class,
                    () -> jira.fetchJiraTicketByKey("SEL-1")));
            assertEquals("Failed to authenticate with JIRA: HTTP 401", ExceptionUtils.getRootCause(e).getMessage());
        }

        @Test
        void loginTrustsTheConfiguredTruststore() throws Exception {
            // HTTPS with a self-signed certificate, trusted only through jira.truststore.*; no Jira there, so a 404
            KeyVaultStub https = KeyVaultStub.start(0);
            try {
                // The inner Config holds only these three entries. The tls view supplies
                // jira.server and jira.truststore.* from them.
                JiraClient jira = new JiraClient(new Config(new Config(Map.of("tls.jira.server", https.url(),
                        "tls.jira.truststore.path", https.keyStore().toString(), "tls.jira.truststore.password", KeyVaultStub.PASSWORD)), "tls"));
                RuntimeException e = assertThrows(RuntimeException.class, () -> jira.fetchJiraTicketByKey("SEL-1"));
                // A 404 means the TLS handshake succeeded, so the configured truststore was used.
                assertEquals("Failed to authenticate with JIRA: HTTP 404", ExceptionUtils.getRootCause(e).getMessage());
            } finally {
                https.stop();
            }
        }
    }

    @Nested
    @ExtendWith({IssueTracker.class, JiraCloudClientExtension.class})
    class JiraCloud {

        @Test
        void ticketTransitionAttachmentsAndFields(JiraCloudClient jira) {
            // Given the numeric id 10002, the key lookup still returns SEL-2.
            assertEquals("SEL-2", jira.fetchJiraTicketByKey("10002", Ticket.class).key);
            assertTrue(jira.transitionIssue("SEL-2", "Done"));
            assertEquals("Done", jira.fetchJiraTicketByKey("SEL-2", JsonNode.class).at("/fields/status/name").asText());
            jira.removePumpoAttachments("SEL-2");
            assertEquals(List.of("20005", "20006"), attachments(jira.fetchJiraTicketByKey("SEL-2", JsonNode.class)));
            assertEquals("customfield_10200", jira.getCustomFieldId("com.example.xray:test-environments"));
            assertThrows(IllegalStateException.class, () -> jira.fetchJiraTicketByKey("NOPE-1", Ticket.class));
        }
    }

    @Nested
    @ExtendWith({IssueTracker.class, RtmClientExtension.class})
    class Rtm {

        @Test
        void executionStatusesCommentAndAttachment(RtmClient rtm) {
            assertEquals("Open the shop", rtm.getRTMTestCase("RTM-1", JsonNode.class).get("summary").asText());
            String exec = rtm.createExecution("RTM-10");
            assertEquals(exec, rtm.getLatestExecution("RTM-10", "RTM-2"));
            rtm.updateExecutionWithStartTime(exec, "Release plan");
            // Taken from the stub's data because the code here has only the execution key, not the
            // test-case execution key.
            String tce = IssueTracker.stub.data().at("/rtm/testExecutions/0/testCaseExecutions/0/testCaseExecutionKey").asText();
            rtm.transitionExecutionStatus(tce, "PASS");
            rtm.bulkTransitionStepStatus(tce, "PASS");
            // Steps are numbered from 1: step 2 is steps/1 below, and step 1 of the comment and
            // attachment is steps/0.
            rtm.transitionStepStatus(tce, 2L, "FAIL");
            rtm.addComment(tce, 1, "looks fine");
            // The expected size 4 is the byte count of "shot". The name and extension are joined
            // as shot.txt.
            rtm.attach(tce, 1, new ByteArrayInputStream("shot".getBytes()), MediaType.TEXT_PLAIN_TYPE, "shot", "txt");
            JsonNode t = rtm.getRTMTestCaseExecution(tce, JsonNode.class);
            assertEquals("RTM-1 PASS PASS FAIL looks fine shot.txt 4", String.join(" ", t.get("testCaseKey").asText(),
                    t.at("/status/name").asText(), t.at("/steps/0/status/name").asText(), t.at("/steps/1/status/name").asText(),
                    t.at("/steps/0/comment").asText(), t.at("/steps/0/attachments/0/filename").asText(),
                    t.at("/steps/0/attachments/0/size").asText()));
            assertTrue(IssueTracker.stub.data().at("/rtm/testExecutions/0/summary").asText().startsWith("Release plan (started at "));
            // A test case with no execution in RTM-10 throws rather than returning null.
            assertThrows(IllegalStateException.class, () -> rtm.getLatestExecution("RTM-10", "RTM-3"));
            assertThrows(IllegalStateException.class, () -> rtm.getRTMTestCase("RTM-99", JsonNode.class));
        }
    }

    @Nested
    @ExtendWith(IssueTracker.class)
    class XrayCloud {

        @Test
        void executionRunStatusAndQueRelay(Config config) {
            Config view = new Config(config, "xray");
            XrayCloudClient xray = new XrayCloudClient(view);
            // A mutable list, since List.of would refuse any change the client makes to it.
            xray.addTestsToTestExecIfNotExist(new ArrayList<>(List.of("10001", "10002")), "SEL-10");
            assertEquals(List.of("10001", "10002"), xray.getTestIdsFromTestExecution("SEL-10"));
            xray.updateTestRunStatus(xray.getTestRunIdForTest("10002", "10010"), XrayCloudHelper.testStatus.PASSED);
            new XrayCloudClient(new Config(view, "relay")).sendReportToQue("SEL-1", "SEL-10", XrayCloudHelper.testStatus.FAILED);
            JsonNode runs = IssueTracker.stub.data().at("/xray/runs");
            assertEquals("FAILED PASSED", runs.get(0).get("status").asText() + " " + runs.get(1).get("status").asText());
            // bad.client.secret makes the constructor fail with an AssertionError instead of
            // returning a client.
            assertThrows(AssertionError.class, () -> new XrayCloudClient(new Config(view, "bad")));
        }
    }

    @Nested
    @ExtendWith({JiraClientExtension.class, JiraCloudClientExtension.class, RtmClientExtension.class})
    class Unconfigured {
        // No IssueTracker here, so no client keys are set and every helper below must throw.
        ExtensionContext context;
        @RegisterExtension
        BeforeEachCallback capture = c -> context = c;

        @Test
        void noClientWithoutConfigKeys() {
            assertTrue(assertThrows(IllegalStateException.class, () -> JiraExtensionHelper.getClient(context))
                    .getMessage().contains("Cannot find JiraClient"));
            assertThrows(IllegalStateException.class, () -> JiraExtensionHelper.getCloudClient(context));
            assertThrows(IllegalStateException.class, () -> RtmExtensionHelper.getClient(context));
        }
    }
}
