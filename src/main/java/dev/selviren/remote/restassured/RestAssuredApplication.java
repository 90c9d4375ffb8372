package dev.selviren.remote.restassured;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

import io.restassured.specification.RequestSpecification;

/**
 * Application type for Rest Assured calls. createProxy only accepts interfaces that extend this
 * one.
 */
public interface RestAssuredApplication extends EndpointDsl, CoreAccessor, SessionManager<RestAssuredApplication> {


	/**
	 * Creates a request specification with the pumpo filter
	 * @return A new request specification to be used on Rest Assured calls
	 */
	RequestSpecification withPumpo();
}
