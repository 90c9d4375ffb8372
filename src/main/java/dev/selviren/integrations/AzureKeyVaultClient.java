/*
 * Reads secrets from one Azure Key Vault whose URL is fixed at construction, signing in through
 * DefaultAzureCredential. ensureAuthenticated is a probe: it silences the SDK's logs and may raise
 * the root log level, asks the vault for a secret that does not exist, and only on
 * AuthenticationRequiredException requests a vault token. obtainSecret reads a real secret and
 * retries once after requesting a token. Every call builds a fresh credential and SecretClient, so
 * no client or token is held in fields between calls.
 */
package dev.selviren.integrations;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.exception.ResourceNotFoundException;
import com.azure.core.http.policy.RetryPolicy;
import com.azure.identity.AuthenticationRecord;
import com.azure.identity.AuthenticationRequiredException;
import com.azure.identity.DefaultAzureCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.identity.TokenCachePersistenceOptions;
import com.azure.identity.implementation.ImdsRetryStrategy;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;

import dev.selviren.core.Logger;
import dev.selviren.logging.TestSpecificLogger;

import java.io.UncheckedIOException;

import org.slf4j.LoggerFactory;

public class AzureKeyVaultClient {

    private static final Logger LOG = TestSpecificLogger.getLogger(AzureKeyVaultClient.class);
    private static final String CACHE_KEY = "selviren-azure-keyvault";
    /**
     * The com.azure logger is switched off while ensureAuthenticated runs and restored afterwards;
     * both this logger and the root logger can only be adjusted when logback backs SLF4J.
     */
    private static final org.slf4j.Logger azureLogger = LoggerFactory.getLogger("com.azure");
    /**
     * The cast assumes logback is the SLF4J binding; with another binding it throws
     * ClassCastException when the class is loaded.
     */
    private static final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    private static final org.slf4j.Logger rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    public static final String WRONG_LOGGER_MESSAGE = "Logger is not an instance of ch.qos.logback.classic.Logger, unable to control log level. Signing in using device code might be hard due to too many logs.";
    private final TokenCachePersistenceOptions cacheOptions = new TokenCachePersistenceOptions()
            .setName(CACHE_KEY)
            .setUnencryptedStorageAllowed(false);
    /**
     * Passed to every SecretClient built in getSecretClient.
     */
    private final String keyVaultUrl;
    private AuthenticationRecord authRecordCache;

    public AzureKeyVaultClient(String keyVaultUrl) {
        this.keyVaultUrl = keyVaultUrl;
    }

    /**
     * Adjusts log levels first, then probes the vault, and restores the levels in finally, so a
     * failed probe still leaves logging as it was.
     */
    public void ensureAuthenticated() {
        // Stays null when the logger is not logback, which tells the finally block there is
        // nothing to restore.
        Level azureLevel = null;
        if (azureLogger instanceof  ch.qos.logback.classic.Logger) {
            azureLevel = ((ch.qos.logback.classic.Logger) azureLogger).getLevel();
            ((ch.qos.logback.classic.Logger) azureLogger).setLevel(Level.OFF);
        } else {
            LOG.warn(WRONG_LOGGER_MESSAGE);
        }
        Level rootLevel = null;
        if (rootLogger instanceof ch.qos.logback.classic.Logger) {
            Level tmpLevel = ((ch.qos.logback.classic.Logger) rootLogger).getLevel();
            // Only levels below INFO are raised. For example, a DEBUG root is set to INFO for the
            // probe and put back afterwards, while a WARN root is left alone.
            if (tmpLevel.levelInt < Level.INFO.levelInt) {
                // Recorded only when the level was changed, so finally restores exactly what this
                // method altered.
                rootLevel = tmpLevel;
                LOG.warn("Root logger level is lower than INFO, setting it to INFO temporarily. To disable this, set azure.secrets.replace=false in Selviren configuration.");
                ((ch.qos.logback.classic.Logger) rootLogger).setLevel(Level.INFO);
            }
        } else {
            LOG.warn(WRONG_LOGGER_MESSAGE);
        }
        try {
            DefaultAzureCredential credential = getCredential();
            // The probe client is given a RetryPolicy over an ImdsRetryStrategy built with 0,
            // unlike obtainSecret, which passes no policy.
            SecretClient secretClient = getSecretClientNoRetry(credential);

            try {
                // attempt to get a dummy secret to check if authenticated
                secretClient.getSecret("dummy");
            } catch (AuthenticationRequiredException e){
                // Only an authentication error triggers a token request; any other outcome of the
                // probe needs no sign-in.
                authenticate(credential);
            } catch (ResourceNotFoundException ignored) {
                // ignored on purpose - this is a dummy secret that does not exist
            } catch (UncheckedIOException e) {
                // Network or I/O failures are wrapped with a hint to check the vault settings, and
                // the original exception is kept as the cause.
                throw new RuntimeException("Unable to fetch secret from Azure Key Vault. " +
                        "Double check settings azure.secrets in your config file.", e);
            }
        } finally {
            if (rootLevel != null) {
                ((ch.qos.logback.classic.Logger) rootLogger).setLevel(rootLevel);
                LOG.warn("Root logger level was restored to " + rootLevel);
            }
            if (azureLevel != null) {
                ((ch.qos.logback.classic.Logger) azureLogger).setLevel(azureLevel);
            }
        }
    }
    /**
     * A missing secret surfaces as ResourceNotFoundException from the SDK call, which this method
     * does not catch.
     */
    public String obtainSecret(String secretName) throws ResourceNotFoundException {
        DefaultAzureCredential credential = getCredential();
        SecretClient secretClient = getSecretClient(credential);

        try {
            return secretClient.getSecret(secretName).getValue();
        } catch (AuthenticationRequiredException e) {
            // authenticate and try again
            authenticate(credential);
            // The second read is unguarded, so a repeated AuthenticationRequiredException or any
            // other failure propagates to the caller.
            return secretClient.getSecret(secretName).getValue();
        }
    }

    private void authenticate(DefaultAzureCredential credential) {
        // Requests a token for the Key Vault scope so the credential goes through its sign-in
        // chain before secrets are read.
        TokenRequestContext trc = new TokenRequestContext()
                .addScopes("https://vault.azure.net/.default");
        credential.getToken(trc);
    }

    private DefaultAzureCredential getCredential() {
        // A new credential is built on every call, and none is kept for later use.
        return new DefaultAzureCredentialBuilder().build();

    }

    private SecretClient getSecretClient(TokenCredential credential) {
        return getSecretClient(credential, null);
    }
    private SecretClient getSecretClientNoRetry(TokenCredential credential) {
        return getSecretClient(credential, new RetryPolicy(new ImdsRetryStrategy(0)));
    }

    private SecretClient getSecretClient(TokenCredential credential, RetryPolicy retryPolicy) {
        // Challenge resource verification is disabled on every client built here. A null
        // retryPolicy comes from the obtainSecret path.
        return new SecretClientBuilder()
                .vaultUrl(keyVaultUrl)
                .credential(credential)
                .disableChallengeResourceVerification()
                .retryPolicy(retryPolicy)
                .buildClient();
    }

}
