/*
 * Holds the messages returned by a Kafka read and offers chainable logging, assertions, filtering
 * and JSON mapping of message values. The filter methods replace messages with a narrowed copy and
 * keep the list as it was before the first filter, which unfilter restores. Assertions and
 * conversions act on the current, possibly filtered, messages. Values are mapped to caller classes
 * with MAPPER, and messages that fail to map are dropped.
 */
package dev.selviren.remote.kafka;

import com.fasterxml.jackson.core.JacksonException;

import dev.selviren.core.LogLevel;
import dev.selviren.core.util.Asserts;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public
class KafkaReadResponse
    extends KafkaResponse
{
    public Collection<KafkaMessage> messages;
    /**
     * Snapshot taken by the first filter call only; later filters narrow the current messages
     * while this keeps the original list.
     */
    private Collection<KafkaMessage> unfilteredMessages;

    public
    KafkaReadResponse printMessages()
    {
        // The timestamp is treated as epoch milliseconds when printed.
        messages.forEach(kafkaMessage -> kafkaApplication.getLogger().log(LogLevel.DEBUG,
            String.format("partition: %d\toffset: %d\tdate: %s\tkey: %s\tvalue: %s\theaders: %s",
                kafkaMessage.partition, kafkaMessage.offset, Instant.ofEpochMilli(kafkaMessage.timestamp),
                kafkaMessage.key, kafkaMessage.value, kafkaMessage.headers)));
        return this;
    }

    public
    KafkaReadResponse assertThatContainsMessageValue(String value)
    {
        // The match is case-insensitive on the whole value, and messages with a null value are
        // skipped.
        Optional<KafkaMessage> optionalKafkaMessage = messages.stream().filter(kafkaMessage -> kafkaMessage.value != null)
            .filter(kafkaMessage -> kafkaMessage.value.equalsIgnoreCase(value)).findAny();
        Asserts.assertTrue("no message found with value " + value, optionalKafkaMessage.isPresent());
        return this;
    }

    public
    KafkaReadResponse assertThatMessageCountIsAtLeast(int minCount)
    {
        Asserts.assertTrue("message count was not at least " + minCount + " but was " + messages.size(),
            messages.size() >= minCount);
        return this;
    }

    public <PoJo>
    KafkaReadResponse filterMessagesHavingSubstring(String substring)
    {
        // Keeps the original only once: after filtering on "a" and then "b", messages hold values
        // containing both, and unfilter still returns the full list.
        if (unfilteredMessages == null) {
            unfilteredMessages = messages;
        }
        messages = messages.stream()
            .filter(kafkaMessage -> kafkaMessage.value != null)
            .filter(kafkaMessage -> kafkaMessage.value.contains(substring))
            .collect(Collectors.toCollection(ArrayList::new));
        return this;
    }

    /***
     * @deprecated Scheduled for removal.
     * @param pojoClass The type to deserialize to.
     * @param <PoJo> The type
     * @return a list of PoJos.
     * @see KafkaReadResponse#messagesAsListOf(Class)
     */
    @Deprecated(forRemoval = true)
    public <PoJo>
    Collection<PoJo> messagesAsCollectionOf(Class<PoJo> pojoClass)
    {
        return messages.stream().map(kafkaMessage -> createPojoObject(pojoClass, kafkaMessage, true))
            .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    public <PoJo>
    List<PoJo> messagesAsListOf(Class<PoJo> pojoClass)
    {
        return messages.stream().map(kafkaMessage -> createPojoObject(pojoClass, kafkaMessage, true))
            .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private <PoJo>
    Optional<PoJo> createPojoObject(Class<PoJo> pojoClass, KafkaMessage kafkaMessage, boolean reportFailure)
    {
        try {
            // Each value is parsed as JSON text into pojoClass.
            return Optional.of(MAPPER.readValue(kafkaMessage.value, pojoClass));
        }
        catch (JacksonException e) {
            // Only the two messagesAs methods pass true and log at TRACE; filterMessagesHaving
            // passes false and drops failures silently.
            if (reportFailure) {
                kafkaApplication.getLogger().log(LogLevel.TRACE, "Cannot deserialize message as {}: {}", pojoClass.getSimpleName(), kafkaMessage.value);
            }
            return Optional.empty();
        }
    }

    public <PoJo>
    KafkaReadResponse filterMessagesHaving(Class<PoJo> pojoClass, Function<PoJo, Boolean> assertion)
    {
        if (unfilteredMessages == null) {
            unfilteredMessages = messages;
        }
        // A message stays only if its value maps to pojoClass and the assertion returns true.
        messages = messages.stream().filter(kafkaMessage -> {
                Optional<PoJo> maybePojo = createPojoObject(pojoClass, kafkaMessage, false);
                if (maybePojo.isPresent()) {
                    return assertion.apply(maybePojo.get());
                }
                return false;
            })
            .collect(Collectors.toCollection(ArrayList::new));
        return this;
    }

    public
    KafkaReadResponse unfilter()
    {
        // Does nothing when no filter has run; the snapshot is kept, so filtering again after
        // unfilter still remembers the same original list.
        if (unfilteredMessages != null) {
            messages = unfilteredMessages;
        }
        return this;
    }

}
