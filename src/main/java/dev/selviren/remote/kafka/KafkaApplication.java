/*
 * Kafka test interface that combines endpoint access, core access and session management with the
 * Kafka operations, typed so that session methods return KafkaApplication. It re-declares each
 * KafkaDsl operation except withPartition with the same signature. KafkaApplicationSupport
 * implements it, and createProxy accepts any interface extending it.
 */
package dev.selviren.remote.kafka;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

import java.util.Map;

public interface KafkaApplication
    extends EndpointDsl, CoreAccessor, KafkaDsl, SessionManager<KafkaApplication>
{
    @Override
    KafkaListResponse listTopics();

    @Override
    KafkaResponse createTopic(String topic);

    @Override
    KafkaResponse createTopic(String topic,
                              int numPartitions);

    @Override
    ReadQuery queryTopic(String topic);

    @Override
    KafkaWriteResponse writeMessage(String topic,
                                    String message);

    @Override
    KafkaWriteResponse writeMessage(String topic,
                                    String key,
                                    String message);

    @Override
    KafkaWriteResponse writeMessage(String topic,
                                    String key,
                                    String message,
                                    Map<String, String> headers);
}
