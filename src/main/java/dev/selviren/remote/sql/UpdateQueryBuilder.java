/*
 * Fluent builder for an SQL update: parameters are applied through base-class helpers, then
 * execute hands the query to the application and returns its UpdateResponse.
 */
package dev.selviren.remote.sql;

public class UpdateQueryBuilder extends BaseQueryBuilder {

    public UpdateQueryBuilder(SqlApplicationSupport application, String query) {
        super(application, query);
    }

    public UpdateResponse execute() {
        return application.update(query);
    }

    public UpdateQueryBuilder withJdbcParams(Object... params) {
        applyJdbcParams(params);
        return this;
    }

    /**
     * Returns this like withJdbcParams, so parameter calls chain before execute.
     */
    public UpdateQueryBuilder withParam(String columnOrParamName, Object value) {
        applyParam(columnOrParamName, value);
        return this;
    }
}
