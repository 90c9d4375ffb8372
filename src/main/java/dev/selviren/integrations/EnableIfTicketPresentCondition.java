/*
 * A JUnit execution condition that turns off tests whose @JiraTicket key names no existing Jira
 * ticket. Tests without the annotation always run. Otherwise it fetches the ticket through the
 * client returned by JiraExtensionHelper.getClient. A 404 is recognised by the message prefix
 * JiraClient uses and is turned into a disabled result, while other failures propagate.
 */
package dev.selviren.integrations;

import java.util.Optional;

import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public class EnableIfTicketPresentCondition implements ExecutionCondition {

    private static final ConditionEvaluationResult ENABLED_BY_DEFAULT = ConditionEvaluationResult.enabled("@JiraTicket is not present");

    @Override
    public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
        // findAnnotation checks the test method or class element itself, including
        // meta-annotations.
        Optional<JiraTicket> optional = AnnotationSupport.findAnnotation(context.getElement(), JiraTicket.class);
        if (!optional.isPresent()) {
            return ENABLED_BY_DEFAULT;
        }
        String key = optional.get().value();
        Ticket jiraTicket;
        try {
            jiraTicket = JiraExtensionHelper.getClient(context).fetchJiraTicketByKey(key, Ticket.class);
        } catch (IllegalStateException e) {
            // the client answers a 404 with "Cannot fetch Jira ticket by key [...]"
            if (!e.getMessage().startsWith("Cannot fetch Jira ticket by key")) {
                // Other IllegalStateExceptions, such as unexpected HTTP statuses, are rethrown and
                // fail the evaluation instead of skipping the test.
                throw e;
            }
            // A fresh Ticket replaces the missing one, so the id check below, not the exception,
            // decides the outcome.
            jiraTicket = new Ticket();
        }
        // A null id marks the ticket as not found, whether the fetched body lacked an id or the
        // 404 path above supplied it.
        if (jiraTicket.id == null) {
            return ConditionEvaluationResult.disabled(String.format("Test is mapped to non-existent jira ticket [%s]", key));
        }
        return ConditionEvaluationResult.enabled("Jira Ticket for the test exists");
    }
}
