/*
 * Turns a remote driver response into a list of BSON Documents and offers reading, POJO mapping,
 * count assertions and logging over that list. setFullResponse must run first, because every other
 * method reads the documents list that only it assigns. The shared static mapper is set up once
 * for all instances and is used both to parse the response and to convert documents into caller
 * classes.
 */
package dev.selviren.remote.mongo;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.LogLevel;
import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.core.util.Asserts;
import dev.selviren.remote.sql.TimeDeserializers;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.openqa.selenium.remote.Response;

public class QueryResponse extends MongoResponse {

    private final Logger logger = new PumpoEvents();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // The SQL Date, Time and Timestamp types get their own deserializers on the java.time
        // module, so POJO fields of those types can be filled by getDocumentsAs.
        final JavaTimeModule javaTimeModule = new JavaTimeModule();
        javaTimeModule.addDeserializer(Date.class, new TimeDeserializers.DateDeserializer());
        javaTimeModule.addDeserializer(Time.class, new TimeDeserializers.TimeDeserializer());
        javaTimeModule.addDeserializer(Timestamp.class, new TimeDeserializers.TimestampDeserializer());
        // Unknown properties are ignored, so a POJO given to getDocumentsAs may declare fewer
        // fields than the stored documents carry.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(new JodaModule())
                .registerModule(javaTimeModule);
    }

    private long rowCount;
    private List<Document> documents;

    /**
     * Parses in two passes: the response is converted to a JSON tree, and the text at
     * /value/body/documents is a JSON string that is then parsed again into a list of Documents.
     */
    @Override
    protected void setFullResponse(Response response) {
        fullResponse = response;

        JsonNode json = MAPPER.valueToTree(response);
        try {
            documents = MAPPER.readValue(json.at("/value/body/documents").asText(),
                    new TypeReference<List<Document>>() {
                    });
        } catch (JacksonException e) {
            // The full stack trace is logged, and the error is rethrown unchecked so callers never
            // see JacksonException; documents keeps its earlier value.
            logger.log(LogLevel.ERROR, "Error parsing response from remote driver: {0}", ExceptionUtils.getStackTrace(e));
            throw new IllegalStateException(e);
        }
    }

    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * Throws NullPointerException if no response has been set yet.
     */
    public int getDocumentsCount() {
        return documents.size();
    }

    /**
     * Each document is written back to JSON and read into pojoClass with the shared mapper, in
     * list order; the first document that fails stops the stream with an IllegalArgumentException
     * that wraps the cause.
     */
    public <PoJo> List<PoJo> getDocumentsAs(Class<PoJo> pojoClass) {
        return documents.stream()
                .map(row -> {
                    try {
                        return MAPPER.readValue(row.toJson(), pojoClass);
                    } catch (JacksonException e) {
                        throw new IllegalArgumentException(e);
                    }
                }).collect(Collectors.toList());
    }

    /**
     * The int list size is widened to long to match the expected value.
     */
    public QueryResponse assertDocumentsCount(long expected) {
        Asserts.assertEquals(expected, documents.size(), "documents");
        return this;
    }

    /**
     * Documents are numbered from 1 in the log, so the first one prints as Document 1.
     */
    public QueryResponse printDocuments() {
        final List<String> listOfJson = documents.stream().map(Document::toJson).collect(Collectors.toList());
        logger.log("Print documents returned from query: \n");
        for (int i = 0; i < listOfJson.size(); i++) {
            logger.log(LogLevel.INFO, "Document {}: {}\n", (i + 1), listOfJson.get(i));
        }
        return this;
    }
}
