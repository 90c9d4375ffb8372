/*
 * Starts a loopback page server and chromedriver for the browser tests, and checks after each test
 * which sessions are still open. start() is synchronized and guarded by a static flag, so
 * beforeAll in every test class shares one server and one driver process. afterTestExecution
 * records the drivers of the test's proxies before any afterEach runs. JUnit runs afterEach in
 * reverse registration order, so WebApplicationExtension gets to close its sessions first.
 * WebFixture's afterEach then sees the final state, quits anything still open and asserts.
 */
package dev.selviren.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import dev.selviren.core.webdriver.Capability;
import dev.selviren.core.webdriver.ValueType;
import dev.selviren.core.webdriver.WebDriverClientExtension;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Starts chromedriver and a server of the pages under /web on loopback once per JVM; sets webdriver.url,
 * selenide.baseUrl and web.(page). Registered before WebApplicationExtension, it checks after each test that the
 * test's sessions were closed (those of tests named keep* stay open: it closes them).
 */
class WebFixture implements BeforeAllCallback, AfterTestExecutionCallback, AfterEachCallback {

    /**
     * This JSON object becomes goog:chromeOptions through ValueType.OBJECT, and WebLifecycleTest
     * parses it with Jackson for its own capabilities. It runs headless Chromium from /usr/bin.
     */
    static final String CHROME = "{\"binary\":\"/usr/bin/chromium\",\"args\":[\"--headless=new\",\"--no-sandbox\","
            + "\"--disable-dev-shm-usage\",\"--disable-gpu\",\"--no-first-run\",\"--disable-sync\","
            + "\"--disable-background-networking\",\"--disable-component-update\"]}";
    /**
     * This namespace keeps the per-test driver list apart from other extensions' store entries.
     */
    private static final ExtensionContext.Namespace NS = ExtensionContext.Namespace.create(WebFixture.class);
    private static boolean started;

    @Capability(key = "browserName", value = "chrome")
    @Capability(key = "goog:chromeOptions", value = CHROME, type = ValueType.OBJECT)
    interface Chrome extends WebApplication {
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    /**
     * The flag is read and set under the class lock, so a second caller returns at once instead of
     * starting a second server.
     */
    static synchronized void start() throws Exception {
        if (started) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the OS pick a free port; the real one is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The exchange and the resource stream are both closed on exit. A path with no
            // resource under /web gives a null stream.
            try (ex; InputStream in = WebFixture.class.getResourceAsStream("/web" + path)) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "text/plain");
                // -1 tells HttpServer that no body follows. A missing page answers 404 with no
                // body, and a found one answers 200 with its byte length.
                ex.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("selenide.baseUrl", base);
        System.setProperty("selenide.downloadsFolder", "target/downloads");
        // For example, web.form becomes base + "/form.html", which the page objects use through
        // @Navigate and @AssertUrl.
        for (String page : List.of("form", "frame")) System.setProperty("web." + page, base + "/" + page + ".html");

        int port;
        // Binding port 0 and closing the socket yields a free port number to pass to chromedriver.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            port = socket.getLocalPort();
        }
        Process driver = new ProcessBuilder("chromedriver", "--port=" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/chromedriver.log")).start();
        // chromedriver would otherwise outlive the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(driver::destroy));
        String url = "http://127.0.0.1:" + port;
        // The status endpoint is polled every 100 ms. After 100 failed waits, about ten seconds,
        // startup fails and points to the log.
        for (int i = 0; !ready(url + "/status"); i++) {
            if (i == 100) throw new IllegalStateException("chromedriver did not start, see target/chromedriver.log");
            Thread.sleep(100);
        }
        // webdriver.url is published only once the driver answers, so no session is requested
        // before it can serve one.
        System.setProperty("webdriver.url", url);
        started = true;
    }

    /**
     * Any I/O error, such as a refused connection while chromedriver starts, counts as not ready.
     */
    private static boolean ready(String url) {
        try {
            return ((HttpURLConnection) URI.create(url).toURL().openConnection()).getResponseCode() == 200;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Override
    public void afterTestExecution(ExtensionContext context) {
        List<RemoteWebDriver> drivers = new ArrayList<>();
        // The proxies list is stored globally by WebDriverClientExtension. A proxy whose agent is
        // null, such as a manual session that was closed, adds no driver.
        Object proxies = context.getStore(ExtensionContext.Namespace.GLOBAL).get(WebDriverClientExtension.TEST_PROXIES_KEY);
        if (proxies != null) {
            for (Object proxy : (List<?>) proxies) {
                WebAgent agent = ((WebApplication) proxy).getAgent();
                if (agent != null) drivers.add((RemoteWebDriver) agent.getDriver());
            }
        }
        context.getStore(NS).put("drivers", drivers);
    }

    @Override
    public void afterEach(ExtensionContext context) {
        // If afterTestExecution stored nothing, the default empty list makes this a no-op.
        for (Object driver : context.getStore(NS).getOrDefault("drivers", List.class, List.of())) {
            boolean open = ((RemoteWebDriver) driver).getSessionId() != null;
            // The driver is quit before the assertion, so a failed check still leaves no browser
            // running.
            if (open) ((RemoteWebDriver) driver).quit();
            // Tests named keep* must find the session still open; every other test must find it
            // closed.
            assertEquals(context.getRequiredTestMethod().getName().startsWith("keep"), open, "session open after the test");
        }
    }
}
