/*
 * Sends requests to a local echo server through the farm stub, once via an HttpApplication proxy
 * and once via a RestAssured application. The RestAssured requests go through the farm, or
 * straight to the server while a system property is set. The echoed User-Agent shows which client
 * sent each request.
 */
package dev.selviren.remote;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.selviren.remote.http.HttpApplication;
import dev.selviren.remote.http.HttpResponse;
import dev.selviren.remote.restassured.RestAssuredApplication;
import dev.selviren.remote.restassured.RestAssuredApplicationSupport;
import dev.selviren.robot.Marvin;

import io.restassured.filter.Filter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriverException;

class HttpTest extends FarmTest {
    static HttpServer web;
    static String url;

    interface Http extends HttpApplication {
    }

    interface Rest extends RestAssuredApplication {
    }

    /** Answers 201 with "method uri X-Test body | User-Agent". */
    @BeforeAll
    static void startWeb() throws Exception {
        // Binding to the loopback address with port 0 lets the system pick a free port, which is
        // read back to build url.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test")
                + " " + new String(ex.getRequestBody().readAllBytes()) + " | " + ex.getRequestHeaders().getFirst("User-Agent"))
                .getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(201, out.length);
            ex.getResponseBody().write(out);
            // The length passed to sendResponseHeaders must match out.length; closing the exchange
            // ends the response.
            ex.close();
        });
        web.start();
        url = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @AfterAll
    static void stopWeb() {
        web.stop(0);
    }

    @Test
    void requestsThroughFarm() {
        Http http = Marvin.bootstrapHttpApplication(Http.class, null);
        HttpResponse response = http.request(url + "/a?b=1", "PUT", Map.of("X-Test", "t"), "body");
        assertEquals(201, response.status);
        // The header is looked up by its lower-case name, as the farm's reply gives it.
        assertEquals("text/plain", response.headers.get("content-type"));
        // "Java-http-client" is the agent seen on the farm path, as opposed to the Apache client
        // of the direct path below.
        assertTrue(response.payload.startsWith("PUT /a?b=1 t body | Java-http-client"), response.payload);
        // A URL the farm cannot send to comes back as a WebDriverException.
        assertThrows(WebDriverException.class, () -> http.request("nowhere", "GET", null, null));
    }

    @Test
    void restAssuredThroughFarmOrDirect() {
        Filter filter = (request, response, context) -> {
            request.header("X-Test", "filtered");
            return context.next(request, response);
        };
        // Filters stored in the global store under this key are applied to RestAssured requests,
        // so X-Test arrives as "filtered".
        core.getGlobalStore().store("dev.selviren.restAssuredFilters", List.of(filter));
        Rest rest = RestAssuredApplicationSupport.createProxy(Rest.class, farm.url(), new HashMap<>(), core);
        rest.withPumpo().body("hi").post(url + "/r").then().statusCode(201).contentType("text/plain")
            .body(startsWith("POST /r filtered hi | Java-http-client"));
        // With pn5.restassured.direct set to true, the request skips the farm and the server sees
        // the Apache HttpClient agent; the finally block clears the property so the other tests
        // still go through the farm.
        System.setProperty("pn5.restassured.direct", "true");
        try {
            rest.withPumpo().get(url + "/d").then().statusCode(201).body(containsString("Apache-HttpClient"));
        } finally {
            System.clearProperty("pn5.restassured.direct");
        }
    }
}
