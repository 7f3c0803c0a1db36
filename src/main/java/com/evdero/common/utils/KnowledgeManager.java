/*
 * Keeps a per-connection knowledge base of Markdown notes with YAML front matter on disk. Domain
 * notes sit under domains/ in folders that mirror slash-separated domain paths, and table notes
 * sit flat under tables/. Saving a domain with related tables also writes a back-link into each
 * table note, and the save paths regenerate the connection README from all notes' front matter.
 * Every read parses the front matter into small holder classes and normalizes it, and every write
 * rewrites the whole file. loadContext and search build ordered file sets from domain lineage and
 * table links, then join the files or scan them, and commit hands the folder to an optional
 * GitCommitter.
 */
package com.evdero.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KnowledgeManager {

    /**
     * Resolved against the user's home directory by the no-argument constructor.
     */
    public static final String KB_DIR = ".sqlife/kb";
    public static final String README_FILE = "README.md";
    public static final String SUMMARY_FILE = "SUMMARY.md";
    public static final String SESSION_FILE = "session.md";

    private static final String DOMAINS_DIR = "domains";
    private static final String TABLES_DIR = "tables";

    private static final String FRONT_MATTER_SEPARATOR = "---";
    private static final String DEFAULT_COMMIT_MESSAGE = "Update SQLife knowledge repository";
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    static {
        YAML_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Created eagerly when the class loads, so the default root directory is made on first use of
     * the class.
     */
    private static final KnowledgeManager INSTANCE = new KnowledgeManager();

    @Getter
    private final Path kbRoot;

    /**
     * Null unless a caller sets it, and commit does nothing while it is null.
     */
    @Setter
    private GitCommitter gitCommitter;

    private KnowledgeManager() {
        this(Paths.get(System.getProperty("user.home"), KB_DIR));
    }

    /**
     * A failure to create the root is only logged, so later writes under it surface as
     * IOExceptions instead.
     */
    public KnowledgeManager(Path kbRoot) {
        this.kbRoot = kbRoot;
        init();
    }

    public static KnowledgeManager getInstance() {
        return INSTANCE;
    }

    private void init() {
        try {
            Files.createDirectories(kbRoot);
        } catch (IOException e) {
            log.error("Failed to create knowledge base directory: {}", kbRoot, e);
        }
    }

    /**
     * Distinct ids can share a folder after sanitizing, e.g. "Prod DB" and "prod_db" both map to
     * kbRoot/prod_db.
     */
    public Path getConnectionPath(String connectionId) {
        return kbRoot.resolve(sanitize(connectionId));
    }

    public Path getDbPath(String dbIdentifier) {
        return getConnectionPath(dbIdentifier);
    }

    /**
     * This is the folder holding the domain note: for "sales/orders" it is domains/sales, and for
     * a single-segment domain it is the domains root itself.
     */
    public Path getSchemaPath(String dbIdentifier, String domain) {
        return getDomainPath(dbIdentifier, domain).getParent();
    }

    /**
     * Both this and getColumnPath ignore the domain and column arguments, and every column shares
     * its table's single note file.
     */
    public Path getTablePath(String dbIdentifier, String domain, String table) {
        return getTableNotePath(dbIdentifier, table);
    }

    public Path getColumnPath(String dbIdentifier, String domain, String table, String column) {
        return getTableNotePath(dbIdentifier, table);
    }

    /**
     * Example: " My Table.V2 " becomes "__my_table_v2_" after replacement, "_my_table_v2_" after
     * collapsing, then "my_table_v2". A name made only of symbols, e.g. "!!", ends up empty rather
     * than "default".
     */
    public String sanitize(String name) {
        if (name == null || name.isBlank()) {
            return "default";
        }
        return name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
    }

    /**
     * Even with empty markdown, the first call for a domain writes its note, because a missing
     * file reads as blank front matter that differs from the new values.
     */
    public void ensureContext(String dbIdentifier, String domain) throws IOException {
        ensureConnectionStructure(dbIdentifier);
        if (domain != null && !domain.isBlank()) {
            saveDomainKnowledge(dbIdentifier, domain, deriveParentDomain(domain), List.of(), "");
        }
    }

    /**
     * Returns true only when the domain note was rewritten. Related tables accumulate and are
     * never removed. Markdown is appended unless the body already contains it, so repeating a call
     * with the same input returns false without writing.
     */
    public boolean saveDomainKnowledge(String connectionId,
                                    String domain,
                                    String parentDomain,
                                    Collection<String> relatedTables,
                                    String markdown) throws IOException {
        if (connectionId == null || connectionId.isBlank() || domain == null || domain.isBlank()) {
            return false;
        }

        ensureConnectionStructure(connectionId);
        String normalizedDomain = normalizeDomain(domain);
        // Normalizing first lets the parent be derived from the cleaned path, e.g. "
        // sales\\orders/ " becomes "sales/orders" with parent "sales".
        String normalizedParent = normalizeDomain(hasText(parentDomain) ? parentDomain : deriveParentDomain(normalizedDomain));
        List<String> normalizedRelatedTables = normalizeList(relatedTables);

        Path filePath = getDomainPath(connectionId, normalizedDomain);
        // A missing note comes back with blank fields and an empty body, so the comparisons below
        // always see a change on first save.
        DomainDocument document = readDomainDocument(filePath);
        boolean changed = false;

        if (!Objects.equals(document.frontMatter.connectionId, connectionId)) {
            document.frontMatter.connectionId = connectionId;
            changed = true;
        }
        if (!Objects.equals(document.frontMatter.domain, normalizedDomain)) {
            document.frontMatter.domain = normalizedDomain;
            changed = true;
        }
        if (!Objects.equals(document.frontMatter.parentDomain, normalizedParent)) {
            document.frontMatter.parentDomain = normalizedParent;
            changed = true;
        }

        // Existing tables keep their order and new ones follow, and since list equality is
        // ordered, only real additions count as a change.
        List<String> mergedTables = mergeDistinct(document.frontMatter.relatedTables, normalizedRelatedTables);
        if (!Objects.equals(document.frontMatter.relatedTables, mergedTables)) {
            document.frontMatter.relatedTables = mergedTables;
            changed = true;
        }

        String newBody = appendMarkdown(document.body, markdown);
        if (!Objects.equals(document.body, newBody)) {
            document.body = newBody;
            changed = true;
        }

        if (!changed) {
            return false;
        }

        writeDomainDocument(filePath, document);
        // Every stored table is upserted, not just the new ones, and upsertTableMapping writes
        // only the notes whose front matter actually differs.
        for (String table : document.frontMatter.relatedTables) {
            upsertTableMapping(connectionId, table, normalizedDomain);
        }
        // Runs after the table notes are written, so the README lists the tables just linked.
        writeConnectionReadme(connectionId);
        return true;
    }

    /**
     * The table note is always rewritten. When a domain is given, saveDomainKnowledge then links
     * both ways, and its upsert finds the domain already present and skips a second write.
     */
    public void saveTableNote(String connectionId, String domain, String tableName, String markdown) throws IOException {
        if (connectionId == null || connectionId.isBlank() || tableName == null || tableName.isBlank()) {
            return;
        }

        ensureConnectionStructure(connectionId);
        // A blank domain normalizes to "" and normalizeList drops it, so no empty domain entry is
        // stored.
        appendTableKnowledge(connectionId, tableName, markdown, normalizeList(List.of(normalizeDomain(domain))));
        if (hasText(domain)) {
            saveDomainKnowledge(connectionId, domain, deriveParentDomain(domain), List.of(tableName), "");
        }
        writeConnectionReadme(connectionId);
    }

    /**
     * Column notes become a headed section in the table's note. An identical repeat is dropped
     * because appendMarkdown skips text the body already contains.
     */
    public void saveColumnNote(String connectionId, String domain, String tableName, String columnName, String content) throws IOException {
        if (!hasText(columnName)) {
            return;
        }
        String formatted = "### Column `%s`\n\n%s\n".formatted(columnName.trim(), content == null ? "" : content.trim());
        saveTableNote(connectionId, domain, tableName, formatted);
    }

    public String loadContext(String connectionId) throws IOException {
        return loadContext(connectionId, null, null);
    }

    public String loadContext(String connectionId, String domain) throws IOException {
        return loadContext(connectionId, domain, null);
    }

    /**
     * Files are gathered in this order: the README, SUMMARY and session files, then domain lineage
     * from root to leaf, then related table notes. The LinkedHashSet keeps the first position of
     * each file and drops repeats. An unknown connection returns "" without creating its folder.
     */
    public String loadContext(String connectionId, String domain, String table) throws IOException {
        if (!hasText(connectionId)) {
            return "";
        }

        Path connectionPath = getConnectionPath(connectionId);
        if (!Files.exists(connectionPath)) {
            return "";
        }

        LinkedHashSet<Path> filesToRead = new LinkedHashSet<>();
        addIfExists(filesToRead, connectionPath.resolve(README_FILE));
        addIfExists(filesToRead, connectionPath.resolve(SUMMARY_FILE));
        addIfExists(filesToRead, connectionPath.resolve(SESSION_FILE));

        if (hasText(domain)) {
            collectDomainLineage(filesToRead, connectionId, domain);
            // A domain without a note reads as an empty document, so no table notes are added for
            // it.
            DomainDocument document = readDomainDocument(getDomainPath(connectionId, domain));
            for (String tableName : document.frontMatter.relatedTables) {
                addIfExists(filesToRead, getTableNotePath(connectionId, tableName));
            }
        }

        if (hasText(table)) {
            Path tablePath = getTableNotePath(connectionId, table);
            addIfExists(filesToRead, tablePath);
            // Each domain the table lists brings in its whole ancestor chain, so a table note
            // pulls in parent domain notes too.
            TableDocument tableDocument = readTableDocument(tablePath);
            for (String domainName : tableDocument.frontMatter.domains) {
                collectDomainLineage(filesToRead, connectionId, domainName);
            }
        }

        // With no domain and no table, every domain note under the connection is included, sorted
        // by path.
        if (!hasText(domain) && !hasText(table)) {
            filesToRead.addAll(listDomainNotePaths(connectionId));
        }

        return buildContextText(connectionId, filesToRead);
    }

    public String loadTableContext(String connectionId, String domain, String tableName) throws IOException {
        return loadContext(connectionId, domain, tableName);
    }

    /**
     * With a domain, returns notes only for linked tables whose files exist, in front-matter
     * order. Without one, returns every .md directly in tables/, sorted by path.
     */
    public List<Path> listTables(String connectionId, String domain) throws IOException {
        if (!hasText(connectionId)) {
            return Collections.emptyList();
        }

        if (hasText(domain)) {
            DomainDocument document = readDomainDocument(getDomainPath(connectionId, domain));
            return document.frontMatter.relatedTables.stream()
                .map(table -> getTableNotePath(connectionId, table))
                .filter(Files::exists)
                .toList();
        }

        Path tablesRoot = getTablesRoot(connectionId);
        if (!Files.exists(tablesRoot)) {
            return Collections.emptyList();
        }

        try (Stream<Path> stream = Files.list(tablesRoot)) {
            return stream.filter(path -> path.toString().endsWith(".md"))
                .sorted()
                .toList();
        }
    }

    public List<Path> listSchemas(String connectionId) throws IOException {
        return listDomainNotePaths(connectionId);
    }

    /**
     * Each directory under the root is one sanitized connection folder.
     */
    public List<Path> listDatabases() throws IOException {
        if (!Files.exists(kbRoot)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(kbRoot)) {
            return stream.filter(Files::isDirectory)
                .sorted()
                .toList();
        }
    }

    /**
     * Skips silently when there is no committer or no folder. Committer exceptions are logged and
     * not rethrown, so callers cannot tell that a commit failed.
     */
    public void commit(String connectionId, String message) {
        if (!hasText(connectionId) || gitCommitter == null) {
            return;
        }
        Path connectionPath = getConnectionPath(connectionId);
        if (!Files.exists(connectionPath)) {
            return;
        }
        String commitMessage = hasText(message) ? message.trim() : DEFAULT_COMMIT_MESSAGE;
        try {
            gitCommitter.commit(connectionPath, commitMessage);
        } catch (Exception e) {
            log.warn("Knowledge repository commit failed for {}", connectionId, e);
        }
    }

    /**
     * The timestamp in the heading makes each section unique, so appendSection's duplicate check
     * never blocks a new summary and the session file keeps growing.
     */
    public void saveSessionSummary(String connectionId, String domain, String summary) throws IOException {
        if (!hasText(connectionId) || !hasText(summary)) {
            return;
        }

        ensureConnectionStructure(connectionId);
        Path sessionPath = getConnectionPath(connectionId).resolve(SESSION_FILE);
        String normalizedDomain = normalizeDomain(domain);
        String section = "## Session - %s\n\n%s\n%s\n".formatted(
            LocalDateTime.now(),
            hasText(normalizedDomain) ? "- Domain: " + normalizedDomain + "\n\n" : "",
            summary.trim()
        );
        appendSection(sessionPath, section);
    }

    /**
     * Returns true when a summary was written even if the domain note did not change. SUMMARY.md
     * headings carry no timestamp, so an identical domain and summary pair is appended only once.
     */
    public boolean saveSummary(String connectionId,
                             String domain,
                             String parentDomain,
                             Collection<String> relatedTables,
                             String markdown,
                             String summary) throws IOException {
        boolean saved = saveDomainKnowledge(connectionId, domain, parentDomain, relatedTables, markdown);
        if (hasText(summary)) {
            saveSessionSummary(connectionId, domain, summary);
            appendSection(getConnectionPath(connectionId).resolve(SUMMARY_FILE),
                "## %s\n\n%s\n".formatted(hasText(domain) ? normalizeDomain(domain) : "Session Summary", summary.trim()));
            saved = true;
        }
        writeConnectionReadme(connectionId);
        return saved;
    }

    public String search(String query, String dbIdentifier, String domain) throws IOException {
        return search(query, dbIdentifier, domain, null);
    }

    /**
     * Matching is a case-insensitive substring test on the relative path or the file content. If
     * neither the domain nor the table scope yields an existing file, every .md under the
     * connection is searched, including README, SUMMARY and session files.
     */
    public String search(String query, String dbIdentifier, String domain, String table) throws IOException {
        if (!hasText(query) || !hasText(dbIdentifier)) {
            return "No results found for: " + query;
        }

        Path connectionPath = getConnectionPath(dbIdentifier);
        if (!Files.exists(connectionPath)) {
            return "No knowledge found for database: " + dbIdentifier;
        }

        String normalizedQuery = query.toLowerCase(Locale.ROOT);
        Set<Path> filesToSearch = new LinkedHashSet<>();
        if (hasText(domain)) {
            collectDomainLineage(filesToSearch, dbIdentifier, domain);
            DomainDocument document = readDomainDocument(getDomainPath(dbIdentifier, domain));
            for (String tableName : document.frontMatter.relatedTables) {
                addIfExists(filesToSearch, getTableNotePath(dbIdentifier, tableName));
            }
        }
        if (hasText(table)) {
            addIfExists(filesToSearch, getTableNotePath(dbIdentifier, table));
        }
        if (filesToSearch.isEmpty()) {
            // Files.walk recurses and must be closed, which is why it sits in try-with-resources.
            try (Stream<Path> stream = Files.walk(connectionPath)) {
                filesToSearch.addAll(stream.filter(path -> path.toString().endsWith(".md")).toList());
            }
        }

        List<String> results = new ArrayList<>();
        for (Path path : filesToSearch) {
            if (!Files.exists(path)) {
                continue;
            }
            String content = Files.readString(path);
            // Backslashes are replaced so results use forward slashes on every platform.
            String relativePath = connectionPath.relativize(path).toString().replace('\\', '/');
            if (relativePath.toLowerCase(Locale.ROOT).contains(normalizedQuery)
                || content.toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                results.add(relativePath);
            }
        }

        if (results.isEmpty()) {
            return "No results found for: " + query;
        }
        return String.join("\n", results);
    }

    private Path getDomainsRoot(String connectionId) {
        return getConnectionPath(connectionId).resolve(DOMAINS_DIR);
    }

    private Path getTablesRoot(String connectionId) {
        return getConnectionPath(connectionId).resolve(TABLES_DIR);
    }

    /**
     * Each segment is sanitized separately, e.g. "Sales/Order Items" maps to
     * domains/sales/order_items.md. A blank domain maps to domains/default.md.
     */
    private Path getDomainPath(String connectionId, String domain) {
        List<String> segments = splitDomain(normalizeDomain(domain));
        Path current = getDomainsRoot(connectionId);
        if (segments.isEmpty()) {
            return current.resolve("default.md");
        }
        for (int i = 0; i < segments.size() - 1; i++) {
            current = current.resolve(sanitize(segments.get(i)));
        }
        return current.resolve(sanitize(segments.getLast()) + ".md");
    }

    /**
     * Table notes are flat and keyed by sanitized name, so "Orders" and "orders" share one file.
     */
    private Path getTableNotePath(String connectionId, String table) {
        return getTablesRoot(connectionId).resolve(sanitize(table) + ".md");
    }

    /**
     * Every save path reaches this method, so the README is regenerated at least once per save.
     */
    private void ensureConnectionStructure(String connectionId) throws IOException {
        Files.createDirectories(getConnectionPath(connectionId));
        Files.createDirectories(getDomainsRoot(connectionId));
        Files.createDirectories(getTablesRoot(connectionId));
        writeConnectionReadme(connectionId);
    }

    /**
     * Builds both lists by parsing every domain and table note, so the cost grows with the note
     * count. The file is truncated and regenerated, so hand edits to the README are lost.
     */
    private void writeConnectionReadme(String connectionId) throws IOException {
        Path connectionPath = getConnectionPath(connectionId);
        Files.createDirectories(connectionPath);
        List<String> domains = listDomainNames(connectionId);
        List<String> tables = listTableNames(connectionId);
        String content = """
            # %s Knowledge Repository

            This repository stores SQLife local knowledge for the `%s` connection.

            ## Domains
            %s

            ## Related Tables
            %s
            """.formatted(
                connectionId,
            connectionId,
                formatBulletList(domains, "No domain knowledge has been captured yet."),
                formatBulletList(tables, "No table mappings have been captured yet.")
        );
        Files.writeString(connectionPath.resolve(README_FILE), content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * A header with known domains and tables comes first, then each file under a "## Source:"
     * heading. Files deleted after being collected are skipped.
     */
    private String buildContextText(String connectionId, Collection<Path> files) throws IOException {
        StringBuilder context = new StringBuilder();
        context.append("# SQLife Knowledge Context\n\n");
        context.append("Connection: %s\n".formatted(connectionId));

        List<String> domains = listDomainNames(connectionId);
        List<String> tables = listTableNames(connectionId);
        if (!domains.isEmpty()) {
            context.append("\nKnown domains: ").append(String.join(", ", domains)).append('\n');
        }
        if (!tables.isEmpty()) {
            context.append("\nLinked tables: ").append(String.join(", ", tables)).append('\n');
        }
        context.append('\n');

        for (Path file : files) {
            if (!Files.exists(file)) {
                continue;
            }
            String relativePath = getConnectionPath(connectionId).relativize(file).toString().replace('\\', '/');
            context.append("## Source: ").append(relativePath).append("\n\n");
            context.append(Files.readString(file).trim()).append("\n\n");
        }
        return context.toString().trim();
    }

    /**
     * For "a/b/c" this adds domains/a.md, domains/a/b.md and domains/a/b/c.md, in that order, each
     * only if it exists, so ancestors always come before the domain.
     */
    private void collectDomainLineage(Collection<Path> files, String connectionId, String domain) {
        String normalizedDomain = normalizeDomain(domain);
        if (!hasText(normalizedDomain)) {
            return;
        }
        List<String> segments = splitDomain(normalizedDomain);
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            if (!builder.isEmpty()) {
                builder.append('/');
            }
            builder.append(segment);
            addIfExists(files, getDomainPath(connectionId, builder.toString()));
        }
    }

    private void addIfExists(Collection<Path> files, Path path) {
        if (path != null && Files.exists(path)) {
            files.add(path);
        }
    }

    private List<Path> listDomainNotePaths(String connectionId) throws IOException {
        Path root = getDomainsRoot(connectionId);
        if (!Files.exists(root)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.walk(root)) {
            return stream.filter(path -> path.toString().endsWith(".md"))
                .sorted()
                .toList();
        }
    }

    /**
     * Names come from each note's front-matter domain, not its file name. Notes without one are
     * skipped, and a note that fails to parse throws instead of being skipped.
     */
    private List<String> listDomainNames(String connectionId) throws IOException {
        List<String> domains = new ArrayList<>();
        for (Path path : listDomainNotePaths(connectionId)) {
            DomainDocument document = readDomainDocument(path);
            if (hasText(document.frontMatter.domain)) {
                domains.add(document.frontMatter.domain);
            }
        }
        return domains.stream().distinct().sorted().toList();
    }

    /**
     * Jackson's parse errors are IOExceptions, so readTableSafely turns an unreadable or malformed
     * note into a logged null instead of failing the whole listing.
     */
    private List<String> listTableNames(String connectionId) throws IOException {
        Path root = getTablesRoot(connectionId);
        if (!Files.exists(root)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(root)) {
            return stream.filter(path -> path.toString().endsWith(".md"))
                .map(this::readTableSafely)
                .filter(Objects::nonNull)
                .map(document -> document.frontMatter.table)
                .filter(KnowledgeManager::hasText)
                .distinct()
                .sorted()
                .toList();
        }
    }

    private TableDocument readTableSafely(Path path) {
        try {
            return readTableDocument(path);
        } catch (IOException e) {
            log.warn("Failed to read table mapping: {}", path, e);
            return null;
        }
    }

    /**
     * Changes only front matter and leaves the body alone. It writes only when the connection id,
     * table name or domain list actually changed.
     */
    private boolean upsertTableMapping(String connectionId, String tableName, String domain) throws IOException {
        if (!hasText(tableName) || !hasText(domain)) {
            return false;
        }
        Path tablePath = getTableNotePath(connectionId, tableName);
        TableDocument document = readTableDocument(tablePath);
        boolean changed = false;

        if (!Objects.equals(document.frontMatter.connectionId, connectionId)) {
            document.frontMatter.connectionId = connectionId;
            changed = true;
        }
        if (!Objects.equals(document.frontMatter.table, tableName)) {
            document.frontMatter.table = tableName;
            changed = true;
        }

        List<String> mergedDomains = mergeDistinct(document.frontMatter.domains, List.of(normalizeDomain(domain)));
        if (!Objects.equals(document.frontMatter.domains, mergedDomains)) {
            document.frontMatter.domains = mergedDomains;
            changed = true;
        }

        if (!changed) {
            return false;
        }
        writeTableDocument(tablePath, document);
        return true;
    }

    /**
     * Unlike upsertTableMapping, this always rewrites the note, even when nothing changed.
     */
    private void appendTableKnowledge(String connectionId, String tableName, String markdown, Collection<String> domains) throws IOException {
        Path tablePath = getTableNotePath(connectionId, tableName);
        TableDocument document = readTableDocument(tablePath);
        document.frontMatter.connectionId = connectionId;
        document.frontMatter.table = tableName;
        document.frontMatter.domains = mergeDistinct(document.frontMatter.domains, domains);
        document.body = appendMarkdown(document.body, markdown);
        writeTableDocument(tablePath, document);
    }

    /**
     * Normalizing on read keeps whitespace or backslash variants in stored front matter from
     * counting as changes against the normalized incoming values.
     */
    private DomainDocument readDomainDocument(Path path) throws IOException {
        if (!Files.exists(path)) {
            return new DomainDocument(new DomainFrontMatter(), "");
        }
        MarkdownDocument markdownDocument = splitMarkdownDocument(Files.readString(path));
        DomainFrontMatter frontMatter = markdownDocument.frontMatter.isBlank()
            ? new DomainFrontMatter()
            : readDomainFrontMatter(markdownDocument.frontMatter);
        frontMatter.relatedTables = normalizeList(frontMatter.relatedTables);
        frontMatter.domain = normalizeDomain(frontMatter.domain);
        frontMatter.parentDomain = normalizeDomain(frontMatter.parentDomain);
        return new DomainDocument(frontMatter, markdownDocument.body.strip());
    }

    private TableDocument readTableDocument(Path path) throws IOException {
        if (!Files.exists(path)) {
            return new TableDocument(new TableFrontMatter(), "");
        }
        MarkdownDocument markdownDocument = splitMarkdownDocument(Files.readString(path));
        TableFrontMatter frontMatter = markdownDocument.frontMatter.isBlank()
            ? new TableFrontMatter()
            : readTableFrontMatter(markdownDocument.frontMatter);
        frontMatter.domains = normalizeList(frontMatter.domains);
        return new TableDocument(frontMatter, markdownDocument.body.strip());
    }

    /**
     * The layout is "---", the YAML, "---", then the body and a final newline. That newline keeps
     * the closing "---\n" intact even for an empty body, so splitMarkdownDocument can find it
     * again.
     */
    private void writeDomainDocument(Path path, DomainDocument document) throws IOException {
        Files.createDirectories(path.getParent());
        String content = FRONT_MATTER_SEPARATOR + '\n'
            + writeDomainFrontMatter(document.frontMatter)
            + '\n' + FRONT_MATTER_SEPARATOR + '\n'
            + document.body.strip() + '\n';
        Files.writeString(path, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private void writeTableDocument(Path path, TableDocument document) throws IOException {
        Files.createDirectories(path.getParent());
        String content = FRONT_MATTER_SEPARATOR + '\n'
            + writeTableFrontMatter(document.frontMatter)
            + '\n' + FRONT_MATTER_SEPARATOR + '\n'
            + document.body.strip() + '\n';
        Files.writeString(path, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Keys are snake_case and mapped by hand. A missing key becomes "" or an empty list, matching
     * the holder defaults.
     */
    private DomainFrontMatter readDomainFrontMatter(String yamlText) throws IOException {
        Map<?, ?> data = YAML_MAPPER.readValue(yamlText, Map.class);
        DomainFrontMatter frontMatter = new DomainFrontMatter();
        frontMatter.connectionId = readString(data, "connection_id");
        frontMatter.domain = readString(data, "domain");
        frontMatter.parentDomain = readString(data, "parent_domain");
        frontMatter.relatedTables = readStringList(data.get("related_tables"));
        return frontMatter;
    }

    private TableFrontMatter readTableFrontMatter(String yamlText) throws IOException {
        Map<?, ?> data = YAML_MAPPER.readValue(yamlText, Map.class);
        TableFrontMatter frontMatter = new TableFrontMatter();
        frontMatter.connectionId = readString(data, "connection_id");
        frontMatter.table = readString(data, "table");
        frontMatter.domains = readStringList(data.get("domains"));
        return frontMatter;
    }

    /**
     * Blank fields and empty lists are omitted, and reading fills them back with the same
     * defaults, so nothing is lost on a round trip. LinkedHashMap fixes the key order.
     */
    private String writeDomainFrontMatter(DomainFrontMatter frontMatter) throws IOException {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        putIfText(data, "connection_id", frontMatter.connectionId);
        putIfText(data, "domain", frontMatter.domain);
        putIfText(data, "parent_domain", frontMatter.parentDomain);
        if (!frontMatter.relatedTables.isEmpty()) {
            data.put("related_tables", frontMatter.relatedTables);
        }
        return YAML_MAPPER.writeValueAsString(data).trim();
    }

    private String writeTableFrontMatter(TableFrontMatter frontMatter) throws IOException {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        putIfText(data, "connection_id", frontMatter.connectionId);
        putIfText(data, "table", frontMatter.table);
        if (!frontMatter.domains.isEmpty()) {
            data.put("domains", frontMatter.domains);
        }
        return YAML_MAPPER.writeValueAsString(data).trim();
    }

    /**
     * Front matter is taken only when the text starts with "---" and a later line is exactly "---"
     * followed by "\n". Otherwise, for example with CRLF line endings, the whole text becomes the
     * body and the front matter reads as empty.
     */
    private MarkdownDocument splitMarkdownDocument(String content) {
        if (content == null || content.isBlank()) {
            return new MarkdownDocument("", "");
        }

        String normalized = content.stripLeading();
        if (!normalized.startsWith(FRONT_MATTER_SEPARATOR)) {
            return new MarkdownDocument("", content.strip());
        }

        int firstLine = normalized.indexOf('\n');
        // The search starts after the opening line, so the opening separator is never mistaken for
        // the closing one.
        int end = normalized.indexOf('\n' + FRONT_MATTER_SEPARATOR + '\n', firstLine + 1);
        if (firstLine < 0 || end < 0) {
            return new MarkdownDocument("", content.strip());
        }

        String yaml = normalized.substring(firstLine + 1, end).strip();
        String body = normalized.substring(end + ('\n' + FRONT_MATTER_SEPARATOR + '\n').length()).strip();
        return new MarkdownDocument(yaml, body);
    }

    /**
     * Duplicates are detected by substring containment. An addition like "id" is dropped when the
     * body already contains "### Column `id`".
     */
    private static String appendMarkdown(String existing, String addition) {
        String left = existing == null ? "" : existing.strip();
        String right = addition == null ? "" : addition.strip();
        if (right.isBlank()) {
            return left;
        }
        if (left.contains(right)) {
            return left;
        }
        if (left.isBlank()) {
            return right;
        }
        return left + "\n\n" + right;
    }

    /**
     * Same containment rule as appendMarkdown, applied to a whole file; a missing file is created.
     */
    private void appendSection(Path path, String section) throws IOException {
        String existing = Files.exists(path) ? Files.readString(path).strip() : "";
        String normalizedSection = section == null ? "" : section.strip();
        if (normalizedSection.isBlank() || existing.contains(normalizedSection)) {
            return;
        }
        String updated = existing.isBlank() ? normalizedSection : existing + "\n\n" + normalizedSection;
        Files.writeString(path, updated + '\n', StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static List<String> mergeDistinct(Collection<String> current, Collection<String> incoming) {
        LinkedHashSet<String> merged = new LinkedHashSet<>(normalizeList(current));
        merged.addAll(normalizeList(incoming));
        return new ArrayList<>(merged);
    }

    /**
     * Returns a new mutable ArrayList because callers assign the result into front-matter fields.
     * Values are trimmed before the distinct step, so " a" and "a" count once.
     */
    private static List<String> normalizeList(Collection<String> values) {
        if (values == null) {
            return new ArrayList<>();
        }
        return values.stream()
            .filter(KnowledgeManager::hasText)
            .map(String::trim)
            .distinct()
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Example: " Sales\\ Orders // Q1 " becomes "Sales/Orders/Q1". Case is kept here, and only
     * file names are lowercased, by sanitize.
     */
    private static String normalizeDomain(String domain) {
        if (!hasText(domain)) {
            return "";
        }
        return Stream.of(domain.trim().replace('\\', '/').split("/"))
            .map(String::trim)
            .filter(part -> !part.isBlank())
            .collect(Collectors.joining("/"));
    }

    /**
     * "a/b/c" gives "a/b" and "a" gives "". Normalization removes leading empty segments, so the
     * index is never 0 here.
     */
    private static String deriveParentDomain(String domain) {
        String normalizedDomain = normalizeDomain(domain);
        int separatorIndex = normalizedDomain.lastIndexOf('/');
        if (separatorIndex <= 0) {
            return "";
        }
        return normalizedDomain.substring(0, separatorIndex);
    }

    private static List<String> splitDomain(String domain) {
        if (!hasText(domain)) {
            return List.of();
        }
        return Stream.of(domain.split("/"))
            .map(String::trim)
            .filter(part -> !part.isBlank())
            .toList();
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    private static String formatBulletList(List<String> values, String emptyMessage) {
        if (values == null || values.isEmpty()) {
            return "- " + emptyMessage;
        }
        return values.stream().map(value -> "- " + value).collect(Collectors.joining("\n"));
    }

    private static void putIfText(Map<String, Object> data, String key, String value) {
        if (hasText(value)) {
            data.put(key, value.trim());
        }
    }

    /**
     * Non-string scalars are stringified, e.g. a YAML number 42 becomes "42".
     */
    private static String readString(Map<?, ?> data, String key) {
        Object value = data.get(key);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Only YAML sequences are read, so a scalar like "related_tables: orders" gives an empty list.
     * Blank entries and duplicates are dropped.
     */
    private static List<String> readStringList(Object value) {
        if (!(value instanceof Collection<?> values)) {
            return new ArrayList<>();
        }
        ArrayList<String> result = new ArrayList<>();
        for (Object item : values) {
            if (item == null) {
                continue;
            }
            String text = item.toString().trim();
            if (!text.isBlank() && !result.contains(text)) {
                result.add(text);
            }
        }
        return result;
    }

    /**
     * Holds the raw YAML text and the body, before any parsing.
     */
    private record MarkdownDocument(String frontMatter, String body) {
    }

    /**
     * Callers change the front matter in place and replace the body before writing the document
     * back.
     */
    private static class DomainDocument {
        private final DomainFrontMatter frontMatter;
        private String body;

        private DomainDocument(DomainFrontMatter frontMatter, String body) {
            this.frontMatter = frontMatter;
            this.body = body;
        }
    }

    private static class TableDocument {
        private final TableFrontMatter frontMatter;
        private String body;

        private TableDocument(TableFrontMatter frontMatter, String body) {
            this.frontMatter = frontMatter;
            this.body = body;
        }
    }

    /**
     * Every field starts non-null, so the merge and compare code never needs null checks.
     */
    private static class DomainFrontMatter {
        public String connectionId = "";
        public String domain = "";
        public List<String> relatedTables = new ArrayList<>();
        public String parentDomain = "";
    }

    private static class TableFrontMatter {
        public String connectionId = "";
        public String table = "";
        public List<String> domains = new ArrayList<>();
    }

    /**
     * Receives the connection folder and a non-blank message.
     */
    public interface GitCommitter {
        void commit(Path knowledgePath, String message);
    }

    public record KnowledgeContext(
            String dbIdentifier,
            String domain,
            String table,
            String path) {
    }
}
