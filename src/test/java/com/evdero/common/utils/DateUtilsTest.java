package com.evdero.common.utils;

import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The text-to-time conversion the grid's timestamp cells use for a value held as text. */
class DateUtilsTest {

    @Test
    void aDateOnlyTextIsTakenAsMidnight() {
        assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), DateUtils.stringToTimestamp("2024-03-05"));
        assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), DateUtils.stringToLocalDateTime("2024-03-05"));
        assertEquals(Timestamp.valueOf("2024-03-05 10:20:30"), DateUtils.stringToTimestamp("2024-03-05 10:20:30"));
    }
}
