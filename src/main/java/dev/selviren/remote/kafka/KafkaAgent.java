/*
 * Combines the remote driver agent contract with the Kafka operations.
 */
package dev.selviren.remote.kafka;

import dev.selviren.core.webdriver.RemoteDriverAgent;

public interface KafkaAgent
    extends RemoteDriverAgent, KafkaDsl
{

}
