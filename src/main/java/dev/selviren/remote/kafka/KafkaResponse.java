/*
 * Base holder for a Kafka reply: it keeps the raw Selenium Response and shares one ObjectMapper
 * with subclasses for converting its content.
 */
package dev.selviren.remote.kafka;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.openqa.selenium.remote.Response;

public
class KafkaResponse
{
    /**
     * The Java time and Joda modules let date fields be read, and unknown fields are ignored
     * instead of failing.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .registerModule(new JodaModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected KafkaApplication kafkaApplication;

    public Response fullResponse;

    protected
    void setFullResponse(Response response)
    {
        this.fullResponse = response;
    }
}
