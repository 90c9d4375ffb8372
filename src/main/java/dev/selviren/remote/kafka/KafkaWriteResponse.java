/*
 * Carries the partition, offset, timestamp and serialized key and value sizes reported for a
 * written message, and can log them at DEBUG with the timestamp formatted.
 */
package dev.selviren.remote.kafka;

import dev.selviren.core.LogLevel;
import dev.selviren.logging.LoggingUtils;

public
class KafkaWriteResponse
    extends KafkaResponse
{
    public long offset;
    public long timestamp;
    public int serializedKeySize;
    public int serializedValueSize;
    public int partition;

    public
    KafkaWriteResponse printPostedMessageInfo()
    {
        kafkaApplication.getLogger().log(LogLevel.DEBUG, "partition: {}\t,offset: {}\ttimestamp: {}\tkeySize: {}\tvalueSize: {}",
            partition, offset, LoggingUtils.formatDateTime(timestamp), serializedKeySize, serializedValueSize);
        return this;
    }

}
