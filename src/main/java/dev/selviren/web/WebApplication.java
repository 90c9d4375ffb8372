/*
 * Typed entry point for web tests, combining endpoint DSL, core access, session start and close,
 * agent access and opening page objects.
 */
package dev.selviren.web;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

/**
 * Interface to web application page objects.
 * 
 *
 */
public interface WebApplication extends EndpointDsl, CoreAccessor, SessionManager<WebApplication>,
		WebAgentAccessor

{

	<PAGE_OBJECT> PAGE_OBJECT open(Class<PAGE_OBJECT> pageObject);

	WebApplication startSession();

	WebApplication closeSession();

}
