/*
 * Reads the acknowledgement flag, upserted id and matched and modified counts from a remote driver
 * response, and offers fluent assertions over them. setFullResponse must be called first; until
 * then the flag is false, the counts are 0 and the id is null.
 */
package dev.selviren.remote.mongo;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.util.Asserts;

import org.junit.jupiter.api.Assertions;
import org.openqa.selenium.remote.Response;

public class UpdateResponse extends MongoResponse {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new JodaModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private boolean wasAcknowledged;
    private String upsertedId;
    private long matchedDocumentsCount;
    private long modifiedDocumentsCount;

    @Override
    protected void setFullResponse(Response response) {
        fullResponse = response;

        // Paths missing from the body give MissingNode values, which read as false and 0, so an
        // absent field counts as not acknowledged or zero instead of failing.
        JsonNode json = MAPPER.valueToTree(response);
        wasAcknowledged = json.at("/value/body/wasAcknowledged").asBoolean();
        JsonNode upserted = json.at("/value/body/upsertedId");
        // A missing or JSON-null id stays null, a scalar is kept as its text, and an object or
        // array id is kept as its JSON text.
        upsertedId = upserted.isMissingNode() || upserted.isNull() ? null
                : upserted.isValueNode() ? upserted.asText() : upserted.toString();
        matchedDocumentsCount = json.at("/value/body/matchedDocuments").asLong();
        modifiedDocumentsCount = json.at("/value/body/modifiedDocuments").asLong();
    }

    public UpdateResponse assertWasAcknowledged() {
        Asserts.assertTrue("update of documents was not acknowledged", wasAcknowledged);
        return this;
    }

    public UpdateResponse assertMatchedCount(long expectedCount) {
        Asserts.assertEquals(expectedCount, matchedDocumentsCount, "documents");
        return this;
    }

    public UpdateResponse assertModifiedCount(long expectedCount) {
        Asserts.assertEquals(expectedCount, modifiedDocumentsCount, "documents");
        return this;
    }

    public String getUpsertedId() {
        return upsertedId;
    }

    /**
     * Passes only when setFullResponse found a non-null upsertedId.
     */
    public UpdateResponse assertDocumentWasUpserted() {
        Assertions.assertNotNull(upsertedId);
        return this;
    }
}
