/*
 * Receives each SQL statement with its parsed response, or null after a failure.
 */
package dev.selviren.remote.sql;

public interface SqlReporter {
	void reportSelect(String query, SelectResponse response);

	void reportUpdate(String query, UpdateResponse response);
}
