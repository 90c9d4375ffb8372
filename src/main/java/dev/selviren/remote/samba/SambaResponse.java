/*
 * Base reply holding the raw driver Response and the application that andThen returns for chaining
 * calls.
 */
package dev.selviren.remote.samba;

import org.openqa.selenium.remote.Response;

public class SambaResponse {

	protected SambaApplication sambaApplication;

	public Response fullResponse;

	protected void setFullResponse(Response response) {
		this.fullResponse = response;
	}

	public SambaApplication andThen() {
		return sambaApplication;
	}
}
