// Stands in for the issue trackers of dev.selviren.integrations: Jira Server (REST v2, JSESSIONID cookie), Jira Cloud
// (REST v3, Bearer token), the RTM test-management REST API and Xray Cloud (authenticate, GraphQL, Jira with Basic
// authentication, the "Que" relay). Issues, transitions, attachments, fields, RTM plans/executions and Xray test runs
// live in memory, seeded from issue-tracker.json beside this file. Start: IssueTrackerStub [port] (default 8090).
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueTrackerStub {

    private static final ObjectMapper M = new ObjectMapper();
    private static final Pattern ARG = Pattern.compile("(\\w+)\\s*:\\s*(\\[[^\\]]*]|\"[^\"]*\")");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private final HttpServer server;
    private final ObjectNode data;
    private final Set<String> sessions = new HashSet<>();
    private final Set<String> xrayTokens = new HashSet<>();
    private int counter = 1000;

    private IssueTrackerStub(int port) throws IOException {
        try (InputStream in = IssueTrackerStub.class.getResourceAsStream("issue-tracker.json")) {
            data = (ObjectNode) M.readTree(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static IssueTrackerStub start(int port) throws IOException {
        return new IssueTrackerStub(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Issue-tracker stand-in on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state (issues, rtm, xray), for tests to look at. */
    public synchronized JsonNode data() {
        return data.deepCopy();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            try {
                body = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().replaceAll("/+", "/"),
                        ex.getRequestBody().readAllBytes());
            } catch (Fail f) {
                status = f.status;
                body = M.createObjectNode().set("errorMessages", M.createArrayNode().add(f.getMessage()));
            } catch (RuntimeException e) {
                status = 400;
                body = M.createObjectNode().set("errorMessages", M.createArrayNode().add(String.valueOf(e)));
            }
            if (body == null) {
                ex.sendResponseHeaders(204, -1);
                return;
            }
            byte[] out = (body instanceof String ? body.toString() : M.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", body instanceof String ? "text/html" : "application/json");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String m, String p, byte[] in) {
        String[] s = p.substring(1).split("/");
        if (p.equals("/rest/auth/1/session") && m.equals("POST")) {
            JsonNode b = json(in);
            if (!b.path("password").asText().equals(user(b.path("username").asText()).path("password").asText(null))) {
                throw new Fail(401, "Login failed");
            }
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
            return M.createObjectNode().set("session", M.createObjectNode().put("name", "JSESSIONID").put("value", id));
        }
        if (p.endsWith("/authenticate") && m.equals("POST")) {
            JsonNode b = json(in), x = data.get("xray");
            if (!x.get("clientId").equals(b.get("client_id")) || !x.get("clientSecret").equals(b.get("client_secret"))) {
                throw new Fail(401, "Authentication failed");
            }
            String token = UUID.randomUUID().toString();
            xrayTokens.add(token);
            ex.getResponseHeaders().add("x-access-token", token);
            return new TextNode(token);
        }
        if (p.endsWith("/graphql") && m.equals("POST")) {
            if (!xrayTokens.contains(bearer(ex))) {
                throw new Fail(401, "Unauthorized");
            }
            return graphql(json(in).path("query").asText());
        }
        if (s[0].equals("que") && m.equals("GET")) {
            Map<String, String> q = new HashMap<>();
            for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] pair = kv.split("=", 2);
                q.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            ObjectNode run = run(issue(q.get("test_id")).get("id").asText(), issue(q.get("test_exec_id")).get("id").asText());
            if (run == null) {
                throw new Fail(404, "No test run");
            }
            return run.put("status", status(q.get("test_status")));
        }
        if (s[0].equals("v2") || s[0].equals("test-plan")) {
            if (!data.at("/rtm/token").asText().equals(bearer(ex))) {
                throw new Fail(401, "Unauthorized");
            }
            return rtm(ex, m, s, in);
        }
        jiraAuth(ex);
        if (s[0].equals("browse") && s.length == 2 && m.equals("GET")) {
            ObjectNode i = issue(s[1]);
            return "<html><head><title>[" + i.get("key").asText() + "] " + i.at("/fields/summary").asText()
                    + "</title></head><body>" + i.at("/fields/status/name").asText() + "</body></html>";
        }
        // The version segment after "api" is never checked, so /rest/api/2 and /rest/api/3 serve
        // the same stored JSON. Jira Cloud's v3 API returns rich-text fields in Atlassian Document
        // Format, not as the plain strings that v2 returns.
        if (s.length < 4 || !s[0].equals("rest") || !s[1].equals("api")) {
            throw new Fail(404, "Not found: " + p);
        }
        if (s[3].equals("field") && m.equals("GET")) {
            return data.get("fields");
        }
        if (s[3].equals("attachment") && s.length == 5 && m.equals("DELETE")) {
            for (JsonNode i : data.get("issues")) {
                ArrayNode a = (ArrayNode) i.at("/fields/attachment");
                for (int k = 0; k < a.size(); k++) {
                    if (a.get(k).get("id").asText().equals(s[4])) {
                        a.remove(k);
                        return null;
                    }
                }
            }
            throw new Fail(404, "No attachment " + s[4]);
        }
        if (s[3].equals("issue") && s.length == 5 && m.equals("GET")) {
            // Query parameters such as fields or expand are ignored, and the stored issue node is
            // returned whole. Jira limits and extends the reply according to those parameters.
            return issue(s[4]);
        }
        if (s[3].equals("issue") && s.length == 6 && s[5].equals("transitions")) {
            ObjectNode issue = issue(s[4]);
            ArrayNode available = M.createArrayNode();
            for (JsonNode t : data.get("transitions")) {
                for (JsonNode from : t.get("from")) {
                    if (from.asText().equals(issue.at("/fields/status/name").asText())) {
                        available.addObject().put("id", t.get("id").asText()).put("name", t.get("name").asText())
                                .putObject("to").put("name", t.get("to").asText());
                    }
                }
            }
            if (m.equals("GET")) {
                return M.createObjectNode().set("transitions", available);
            }
            String id = json(in).at("/transition/id").asText();
            for (JsonNode t : available) {
                if (t.get("id").asText().equals(id)) {
                    ((ObjectNode) issue.at("/fields/status")).put("name", t.at("/to/name").asText());
                    return null;
                }
            }
            throw new Fail(400, "Transition " + id + " is not available");
        }
        throw new Fail(404, "Not found: " + p);
    }

    private Object rtm(HttpExchange ex, String m, String[] s, byte[] in) {
        JsonNode rtm = data.get("rtm");
        if (s[0].equals("test-plan") && m.equals("GET")) {
            return find(rtm.get("testPlans"), s[1]);
        }
        if (s[1].equals("test-case") && m.equals("GET")) {
            return find(rtm.get("testCases"), s[2]);
        }
        if (s[1].equals("test-execution") && s[2].equals("execute") && m.equals("POST")) {
            ObjectNode plan = find(rtm.get("testPlans"), s[3]);
            String prefix = s[3].substring(0, s[3].indexOf('-') + 1);
            int id = ++counter;
            ObjectNode exec = ((ArrayNode) rtm.get("testExecutions")).addObject().put("testKey", prefix + id)
                    .put("issueId", id).put("summary", plan.get("summary").asText()).put("testPlanKey", s[3]);
            ArrayNode list = exec.putArray("testCaseExecutions");
            for (JsonNode tc : plan.get("testCases")) {
                String key = prefix + ++counter;
                list.addObject().put("testKey", tc.asText()).put("testCaseExecutionKey", key);
                ObjectNode tce = ((ArrayNode) rtm.get("testCaseExecutions")).addObject().put("testKey", key)
                        .put("testCaseKey", tc.asText()).put("testExecutionKey", prefix + id);
                tce.putObject("status").put("name", "TO DO");
                ArrayNode steps = tce.putArray("steps");
                for (JsonNode step : find(rtm.get("testCases"), tc.asText()).get("steps")) {
                    ObjectNode st = steps.addObject().put("index", step.get("index").asInt()).putNull("comment");
                    st.putObject("status").put("name", "TO DO");
                    st.putArray("attachments");
                }
            }
            ((ArrayNode) plan.get("executions")).addObject().put("testKey", prefix + id).put("issueId", id);
            return exec;
        }
        if (s[1].equals("test-execution")) {
            ObjectNode exec = find(rtm.get("testExecutions"), s[2]);
            return m.equals("PUT") ? exec.put("summary", json(in).get("summary").asText()) : exec;
        }
        if (!s[1].equals("test-case-execution")) {
            throw new Fail(404, "Not found");
        }
        ObjectNode tce = find(rtm.get("testCaseExecutions"), s[2]);
        if (s.length == 3) {
            if (m.equals("PUT")) {
                tce.putObject("status").put("name", json(in).get("name").asText());
            }
            return tce;
        }
        if (s[3].equals("steps") && m.equals("PUT")) {
            String name = json(in).get("name").asText();
            tce.get("steps").forEach(st -> ((ObjectNode) st.get("status")).put("name", name));
            return tce;
        }
        ObjectNode step = null;
        String n = s[3].equals("attachment") ? s[5] : s[4];
        for (JsonNode st : tce.get("steps")) {
            if (st.get("index").asText().equals(n)) {
                step = (ObjectNode) st;
            }
        }
        if (step == null) {
            throw new Fail(404, "No such step");
        }
        if (s[3].equals("step") && s[5].equals("status") && m.equals("PUT")) {
            return step.putObject("status").put("name", json(in).get("name").asText());
        }
        if (s[3].equals("step") && s[5].equals("result") && m.equals("PUT")) {
            return step.put("comment", json(in).get("text").asText());
        }
        if (s[3].equals("attachment") && m.equals("POST")) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(in, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (f.find()) {
                    ((ArrayNode) step.get("attachments")).addObject().put("filename", f.group(1))
                            .put("size", part.length() - h - 6);
                }
            }
            return step;
        }
        throw new Fail(404, "Not found");
    }

    private Object graphql(String query) {
        Matcher op = Pattern.compile("^\\s*(?:mutation\\s*)?\\{\\s*(\\w+)").matcher(query);
        Map<String, List<String>> args = new HashMap<>();
        for (Matcher a = ARG.matcher(query); a.find(); ) {
            List<String> values = new ArrayList<>();
            for (Matcher v = QUOTED.matcher(a.group(2)); v.find(); ) {
                values.add(v.group(1));
            }
            args.put(a.group(1), values);
        }
        ObjectNode result = M.createObjectNode(), out = result.putObject("data");
        // Only the first top-level field after an optional "mutation" keyword is answered, unlike
        // a GraphQL server, which resolves every field of the query. Arguments are gathered by
        // regex from the whole query text, not per field, so a name used twice keeps its last
        // value. Only quoted strings and lists of quoted strings are read.
        String name = op.find() ? op.group(1) : "";
        ArrayNode runs = (ArrayNode) data.at("/xray/runs");
        switch (name) {
            case "updateTestRunStatus":
                for (JsonNode r : runs) {
                    if (r.get("id").asText().equals(args.get("id").get(0))) {
                        ((ObjectNode) r).put("status", status(args.get("status").get(0)));
                        out.putNull(name);
                        return result;
                    }
                }
                throw new Fail(400, "No test run " + args.get("id"));
            case "addTestExecutionsToTest":
                String test = issue(args.get("issueId").get(0)).get("id").asText();
                ArrayNode added = M.createArrayNode();
                for (String e : args.get("testExecIssueIds")) {
                    String exec = issue(e).get("id").asText();
                    if (run(test, exec) == null) {
                        runs.addObject().put("id", String.valueOf(++counter)).put("testIssueId", test)
                                .put("testExecIssueId", exec).put("status", "TODO");
                        added.add(exec);
                    }
                }
                out.putObject(name).putNull("warning").set("addedTestExecutions", added);
                return result;
            case "getTestExecution":
                String execId = issue(args.get("issueId").get(0)).get("id").asText();
                ObjectNode tests = out.putObject(name).put("issueId", execId).putObject("tests");
                ArrayNode results = M.createArrayNode();
                for (JsonNode r : runs) {
                    if (r.get("testExecIssueId").asText().equals(execId)) {
                        results.addObject().put("issueId", r.get("testIssueId").asText()).putObject("testType").put("name", "Manual");
                    }
                }
                // The start and limit values are fixed at 0 and 100 whatever the query asks for.
                // Every run of the execution is returned, even beyond 100, whereas Xray returns
                // one page of results sized by the requested limit.
                tests.put("total", results.size()).put("start", 0).put("limit", 100).set("results", results);
                return result;
            case "getTestRun":
                ObjectNode r = run(args.get("testIssueId").get(0), args.get("testExecIssueId").get(0));
                if (r == null) {
                    return out.putNull(name);
                }
                ObjectNode run = out.putObject(name).put("id", r.get("id").asText()).putNull("gherkin");
                run.putObject("status").put("name", r.get("status").asText());
                run.putArray("examples");
                return result;
            default:
                throw new Fail(400, "Unsupported query: " + query);
        }
    }

    private String status(String name) {
        for (JsonNode st : data.at("/xray/statuses")) {
            if (st.asText().equals(name)) {
                return name;
            }
        }
        throw new Fail(400, "Unknown status " + name);
    }

    private ObjectNode run(String testId, String execId) {
        for (JsonNode r : data.at("/xray/runs")) {
            if (r.get("testIssueId").asText().equals(testId) && r.get("testExecIssueId").asText().equals(execId)) {
                return (ObjectNode) r;
            }
        }
        return null;
    }

    private void jiraAuth(HttpExchange ex) {
        String a = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        boolean ok = sessions.contains(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"));
        for (JsonNode u : data.get("users")) {
            String basic = "Basic " + Base64.getEncoder().encodeToString((u.get("name").asText() + ":"
                    + u.get("token").asText()).getBytes(StandardCharsets.UTF_8));
            ok |= a.equals(basic) || a.startsWith("Bearer ") && u.get("token").asText().equals(bearer(ex));
        }
        if (!ok) {
            throw new Fail(401, "Unauthorized");
        }
    }

    private static String bearer(HttpExchange ex) {
        String a = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        return a.startsWith("Bearer ") ? a.substring(7).trim() : null;
    }

    private JsonNode user(String name) {
        for (JsonNode u : data.get("users")) {
            if (u.get("name").asText().equals(name)) {
                return u;
            }
        }
        return M.missingNode();
    }

    private ObjectNode issue(String keyOrId) {
        for (JsonNode i : data.get("issues")) {
            if (i.get("key").asText().equals(keyOrId) || i.get("id").asText().equals(keyOrId)) {
                return (ObjectNode) i;
            }
        }
        throw new Fail(404, "Issue does not exist: " + keyOrId);
    }

    private static ObjectNode find(JsonNode list, String key) {
        for (JsonNode n : list) {
            if (n.get("testKey").asText().equals(key)) {
                return (ObjectNode) n;
            }
        }
        throw new Fail(404, "Not found: " + key);
    }

    private static JsonNode json(byte[] in) {
        try {
            JsonNode n = M.readTree(in);
            return n.isTextual() ? M.readTree(n.asText()) : n;
        } catch (IOException e) {
            throw new Fail(400, "Bad JSON");
        }
    }

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
