/*
 * Adapts the Logger interface onto one SLF4J logger named "Selviren", passing each template and
 * its arguments unchanged to the SLF4J method for the chosen level.
 */
package dev.selviren.core;

import org.slf4j.LoggerFactory;

public class LoggerWrapper implements Logger {

	static org.slf4j.Logger logger = LoggerFactory.getLogger("Selviren");

	@Override
	public void log(String template, Object... args) {
		// Calls without a level log at info.
		logger.info(template, args);
	}

	@Override
	public void log(LogLevel level, String template, Object... args) {
		// A null level throws here, and a level matched by no case logs nothing.
		switch (level) {
			case TRACE:
				logger.trace(template, args);
				break;
			case DEBUG:
				logger.debug(template, args);
				break;
			case INFO:
				logger.info(template, args);
				break;
			case WARN:
				logger.warn(template, args);
				break;
			case ERROR:
				logger.error(template, args);
				break;
		}
	}

}
