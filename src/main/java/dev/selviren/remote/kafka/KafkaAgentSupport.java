/*
 * Sends Kafka operations to a remote driver session as custom commands and turns the replies into
 * typed response objects. Each public operation builds a parameter map, runs one of four named
 * commands through the inherited driver, and hands the reply to parseResponse. parseResponse fills
 * the response class and links it back to the owning KafkaApplication. Two pieces of state last
 * between calls: a one-shot partition for the next write, and a default consumer group used by
 * reads. queryTopic goes back through the application, whose ReadQuery later calls read here.
 */
package dev.selviren.remote.kafka;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.webdriver.AbstractRemoteDriverAgent;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

@SuppressWarnings("rawtypes")
public
class KafkaAgentSupport
    extends AbstractRemoteDriverAgent
    implements KafkaAgent
{
    /**
     * Command names; each is a key of ADDITIONAL_COMMANDS and the name passed to driver.execute
     * below.
     */
    private static final String LIST = "kafka_list";
    private static final String CREATE = "kafka_create";
    private static final String READ = "kafka_read";
    private static final String WRITE = "kafka_write";
    /**
     * Static table shared by all instances, filled once in the static block below with
     * session-scoped paths whose :sessionId segment is a placeholder.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();
    /**
     * One-shot partition set by withPartition; write sends it and clears it, so it applies to the
     * next write only, and reads never use it.
     */
    private Integer partitionId = null;
    /**
     * Shared mapper that ignores unknown properties in a reply instead of failing; the Java time
     * and Joda modules let date fields in response classes bind.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .registerModule(new JodaModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static {
        // @formatter:off
        ADDITIONAL_COMMANDS.put(LIST, new CommandInfo("/session/:sessionId/kafka/list", HttpMethod.GET));
        ADDITIONAL_COMMANDS.put(CREATE, new CommandInfo("/session/:sessionId/kafka/create", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(READ, new CommandInfo("/session/:sessionId/kafka/read", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(WRITE, new CommandInfo("/session/:sessionId/kafka/write", HttpMethod.POST));
        // @formatter:on
    }

    KafkaApplication kafkaApplication;
    /**
     * Consumer group that read uses when the query sets none; set and cleared through
     * KafkaApplicationSupport and kept only for the life of this agent.
     */
    protected String defaultConsumerGroupId;

    public
    KafkaAgentSupport(KafkaApplication kafkaApplication,
                      Map<String, Object> capabilities,
                      String farmUrl)
    {
        // The logger and config come from the application, so this agent and the responses it
        // builds log to the same logger.
        super(kafkaApplication.getLogger(), kafkaApplication.getConfig(), capabilities, farmUrl);
        this.kafkaApplication = kafkaApplication;
    }

    @Override
    protected
    Map<String, CommandInfo> getAdditionalCommands()
    {
        return ADDITIONAL_COMMANDS;
    }

    /**
     * Converts the reply value to a Jackson tree and then into clazz. When the value maps to null,
     * clazz's public no-arg constructor builds an empty instance, so callers get an object to
     * assert on rather than null. The raw response and the application are then attached, which
     * the response helpers need for logging. Jackson and reflection failures are rethrown
     * unchecked as IllegalStateException.
     */
    private
    <T extends KafkaResponse> T parseResponse(Response response,
                                              Class<T> clazz)
    {
        if (response == null) {
            throw new IllegalStateException("Failed to get a valid response from the remote driver");
        }
        try {
            T parsedResponse = MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), clazz);
            if (parsedResponse == null) {
                parsedResponse = clazz.getConstructor().newInstance();
            }
            parsedResponse.setFullResponse(response);
            parsedResponse.kafkaApplication = kafkaApplication;
            return parsedResponse;
        }
        catch (JacksonException | NoSuchMethodException | InstantiationException
               | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public
    KafkaListResponse listTopics()
    {
        // Null parameters, because the list command has no body.
        Response response = driver.execute(LIST, null);
        return parseResponse(response, KafkaListResponse.class);
    }

    @Override
    public
    KafkaResponse createTopic(String topic)
    {
        // Without a partition count only the topic key is sent.
        Map<String, Object> map = new HashMap<>();
        map.put("topic", topic);
        Response response = driver.execute(CREATE, map);
        return parseResponse(response, KafkaResponse.class);
    }

    @Override
    public
    KafkaResponse createTopic(String topic,
                              int numPartitions)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("topic", topic);
        map.put("partitions", numPartitions);
        Response response = driver.execute(CREATE, map);
        return parseResponse(response, KafkaResponse.class);
    }

    @Override
    public
    ReadQuery queryTopic(String topic)
    {
        // Delegates to the application so the ReadQuery holds the KafkaApplicationSupport that
        // getMessages needs.
        return kafkaApplication.queryTopic(topic);
    }

    @Override
    public
    KafkaApplication withPartition(int partitionId)
    {
        // Only stored until the next write, not applied here; returns the application so a write
        // can follow in the same chain.
        this.partitionId = partitionId;
        return kafkaApplication;
    }

    @Override
    public
    KafkaWriteResponse writeMessage(String topic,
                                    String message)
    {
        return write(topic, null, message, null);
    }

    @Override
    public
    KafkaWriteResponse writeMessage(String topic,
                                    String key,
                                    String message)
    {
        return write(topic, key, message, null);
    }

    @Override
    public
    KafkaWriteResponse writeMessage(String topic,
                                    String key,
                                    String message,
                                    Map<String, String> headers)
    {
        return write(topic, key, message, headers);
    }

    /**
     * Builds the read body from the query and puts a key only when its field is non-null, so unset
     * filters are simply not sent.
     */
    public
    KafkaReadResponse read(ReadQuery readQuery)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("topic", readQuery.topic);
        if (readQuery.partitionId != null) {
            map.put("partition", readQuery.partitionId);
        }
        if (readQuery.offset != null) {
            map.put("offset", readQuery.offset);
        }
        // Consumer group precedence: the query's own value, else defaultConsumerGroupId, else no
        // key at all.
        if (readQuery.consumerGroupId != null) {
            map.put("consumerGroupId", readQuery.consumerGroupId);
        }
        else if (defaultConsumerGroupId != null) {
            map.put("consumerGroupId", defaultConsumerGroupId);
        }
        if (readQuery.maxCount != null) {
            map.put("maxCount", readQuery.maxCount);
        }
        if (readQuery.tailOffsets != null) {
            map.put("tailOffsets", readQuery.tailOffsets);
        }
        if (readQuery.dateStart != null) {
            map.put("dateStart", readQuery.dateStart);
        }
        if (readQuery.dateEnd != null) {
            map.put("dateEnd", readQuery.dateEnd);
        }
        if (readQuery.headers != null) {
            map.put("headers", readQuery.headers);
        }
        Response response = driver.execute(READ, map);
        return parseResponse(response, KafkaReadResponse.class);
    }

    /**
     * Shared by all writeMessage overloads; key and headers are sent only when non-null, while
     * message is always put, even when null.
     */
    public
    KafkaWriteResponse write(String topic,
                             String key,
                             String message,
                             Map<String, String> headers)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("topic", topic);
        // Consumes the value from withPartition and resets it, e.g. withPartition(3) followed by
        // two writes sends partitionId 3 with the first write only.
        if (partitionId != null) {
            map.put("partitionId", partitionId);
            partitionId = null;
        }
        if (key != null) {
            map.put("key", key);
        }
        if (headers != null) {
            map.put("headers", headers);
        }
        map.put("message", message);
        Response response = driver.execute(WRITE, map);
        return parseResponse(response, KafkaWriteResponse.class);
    }

}
