/*
 * Shape of the createProxy method references that Marvin's shared bootstrap calls.
 */
package dev.selviren.robot;

import dev.selviren.core.spring.Core;

import java.util.Map;

@FunctionalInterface
interface CreateProxyFunction<AO> {
    AO apply(Class<AO> agentClz, String farmUrl, Map<String, Object> capabilities, Core core);
}
