/*
 * Fluent builder for one Kafka read. The setters fill nullable fields that KafkaAgentSupport.read
 * copies into the request, and getMessages runs it. A specific offset excludes the tail-count and
 * timestamp filters: whichever kind is set first makes the other kind throw IllegalStateException.
 * Partition and max count combine with either kind.
 */
package dev.selviren.remote.kafka;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

public
class ReadQuery
{
    protected final KafkaApplicationSupport application;
    protected String topic;
    protected Integer partitionId = null;
    protected Integer offset = null;
    /**
     * No setter here; when null, read falls back to the agent's default consumer group.
     */
    protected String consumerGroupId;
    protected Integer maxCount = null;
    protected Integer tailOffsets = null;
    protected Long dateStart = null;
    protected Long dateEnd = null;
    protected Map<String, String> headers;

    public
    ReadQuery(KafkaApplicationSupport application,
              String topic)
    {
        this.application = application;
        this.topic = topic;
    }

    public
    ReadQuery onPartition(int partition)
    {
        this.partitionId = partition;
        return this;
    }

    public
    ReadQuery atOffset(int offset)
    {
        // Allowed only while no tail count or timestamp bound is set; for example,
        // forYoungerThan(60) followed by atOffset(5) throws.
        if (this.tailOffsets == null && this.dateStart == null && this.dateEnd == null) {
            this.offset = offset;
            return this;
        }
        throw new IllegalStateException("After setting other filters, specifying a specific offset does not make sense.");
    }

    public
    ReadQuery limitedToMaxMessageCountOf(int maxCount)
    {
        this.maxCount = maxCount;
        return this;
    }

    /**
     * Number of latest offsets per partition to read; rejected once a fixed offset is set.
     */
    public
    ReadQuery forLatestPerPartitionCount(int tailOffsets)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        this.tailOffsets = tailOffsets;
        return this;
    }

    public
    ReadQuery forTimestampAfter(long millisStart)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        this.dateStart = millisStart;
        return this;
    }

    public
    ReadQuery forTimestampBefore(long millisEnd)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        this.dateEnd = millisEnd;
        return this;
    }

    public
    ReadQuery forYoungerThan(int seconds)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // Turns the age into an absolute lower bound at call time: forYoungerThan(60) at epoch
        // millis 1,000,000 sets dateStart to 940,000.
        this.dateStart = Instant.now().minus(Duration.ofSeconds(seconds)).toEpochMilli();
        return this;
    }

    public
    ReadQuery forOlderThan(int ageInSeconds)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // Older than N seconds means a timestamp at most now minus N, so this sets the upper bound
        // dateEnd.
        this.dateEnd = Instant.now().minus(Duration.ofSeconds(ageInSeconds)).toEpochMilli();
        return this;
    }

    public
    ReadQuery forAgedBetween(int minAgeInSeconds,
                             int maxAgeInSeconds)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // The larger age gives the earlier bound: forAgedBetween(60, 300) sets dateStart to now
        // minus 300 s and dateEnd to now minus 60 s, each computed from its own Instant.now().
        forYoungerThan(maxAgeInSeconds);
        forOlderThan(minAgeInSeconds);
        return this;
    }

    public
    ReadQuery forTimestampBetween(long dateStart,
                                  long dateEnd)
    {
        if (this.offset != null) {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        forTimestampAfter(dateStart);
        forTimestampBefore(dateEnd);
        return this;
    }

    public
    KafkaReadResponse getMessages()
    {
        // Runs through the agent the application holds at the time of this call, so the session
        // must be started then.
        return application.agent.read(this);
    }

}
