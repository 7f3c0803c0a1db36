package com.evdero.common.dto;

/**
 * Represents a database information query with section name and SQL.
 */
public record DbInfoQuery(String section, String sql) {}
