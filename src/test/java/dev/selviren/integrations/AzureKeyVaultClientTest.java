/*
 * Runs AzureKeyVaultClient against a local Key Vault stub started once for the class. One test
 * checks that authenticating leaves the root and com.azure logger levels as they were; the other
 * reads stored secrets and asks for a missing one.
 */
package dev.selviren.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.azure.core.exception.ResourceNotFoundException;
import dev.selviren.stubs.KeyVaultStub;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class AzureKeyVaultClientTest {

    private static KeyVaultStub vault;

    @BeforeAll
    static void startVault() throws Exception {
        // The stub's address comes back through url() and serves as both the authority host and
        // the vault URL.
        vault = KeyVaultStub.start(0);
        // DefaultAzureCredential reads AZURE_* from system properties (once per JVM): only its EnvironmentCredential,
        // a client secret for the ADFS-style authority of the stand-in (ADFS skips Entra instance discovery).
        Map.of("AZURE_TOKEN_CREDENTIALS", "EnvironmentCredential", "AZURE_AUTHORITY_HOST", vault.url(),
                "AZURE_TENANT_ID", "adfs", "AZURE_CLIENT_ID", "selviren", "AZURE_CLIENT_SECRET", "test",
                "javax.net.ssl.trustStore", vault.keyStore().toString(),
                "javax.net.ssl.trustStorePassword", KeyVaultStub.PASSWORD).forEach(System::setProperty);
    }

    @AfterAll
    static void stopVault() {
        vault.stop();
    }

    @Test
    void ensureAuthenticatedRestoresLogLevels() {
        // Logback's logger classes let levels be set and read; both are set to non-default values
        // first, so any level left changed by the client fails the equality checks.
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        Logger azure = (Logger) LoggerFactory.getLogger("com.azure");
        Level rootBefore = root.getLevel();
        Level azureBefore = azure.getLevel();
        root.setLevel(Level.DEBUG);
        azure.setLevel(Level.WARN);
        try {
            new AzureKeyVaultClient(vault.url()).ensureAuthenticated();
            assertEquals(Level.DEBUG, root.getLevel());
            assertEquals(Level.WARN, azure.getLevel());
        } finally {
            root.setLevel(rootBefore);
            azure.setLevel(azureBefore);
        }
    }

    @Test
    void obtainSecretReturnsStoredValues() {
        // A secret added at runtime is read like one the stub starts with; a name with no secret
        // surfaces as the SDK's ResourceNotFoundException.
        vault.put("set-by-test", "v-2");
        AzureKeyVaultClient client = new AzureKeyVaultClient(vault.url());
        assertEquals("s3cr3t-db", client.obtainSecret("db-password"));
        assertEquals("v-2", client.obtainSecret("set-by-test"));
        assertThrows(ResourceNotFoundException.class, () -> client.obtainSecret("missing"));
    }
}
