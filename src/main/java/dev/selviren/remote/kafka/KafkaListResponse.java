/*
 * Wraps the topic names from a list command and offers chainable DEBUG logging and contains or
 * does-not-contain assertions through Asserts.
 */
package dev.selviren.remote.kafka;

import dev.selviren.core.LogLevel;
import dev.selviren.core.util.Asserts;

import java.util.Collection;

public
class KafkaListResponse
    extends KafkaResponse
{
    /**
     * Filled from the topics field of the reply when the agent maps it.
     */
    public Collection<String> topics;

    public
    KafkaListResponse printTopics()
    {
        topics.forEach(topic -> kafkaApplication.getLogger().log(LogLevel.DEBUG,
            String.format("topic: %s", topic)));
        return this;
    }

    public
    KafkaListResponse assertThatContainsTopicNamed(String topic)
    {
        Asserts.assertContains(topics, topic);
        return this;
    }

    public
    KafkaListResponse assertThatDoesNotContainTopicNamed(String topic)
    {
        Asserts.assertDoesNotContain(topics, topic);
        return this;
    }

}
