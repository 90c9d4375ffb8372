/*
 * Fluent select builder: each with call rewrites the query text in place, and execute sends the
 * final string through the application's query method.
 */
package dev.selviren.remote.sql;

public class SelectQueryBuilder extends BaseQueryBuilder {

	public SelectQueryBuilder(SqlApplicationSupport application, String query) {
		super(application, query);
	}

	public SelectQueryBuilder withJdbcParams(Object... params) {
		applyJdbcParams(params);
		return this;
	}


	public SelectQueryBuilder withParam(String placeholder, Object value) {
		applyParam(placeholder, value);
		return this;
	}

	public SelectResponse execute() {
		return application.query(query);
	}
}
