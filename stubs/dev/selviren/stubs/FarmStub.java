/*
 * Stand-in for the farm: the WebDriver-protocol server that the remote agents (Kafka, SQL, HTTP/RestAssured,
 * SFTP, Samba, OCR) open a session on, and that Appium screen recording talks to. A small W3C session server on
 * a loopback port whose commands under /session/:sessionId/... do the work for real: Kafka topics in memory,
 * SQL on an in-memory H2 database, SFTP and Samba on a root folder on local disk, OCR as template matching over
 * ImageIO pixels, HTTP through java.net.http.HttpClient, and a "screen recording" that is the stub's own text
 * record of the commands the session ran between start and stop (Base64).
 * By hand: java -cp <test classpath> dev.selviren.stubs.FarmStub [port, default 4723] [data dir, default temp]
 */
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class FarmStub {
    private static final ObjectMapper M = new ObjectMapper();
    private static final AtomicInteger DBS = new AtomicInteger();
    private static final Set<String> HTTP_KEYS = Set.of("url", "method", "headers", "payload", "timeout");
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final HttpServer server;
    private final Path root;
    private final boolean ownRoot;
    private final Connection db;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /** Sessions; the value is the screen recording's record, null while not recording. */
    private final Map<String, List<String>> sessions = new HashMap<>();
    private final Map<String, List<List<Msg>>> topics = new TreeMap<>();
    private final Map<String, Integer> committed = new HashMap<>();
    private int roundRobin;

    record Msg(int partition, long offset, long timestamp, String key, String value, Map<String, String> headers) {
    }

    static class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    private FarmStub(int port, Path dataDir) throws IOException, SQLException {
        ownRoot = dataDir == null;
        root = (ownRoot ? Files.createTempDirectory("farm") : Files.createDirectories(dataDir)).toRealPath();
        db = DriverManager.getConnection("jdbc:h2:mem:farm" + DBS.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = a free one) with a new temp dir as root folder, deleted on stop. */
    public static FarmStub start(int port) throws IOException, SQLException {
        return new FarmStub(port, null);
    }

    /** Starts on the port (0 = a free one) with the given root folder for SFTP and Samba, kept on stop. */
    public static FarmStub start(int port, Path dataDir) throws IOException, SQLException {
        return new FarmStub(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Root folder of the SFTP and Samba commands. */
    public Path dataDir() {
        return root;
    }

    public void stop() throws IOException {
        server.stop(0);
        try (Statement st = db.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already closed
        }
        if (ownRoot) {
            deleteTree(root);
        }
    }

    public static void main(String[] args) throws Exception {
        FarmStub farm = new FarmStub(args.length > 0 ? Integer.parseInt(args[0]) : 4723,
            args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Farm stand-in on " + farm.url() + ", data dir " + farm.dataDir());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> reply;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            JsonNode p = in.length == 0 ? M.createObjectNode() : M.readTree(in);
            reply = Collections.singletonMap("value", dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), p));
        } catch (Exception e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "unknown error", e.toString());
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            status = f.status;
            reply = Map.of("value", Map.of("error", f.error, "message", f.getMessage(), "stacktrace", trace.toString()));
        }
        byte[] out = M.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object dispatch(String method, String path, JsonNode p) throws Exception {
        String[] parts = path.split("/", 4);
        if (parts.length == 2 && parts[1].equals("session") && method.equals("POST")) {
            return newSession(p.path("capabilities"));
        }
        if (parts.length < 3 || !parts[1].equals("session")) {
            throw new Fail(404, "unknown command", method + " " + path);
        }
        String id = parts[2];
        if (!sessions.containsKey(id)) {
            throw new Fail(404, "invalid session id", "no session " + id);
        }
        if (parts.length == 3 && method.equals("DELETE")) {
            sessions.remove(id);
            return null;
        }
        String command = method + " " + (parts.length > 3 ? parts[3] : "");
        List<String> record = sessions.get(id);
        if (record != null) {
            record.add(Instant.now() + " " + command + " " + p);
        }
        switch (command) {
            case "POST appium/start_recording_screen":
                sessions.put(id, new ArrayList<>(List.of(Instant.now() + " recording of session " + id + " " + p)));
                return null;
            case "POST appium/stop_recording_screen":
                if (record == null) {
                    throw new Fail(500, "unknown error", "screen recording was not started");
                }
                sessions.put(id, null);
                // Appium returns the Base64 of a video file from stop_recording_screen, while this
                // stub returns the Base64 of UTF-8 text: one line for the recording start, then
                // one line per command the session ran, each with its timestamp, command and JSON
                // payload.
                return b64(String.join("\n", record).getBytes(StandardCharsets.UTF_8));
            case "GET kafka/list":
                return Map.of("topics", topics.keySet());
            case "POST kafka/create":
                return createTopic(p);
            case "POST kafka/write":
                return kafkaWrite(p);
            case "POST kafka/read":
                return kafkaRead(p);
            case "POST pn5-sql/execute":
                return sql(p);
            case "POST pn5-http/request":
                return forward(p);
            case "POST pn5-ocr/find_sub_image":
                return findSubImage(p.path("payload"));
            case "POST pn5-sftp/download":
                return b64(Files.readAllBytes(file(p, "path")));
            case "POST pn5-sftp/upload":
                Files.write(file(p, "path"), Base64.getDecoder().decode(p.path("contents").asText()));
                return null;
            case "POST pn5-sftp/ls":
                return list(file(p, "path"));
            case "POST pn5-sftp/lstat": {
                BasicFileAttributes a = Files.readAttributes(file(p, "path"), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
                return (a.isDirectory() ? "directory" : a.isSymbolicLink() ? "link" : "file") + " size=" + a.size()
                    + " modified=" + a.lastModifiedTime();
            }
            case "POST pn5-sftp/mkdir":
                Files.createDirectory(file(p, "path"));
                return null;
            case "POST pn5-sftp/rm":
                delete(file(p, "path"), false);
                return null;
            case "POST pn5-sftp/rmdir":
                delete(file(p, "path"), true);
                return null;
            case "POST pn5-sftp/rename":
                Files.move(file(p, "oldPath"), file(p, "newPath"));
                return null;
            case "POST samba/create_folder":
                Files.createDirectories(file(p, "folder"));
                return Map.of("path", p.path("folder").asText());
            case "POST samba/delete_folder": {
                Path dir = file(p, "pathToFolder");
                if (!p.path("recursive").asBoolean()) {
                    delete(dir, true);
                } else if (Files.isDirectory(dir)) {
                    deleteTree(dir);
                } else {
                    throw bad("not a folder: " + p.path("pathToFolder").asText());
                }
                return null;
            }
            case "POST samba/list_files":
                return Map.of("files", list(file(p, "pathToFolder")));
            case "POST samba/write_file":
                Files.write(file(p, "fileName"), Base64.getDecoder().decode(p.path("file").asText()));
                return Map.of("path", p.path("fileName").asText());
            case "POST samba/read_file":
                return Map.of("path", p.path("pathToFile").asText(), "file", b64(Files.readAllBytes(file(p, "pathToFile"))));
            case "POST samba/move_file":
                Files.move(file(p, "oldFile"), file(p, "newFile"));
                return Map.of("path", p.path("newFile").asText());
            case "POST samba/delete_file":
                delete(file(p, "pathToFile"), false);
                return null;
            default:
                throw new Fail(404, "unknown command", method + " " + path);
        }
    }

    private Object newSession(JsonNode c) {
        Map<String, Object> caps = new LinkedHashMap<>(map(c.get("alwaysMatch")));
        // Only the first firstMatch entry is merged, and its keys overwrite alwaysMatch keys with
        // no check. A W3C WebDriver server tries each firstMatch entry in turn and rejects a key
        // that appears in both alwaysMatch and firstMatch with an invalid argument error. No
        // capability is validated or matched against a device here.
        if (c.path("firstMatch").size() > 0) {
            caps.putAll(map(c.path("firstMatch").get(0)));
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, null);
        return Map.of("sessionId", id, "capabilities", caps);
    }

    // Kafka

    private Object createTopic(JsonNode p) {
        String topic = p.path("topic").asText();
        int n = p.path("partitions").asInt(1);
        if (topics.containsKey(topic) || n < 1) {
            throw bad(n < 1 ? "partitions must be at least 1" : "topic " + topic + " already exists");
        }
        List<List<Msg>> partitions = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            partitions.add(new ArrayList<>());
        }
        topics.put(topic, partitions);
        return null;
    }

    private List<List<Msg>> topic(JsonNode p, String partitionKey) {
        List<List<Msg>> partitions = topics.get(p.path("topic").asText());
        if (partitions == null) {
            throw bad("no topic " + p.path("topic").asText());
        }
        if (p.path(partitionKey).asInt(0) < 0 || p.path(partitionKey).asInt(0) >= partitions.size()) {
            throw bad("no partition " + p.get(partitionKey) + " in topic " + p.path("topic").asText());
        }
        return partitions;
    }

    private Object kafkaWrite(JsonNode p) {
        List<List<Msg>> partitions = topic(p, "partitionId");
        String key = text(p, "key");
        String value = text(p, "message");
        int partition = p.has("partitionId") ? p.get("partitionId").asInt()
            : Math.floorMod(key != null ? key.hashCode() : roundRobin++, partitions.size());
        List<Msg> log = partitions.get(partition);
        Msg m = new Msg(partition, log.size(), System.currentTimeMillis(), key, value, map(p.get("headers")));
        log.add(m);
        return Map.of("offset", m.offset(), "timestamp", m.timestamp(), "partition", partition,
            "serializedKeySize", key == null ? -1 : key.getBytes(StandardCharsets.UTF_8).length,
            "serializedValueSize", value == null ? -1 : value.getBytes(StandardCharsets.UTF_8).length);
    }

    /** Reads each partition (or the one asked) from the offset, else the group's committed offset, else the start,
     * but not before its tail; applies time window, headers and max count; commits the group's position. */
    private Object kafkaRead(JsonNode p) {
        List<List<Msg>> partitions = topic(p, "partition");
        String group = text(p, "consumerGroupId");
        int max = p.path("maxCount").asInt(Integer.MAX_VALUE);
        long from = p.path("dateStart").asLong(Long.MIN_VALUE);
        long to = p.path("dateEnd").asLong(Long.MAX_VALUE);
        Map<String, String> headers = map(p.get("headers"));
        List<Msg> out = new ArrayList<>();
        for (int i = 0; i < partitions.size(); i++) {
            if (p.has("partition") && p.get("partition").asInt() != i) {
                continue;
            }
            List<Msg> log = partitions.get(i);
            String groupKey = group + "\n" + p.path("topic").asText() + "\n" + i;
            int pos = p.has("offset") ? p.get("offset").asInt() : committed.getOrDefault(groupKey, 0);
            if (p.has("tailOffsets")) {
                pos = Math.max(pos, log.size() - p.get("tailOffsets").asInt());
            }
            for (pos = Math.max(pos, 0); pos < log.size() && out.size() < max; pos++) {
                Msg m = log.get(pos);
                if (m.timestamp() >= from && m.timestamp() <= to && m.headers().entrySet().containsAll(headers.entrySet())) {
                    out.add(m);
                }
            }
            if (group != null) {
                committed.put(groupKey, pos);
            }
        }
        return Map.of("messages", out);
    }

    // SQL

    private Object sql(JsonNode p) throws SQLException {
        try (Statement st = db.createStatement()) {
            String type = p.path("queryType").asText();
            if (type.equals("update")) {
                return Map.of("affectedCount", st.executeUpdate(p.path("update").asText()));
            }
            if (!type.equals("query")) {
                throw bad("queryType must be query or update");
            }
            ResultSet rs = st.executeQuery(p.path("query").asText());
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnLabel(i));
            }
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(cell(rs.getObject(i)));
                }
                rows.add(row);
            }
            return Map.of("body", Map.of("num_rows", rows.size(), "columns", columns, "rows", rows));
        }
    }

    /** Date/time cells as one-field objects, the shape TimeDeserializers reads: an ISO instant or a local time. */
    private static Object cell(Object o) {
        if (o instanceof Time t) {
            return Map.of("$time", t.toLocalTime().toString());
        }
        if (o instanceof java.util.Date d) {
            return Map.of("$date", Instant.ofEpochMilli(d.getTime()).toString());
        }
        if (o instanceof OffsetDateTime t) {
            return Map.of("$date", t.toInstant().toString());
        }
        return o;
    }

    // HTTP

    private Object forward(JsonNode p) throws IOException, InterruptedException {
        p.fieldNames().forEachRemaining(k -> {
            if (!HTTP_KEYS.contains(k)) {
                throw bad("unknown request key " + k + ", expected " + HTTP_KEYS);
            }
        });
        String payload = text(p, "payload");
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(p.path("url").asText()))
            .method(p.path("method").asText("GET").toUpperCase(), payload == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(payload));
        if (p.has("timeout")) {
            b.timeout(Duration.ofSeconds(p.get("timeout").asLong()));
        }
        p.path("headers").properties().forEach(h -> {
            if (!RESTRICTED.contains(h.getKey().toLowerCase())) {
                b.header(h.getKey(), h.getValue().asText());
            }
        });
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        Map<String, String> headers = new LinkedHashMap<>();
        r.headers().map().forEach((k, v) -> headers.put(k, String.join(", ", v)));
        return Map.of("status", r.statusCode(), "headers", headers, "payload", r.body());
    }

    // OCR

    private Object findSubImage(JsonNode p) throws IOException {
        BufferedImage img = image(p.path("image_base64"));
        BufferedImage sub = image(p.path("sub_image_base64"));
        int w = img.getWidth(), h = img.getHeight(), sw = sub.getWidth(), sh = sub.getHeight();
        int[] a = img.getRGB(0, 0, w, h, null, 0, w);
        int[] b = sub.getRGB(0, 0, sw, sh, null, 0, sw);
        for (int y = 0; y + sh <= h; y++) {
            scan:
            for (int x = 0; x + sw <= w; x++) {
                for (int j = 0; j < sh; j++) {
                    for (int i = 0; i < sw; i++) {
                        if (((a[(y + j) * w + x + i] ^ b[j * sw + i]) & 0xFFFFFF) != 0) {
                            continue scan;
                        }
                    }
                }
                return Map.of("message", "sub image found", "result",
                    Map.of("top_left_point", List.of(x, y), "bottom_right_point", List.of(x + sw, y + sh)));
            }
        }
        throw new Fail(404, "no such element", "sub image not found in image");
    }

    private static BufferedImage image(JsonNode base64) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64.asText())));
        if (img == null) {
            throw bad("not a readable image");
        }
        return img;
    }

    // files

    /** The path of a request key, resolved inside the root folder. */
    private Path file(JsonNode p, String key) {
        String name = p.path(key).asText().replace('\\', '/').replaceFirst("^/+", "");
        Path f = root.resolve(name).normalize();
        if (!f.startsWith(root)) {
            throw bad("path outside the root folder: " + p.path(key).asText());
        }
        return f;
    }

    private static List<String> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static void delete(Path f, boolean dir) throws IOException {
        if (Files.exists(f) && Files.isDirectory(f) != dir) {
            throw bad((dir ? "not a folder: " : "is a folder: ") + f.getFileName());
        }
        Files.delete(f);
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }

    // helpers

    private static Fail bad(String message) {
        return new Fail(400, "invalid argument", message);
    }

    private static String text(JsonNode p, String key) {
        return p.hasNonNull(key) ? p.get(key).asText() : null;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(JsonNode n) {
        return n == null || n.isNull() ? new HashMap<>() : M.convertValue(n, Map.class);
    }
}
