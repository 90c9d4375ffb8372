/*
 * SQL application interface: prepareQuery and prepareUpdate return builders that fill in
 * parameters before the statement runs.
 */
package dev.selviren.remote.sql;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

public interface SqlApplication extends EndpointDsl, CoreAccessor,
    SessionManager<SqlApplication> {
  SelectQueryBuilder prepareQuery(String query);

  UpdateQueryBuilder prepareUpdate(String query);
}
