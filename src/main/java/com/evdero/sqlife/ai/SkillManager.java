/*
 * Manages a folder of skills: refresh rebuilds the local index from root, and every instance
 * method that writes files calls refresh at the end so the index follows the disk. Lookups combine
 * three sources in a fixed order: local folders, then built-in class-path resources, then remote
 * skills registered with one loader per name. The maps are guarded by the instance monitor, while
 * the file reads and remote loaders in tryLoadSkill run outside it. Static helpers migrate and
 * seed skill folders between roots without needing an instance.
 */
package com.evdero.sqlife.ai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Skills are written procedures the model loads on demand (use_skill). Each is a folder holding a
 * SKILL.md whose front matter gives its name and description and whose body is the procedure.
 * The user's skills live under ~/.sqlife/skills; every connection gets its own copy in its
 * knowledge folder, which the model may update during a session. Skills shipped with the program
 * are read from the class path, and an MCP server may add remote skills.
 */
@Slf4j
public class SkillManager {

    public static final String SKILL_FILE = "SKILL.md";
    private static final String BUILT_IN_RESOURCE = "/com/evdero/sqlife/ai/skills/%s/" + SKILL_FILE;
    /**
     * Names listed here are looked up as class-path resources. A name whose resource is missing is
     * skipped in the catalog and falls through to the remote source in tryLoadSkill.
     */
    private static final List<String> BUILT_IN_SKILLS = List.of("knowledge-summary");
    private static final String FRONT_MATTER = "---";

    public record Skill(String name, String description, Path path) {
    }

    private final Path root;
    /**
     * Keyed by the front matter name, not the folder name, and filled in sorted folder order. A
     * later folder with the same name replaces an earlier one.
     */
    private final Map<String, Skill> localSkills = new LinkedHashMap<>();
    private final Map<String, Skill> remoteSkills = new LinkedHashMap<>();
    /**
     * One loader per remote skill name. Entries are added by registerRemoteSkills and are never
     * cleared by refresh.
     */
    private final Map<String, Function<String, String>> remoteLoaders = new LinkedHashMap<>();

    public SkillManager(Path root) {
        this.root = root;
        refresh();
    }

    public static Path defaultRoot() {
        return Path.of(System.getProperty("user.home"), ".sqlife", "skills");
    }

    /** The skills folder inside a connection's knowledge folder. */
    public static Path connectionRoot(Path kbRoot, String dbIdentifier) {
        // For example, "My DB:Prod" becomes "my_db_prod": it is lowercased, every other character
        // becomes an underscore, runs of underscores collapse, and one leading and one trailing
        // underscore are removed. A blank or null identifier uses the folder "default".
        String folder = dbIdentifier == null || dbIdentifier.isBlank() ? "default"
                : dbIdentifier.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_")
                .replaceAll("_+", "_").replaceAll("^_|_$", "");
        return kbRoot.resolve(folder).resolve("skills");
    }

    /** Skills once kept in the knowledge base's own skills folder move to the user's skill folder. */
    public static void migrateLegacyFolders(Path kbRoot) {
        Path legacy = kbRoot.resolve("skills");
        if (!Files.isDirectory(legacy)) {
            return;
        }
        try (Stream<Path> folders = Files.list(legacy)) {
            Path target = defaultRoot();
            Files.createDirectories(target);
            // Only folders holding a SKILL.md move. When the destination already exists, it keeps
            // its copy and the source stays in the legacy folder.
            for (Path folder : folders.filter(path -> Files.isRegularFile(path.resolve(SKILL_FILE))).toList()) {
                Path destination = target.resolve(folder.getFileName().toString());
                if (!Files.exists(destination)) {
                    Files.move(folder, destination);
                }
            }
            // The legacy folder is deleted only when nothing is left in it, so skills that clashed
            // and any other files stay.
            try (Stream<Path> rest = Files.list(legacy)) {
                if (rest.findAny().isEmpty()) {
                    Files.delete(legacy);
                }
            }
        } catch (IOException e) {
            // Any I/O failure stops the migration part way and is only logged; folders moved so
            // far stay moved.
            log.warn("Failed to migrate legacy skill folder {}", legacy, e);
        }
    }

    /** Copies the user's skills that a connection does not have yet into its skill folder. */
    public static void seedConnectionSkills(Path defaultRoot, Path connectionRoot) {
        if (!Files.isDirectory(defaultRoot)) {
            return;
        }
        try (Stream<Path> folders = Files.list(defaultRoot)) {
            for (Path folder : folders.filter(path -> Files.isRegularFile(path.resolve(SKILL_FILE))).toList()) {
                Path destination = connectionRoot.resolve(folder.getFileName().toString());
                // Existing skills in the connection folder are never overwritten, so a
                // connection's edited copy survives later seeding.
                if (!Files.exists(destination)) {
                    copyFolder(folder, destination);
                }
            }
        } catch (IOException e) {
            log.warn("Failed to seed skills into {}", connectionRoot, e);
        }
    }

    /** Reads the skill folders again. */
    public synchronized void refresh() {
        localSkills.clear();
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> folders = Files.list(root)) {
            // Sorting gives a stable catalog order and decides which folder wins when two share a
            // front matter name.
            for (Path folder : folders.sorted().toList()) {
                Path file = folder.resolve(SKILL_FILE);
                if (Files.isRegularFile(file)) {
                    try {
                        Skill skill = readSkill(folder.getFileName().toString(), Files.readString(file), file);
                        localSkills.put(skill.name(), skill);
                    } catch (IOException e) {
                        log.warn("Failed to read skill {}", file, e);
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Failed to read skills from {}", root, e);
        }
    }

    /** Skills the user manages in this manager's folder (not built-in, not remote). */
    public synchronized List<Skill> userManagedSkills() {
        return List.copyOf(localSkills.values());
    }

    /** Every skill the model can load, for the use_skill tool description. */
    public synchronized String catalogDescription() {
        Map<String, String> catalog = new LinkedHashMap<>();
        // Built-ins go in first, then local skills overwrite entries with the same name, and
        // remote ones are added only where the name is still free. This is the same precedence
        // tryLoadSkill uses, and the LinkedHashMap keeps a built-in's original position even when
        // a local skill replaces its description.
        for (String name : BUILT_IN_SKILLS) {
            String text = builtInText(name);
            if (text != null) {
                catalog.put(name, readSkill(name, text, null).description());
            }
        }
        localSkills.values().forEach(skill -> catalog.put(skill.name(), skill.description()));
        remoteSkills.values().forEach(skill -> catalog.putIfAbsent(skill.name(), skill.description()));
        if (catalog.isEmpty()) {
            return "No skills are registered.";
        }
        StringBuilder text = new StringBuilder("Available skills:\n");
        catalog.forEach((name, description) -> text.append("- ").append(name).append(": ").append(description).append('\n'));
        return text.toString();
    }

    public String loadSkill(String name) {
        return tryLoadSkill(name).orElse("Unknown skill: " + name);
    }

    /** The procedure text of a skill: a local one wins over a built-in, which wins over a remote one. */
    public Optional<String> tryLoadSkill(String name) {
        Skill local;
        Function<String, String> remote;
        // The maps are read under the lock, but the file read and the remote loader run after it
        // is released, so a slow loader does not hold up other synchronized callers.
        synchronized (this) {
            local = localSkills.get(name);
            remote = remoteLoaders.get(name);
        }
        try {
            // When a local skill's file cannot be read, the failure is logged and the lookup falls
            // through to the built-in and remote sources.
            if (local != null && local.path() != null) {
                return Optional.of(body(Files.readString(local.path())));
            }
        } catch (IOException e) {
            log.warn("Failed to read skill {}", name, e);
        }
        String builtIn = BUILT_IN_SKILLS.contains(name) ? builtInText(name) : null;
        if (builtIn != null) {
            return Optional.of(body(builtIn));
        }
        // A loader that returns null gives an empty Optional, which loadSkill turns into the
        // unknown-skill message.
        return remote == null ? Optional.empty() : Optional.ofNullable(remote.apply(name));
    }

    /** Replaces a skill's procedure; new skills are created. Content without front matter keeps the old description. */
    public String update(String name, String content) throws IOException {
        Path folder = skillFolder(name);
        Path file = folder.resolve(SKILL_FILE);
        String text = content == null ? "" : content;
        // Content that starts with front matter is written as given, so it may set a name or
        // description different from the folder name. Otherwise the description comes from the
        // existing local skill, then from the built-in, and finally from the name itself.
        if (!text.stripLeading().startsWith(FRONT_MATTER)) {
            String description;
            synchronized (this) {
                Skill existing = localSkills.get(name);
                description = existing != null ? existing.description()
                        : BUILT_IN_SKILLS.contains(name) && builtInText(name) != null
                        ? readSkill(name, builtInText(name), null).description() : name;
            }
            text = frontMatter(name, description) + text.strip() + "\n";
        }
        Files.createDirectories(folder);
        Files.writeString(file, text, StandardCharsets.UTF_8);
        refresh();
        return "Skill updated: " + name;
    }

    public void importFolder(Path directory) throws IOException {
        Path file = directory.resolve(SKILL_FILE);
        if (!Files.isRegularFile(file)) {
            throw new IOException("No " + SKILL_FILE + " in " + directory);
        }
        // The destination folder follows the front matter name, which falls back to the source
        // folder's name. An existing skill of that name is replaced wholesale.
        Skill skill = readSkill(directory.getFileName().toString(), Files.readString(file), file);
        Path destination = skillFolder(skill.name());
        if (Files.exists(destination)) {
            deleteFolder(destination);
        }
        copyFolder(directory, destination);
        refresh();
    }

    /** Imports every folder of the archive that holds a SKILL.md. */
    public void importZip(Path archive) throws IOException {
        Path temp = Files.createTempDirectory("sqlife-skills");
        try {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Each entry is resolved and normalized inside the temp folder. An entry whose
                    // path would lead outside it, such as one using "..", rejects the whole
                    // archive.
                    Path target = temp.resolve(entry.getName()).normalize();
                    if (!target.startsWith(temp)) {
                        throw new IOException("Invalid entry in skill archive: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            List<Path> skillFiles;
            try (Stream<Path> files = Files.walk(temp)) {
                skillFiles = files.filter(path -> path.getFileName().toString().equals(SKILL_FILE)).toList();
            }
            if (skillFiles.isEmpty()) {
                throw new IOException("No " + SKILL_FILE + " in " + archive);
            }
            // Each folder holding a SKILL.md is imported on its own, so one archive may carry
            // several skills. A failure part way leaves the earlier imports in place.
            for (Path file : skillFiles) {
                importFolder(file.getParent());
            }
        } finally {
            // The extracted copy is removed whether or not the import succeeded.
            deleteFolder(temp);
        }
    }

    public void remove(String name) throws IOException {
        Path folder = skillFolder(name);
        if (Files.exists(folder)) {
            deleteFolder(folder);
        }
        refresh();
    }

    public void rename(String current, String name) throws IOException {
        Path source = skillFolder(current);
        Path target = skillFolder(name);
        if (!Files.isDirectory(source)) {
            throw new IOException("Unknown skill: " + current);
        }
        if (Files.exists(target)) {
            throw new IOException("Skill already exists: " + name);
        }
        Files.move(source, target);
        Path file = target.resolve(SKILL_FILE);
        // The description is read with the old name as fallback, then the front matter is
        // rewritten with the new name so the index key matches the new folder.
        Skill skill = readSkill(current, Files.readString(file), file);
        Files.writeString(file, frontMatter(name, skill.description()) + body(Files.readString(file)).strip() + "\n",
                StandardCharsets.UTF_8);
        refresh();
    }

    /** Adds skills served by an MCP server; the loader fetches a skill's text by name. */
    public synchronized void registerRemoteSkills(List<Skill> skills, Function<String, String> loader) {
        for (Skill skill : skills) {
            remoteSkills.put(skill.name(), skill);
            // A later registration for the same name replaces both the catalog entry and its
            // loader.
            remoteLoaders.put(skill.name(), loader);
        }
    }

    private Path skillFolder(String name) throws IOException {
        // A name must start with a letter or digit and may contain only letters, digits, dot,
        // underscore, space and hyphen, with no "..", so it carries no path separators. Trailing
        // spaces pass the check and are trimmed before resolving.
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._ -]*") || name.contains("..")) {
            throw new IOException("Invalid skill name: " + name);
        }
        return root.resolve(name.trim());
    }

    private static String builtInText(String name) {
        try (InputStream in = SkillManager.class.getResourceAsStream(BUILT_IN_RESOURCE.formatted(name))) {
            // A missing resource and a read failure both give null, which callers treat as "no
            // built-in".
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Front matter "name:" and "description:" lines; the folder name stands in for a missing name. */
    static Skill readSkill(String folderName, String text, Path path) {
        String name = folderName;
        String description = "";
        String normalized = text.replace("\r\n", "\n").stripLeading();
        if (normalized.startsWith(FRONT_MATTER + "\n")) {
            // The closing marker is searched for after the opening one. For example, in
            // "---\nname: a\n---\nbody" it is found at 11, so the header read is the text from 4
            // to 11, "name: a".
            int end = normalized.indexOf("\n" + FRONT_MATTER, FRONT_MATTER.length());
            if (end > FRONT_MATTER.length()) {
                for (String line : normalized.substring(FRONT_MATTER.length() + 1, end).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String key = line.substring(0, colon).trim();
                    // One single or double quote is stripped from each end of the value; keys
                    // other than name and description are ignored.
                    String value = line.substring(colon + 1).trim().replaceAll("^[\"']|[\"']$", "");
                    if ("name".equals(key) && !value.isBlank()) name = value;
                    if ("description".equals(key)) description = value;
                }
            }
        }
        if (description.isBlank()) {
            String body = body(text).strip();
            // Without a description, the first body line is used with its leading # marks removed,
            // or the name when the body is empty. For example, a body starting "# Export rows"
            // gives "Export rows".
            description = body.isEmpty() ? name : body.lines().findFirst().orElse(name).replaceAll("^#+\\s*", "");
        }
        return new Skill(name, description, path);
    }

    static String body(String text) {
        String normalized = text.replace("\r\n", "\n").stripLeading();
        if (normalized.startsWith(FRONT_MATTER + "\n")) {
            int end = normalized.indexOf("\n" + FRONT_MATTER, FRONT_MATTER.length());
            // The body starts after the line holding the closing marker, and it is empty when that
            // line is the last. Text without front matter, or whose marker is never closed, is
            // returned whole.
            if (end > 0) {
                int bodyStart = normalized.indexOf('\n', end + 1);
                return bodyStart < 0 ? "" : normalized.substring(bodyStart + 1);
            }
        }
        return normalized;
    }

    private static String frontMatter(String name, String description) {
        // Newlines in the description become spaces so it stays on the single line that readSkill
        // parses.
        return FRONT_MATTER + "\nname: " + name + "\ndescription: " + description.replace("\n", " ") + "\n" + FRONT_MATTER + "\n";
    }

    private static void copyFolder(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                // Files already at the destination are overwritten, while target files that the
                // source lacks are kept.
                Path destination = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteFolder(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
