/*
 * Tests the shared StringGenerator instance on splitting identifiers into words, a hash that is
 * equal across instances, words that differ between calls, and finding semicolons outside quotes
 * and blocks.
 */
package com.evdero.web.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StringGeneratorTest {

    private final StringGenerator generator = StringGenerator._self;

    @Test
    void splitWordsForCaseConversion() {
        assertArrayEquals(new String[] {"ORDER", "ITEMS"}, generator.splitWords("ORDER_ITEMS"));
        assertArrayEquals(new String[] {"user", "Id"}, generator.splitWords("userId"));
        // An upper-case run followed by a capitalised word splits before the last capital, a space
        // also separates words, and "__" gives no words.
        assertArrayEquals(new String[] {"XML", "Parser", "v2"}, generator.splitWords("XMLParser v2"));
        assertEquals(0, generator.splitWords("__").length);
    }

    @Test
    void hashIsStableAndWordsAreRandom() {
        assertEquals(generator.genHash(), new StringGenerator().genHash());
        assertTrue(generator.genHash().matches("[0-9a-f]{64}"));
        assertNotEquals(generator.genWord(), generator.genWord());
    }

    @Test
    void semicolonsOutsideQuotesAndBlocks() {
        String sql = "select 'a;b' from dual; declare x number; begin null; end;x select 2;";
        // Index 22 is the semicolon after dual, because the one inside 'a;b' is skipped. From 23
        // the next match is the final character, so the semicolons in declare ... end; are
        // skipped. Searching back from 30 gives 22 again.
        assertEquals(22, generator.indexOfSemicolon(sql, 0));
        assertEquals(sql.length() - 1, generator.indexOfSemicolon(sql, 23));
        assertEquals(22, generator.lastIndexOfSemicolon(sql, 30));
        assertEquals(-1, generator.indexOfSemicolon("select 1", 0));
    }
}
