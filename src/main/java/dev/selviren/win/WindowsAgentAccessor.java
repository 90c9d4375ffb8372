/*
 * Gives access to a Windows agent; WindowsSupport and the application support class implement it.
 */
package dev.selviren.win;

public interface WindowsAgentAccessor {

    WindowsAgent getAgent();

}
