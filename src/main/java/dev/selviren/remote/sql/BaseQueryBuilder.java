/*
 * Holds a SQL string and rewrites it in place, inlining parameter values as SQL literals before
 * execution.
 */
package dev.selviren.remote.sql;

import java.util.regex.Matcher;

public abstract class BaseQueryBuilder {
	protected final SqlApplicationSupport application;
	protected String query;

	public BaseQueryBuilder(SqlApplicationSupport application, String query) {
		this.application = application;
		this.query = query;
	}


	protected void applyJdbcParams(Object[] params) {
		final StringBuilder sql = new StringBuilder();
		boolean quoted = false;
		int next = 0;
		for (final char c : query.toCharArray()) {
			// Each single quote flips the in-string flag, so a doubled quote flips it twice and
			// leaves it unchanged. A ? inside quotes, or beyond the last parameter, stays as is.
			// For example, a = ? AND b = '?' with 5 becomes a = 5 AND b = '?'.
			quoted ^= c == '\'';
			sql.append(c == '?' && !quoted && next < params.length ? literal(params[next++]) : String.valueOf(c));
		}
		query = sql.toString();
	}

	protected void applyParam(String placeholder, Object value) {
		// The placeholder name is used as a regex, while quoteReplacement keeps dollar signs and
		// backslashes in the value literal. withParam("id", 7) turns every #{id} into 7.
		query = query.replaceAll("#\\{" + placeholder + "\\}", Matcher.quoteReplacement(literal(value)));
	}

	/**
	 * Null, numbers and booleans are written bare. Anything else is quoted with inner quotes
	 * doubled, so O'Brien becomes 'O''Brien'.
	 */
	private static String literal(Object value) {
		return value == null || value instanceof Number || value instanceof Boolean ? String.valueOf(value)
				: "'" + String.valueOf(value).replace("'", "''") + "'";
	}

}
