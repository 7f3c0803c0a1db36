package com.evdero.web.base;

import com.evdero.common.dto.DbCfg;

/**
 * A plugin contribution that turns JDBC URLs of its own scheme into connection configurations.
 */
public interface JdbcUrlParser {

    /**
     * @param url a JDBC URL
     * @return true when this parser understands the URL
     */
    boolean supports(String url);

    /**
     * @param url a JDBC URL this parser supports
     * @return the connection configuration described by the URL, or null when it cannot be read
     */
    DbCfg parseJdbcUrl(String url);
}
