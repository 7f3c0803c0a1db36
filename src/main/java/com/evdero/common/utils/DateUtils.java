/*
 * Converts between Date, LocalDateTime, Timestamp and text. getFormatter chooses the pattern from
 * the length of the string, or from a given length, and never looks at the content. The class also
 * turns an Excel serial day number into a LocalDateTime and counts whole days between two Dates.
 * Every conversion between Date and LocalDateTime goes through the system default zone.
 */
package com.evdero.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils {

    private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Uses 12-hour hh with the AM/PM marker a, unlike the 24-hour HH patterns that getFormatter
     * chooses.
     */
    public static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a");

    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }

        String dateStr = "";
        // A new SimpleDateFormat is made on each call, so no instance of that non-thread-safe
        // class is shared between threads. A formatting failure is logged and leaves the empty
        // result.
        DateFormat format = new SimpleDateFormat(pattern);
        try {
            dateStr = format.format(date);
        } catch (Exception e) {
            logger.error("程序错误", e);
        }

        return dateStr;
    }

    public static String dateToString(Date date, Integer len) {
        // len picks the pattern through getFormatter, so 19 gives "yyyy-MM-dd HH:mm:ss" and 10
        // gives "yyyy-MM-dd".
        return date == null ? "" : localDateTimeToString(dateToLocalDatetime(date), len);
    }

    public static Date stringToDate(String dateStr) {

        // SimpleDateFormat reads S as milliseconds, so the string is cut to three fraction digits:
        // "2024-01-01 10:00:00.123456" becomes "2024-01-01 10:00:00.123". A parse failure returns
        // null.
        if (dateStr.length() == "yyyy-MM-dd HH:mm:ss.SSSSSS".length()) {
            dateStr = dateStr.substring(0, "yyyy-MM-dd HH:mm:ss.SSS".length());
        }
        String pat = getFormatter(dateStr.length());
        DateFormat format = new SimpleDateFormat(pat);
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (Exception ignored) {
            date = null;
        }

        return date;
    }

    public static Timestamp stringToTimestamp(String dateStr) {
        if (dateStr != null && !dateStr.isEmpty()) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(getFormatter(dateStr.length()));
            // A date-only input, such as "2024-01-01", has no time fields and is taken as midnight.
            LocalDateTime dateTime = dateStr.length() == "yyyy-MM-dd".length()
                    ? LocalDate.parse(dateStr, formatter).atStartOfDay() : LocalDateTime.parse(dateStr, formatter);
            // Timestamp.valueOf interprets the local date-time in the JVM's default zone.
            return Timestamp.valueOf(dateTime);
        }
        return null;
    }

    public static LocalDateTime stringToLocalDateTime(String dateStr) {
        if (dateStr == null || "".equals(dateStr)) {
            return null;
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(getFormatter(dateStr.length()));
        // An input of date-only length, such as "2024-01-01", has no time fields and is taken as
        // midnight.
        return dateStr.length() == "yyyy-MM-dd".length()
                ? LocalDate.parse(dateStr, formatter).atStartOfDay() : LocalDateTime.parse(dateStr, formatter);
    }

    public static Date localDateTimeToDate(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        // This method and dateToLocalDatetime both use the system default zone, so a Date and the
        // LocalDateTime made from it show the same wall-clock time in that zone.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

        public static LocalDateTime dateToLocalDatetime(Date date) {
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = date.toInstant();
            return instant.atZone(zone).toLocalDateTime();
        }

    public static String localDateTimeToString(LocalDateTime time, int len) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(getFormatter(len));
        return fmt.format(time);
    }

    /**
     * The pattern is chosen by length alone: 26, 23, 19, 16, 10, 8 and 5 characters map to the
     * patterns below, and any other length returns an empty string.
     */
    public static String getFormatter(int len) {
        String formatter = "";
        if (len == "yyyy-MM-dd HH:mm:ss.SSSSSS".length()) {
            formatter = "yyyy-MM-dd HH:mm:ss.SSSSSS";
        } else if (len == "yyyy-MM-dd HH:mm:ss.SSS".length()) {
            formatter = "yyyy-MM-dd HH:mm:ss.SSS";
        } else if (len == "yyyy-MM-dd HH:mm:ss".length()) {
            formatter = "yyyy-MM-dd HH:mm:ss";
        } else if (len == "yyyy-MM-dd HH:mm".length()) {
            formatter = "yyyy-MM-dd HH:mm";
        } else if (len == "yyyy-MM-dd".length()) {
            formatter = "yyyy-MM-dd";
        } else if (len == "HH:mm:ss".length()) {
            formatter = "HH:mm:ss";
        } else if (len == "HH:mm".length()) {
            formatter = "HH:mm";
        }
        return formatter;
    }

    public static LocalDateTime getLocalDateTime(BigDecimal excelTimestamp) {
        // extract days,hours,minutes and seconds from excelTimestamp
        long days = excelTimestamp.longValue();                                                     // Days since 1 January 1900

        BigDecimal dec = excelTimestamp.subtract(BigDecimal.valueOf(days));                         // Fraction of a full day, eg 1.5 days as BigDecimal
        LocalDate localDate = LocalDate.of(1900, 1, 1).plusDays(days - 2);// When going from Excel to Java calendar dates, must subtract two days from excel date figure eg from 44855 to 44853
        // Any fraction of a second is rounded up. For example, 44855.5 gives days 44855, a date of
        // 1900-01-01 plus 44853 days, and 43200 seconds, which is 12:00:00.
        BigDecimal totalSeconds = dec.multiply(BigDecimal.valueOf(86400)).setScale(0, RoundingMode.UP); // Change from fractional to total seconds
        int seconds = totalSeconds.intValue();                                                      // Extract seconds as int from totalSeconds
        LocalTime localTime = LocalTime.of(seconds / 3600, (seconds % 3600) / 60, seconds % 60);    // Build LocalTime from seconds, minutes and hours

        return LocalDateTime.of(localDate, localTime);                                              // build and return LocalDateTime
    }

    public static Integer daysBetween(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return null;
        }

        long diffTime = date2.getTime() - date1.getTime();
        // Integer division truncates toward zero, so 36 hours apart gives 1 and minus 36 hours
        // gives -1. When date2 is before date1 the count is negative.
        return (int) (diffTime / (1000 * 60 * 60 * 24));
    }


}
