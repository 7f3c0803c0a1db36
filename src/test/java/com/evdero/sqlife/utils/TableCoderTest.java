package com.evdero.sqlife.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The grid's paste of a plain-text clipboard table, as FastDataView decodes it. */
class TableCoderTest {

    @Test
    void tabSeparatedCellsKeepTheirSpaces() {
        String[][] rows = TableCoder.decodePlainTextTable("1\tNew York\tNY\r\n2\t\tLos Angeles\t");
        assertArrayEquals(new String[][] {{"1", "New York", "NY"}, {"2", "", "Los Angeles", ""}}, rows);
    }
}
