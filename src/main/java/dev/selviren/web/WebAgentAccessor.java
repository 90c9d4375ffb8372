/*
 * Exposes the WebAgent; page proxies answer it through a WebSupport wrapper.
 */
package dev.selviren.web;

public interface WebAgentAccessor {

    WebAgent getAgent();
}
