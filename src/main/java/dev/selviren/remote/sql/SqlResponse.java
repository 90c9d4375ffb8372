/*
 * Common base of SQL results that keeps the raw driver reply and the application andThen() returns
 * for chaining.
 */
package dev.selviren.remote.sql;

import org.openqa.selenium.remote.Response;

public class SqlResponse {
	protected SqlApplication sqlApplication;

	public Response fullResponse;

	protected void setFullResponse(Response response) {
		this.fullResponse = response;
	}

	public SqlApplication andThen() {
		return sqlApplication;
	}
}
