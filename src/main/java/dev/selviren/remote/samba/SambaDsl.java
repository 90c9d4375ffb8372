package dev.selviren.remote.samba;

/**
 * Defines which DSL is available in Samba apps/agents
 */
public interface SambaDsl {
}
