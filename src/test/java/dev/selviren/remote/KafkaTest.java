/*
 * Exercises a Kafka application proxy against the test farm: it creates a two-partition topic and
 * writes three messages, two to chosen partitions and one placed by its key. It then checks each
 * query filter in turn: partition and offset, latest count per partition, maximum count, time
 * window and age. It also maps JSON message values onto a plain class and filters by them. Finally
 * it unwraps the proxy to set a default consumer group, after which a read returns all three
 * messages and an immediate repeat returns none. Conflicting query options are expected to raise
 * IllegalStateException.
 */
package dev.selviren.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.remote.kafka.KafkaApplication;
import dev.selviren.remote.kafka.KafkaApplicationSupport;
import dev.selviren.remote.kafka.KafkaWriteResponse;
import dev.selviren.robot.Marvin;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KafkaTest extends FarmTest {

    interface Kafka extends KafkaApplication {
    }

    /**
     * Public fields named after the JSON keys, so message values can be mapped onto instances;
     * only the two JSON messages are expected to map, not the plain-text one.
     */
    public static class Order {
        public String item;
        public int count;
    }

    @Test
    void writesAndQueriesTopic() {
        Kafka kafka = Marvin.bootstrapKafkaApplication(Kafka.class, null);
        kafka.createTopic("orders", 2);
        kafka.listTopics().assertThatContainsTopicNamed("orders").assertThatDoesNotContainTopicNamed("other");
        long start = System.currentTimeMillis();
        KafkaWriteResponse first = kafka.withPartition(0)
            .writeMessage("orders", "k1", "{\"item\":\"tea\",\"count\":1}", Map.of("source", "test"));
        // The topic is new, so the first write to partition 0 lands at offset 0, and the key "k1"
        // is expected to serialize to 2 bytes.
        assertEquals(0, first.offset);
        assertEquals(2, first.serializedKeySize);
        kafka.withPartition(1).writeMessage("orders", "{\"item\":\"cake\",\"count\":2}");
        kafka.writeMessage("orders", "k3", "plain text"); // no partition chosen: the farm places it by its key, on 0

        // Partition 0 holds the "tea" message at offset 0 and the keyed "k3" message at offset 1,
        // so offset 1 yields exactly the plain-text value.
        assertEquals(1, kafka.queryTopic("orders").onPartition(0).atOffset(1).getMessages()
            .assertThatContainsMessageValue("plain text").messages.size());
        // One latest message from each of the two partitions gives 2.
        assertEquals(2, kafka.queryTopic("orders").forLatestPerPartitionCount(1).getMessages().messages.size());
        assertEquals(2, kafka.queryTopic("orders").limitedToMaxMessageCountOf(2).getMessages().messages.size());
        kafka.queryTopic("orders").forTimestampBetween(start, System.currentTimeMillis()).getMessages()
            .assertThatMessageCountIsAtLeast(3);
        // None of the messages just written is older than the given 60, so the result is empty.
        assertEquals(0, kafka.queryTopic("orders").forOlderThan(60).getMessages().messages.size());

        List<Order> orders = kafka.queryTopic("orders").getMessages().printMessages().messagesAsListOf(Order.class);
        assertEquals("tea", orders.get(0).item);
        assertEquals(2, orders.size());
        assertEquals(1, kafka.queryTopic("orders").getMessages()
            .filterMessagesHaving(Order.class, o -> o.count == 2).messages.size());

        // The application is a JDK dynamic proxy; its invocation handler holds the support object,
        // which exposes setDefaultConsumerGroupId, a method the interface does not have.
        KafkaApplicationSupport support = (KafkaApplicationSupport)
            ((ApplicationProxyInvocationHandler<?>) Proxy.getInvocationHandler(kafka)).getDelegate();
        support.setDefaultConsumerGroupId("group");
        // With a consumer group set, the first read returns all three messages and the repeat on
        // the next line returns none, so a read under the group does not see the same messages
        // twice.
        assertEquals(3, kafka.queryTopic("orders").getMessages().messages.size());
        assertEquals(0, kafka.queryTopic("orders").getMessages().messages.size());

        // The conflict is detected while the query is built, before getMessages is ever called.
        assertThrows(IllegalStateException.class,
            () -> kafka.queryTopic("orders").atOffset(0).forLatestPerPartitionCount(1));
    }
}
