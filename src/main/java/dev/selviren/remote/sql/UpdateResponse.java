/*
 * Reads the affected-row count of an SQL update out of a remote Response when the response is set,
 * and exposes it for direct reading or a chained assertion.
 */
package dev.selviren.remote.sql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.util.Asserts;

import org.openqa.selenium.remote.Response;

public class UpdateResponse extends SqlResponse {

    /**
     * Shared by all instances; unknown properties are ignored so extra response fields do not fail
     * the tree conversion.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .registerModule(new JodaModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private long rowsAffected;

    @Override
    protected void setFullResponse(Response fullResponse) {
        this.fullResponse = fullResponse;
        JsonNode jsonNode = MAPPER.valueToTree(fullResponse);
        // JSON Pointer into the converted response; if the path is absent asLong yields 0, so a
        // missing count reads as zero rows.
        this.rowsAffected = jsonNode.at("/value/affectedCount").asLong();
    }

    public UpdateResponse assertThatRowCountIs(long expectedRowCount) {
        Asserts.assertEquals(expectedRowCount, rowsAffected, "rows affected");
        return this;
    }

    public long rowsAffected() {
        return rowsAffected;
    }
}
