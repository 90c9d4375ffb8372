package dev.selviren.integrations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a test method with the key of its Jira ticket.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JiraTicket {
    /**
     * The Jira issue key. RUNTIME retention lets it be read by reflection while tests run.
     */
    String value();
}
