// Stands in for Azure Key Vault (GET /secrets/{name}, bearer-challenge auth) and for the Microsoft Entra
// token endpoint (ADFS-style client-credentials POST /adfs/oauth2/token) that DefaultAzureCredential's
// EnvironmentCredential calls when AZURE_AUTHORITY_HOST points here. HTTPS with a self-signed certificate
// for 127.0.0.1, made at start with the JDK's keytool; trust it through keyStore() (PKCS12, password PASSWORD).
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyVaultStub {

    public static final String PASSWORD = "changeit";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Path keyStore;
    private final HttpsServer server;

    private KeyVaultStub(int port) throws Exception {
        keyStore = Files.createTempFile("keyvault-stub", ".p12");
        Files.delete(keyStore);
        keyStore.toFile().deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try (InputStream in = KeyVaultStub.class.getResourceAsStream("keyvault-secrets.properties")) {
            Properties seed = new Properties();
            seed.load(in);
            seed.forEach((k, v) -> secrets.put((String) k, (String) v));
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static KeyVaultStub start(int port) throws Exception {
        return new KeyVaultStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "https://127.0.0.1:" + port();
    }

    public Path keyStore() {
        return keyStore;
    }

    public void put(String name, String value) {
        secrets.put(name, value);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Any POST here yields a new token without reading the form, so wrong client ids or
        // secrets still succeed, whereas the real token endpoint rejects bad client credentials.
        if (path.equals("/adfs/oauth2/token") && ex.getRequestMethod().equals("POST")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, Map.of("token_type", "Bearer", "access_token", token, "expires_in", 3600));
            return;
        }
        if (!path.startsWith("/secrets/")) {
            send(ex, 404, Map.of("error", Map.of("code", "NotFound", "message", path)));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Issued tokens stay valid for the life of the stub whatever expires_in says, unlike real
        // access tokens, which expire.
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            ex.getResponseHeaders().add("WWW-Authenticate",
                    "Bearer authorization=\"" + url() + "/adfs\", resource=\"https://vault.azure.net\"");
            send(ex, 401, null);
            return;
        }
        // Only the name segment counts: a version after it and the api-version query are ignored,
        // so every request gets the single stored value as version 1, whereas Key Vault returns
        // the requested version and requires api-version.
        String name = path.substring("/secrets/".length()).split("/")[0];
        String value = secrets.get(name);
        if (value == null) {
            send(ex, 404, Map.of("error", Map.of("code", "SecretNotFound",
                    "message", "A secret with (name/id) " + name + " was not found in this key vault.")));
        } else {
            send(ex, 200, Map.of("value", value, "id", url() + "/secrets/" + name + "/1",
                    "attributes", Map.of("enabled", true)));
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        KeyVaultStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Key Vault stand-in at " + stub.url() + "; point a client at it with -DAZURE_AUTHORITY_HOST="
                + stub.url() + " -DAZURE_TOKEN_CREDENTIALS=EnvironmentCredential -DAZURE_TENANT_ID=adfs -DAZURE_CLIENT_ID=any -DAZURE_CLIENT_SECRET=any"
                + " -Djavax.net.ssl.trustStore=" + stub.keyStore() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
