// Stands in for WinAppDriver (Windows Application Driver), the Windows-only host program that drives
// desktop applications over the JSON-wire protocol. It holds the one window described in
// winapp-window.xml (fresh per session), answers XPath lookups over it and keeps what the calls change.
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WinAppDriverStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("WinAppDriver stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 4723).url());
    }

    public static WinAppDriverStub start(int port) throws IOException {
        return new WinAppDriverStub(port);
    }

    private WinAppDriverStub(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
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

    private static class Fail extends RuntimeException {
        final int http, status;

        Fail(int http, int status, String message) {
            super(message);
            this.http = http;
            this.status = status;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        int http = 200;
        try {
            String[] p = x.getRequestURI().getPath().split("/");
            String route = x.getRequestMethod() + " " + String.join("/", Arrays.copyOfRange(p, Math.min(3, p.length), p.length));
            byte[] in = x.getRequestBody().readAllBytes();
            JsonNode b = in.length == 0 ? JSON.createObjectNode() : JSON.readTree(in);
            if (p.length < 2 || !p[1].equals("session")) {
                throw new Fail(404, 9, "unknown command " + route);
            }
            if (p.length == 2) {
                Session s = new Session();
                String id = UUID.randomUUID().toString();
                sessions.put(id, s);
                // Capabilities are only echoed back and no application is started, whereas
                // WinAppDriver launches or attaches to the application the capabilities name.
                ObjectNode caps = JSON.createObjectNode();
                for (JsonNode c : List.of(b.path("desiredCapabilities"), b.path("capabilities").path("alwaysMatch"),
                        b.path("capabilities").path("firstMatch").path(0))) {
                    if (c.isObject()) {
                        caps.setAll((ObjectNode) c);
                    }
                }
                out.put("sessionId", id);
                out.put("status", 0);
                out.put("value", caps);
            } else {
                Session s = sessions.get(p[2]);
                out.put("sessionId", p[2]);
                if (s == null) {
                    throw new Fail(404, 6, "no such session " + p[2]);
                }
                Element e = p.length > 4 && p[3].equals("element") ? s.all.get(Integer.parseInt(p[4])) : null;
                out.put("status", 0);
                out.put("value", s.run(route.replaceFirst(" element/[^/]+", " element/E"), b, e, p[2]));
            }
        }
        catch (Exception ex) {
            Fail f = ex instanceof Fail ? (Fail) ex : new Fail(500, 13, String.valueOf(ex));
            http = f.http;
            out.put("status", f.status);
            out.put("value", Map.of("message", f.getMessage()));
        }
        byte[] body = JSON.writeValueAsBytes(out);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        x.sendResponseHeaders(http, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private class Session {
        final List<Element> all = new ArrayList<>();
        String clipboard = "";
        int mx, my;
        Element last;
        long lastAt;

        Session() throws Exception {
            try (InputStream in = WinAppDriverStub.class.getResourceAsStream("winapp-window.xml")) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
                for (int i = 0; i < nodes.getLength(); i++) {
                    all.add((Element) nodes.item(i));
                }
            }
        }

        Object run(String route, JsonNode b, Element e, String id) throws Exception {
            switch (route) {
                case "DELETE ":
                    sessions.remove(id);
                    return Map.of();
                case "POST element":
                case "POST element/E/element":
                    List<Map<String, String>> found = find(b, e);
                    if (found.isEmpty()) {
                        throw new Fail(404, 7, "no element matches " + b.path("value").asText());
                    }
                    return found.get(0);
                case "POST elements":
                case "POST element/E/elements":
                    return find(b, e);
                case "POST element/E/click":
                    click(e);
                    return Map.of();
                // Keys are only appended to the text of Edit elements, and special keys are
                // appended as their raw characters, unlike WinAppDriver, which types them as
                // keystrokes into the focused control.
                case "POST element/E/value":
                    if (e.getTagName().equals("Edit")) {
                        StringBuilder t = new StringBuilder(b.path("text").asText(""));
                        if (!b.has("text")) {
                            b.path("value").forEach(c -> t.append(c.asText()));
                        }
                        e.setAttribute("text", e.getAttribute("text") + t);
                    }
                    return Map.of();
                case "GET element/E/size":
                    return Map.of("width", num(e, "width"), "height", num(e, "height"));
                case "GET element/E/text":
                    return e.getAttribute("text");
                case "POST moveto":
                    if (b.hasNonNull("element")) {
                        Element to = all.get(b.get("element").asInt());
                        mx = num(to, "x") + (b.has("xoffset") ? 0 : num(to, "width") / 2);
                        my = num(to, "y") + (b.has("yoffset") ? 0 : num(to, "height") / 2);
                    }
                    mx += b.path("xoffset").asInt();
                    my += b.path("yoffset").asInt();
                    return Map.of();
                case "POST click":
                    Element hit = null;
                    for (Element c : all) {
                        int cx = num(c, "x"), cy = num(c, "y");
                        if (visible(c) && mx >= cx && my >= cy && mx < cx + num(c, "width") && my < cy + num(c, "height")) {
                            hit = c;
                        }
                    }
                    if (hit != null) {
                        click(hit);
                    }
                    return Map.of();
                case "GET clipboard":
                    return Map.of("clipboard", clipboard);
                case "GET screenshot":
                    return screenshot();
                default:
                    throw new Fail(404, 9, "unknown command " + route);
            }
        }

        List<Map<String, String>> find(JsonNode b, Element context) throws Exception {
            // Only the xpath strategy is accepted here; WinAppDriver also finds elements by
            // accessibility id, name, class name and tag name.
            if (!"xpath".equals(b.path("using").asText())) {
                throw new Fail(500, 13, "unsupported locator strategy " + b.path("using"));
            }
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(b.path("value").asText(), context == null ? all.get(0).getOwnerDocument() : context, XPathConstants.NODESET);
            List<Map<String, String>> found = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element && visible((Element) nodes.item(i))) {
                    found.add(Map.of("ELEMENT", String.valueOf(all.indexOf(nodes.item(i)))));
                }
            }
            return found;
        }

        void click(Element e) {
            long now = System.currentTimeMillis();
            // A double-click is inferred from two clicks on the same element within a fixed 500
            // ms, whereas Windows uses the configurable system double-click time; the protocol's
            // own doubleclick command reaches the default case in run and fails as unknown.
            boolean twice = e == last && now - lastAt < 500;
            last = twice ? null : e;
            lastAt = now;
            if (e.hasAttribute("copy")) {
                clipboard = byId(e.getAttribute("copy")).getAttribute("text");
            }
            for (String a : twice ? List.of("onclick", "ondblclick") : List.of("onclick")) {
                String v = e.getAttribute(a);
                if (!v.isEmpty()) {
                    byId(v.substring(0, v.indexOf('.'))).setAttribute(v.substring(v.indexOf('.') + 1, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
                }
            }
        }

        Element byId(String id) {
            return all.stream().filter(c -> c.getAttribute("AutomationId").equals(id)).findFirst().orElseThrow();
        }

        /**
         * The image is drawn from the boxes in the XML rather than captured from a screen, so it
         * holds only filled rectangles, borders and text of visible elements.
         */
        String screenshot() throws IOException {
            Element w = all.get(0);
            BufferedImage img = new BufferedImage(num(w, "width"), num(w, "height"), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            for (Element c : all) {
                if (visible(c)) {
                    int cx = num(c, "x"), cy = num(c, "y"), cw = num(c, "width"), ch = num(c, "height");
                    g.setColor(c.getTagName().equals("Button") ? Color.LIGHT_GRAY : Color.WHITE);
                    g.fillRect(cx, cy, cw, ch);
                    g.setColor(Color.BLACK);
                    g.drawRect(cx, cy, cw - 1, ch - 1);
                    g.drawString(c.getAttribute("text"), cx + 4, c == w ? cy + 16 : cy + ch / 2 + 5);
                }
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        }
    }

    private static boolean visible(Element e) {
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            if ("true".equals(((Element) n).getAttribute("hidden"))) {
                return false;
            }
        }
        return true;
    }

    private static int num(Element e, String attribute) {
        return Integer.parseInt(e.getAttribute(attribute));
    }
}
