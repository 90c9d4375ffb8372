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
        Optional<JiraTicket> optional = AnnotationSupport.findAnnotation(context.getElement(), JiraTicket.class);
        if (!optional.isPresent()) {
            return ENABLED_BY_DEFAULT;
        }
        String id = optional.get().value();
        Ticket jiraTicket = JiraExtensionHelper.getClient(context).fetchJiraTicketByKey(id, Ticket.class);
        if (jiraTicket.id == null) {
            return ConditionEvaluationResult.disabled(String.format("Test is mapped to non-existent jira ticket [%s]", id));
        }
        return ConditionEvaluationResult.enabled("Jira Ticket for the test exists");
    }
}
