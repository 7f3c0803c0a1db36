/*
 * Exercises WorkspaceIndexer on a JUnit temporary workspace, with the script-filter preference
 * swapped in for each test and the saved preferences put back afterwards. The tests index, search,
 * make the index stale by changing a file, update it and delete it, then check the exceptions that
 * a malformed query or filter raises.
 */
package com.evdero.sqlife.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.sqlife.DesktopApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workspace search the way the script view runs it: the workspace is indexed (Preferences'
 * index button), then the filter text is searched; a stale index is updated first.
 */
class WorkspaceIndexerTest {

    @TempDir
    Path ws;
    private Properties saved;

    @BeforeEach
    void prefs() {
        saved = DesktopApp.prefs;
        DesktopApp.prefs = new Properties();
        // The filters are regular expressions separated by commas, matching names that start with
        // a dot or end in .bak, so old.sql.bak is left out.
        DesktopApp.prefs.setProperty("prefs.scripts.script-filters", "\\..*,.*\\.bak");
    }

    @AfterEach
    void restore() {
        DesktopApp.prefs = saved;
    }

    @Test
    void indexesSearchesAndUpdatesScripts() throws Exception {
        Files.createDirectories(ws.resolve("sub"));
        Files.writeString(ws.resolve("orders.sql"), "select id, total from orders where total > 10;\n");
        Files.writeString(ws.resolve("sub/customers.sql"), "select name from customers where city = 'Lyon';\n");
        Files.writeString(ws.resolve("sub/old.sql.bak"), "select 'Lyon';\n");

        WorkspaceIndexer indexer = new WorkspaceIndexer(ws);
        assertFalse(indexer.isIndexed());
        indexer.index();
        assertTrue(indexer.isIndexed());
        assertFalse(indexer.isStale());

        // Only customers.sql matches, even though the excluded .bak file also contains the word.
        List<SearchResult> hits = indexer.search("Lyon", 100);
        assertEquals(1, hits.size());
        assertEquals("sub/customers.sql", hits.getFirst().path());
        // The path is relative to the workspace with forward slashes, and the matched word is
        // wrapped in B tags in the snippet.
        assertTrue(hits.getFirst().snippet().contains("<B>Lyon</B>"));

        Path orders = ws.resolve("orders.sql");
        Files.writeString(orders, "select * from orders where city = 'Lyon';\n");
        // The time is moved five seconds ahead so the change counts as newer than the index even
        // with coarse file timestamps.
        Files.setLastModifiedTime(orders, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        assertTrue(indexer.isStale());
        indexer.update();
        // After the update both orders.sql and customers.sql match.
        assertEquals(2, indexer.search("Lyon", 100).size());

        indexer.deleteIndex();
        assertFalse(indexer.isIndexed());
        // Searching once the index is deleted gives an empty list rather than an exception.
        assertTrue(indexer.search("Lyon", 100).isEmpty());
    }

    @Test
    void malformedQueryOrFilterFailsSoTheViewFallsBackToNames() throws Exception {
        Files.writeString(ws.resolve("a.sql"), "select 1;\n");
        WorkspaceIndexer indexer = new WorkspaceIndexer(ws);
        indexer.index();
        // The unbalanced parenthesis makes the classic query parser throw.
        assertThrows(ParseException.class, () -> indexer.search("orders AND (", 10));

        DesktopApp.prefs.setProperty("prefs.scripts.script-filters", "*.sql");
        // A wildcard at the start is not a valid regular expression, and the constructor compiles
        // the filters.
        assertThrows(PatternSyntaxException.class, () -> new WorkspaceIndexer(ws));
    }
}
