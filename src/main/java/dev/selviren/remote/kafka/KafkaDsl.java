/*
 * Declares the Kafka operations shared by agent and application: listing and creating topics,
 * starting a read query, picking a partition for the next write, and writing messages.
 */
package dev.selviren.remote.kafka;

import java.util.Map;

public interface KafkaDsl
{
    KafkaListResponse listTopics();

    KafkaResponse createTopic(String topic);

    KafkaResponse createTopic(String topic, int numPartitions);

    ReadQuery queryTopic(String topic);

    /**
     * Returns KafkaApplication so a write can follow in the same chain.
     */
    KafkaApplication withPartition(int partitionId);

    KafkaWriteResponse writeMessage(String topic, String message);

    KafkaWriteResponse writeMessage(String topic, String key, String message);

    KafkaWriteResponse writeMessage(String topic, String key, String message, Map<String, String> headers);
}
