/*
 * Minimal WindowsAgentAccessor holding one agent; the invocation handler builds one for each
 * getAgent call.
 */
package dev.selviren.win;

public class WindowsSupport implements WindowsAgentAccessor {

    private WindowsAgent agent;

    public WindowsSupport(WindowsAgent agent) {
        this.agent = agent;
    }

    @Override
    public WindowsAgent getAgent() {
        return agent;
    }

}
