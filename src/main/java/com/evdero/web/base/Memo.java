package com.evdero.web.base;

/**
 * Where the workers record what a session did: the SQL history and the schema last used on a
 * saved connection. CfgManager keeps both in its configuration database.
 */
public interface Memo {

    /**
     * Record one executed statement.
     *
     * @param sessionId    session the statement ran on
     * @param dbIdentifier identifier of the database the session is connected to
     * @param sql          the statement text
     * @param timestamp    start time in epoch milliseconds
     * @param timeElapsed  duration in milliseconds
     */
    void saveHistory(String sessionId, String dbIdentifier, String sql, Long timestamp, Long timeElapsed);

    /**
     * Remember the schema last used on a saved connection.
     *
     * @param dbCfgId id of the saved connection
     * @param schema  schema name
     */
    void saveLastSchema(String dbCfgId, String schema);
}
