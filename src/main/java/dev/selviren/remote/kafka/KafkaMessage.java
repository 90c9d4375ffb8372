/*
 * Mutable holder for one Kafka record's position, timestamp, key, value and headers.
 */
package dev.selviren.remote.kafka;

import java.util.Map;

public
class KafkaMessage
{
    public int partition;
    public long offset;
    public long timestamp;
    public String key;
    public String value;
    public Map<String, String> headers;
}
