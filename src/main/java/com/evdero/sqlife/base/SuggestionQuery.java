/*
 * Static helpers for suggestion lists. One does a case-insensitive substring match of a filter
 * against an object's name or comment, and a null or empty filter matches any non-null object.
 */
package com.evdero.sqlife.base;

import com.evdero.common.dto.DbObject;
import com.evdero.web.base.JdbcAdapter;

import java.util.Locale;

final class SuggestionQuery {
    private SuggestionQuery() {}

    static boolean matches(DbObject object, String filter) {
        if (object == null) return false;
        if (filter == null || filter.isEmpty()) return true;
        String uppercaseFilter = filter.toUpperCase(Locale.ROOT);
        return containsIgnoreCase(object.getObjectName(), uppercaseFilter)
            || containsIgnoreCase(object.getComment(), uppercaseFilter);
    }

    private static boolean containsIgnoreCase(String value, String uppercaseFilter) {
        return value != null && value.toUpperCase(Locale.ROOT).contains(uppercaseFilter);
    }

    /**
     * Compares the adapter's removeQuotes result with the trimmed token, ignoring case; a null
     * result never matches.
     */
    static boolean isSameField(DbObject object, String token, JdbcAdapter adapter) {
        if (object == null || object.getObjectName() == null || token == null) {
            return false;
        }
        final String quotedName = adapter.removeQuotes(object.getObjectName());
        return quotedName != null && quotedName.equalsIgnoreCase(token.trim());
    }
}
