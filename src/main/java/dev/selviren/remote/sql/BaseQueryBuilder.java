package dev.selviren.remote.sql;

import java.util.Arrays;
import java.util.regex.Matcher;

public abstract class BaseQueryBuilder {
	protected final SqlApplicationSupport application;
	protected String query;

	public BaseQueryBuilder(SqlApplicationSupport application, String query) {
		this.application = application;
		this.query = query;
	}


	protected void applyJdbcParams(Object[] params) {
		query = Arrays.stream(params)
				.reduce(query, (q, p) -> q.replaceFirst("\\?", Matcher.quoteReplacement(String.valueOf(p))), (q1, q2) -> q1);
	}

	protected void applyParam(String placeholder, Object value) {
		query = query.replaceAll("#\\{" + placeholder + "\\}", Matcher.quoteReplacement(String.valueOf(value)));
	}

}
