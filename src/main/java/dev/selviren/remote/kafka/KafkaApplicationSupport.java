/*
 * Session-managed front end for Kafka tests that owns a KafkaAgentSupport existing only between
 * session start and close. Each Kafka method calls checkSessionStarted and then forwards to that
 * agent. createProxy wraps a new instance in a JDK dynamic proxy typed as a caller-supplied
 * interface extending KafkaApplication, with ApplicationProxyInvocationHandler dispatching the
 * calls. Read queries are built here as ReadQuery objects and later run through this instance's
 * agent field.
 */
package dev.selviren.remote.kafka;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.core.webdriver.RemoteDriverAgent;

import java.lang.reflect.Proxy;
import java.util.Map;

public
class KafkaApplicationSupport
    extends ApplicationSupport<KafkaApplication>
    implements KafkaApplication
{
    /**
     * Null until startSessionImplementation runs and again after closeSessionImplementation;
     * ReadQuery reads this field directly when it runs.
     */
    protected KafkaAgentSupport agent;

    public
    KafkaApplicationSupport(CoreAccessor core,
                            String driverUrl,
                            Map<String, Object> capabilities)
    {
        super(core, driverUrl, capabilities);
    }

    /**
     * Requires an interface extending KafkaApplication, because Proxy.newProxyInstance can only
     * implement interfaces; for example, passing KafkaApplicationSupport.class fails the interface
     * check with IllegalArgumentException. The cast is unchecked, and the result type is whatever
     * the caller's assignment infers.
     */
    @SuppressWarnings("unchecked")
    public static <APPLICATION_OBJECT extends KafkaApplication> APPLICATION_OBJECT createProxy(Class<? extends KafkaApplication> type,
                                                                                               String driverUrl,
                                                                                               Map<String, Object> capabilities,
                                                                                               CoreAccessor core)
    {
        String parameterTypeName = type.getSimpleName();
        if (!KafkaApplication.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(String.format("%s type must extend KafkaApplication", parameterTypeName));
        }
        if (!type.isInterface()) {
            throw new IllegalArgumentException(String.format("%s type must be an interface", parameterTypeName));
        }
        return (APPLICATION_OBJECT) Proxy.newProxyInstance(KafkaAgentSupport.class.getClassLoader(),
            new Class[] { type }, new ApplicationProxyInvocationHandler<>(type,
                new KafkaApplicationSupport(core, driverUrl, capabilities)));
    }

    @Override
    protected
    void startSessionImplementation()
    {
        // Each session start creates a fresh agent, so per-agent state such as the default
        // consumer group and a pending write partition starts empty.
        this.agent = newAgent();
    }

    @Override
    public
    KafkaAgentSupport newAgent()
    {
        return new KafkaAgentSupport(this, capabilities, driverUrl);
    }

    @Override
    public
    RemoteDriverAgent agent()
    {
        return agent;
    }

    @Override
    protected
    void closeSessionImplementation()
    {
        if (agent != null) {
            // Closes the remote session through the agent and drops it, so the null check above
            // skips a second close and the next start builds a new agent.
            attemptClosingSession(agent);
            agent = null;
        }
    }

    /***
     * This sets a default consumer group, which is sent with every read request
     * whose query does not specify its own consumer group.
     * @see KafkaApplicationSupport#unsetDefaultConsumerGroupId()
     * @param defaultConsumerGroupId a consumer group name, which will be used by default.
     * @return this application
     */
    public
    KafkaApplication setDefaultConsumerGroupId(String defaultConsumerGroupId)
    {
        // Stored on the current agent, so it is lost when the session closes and must be set again
        // after a new start.
        checkSessionStarted();
        agent.defaultConsumerGroupId = defaultConsumerGroupId;
        return this;
    }

    public
    KafkaApplication unsetDefaultConsumerGroupId()
    {
        checkSessionStarted();
        agent.defaultConsumerGroupId = null;
        return this;
    }

    @Override
    public
    KafkaListResponse listTopics()
    {
        checkSessionStarted();
        return agent.listTopics();
    }

    @Override
    public
    KafkaResponse createTopic(String topic)
    {
        checkSessionStarted();
        return agent.createTopic(topic);
    }

    @Override
    public
    KafkaResponse createTopic(String topic,
                              int partitions)
    {
        checkSessionStarted();
        return agent.createTopic(topic, partitions);
    }

    @Override
    public
    ReadQuery queryTopic(String topic)
    {
        checkSessionStarted();
        // Only creates the query; nothing is sent until ReadQuery.getMessages.
        return new ReadQuery(this, topic);
    }

    @Override
    public
    KafkaApplication withPartition(int partitionId)
    {
        checkSessionStarted();
        // The agent was built with this instance, so the application it returns is this object,
        // ready for a chained write.
        return agent.withPartition(partitionId);
    }

    @Override
    public
    KafkaWriteResponse writeMessage(String topic,
                                    String message)
    {
        checkSessionStarted();
        // Calls agent.write directly; the agent's own writeMessage overloads reach the same
        // method.
        return agent.write(topic, null, message, null);
    }

    @Override
    public
    KafkaWriteResponse writeMessage(String topic,
                                    String key,
                                    String message)
    {
        checkSessionStarted();
        return agent.write(topic, key, message, null);
    }

    @Override
    public
    KafkaWriteResponse writeMessage(String topic,
                                    String key,
                                    String message,
                                    Map<String, String> headers)
    {
        checkSessionStarted();
        return agent.write(topic, key, message, headers);
    }
}
