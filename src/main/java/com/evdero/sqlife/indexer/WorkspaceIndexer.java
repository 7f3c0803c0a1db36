/*
 * Keeps a Lucene full-text index of a workspace's text files in a directory inside the workspace
 * root, and answers keyword searches against it with highlighted snippets. Files are chosen by
 * extension and by user exclude patterns, read with a detected charset, and stored as one document
 * per relative path together with the file's modification time. index rebuilds everything; update
 * re-indexes only files whose stored time differs and deletes documents for vanished paths;
 * isStale compares the same two views without writing. Every operation opens and closes its own
 * Directory, so no Lucene handle is held between calls.
 */
package com.evdero.sqlife.indexer;

import com.evdero.sqlife.DesktopApp;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.mozilla.universalchardet.UniversalDetector;

@Slf4j
public class WorkspaceIndexer implements Closeable {

    /**
     * The index lives inside the workspace root, so both tree walks skip this directory to keep
     * the index from indexing itself.
     */
    private static final String INDEX_DIR = ".sqlife-index";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_FILENAME = "filename";
    private static final String FIELD_CONTENT = "content";
    /**
     * Written only as a stored field, never indexed, so it cannot be queried; getIndexedFiles
     * reads it back per document.
     */
    private static final String FIELD_MODIFIED = "modified";

    /**
     * Matched against the lowercased text after the last dot: "Query.SQL" gives "sql" and is
     * included, "archive.tar.gz" gives "gz" and is not, and a name with no dot is never a text
     * file.
     */
    private static final Set<String> TEXT_EXTENSIONS = new HashSet<>(Set.of(
            "sql", "java", "py", "js", "ts", "jsx", "tsx", "xml", "json", "yaml", "yml",
            "txt", "md", "csv", "log", "properties", "conf", "cfg", "ini", "sh", "bat",
            "cmd", "groovy", "kt", "kts", "scala", "go", "rb", "php", "html", "htm",
            "css", "scss", "less", "gradle", "toml", "pl", "pm", "lua", "r", "m",
            "h", "c", "cpp", "hpp", "cc", "cxx", "rs", "swift", "dart", "vue",
            "svelte", "graphql", "proto", "mdx", "tex", "bib", "rst", "xsl", "xsd", "dtd",
            "ddl", "dml", "pls", "pks", "pkb", "fnc", "prc", "trg", "vw", "syn", "seq", "typ", "tab", "idx", "tsv"
    ));

    private final Path workspaceRoot;
    private final Path indexPath;
    private final Analyzer analyzer;
    /**
     * Guards only index and update against running at once on this instance; isStale, search and
     * deleteIndex do not check it.
     */
    private final AtomicBoolean indexing = new AtomicBoolean(false);
    /**
     * Read once in the constructor, so a changed preference takes effect only for a new instance.
     */
    private final List<Pattern> excludePatterns;

    public WorkspaceIndexer(Path workspaceRoot) {
        this.workspaceRoot = workspaceRoot;
        this.indexPath = workspaceRoot.resolve(INDEX_DIR);
        this.excludePatterns = loadExcludePatterns();

        // path and filename are kept as single whole tokens, matching the exact StringField terms
        // written by indexFile; content and any other field go through SmartChineseAnalyzer, and
        // search and snippets use this same wrapper.
        Map<String, Analyzer> perFieldAnalyzers = new HashMap<>();
        perFieldAnalyzers.put(FIELD_PATH, new KeywordAnalyzer());
        perFieldAnalyzers.put(FIELD_FILENAME, new KeywordAnalyzer());
        this.analyzer = new PerFieldAnalyzerWrapper(new SmartChineseAnalyzer(), perFieldAnalyzers);
    }

    private List<Pattern> loadExcludePatterns() {
        List<Pattern> patterns = new ArrayList<>();
        String filtersValue = DesktopApp.prefs.getProperty("prefs.scripts.script-filters");
        if (filtersValue != null) {
            // Entries are comma separated and not trimmed, so " target" needs a leading space in
            // the name; a malformed regex makes Pattern.compile throw out of the constructor.
            for (String pattern : filtersValue.split(",")) {
                if (!pattern.isBlank()) {
                    patterns.add(Pattern.compile(pattern));
                }
            }
        }
        return patterns;
    }

    public Path getIndexPath() {
        return indexPath;
    }

    /**
     * True only when the directory exists and its last commit holds at least one live document;
     * any IOException, such as a directory with no commit yet, yields false, and so does an index
     * built from a workspace with no text files.
     */
    public boolean isIndexed() {
        if (!Files.isDirectory(indexPath)) {
            return false;
        }
        try (Directory dir = FSDirectory.open(indexPath);
             IndexReader reader = DirectoryReader.open(dir)) {
            return reader.numDocs() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isIndexing() {
        return indexing.get();
    }

    /**
     * Uses the same walk filters as indexing; a different file count, a path with no document or
     * any millisecond difference in modified time makes the index stale.
     */
    public boolean isStale() throws IOException {
        if (!isIndexed()) {
            return true;
        }

        Map<String, Long> indexedFiles = getIndexedFiles();
        Set<Path> currentFiles = new HashSet<>();
        collectTextFiles(workspaceRoot, currentFiles);

        // Quick exit before any timestamps are read: 10 indexed paths against 11 files on disk is
        // stale at once. With equal sizes, every current path being found also proves both sets
        // are the same.
        if (indexedFiles.size() != currentFiles.size()) {
            return true;
        }

        for (Path file : currentFiles) {
            String relativePath = relativize(file);
            Long indexedModified = indexedFiles.get(relativePath);
            if (indexedModified == null) {
                return true;
            }
            // Throws if a file was removed after the walk saw it, and the IOException reaches the
            // caller.
            long fileModified = Files.getLastModifiedTime(file).toMillis();
            if (indexedModified != fileModified) {
                return true;
            }
        }

        return false;
    }

    /**
     * Full rebuild. It clears all documents and then walks the tree. Nothing is committed until
     * the walk finishes, so searches opened meanwhile still see the previous commit. Files that
     * cannot be read do not stop the walk.
     */
    public void index() throws IOException {
        // A second caller returns at once without waiting, and cannot tell from the return that
        // nothing was rebuilt.
        if (!indexing.compareAndSet(false, true)) {
            return;
        }

        try {
            Files.createDirectories(indexPath);
            try (Directory dir = FSDirectory.open(indexPath);
                 IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(analyzer))) {
                // Deletion and re-adding happen in one writer session, so the old documents
                // disappear in the same commit that adds the new ones.
                writer.deleteAll();
                indexDirectory(writer, workspaceRoot);
                writer.commit();
            }
        } finally {
            indexing.set(false);
        }
    }

    /**
     * Incremental sync. Stored times are read first; each path seen on disk is removed from that
     * map, so whatever is left afterwards names files that no longer exist.
     */
    public void update() throws IOException {
        if (!indexing.compareAndSet(false, true)) {
            return;
        }

        try {
            // Read before the directory is created: on a first run the map is empty and every
            // current file is indexed.
            Map<String, Long> indexedFiles = getIndexedFiles();
            Files.createDirectories(indexPath);
            Set<Path> currentFiles = new HashSet<>();
            collectTextFiles(workspaceRoot, currentFiles);

            try (Directory dir = FSDirectory.open(indexPath);
                 IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(analyzer))) {

                for (Path file : currentFiles) {
                    String relativePath = relativize(file);
                    // Example: indexed {a.sql, b.sql}, on disk {a.sql, c.sql}. a.sql is compared
                    // by time, c.sql gets a new document, and b.sql stays in the map and is
                    // deleted below.
                    Long indexedModified = indexedFiles.remove(relativePath);
                    // Unlike the visitor in index, nothing here catches IOException, so one
                    // failing file ends the whole update.
                    long fileModified = Files.getLastModifiedTime(file).toMillis();

                    // A file that now reads as binary or unreadable is stored by indexFile with
                    // empty content, replacing its old document.
                    if (indexedModified == null || indexedModified != fileModified) {
                        indexFile(writer, file, relativePath);
                    }
                }

                // Exact match works because path is an unanalyzed StringField.
                for (String stalePath : indexedFiles.keySet()) {
                    writer.deleteDocuments(new Term(FIELD_PATH, stalePath));
                }

                writer.commit();
            }
        } finally {
            indexing.set(false);
        }
    }

    /**
     * Reverse ordering puts each child before its parent ("a/b" sorts after "a"), so directories
     * are empty by the time they are deleted. A failed delete is only logged and the walk goes on.
     */
    public void deleteIndex() throws IOException {
        if (Files.isDirectory(indexPath)) {
            try (var walk = Files.walk(indexPath)) {
                walk.sorted((a, b) -> b.compareTo(a))
                        .forEach(p -> {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException e) {
                                log.warn("Failed to delete {}", p, e);
                            }
                        });
            }
        }
    }

    /**
     * Bare words search content, and with OR a query "select join" matches documents holding
     * either word. Bad query syntax makes the parser throw, hence the broad throws clause.
     */
    public List<SearchResult> search(String queryStr, int maxResults) throws Exception {
        if (!isIndexed()) {
            return List.of();
        }

        try (Directory dir = FSDirectory.open(indexPath);
             IndexReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);

            QueryParser parser = new QueryParser(FIELD_CONTENT, analyzer);
            parser.setDefaultOperator(QueryParser.Operator.OR);
            Query query = parser.parse(queryStr);

            TopDocs topDocs = searcher.search(query, maxResults);
            List<SearchResult> results = new ArrayList<>(topDocs.scoreDocs.length);

            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                // Path, filename and content are read back from stored fields; content is stored
                // in full so the snippet can be cut from it.
                Document doc = searcher.storedFields().document(scoreDoc.doc);
                String path = doc.get(FIELD_PATH);
                String filename = doc.get(FIELD_FILENAME);
                String contentSnippet = extractSnippet(query, doc.get(FIELD_CONTENT));
                results.add(new SearchResult(path, filename, contentSnippet));
            }

            return results;
        }
    }

    /**
     * Re-tokenizes the stored text with the same analyzer and asks the highlighter for up to two
     * fragments of about 150 characters, joined by "...". Empty or blank content, as stored for
     * binary or unreadable files, gives "" without highlighting.
     */
    private String extractSnippet(Query query, String content) throws Exception {
        if (content == null || content.isBlank()) {
            return "";
        }

        QueryScorer scorer = new QueryScorer(query, FIELD_CONTENT);
        Highlighter highlighter = new Highlighter(scorer);
        highlighter.setTextFragmenter(new SimpleFragmenter(150));

        try (TokenStream tokenStream = analyzer.tokenStream(FIELD_CONTENT, content)) {
            String fragment = highlighter.getBestFragments(tokenStream, content, 2, "...");
            return fragment != null ? fragment : "";
        }
    }

    /**
     * Its directory and file filters must match collectTextFiles; if they differ, the file counts
     * never agree and isStale stays true after every rebuild.
     */
    private void indexDirectory(IndexWriter writer, Path directory) throws IOException {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Only the .git directly under the workspace root is skipped; a nested .git is
                // walked unless an exclude pattern matches its name.
                if (dir.equals(indexPath) || dir.equals(workspaceRoot.resolve(".git")) ||
                    shouldExclude(dir.getFileName().toString())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (isTextFile(file) && !shouldExclude(file.getFileName().toString())) {
                    try {
                        String relativePath = relativize(file);
                        indexFile(writer, file, relativePath);
                    } catch (IOException e) {
                        // Logged and skipped, so this file gets no document and isStale will
                        // report a count mismatch until it can be indexed.
                        log.debug("Failed to index {}", file, e);
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                log.debug("Failed to visit {}", file, exc);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * The modified time is stored but not indexed. Only isStale and update read it back. A null
     * result from readFileContent means the file is stored with empty content, so it still counts.
     */
    private void indexFile(IndexWriter writer, Path file, String relativePath) throws IOException {
        String content = readFileContent(file);
        if (content == null) {
            content = "";
        }

        Document doc = new Document();
        doc.add(new StringField(FIELD_PATH, relativePath, Field.Store.YES));
        doc.add(new StringField(FIELD_FILENAME, file.getFileName().toString(), Field.Store.YES));
        doc.add(new TextField(FIELD_CONTENT, content, Field.Store.YES));
        doc.add(new StoredField(FIELD_MODIFIED, Files.getLastModifiedTime(file).toMillis()));

        // Use updateDocument to ensure each path appears only once
        writer.updateDocument(new Term(FIELD_PATH, relativePath), doc);
    }

    /**
     * Loads the whole file into memory. Any exception, including an unknown charset name from
     * Charset.forName, is logged and becomes null, which indexFile stores as empty content.
     */
    private String readFileContent(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            // A file is treated as binary if a zero byte appears in the first 8 KiB. UTF-16 text
            // usually contains zero bytes, so it is treated as binary too.
            if (isBinary(bytes)) {
                return null;
            }

            // Detect encoding using UniversalDetector
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(bytes, 0, bytes.length);
            detector.dataEnd();
            String detectedCharset = detector.getDetectedCharset();
            // The detector is local to this call, so the reset has no effect on later reads.
            detector.reset();

            if (detectedCharset != null) {
                // When no charset is detected the bytes are decoded as UTF-8, and invalid
                // sequences become replacement characters rather than an error.
                return new String(bytes, Charset.forName(detectedCharset));
            }

            // Fallback to UTF-8
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.debug("Failed to read {}", file, e);
            return null;
        }
    }

    /**
     * Builds the map from relative path to stored modified time. A missing index directory gives
     * an empty map, and documents lacking either field are left out.
     */
    private Map<String, Long> getIndexedFiles() throws IOException {
        Map<String, Long> files = new HashMap<>();
        if (!Files.isDirectory(indexPath)) {
            return files;
        }

        try (Directory dir = FSDirectory.open(indexPath);
             IndexReader reader = DirectoryReader.open(dir)) {
            for (LeafReaderContext ctx : reader.leaves()) {
                LeafReader leafReader = ctx.reader();
                // A null liveDocs means the segment has no deletions, so every doc id up to maxDoc
                // is live.
                Bits liveDocs = leafReader.getLiveDocs();
                for (int i = 0; i < leafReader.maxDoc(); i++) {
                    if (liveDocs != null && !liveDocs.get(i)) {
                        continue; // Skip deleted documents
                    }
                    Document doc = leafReader.storedFields().document(i);
                    String path = doc.get(FIELD_PATH);
                    IndexableField modifiedField = doc.getField(FIELD_MODIFIED);
                    if (path != null && modifiedField != null) {
                        files.put(path, modifiedField.numericValue().longValue());
                    }
                }
            }
        }

        return files;
    }

    /**
     * Fills the given set with the paths the walk finds under the root; entries that cannot be
     * visited are passed over silently.
     */
    private void collectTextFiles(Path directory, Set<Path> files) throws IOException {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (dir.equals(indexPath) || dir.equals(workspaceRoot.resolve(".git")) ||
                    shouldExclude(dir.getFileName().toString())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (isTextFile(file) && !shouldExclude(file.getFileName().toString())) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Backslashes become slashes so stored keys look the same on every platform:
     * "sql\reports\q1.sql" becomes "sql/reports/q1.sql".
     */
    private String relativize(Path file) {
        return workspaceRoot.relativize(file).toString().replace('\\', '/');
    }

    private boolean isTextFile(Path file) {
        String filename = file.getFileName().toString();
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0) {
            return false;
        }
        String ext = filename.substring(dotIndex + 1).toLowerCase();
        return TEXT_EXTENSIONS.contains(ext);
    }

    /**
     * Only the first 8192 bytes are checked: a 10000-byte file whose first zero byte sits at
     * offset 9000 counts as text.
     */
    private boolean isBinary(byte[] data) {
        int len = Math.min(data.length, 8192);
        for (int i = 0; i < len; i++) {
            if (data[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern must match the whole name, so "target" excludes a directory named target but not
     * one named target2.
     */
    private boolean shouldExclude(String filename) {
        for (Pattern pattern : excludePatterns) {
            if (pattern.matcher(filename).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to release, since each method closes its own Directory, reader or writer.
     */
    @Override
    public void close() {
    }
}
