/*
 * Immutable description of one database type a tab plugin serves, matched by code in TabPlugin's
 * lookups.
 */
package com.evdero.sqlife.base;

import com.evdero.common.enums.DbMode;

public record TabPluginDbType(String code,
                              String name,
                              DbMode mode,
                              int defaultPort,
                              String configPath,
                              String dbIconPath) {
}
