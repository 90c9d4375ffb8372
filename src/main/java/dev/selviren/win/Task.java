/*
 * Single-method functional interface turning a START value into a FINISH result, so lambdas can
 * serve as tasks.
 */
package dev.selviren.win;

@FunctionalInterface
public interface Task<START, FINISH> {

    FINISH perform(START instance);

}
