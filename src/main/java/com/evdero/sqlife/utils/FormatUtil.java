/*
 * Turns JDBC column values into display text, choosing the conversion from the column's JDBC type
 * code. Date, timestamp and number formatters are built lazily from the application's preferences
 * and kept in static fields. Every call of getFormattedValue fetches all three through their
 * getters, so they stay cached until resetFormatters clears them and the next call rebuilds them
 * from current preferences. Export reuses the display path except for numeric types, which keep
 * their plain toString form.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.enums.LostTypes;
import com.evdero.sqlife.DesktopApp;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import lombok.extern.slf4j.Slf4j;

/**
 * The type Format util.
 */
@Slf4j
public class FormatUtil {
    /**
     * Static caches shared by every caller. A null value here means the formatter is rebuilt from
     * preferences on its next use.
     */
    private static DateTimeFormatter dateFormatter;
    private static DateTimeFormatter tsFormatter;
    private static DecimalFormat df;

    /**
     * Call after the format preferences change. Otherwise the old patterns stay cached for the
     * life of the class.
     */
    public static void resetFormatters() {
        dateFormatter = null;
        tsFormatter = null;
        df = null;
    }

    /**
     * Gets formatted value.
     *
     * @param columnValue the column value
     * @return the formatted value
     */
    public static String getFormattedValue(ColumnValue columnValue) {
        int columnType = columnValue.getType();
        Object origValue = columnValue.getValue();

        String resultValue;
        // Assigning the getters' results back to the fields is harmless, since each getter already
        // stores what it builds.
        dateFormatter = getDateTimeFormatter();
        tsFormatter = getTsFormatter();
        df = getDecimalFormat();

        switch (columnType) {

            case Types.CHAR:
            case Types.VARCHAR:
                resultValue = origValue == null ? "" : origValue.toString();
                break;

            // Only these integer, REAL, DOUBLE and NUMERIC codes use the DecimalFormat. TINYINT,
            // FLOAT and DECIMAL reach the default branch and use toString.
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:

            case Types.REAL:
            case Types.DOUBLE:

            case Types.NUMERIC:
                try {
                    // A failed format falls back to the value's own toString rather than failing
                    // the whole row.
                    resultValue = (origValue == null ? "" : df.format(origValue));
                } catch (Exception ex) {
                    log.error("Error formatting number", ex);
                    resultValue = origValue.toString();
                }
                break;

            case Types.DATE:
                if (origValue == null) {
                    resultValue = "";
                } else {
                    // The value is read as epoch milliseconds, so any java.util.Date subclass
                    // works. Anything else fails the cast before the try block.
                    long time = ((java.util.Date) origValue).getTime();
                    try {
                        resultValue = Instant.ofEpochMilli(time)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDateTime()
                                .format(dateFormatter);
                    } catch (Exception ex) {
                        log.error("Error formatting date", ex);
                        resultValue = origValue.toString();
                    }
                }
                break;

            // -102 and -101 are vendor-specific timestamp type codes
            case LostTypes.TIMESTAMPLTZ:
            case LostTypes.TIMESTAMPTZ:
            case Types.TIMESTAMP:
                try {
                    // The Timestamp is shown as a local date-time in the JVM's default zone, so
                    // the same instant can display differently on machines in other zones.
                    resultValue = (origValue == null ? "" : ((Timestamp) origValue).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(tsFormatter));
                } catch (Exception ex) {
                    log.error("Error formatting date", ex);
                    resultValue = origValue.toString();
                }
                break;

            case Types.BINARY:
            case Types.LONGVARBINARY:

            case Types.VARBINARY:
                resultValue = (origValue == null ? "" : "<BLOB>");
                break;

            case Types.BLOB:
                resultValue = (origValue == null ? "" : "<BLOB>");
                break;
            case Types.CLOB:
                if (origValue == null) {
                    resultValue = "";
                } else {
                    // CLOB values arrive as ClobClip objects holding content that may have been
                    // read only in part.
                    ClobClip clobClip = (ClobClip) origValue;
                    if (clobClip.getContent() != null) {
                        if (!clobClip.isFullLoaded()) {
                            // A partial read is marked with a trailing ellipsis, so content "abc"
                            // not fully loaded shows as "abc...".
                            resultValue = clobClip.getContent() + "...";
                        } else {
                            resultValue = clobClip.getContent();
                        }
                    } else {
                        resultValue = "";
                    }
                }
                break;

            default:
                resultValue = (origValue == null ? "" : origValue.toString());
                break;
        }

        return resultValue;
    }

    /**
     * Gets decimal format.
     *
     * @return the decimal format
     */
    public static DecimalFormat getDecimalFormat() {
        if (df != null) {
            return df;
        }
        // When the number-format preference is missing or empty, df stays null and this method
        // returns null. Each later call then checks the preference again.
        String decimalFormat = DesktopApp.prefs.getProperty("prefs.database.number-format");
        if (decimalFormat != null && !decimalFormat.isEmpty()) {
            df = new DecimalFormat(decimalFormat);
        }
        return df;
    }

    /**
     * Gets ts formatter.
     *
     * @return the ts formatter
     */
    public static DateTimeFormatter getTsFormatter() {
        if (tsFormatter != null) {
            return tsFormatter;
        }
        String tsFormat = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        // Throws NumberFormatException when this preference is absent or not an integer.
        int maxFractionDigits = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));
        // The fraction has a fixed width of maxFractionDigits and a leading decimal point. With a
        // value of 3 and 123456789 nanoseconds, "12:30:05" prints as "12:30:05.123", with extra
        // digits cut off rather than rounded.
        tsFormatter = new DateTimeFormatterBuilder()
                .appendPattern(tsFormat)
                .appendFraction(ChronoField.NANO_OF_SECOND, maxFractionDigits, maxFractionDigits, true)
                .toFormatter();
        return tsFormatter;
    }

    /**
     * Gets date time formatter.
     *
     * @return the date time formatter
     */
    public static DateTimeFormatter getDateTimeFormatter() {
        if (dateFormatter != null) {
            return dateFormatter;
        }
        String dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        // ofPattern throws IllegalArgumentException for an invalid pattern. The formatter is
        // cached only if building it succeeds.
        dateFormatter = DateTimeFormatter.ofPattern(dateFormat);
        return dateFormatter;
    }

    /**
     * Check Numeric Type
     *
     * @param value the value
     * @return boolean vo
     */
    public static boolean isNumericType(ColumnValue value) {
        int columnType = value.getType();
        switch (columnType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * get Raw String (For Export).
     *
     * @param value the value
     * @return the raw value for export
     */
    public static String getRawValueForExport(ColumnValue value) {
        Object origValue = value.getValue();
        if (origValue == null)
            return "";
        // Numeric values skip the display pattern so exports keep full precision. With a pattern
        // such as "#,##0.00", 1234.5 displays as "1,234.50" but exports as "1234.5".
        if (isNumericType(value)) {
            return origValue.toString();
        } else {
            return getFormattedValue(value);
        }
    }
}
