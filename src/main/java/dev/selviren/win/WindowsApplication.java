/*
 * Application-level interface combining session control, core access and agent access, with lookup
 * of window objects by class, task chaining and closing.
 */
package dev.selviren.win;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

public interface WindowsApplication extends SessionManager<WindowsApplication>, EndpointDsl, CoreAccessor, WindowsAgentAccessor {

    <WINDOW_OBJECT> WINDOW_OBJECT find(Class<WINDOW_OBJECT> start);

    /**
     * Hands the screen to the task and returns its result, so steps can pass window objects along.
     */
    default <START, FINISH> FINISH then(START screen, Task<START, FINISH> task) {
        return task.perform(screen);
    }

    void close();

}
