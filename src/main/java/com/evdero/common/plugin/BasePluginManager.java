package com.evdero.common.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.extern.slf4j.Slf4j;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs, loads and lists plugins of one service type.
 * <p>
 * Every installed plugin is a folder under the plugin root ({@code ~/.sqlife/plugins}) holding its
 * jars. The jars of a folder are loaded as
 * (automatic) modules into their own {@link ModuleLayer}, whose class loader delegates to the
 * application's, and the subclass looks up its services there ({@link #loadPluginServices}).
 * A plugin's id is its {@link Plugin#getName()}. Several managers (desktop, back end, key-value) may
 * share the same root; each loads the folders for its own service type, and {@link #scanInstalledPlugins}
 * picks up folders that another manager installed, replaced or removed.
 * <p>
 * The catalog lists the installed plugins together with the plugins a channel offers. The channel
 * is a JSON document (an array, or an object with a {@code plugins} array, of objects with
 * {@code id, name, version, size, provider, category, description, changes, downloadUrl,
 * requiredVersion}) read from the URL in the system property {@code sqlife.plugin.catalog}
 * ({@code http(s):} or {@code file:}); without it, only installed plugins are listed.
 *
 * @param <T> plugin service type
 */
@Slf4j
public abstract class BasePluginManager<T extends Plugin> {

    /**
     * Channel entries are read field by field from the tree.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<T> type;
    private final Path pluginRoot;

    /** Loaded plugins by id, in load order. */
    private final Map<String, Loaded<T>> loaded = new LinkedHashMap<>();
    /** Plugin folder name to the stamp of its jars when it was loaded. */
    private final Map<String, String> loadedFolders = new LinkedHashMap<>();
    /** Plugin folder name to the error that kept it from loading. */
    private final Map<String, String> errors = new TreeMap<>();
    /** Entries offered by the channel, by id. */
    private Map<String, RemoteEntry> remote = new LinkedHashMap<>();

    private record Loaded<T>(String id, String folder, T plugin) {
    }

    private record RemoteEntry(String id, String name, String version, String size, String provider,
                               String category, String description, String changes, String downloadUrl,
                               String requiredVersion) {
    }

    protected BasePluginManager(Class<T> type) {
        this.type = type;
        // Fixed at construction from user.home; every manager built with the same home uses the
        // same root.
        this.pluginRoot = Path.of(System.getProperty("user.home"), ".sqlife", "plugins");
    }

    /**
     * Looks up this manager's services in a plugin's module layer.
     *
     * @param layer the layer of one plugin folder
     * @return the providers found
     */
    protected abstract Iterable<T> loadPluginServices(ModuleLayer layer);

    /** Whether the plugin opens a tab of its own (shown in the catalog). */
    protected boolean hasCatalogTab(T plugin) {
        return false;
    }

    /** Called after a plugin was loaded and its {@link Plugin#onLoad()} ran. */
    protected void onPluginLoaded(String pluginId, T plugin) {
    }

    /** Called before a plugin's {@link Plugin#onUnload()}. */
    protected void onPluginUnloading(String pluginId, T plugin) {
    }

    /** Called after a plugin was unloaded. */
    protected void onPluginUnloaded(String pluginId, T plugin) {
    }

    public Path getPluginRoot() {
        return pluginRoot;
    }

    public synchronized Optional<T> getPlugin(String pluginId) {
        // A null id finds nothing instead of being looked up.
        Loaded<T> entry = pluginId == null ? null : loaded.get(pluginId);
        return entry == null ? Optional.empty() : Optional.of(entry.plugin());
    }

    /** The loaded plugins in load order. */
    public synchronized List<T> getPlugins() {
        // A snapshot list; later loads and unloads do not change it.
        return loaded.values().stream().map(Loaded::plugin).toList();
    }

    /**
     * Brings the loaded plugins in line with the plugin root: new folders are loaded, folders whose
     * jars changed are reloaded and plugins whose folder is gone are unloaded. A folder that fails
     * to load is remembered with its error.
     */
    public synchronized void scanInstalledPlugins() {
        Map<String, Path> folders = installedFolders();
        // Iterates over a copy because unloadFolder removes keys; a folder with changed jars is
        // unloaded here and loaded again by the loop below.
        for (String folder : new ArrayList<>(loadedFolders.keySet())) {
            Path dir = folders.get(folder);
            if (dir == null || !Objects.equals(loadedFolders.get(folder), stamp(dir))) {
                unloadFolder(folder);
            }
        }
        // Errors are dropped only for folders that are gone; failed folders that remain are
        // retried below.
        errors.keySet().retainAll(folders.keySet());
        for (Map.Entry<String, Path> folder : folders.entrySet()) {
            // Folders that failed to load are not in loadedFolders, so every scan tries them
            // again.
            if (!loadedFolders.containsKey(folder.getKey())) {
                loadFolder(folder.getKey(), folder.getValue());
            }
        }
    }

    /**
     * Opens a resource inside the jars of a loaded plugin.
     *
     * @param pluginId plugin id
     * @param path     resource path inside the jar, with or without a leading "/"
     * @return the resource, or null when the plugin or the resource is missing
     */
    public synchronized InputStream openPluginResource(String pluginId, String path) {
        Loaded<T> entry = pluginId == null ? null : loaded.get(pluginId);
        if (entry == null || path == null || path.isBlank()) {
            return null;
        }
        // Jar entry names carry no leading slash.
        String name = path.startsWith("/") ? path.substring(1) : path;
        try {
            // Reads the jar files on disk, not through the class loader; jars are searched in
            // sorted order and the first match wins.
            for (Path jar : jars(pluginRoot.resolve(entry.folder()))) {
                try (JarFile jarFile = new JarFile(jar.toFile())) {
                    ZipEntry zipEntry = jarFile.getEntry(name);
                    if (zipEntry != null && !zipEntry.isDirectory()) {
                        try (InputStream in = jarFile.getInputStream(zipEntry)) {
                            // Copied into memory so the jar can be closed before the stream is
                            // returned.
                            return new ByteArrayInputStream(in.readAllBytes());
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Failed to read resource {} of plugin {}", path, pluginId, e);
        }
        return null;
    }

    /**
     * Installs a plugin package: a single jar, or a zip holding the plugin's jars. An installed
     * plugin with the same id is unloaded and replaced.
     *
     * @param archive the package
     * @return the catalog entry of the installed plugin
     * @throws IOException when the package can't be read or holds no plugin jar
     */
    public synchronized PluginCatalogItem installPluginArchive(Path archive) throws IOException {
        Files.createDirectories(pluginRoot);
        // The leading dot keeps installedFolders from listing the staging folder; staging under
        // the root keeps the later move on one file system.
        Path staging = pluginRoot.resolve(".install-" + UUID.randomUUID());
        try {
            Files.createDirectories(staging);
            // A file with any .jar entry is unpacked as a package; otherwise the file itself is
            // the plugin jar.
            if (holdsJars(archive)) {
                unzip(archive, staging);
            } else {
                // Given a .jar name so jars() finds it: "tool-1.0.bin" is stored as
                // "tool-1.0.jar".
                Files.copy(archive, staging.resolve(jarName(archive)));
            }
            if (jars(staging).isEmpty()) {
                throw new IOException("The package holds no plugin jar: " + archive.getFileName());
            }
            // Loads the staged jars into a separate layer just to read the plugin name.
            String id = probeId(staging, archive);
            // The id becomes the folder name: it must be one path segment and must not start with
            // a dot, which installedFolders would skip.
            if (!id.matches("[A-Za-z0-9._-]+") || id.startsWith(".")) {
                throw new IOException("Invalid plugin id: " + id);
            }
            Path target = pluginRoot.resolve(id);
            // Unloads both the folder with this name and any folder whose loaded plugin has this
            // id, before its files are deleted.
            unloadFolder(id);
            new ArrayList<>(loaded.values()).stream()
                    .filter(entry -> entry.id().equals(id))
                    .map(Loaded::folder)
                    .forEach(this::unloadFolder);
            // The target must not exist for the move.
            deleteRecursively(target);
            // Throws if the file system cannot move atomically.
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            errors.remove(id);
            loadFolder(id, target);
            // The folder stays installed and is listed with its error.
            if (errors.containsKey(id)) {
                throw new IOException(errors.get(id));
            }
            return getCatalogItems().stream()
                    .filter(item -> item.id().equals(id))
                    .findFirst()
                    .orElseThrow(() -> new IOException("Plugin not found after install: " + id));
        } finally {
            // After a successful move the staging path is gone and this does nothing; after a
            // failure it removes the partial files.
            deleteRecursively(staging);
        }
    }

    /**
     * Unloads a plugin and deletes its folder.
     *
     * @param pluginId plugin id
     * @throws IOException when the folder can't be deleted
     */
    public synchronized void uninstallPlugin(String pluginId) throws IOException {
        Loaded<T> entry = loaded.get(pluginId);
        // Without a loaded plugin the id is taken as the folder name, which covers failed folders
        // and those of other managers.
        String folder = entry != null ? entry.folder() : pluginId;
        // Rejects names that would leave the root or reach dot folders, ".." included.
        if (folder == null || folder.isBlank() || folder.contains("/") || folder.contains("\\")
                || folder.startsWith(".")) {
            throw new IOException("Invalid plugin id: " + pluginId);
        }
        unloadFolder(folder);
        errors.remove(folder);
        // A missing folder is not an error.
        deleteRecursively(pluginRoot.resolve(folder));
    }

    /**
     * Reads the channel's plugin list again.
     *
     * @throws IOException when the channel can't be read or its answer can't be parsed
     */
    public synchronized void refreshCatalog() throws IOException {
        String url = System.getProperty("sqlife.plugin.catalog");
        if (url == null || url.isBlank()) {
            // Without the property the channel list is emptied and the catalog holds only
            // installed plugins.
            remote = new LinkedHashMap<>();
            return;
        }
        JsonNode root = JSON.readTree(fetch(URI.create(url.trim())));
        // Accepts a bare array or an object's "plugins" array; anything else yields no entries.
        JsonNode list = root.isArray() ? root : root.path("plugins");
        Map<String, RemoteEntry> entries = new LinkedHashMap<>();
        for (JsonNode node : list) {
            String id = node.path("id").asText("");
            // Entries without an id are skipped; a repeated id replaces the earlier entry but
            // keeps its position.
            if (id.isBlank()) {
                continue;
            }
            // A missing name falls back to the id and other missing fields to "".
            entries.put(id, new RemoteEntry(id, node.path("name").asText(id), node.path("version").asText(""),
                    node.path("size").asText(""), node.path("provider").asText(""),
                    node.path("category").asText(""), node.path("description").asText(""),
                    node.path("changes").asText(""), node.path("downloadUrl").asText(""),
                    node.path("requiredVersion").asText("")));
        }
        // Replaced only after the whole document is read, so a failed refresh keeps the previous
        // list.
        remote = entries;
    }

    /**
     * The catalog: installed plugins (loaded or failed) first, then what the channel offers besides.
     */
    public synchronized List<PluginCatalogItem> getCatalogItems() {
        // Empty when the property is not set.
        String appVersion = Objects.requireNonNullElse(System.getProperty("jpackage.app-version"), "");
        List<PluginCatalogItem> items = new ArrayList<>();
        Set<String> listed = new java.util.HashSet<>();
        for (Loaded<T> entry : loaded.values()) {
            T plugin = entry.plugin();
            RemoteEntry offer = remote.get(entry.id());
            String version = text(plugin.getVersion());
            // An upgrade is offered only for a strictly newer channel version: "1.10" beats "1.9"
            // because numeric parts compare as numbers.
            boolean upgrade = offer != null && !offer.version().isBlank()
                    && compareVersions(offer.version(), version) > 0;
            // The requirement of the installed version is known only when the channel lists that
            // same version.
            String required = offer != null && !upgrade && offer.version().equals(version) ? offer.requiredVersion() : "";
            String upgradeRequired = upgrade ? offer.requiredVersion() : null;
            items.add(new PluginCatalogItem(entry.id(), text(plugin.getDisplayName()), version, text(plugin.getSize()),
                    text(plugin.getProvider()), text(plugin.getCategory()), text(plugin.getDescription()),
                    offer == null ? "" : offer.changes(), offer == null ? null : offer.downloadUrl(),
                    true, true, hasCatalogTab(plugin), pluginRoot.resolve(entry.folder()).toUri().toString(),
                    errors.get(entry.folder()), upgrade ? offer.version() : null, required, upgradeRequired,
                    appVersion, meets(upgrade ? upgradeRequired : required, appVersion)));
            listed.add(entry.id());
            // Both id and folder are recorded so the folder loop below does not list the same
            // plugin again under its folder name.
            listed.add(entry.folder());
        }
        // Installed folders without a loaded plugin of this type: failed ones, or packages whose
        // services are for another manager.
        for (Map.Entry<String, Path> folder : installedFolders().entrySet()) {
            String id = folder.getKey();
            if (listed.contains(id)) {
                continue;
            }
            RemoteEntry offer = remote.get(id);
            String required = offer == null ? "" : offer.requiredVersion();
            // No version is known without a loaded plugin; the size is measured on disk.
            items.add(new PluginCatalogItem(id, offer == null ? id : offer.name(), "", sizeOf(folder.getValue()),
                    offer == null ? "" : offer.provider(), offer == null ? "" : offer.category(),
                    offer == null ? "" : offer.description(), offer == null ? "" : offer.changes(),
                    offer == null ? null : offer.downloadUrl(), true, false, false,
                    folder.getValue().toUri().toString(), errors.get(id), null, required, null, appVersion,
                    meets(required, appVersion)));
            listed.add(id);
        }
        // Channel offers that are not installed come last, in channel order.
        for (RemoteEntry offer : remote.values()) {
            if (listed.contains(offer.id())) {
                continue;
            }
            items.add(new PluginCatalogItem(offer.id(), offer.name(), offer.version(), offer.size(), offer.provider(),
                    offer.category(), offer.description(), offer.changes(), offer.downloadUrl(),
                    false, false, false, "", null, null, offer.requiredVersion(), null, appVersion,
                    meets(offer.requiredVersion(), appVersion)));
        }
        return items;
    }

    // ---------------------------------------------------------------- loading

    private void loadFolder(String folder, Path dir) {
        ModuleLayer layer;
        try {
            // A folder that fails here is not recorded in loadedFolders, so the next scan tries it
            // again.
            layer = defineLayer(dir);
        } catch (IOException | RuntimeException e) {
            log.error("Failed to load plugin folder {}", dir, e);
            errors.put(folder, describe(e));
            return;
        }
        List<T> plugins = new ArrayList<>();
        try {
            // Providers are created while iterating, so their failures surface here as
            // ServiceConfigurationError.
            for (T plugin : loadPluginServices(layer)) {
                plugins.add(plugin);
            }
        } catch (java.util.ServiceConfigurationError | RuntimeException e) {
            log.error("Failed to load plugin services of {}", dir, e);
            errors.put(folder, describe(e));
            return;
        }
        // Recorded even when no service is of this type or a plugin then fails onLoad, so such
        // folders are not retried until their jars change.
        loadedFolders.put(folder, stamp(dir));
        // Clears an old error; an onLoad failure below records a new one.
        errors.remove(folder);
        for (T plugin : plugins) {
            // A blank name falls back to the folder name.
            String id = plugin.getName() == null || plugin.getName().isBlank() ? folder : plugin.getName();
            // The first plugin loaded under an id keeps it; later ones with that id are skipped
            // and never started.
            if (loaded.containsKey(id)) {
                log.warn("Plugin {} in {} is already loaded from {}; skipped", id, folder, loaded.get(id).folder());
                continue;
            }
            try {
                // LinkageError is caught as well, so a plugin with missing classes does not stop
                // the rest of the folder from loading.
                plugin.onLoad();
            } catch (RuntimeException | LinkageError e) {
                log.error("Plugin {} failed to start", id, e);
                errors.put(folder, describe(e));
                continue;
            }
            // Registered only after onLoad succeeds.
            loaded.put(id, new Loaded<>(id, folder, plugin));
            onPluginLoaded(id, plugin);
            log.info("Loaded plugin {} {} from {}", id, plugin.getVersion(), dir);
        }
    }

    private void unloadFolder(String folder) {
        // Iterates over a copy because entries are removed inside the loop.
        for (Loaded<T> entry : new ArrayList<>(loaded.values())) {
            if (!entry.folder().equals(folder)) {
                continue;
            }
            try {
                // The hook runs before onUnload and an exception from it skips onUnload; either
                // way the plugin is removed.
                onPluginUnloading(entry.id(), entry.plugin());
                entry.plugin().onUnload();
            } catch (RuntimeException | LinkageError e) {
                log.warn("Plugin {} failed to stop", entry.id(), e);
            }
            loaded.remove(entry.id());
            onPluginUnloaded(entry.id(), entry.plugin());
            log.info("Unloaded plugin {}", entry.id());
        }
        // Removed even when the folder had no plugins, so the next scan loads it again.
        loadedFolders.remove(folder);
    }

    private ModuleLayer defineLayer(Path dir) throws IOException {
        List<Path> jars = jars(dir);
        if (jars.isEmpty()) {
            throw new IOException("No jar in " + dir);
        }
        // Jars without a module descriptor become automatic modules.
        ModuleFinder finder = ModuleFinder.of(jars.toArray(Path[]::new));
        // Every module found is a root, so each one is resolved even if nothing requires it.
        Set<String> roots = finder.findAll().stream()
                .map(ModuleReference::descriptor)
                .map(java.lang.module.ModuleDescriptor::name)
                .collect(Collectors.toSet());
        ModuleLayer parent = ModuleLayer.boot();
        // Dependencies must come from the folder's own jars or the boot layer.
        Configuration configuration = parent.configuration().resolve(finder, ModuleFinder.of(), roots);
        // Each call makes a new class loader, so a reloaded folder gets fresh classes.
        return parent.defineModulesWithOneLoader(configuration, BasePluginManager.class.getClassLoader());
    }

    /** Id of the plugin in a staged package: its first provider's name, else the package name. */
    private String probeId(Path staging, Path archive) {
        try {
            // Plugins found here are only asked for their name; onLoad is never called on them.
            for (T plugin : loadPluginServices(defineLayer(staging))) {
                if (plugin.getName() != null && !plugin.getName().isBlank()) {
                    return plugin.getName();
                }
            }
        } catch (IOException | RuntimeException | java.util.ServiceConfigurationError | LinkageError e) {
            log.warn("Cannot read the plugin id from {}", archive, e);
        }
        String name = archive.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Fallback id from the file name: "my plugin.zip" gives "my_plugin"; a name starting with
        // a dot keeps it and is then rejected by the id check.
        return (dot > 0 ? name.substring(0, dot) : name).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ---------------------------------------------------------------- files

    private Map<String, Path> installedFolders() {
        // Sorted, so folders load in name order.
        Map<String, Path> folders = new TreeMap<>();
        if (!Files.isDirectory(pluginRoot)) {
            return folders;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginRoot, Files::isDirectory)) {
            for (Path dir : stream) {
                String name = dir.getFileName().toString();
                // Dot folders such as the install staging folders are skipped.
                if (!name.startsWith(".")) {
                    folders.put(name, dir);
                }
            }
        } catch (IOException e) {
            log.error("Failed to list plugin folder {}", pluginRoot, e);
        }
        return folders;
    }

    private static List<Path> jars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // Subfolders are included; sorting gives a fixed order that the stamp and resource lookup
        // rely on.
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .sorted()
                    .toList();
        }
    }

    /** Names, sizes and times of a folder's jars, to notice a replaced plugin. */
    private static String stamp(Path dir) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Path jar : jars(dir)) {
                // One entry per jar, e.g. "a.jar:2048:5000;".
                sb.append(dir.relativize(jar)).append(':').append(Files.size(jar)).append(':')
                        .append(Files.getLastModifiedTime(jar).toMillis()).append(';');
            }
            return sb.toString();
        } catch (IOException e) {
            // A read failure gives "", which differs from any non-empty stamp, so the folder is
            // reloaded.
            return "";
        }
    }

    /** Whether the file is a zip package of jars (rather than a plugin jar itself). */
    private static boolean holdsJars(Path file) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".jar")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String jarName(Path archive) {
        String name = archive.getFileName().toString();
        // "x.zip" becomes "x.jar"; a name without an extension gets ".jar" added.
        return name.toLowerCase().endsWith(".jar") ? name : name.replaceFirst("\\.[^.]*$", "") + ".jar";
    }

    private static void unzip(Path archive, Path target) throws IOException {
        Path base = target.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entries such as "../x.jar" normalize to a path outside the staging folder and
                // are refused.
                Path out = base.resolve(entry.getName()).normalize();
                if (!out.startsWith(base)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry; a repeated entry name overwrites the earlier
                    // file.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order deletes children before their folders.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static String sizeOf(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            long bytes = walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            if (bytes < 1024) {
                return bytes + " B";
            }
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            // exp is floor(log1024 bytes): 1536 bytes gives exp 1 and "1.5 K".
            return String.format("%.1f %s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
        } catch (IOException e) {
            return "?";
        }
    }

    // ---------------------------------------------------------------- catalog helpers

    private static String fetch(URI uri) throws IOException {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // file: URIs are read straight from disk; other schemes go over HTTP.
            return Files.readString(Path.of(uri));
        }
        // A new client per fetch, closed afterwards; NORMAL follows redirects except from HTTPS to
        // HTTP.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL).build()) {
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Plugin catalog answered HTTP " + response.statusCode());
            }
            return response.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading the plugin catalog", e);
        }
    }

    private static boolean meets(String required, String appVersion) {
        try {
            // A throwaway item used only for its requirement check; only required and appVersion
            // matter.
            return new PluginCatalogItem("", "", "", "", "", "", "", "", null, false, false, false, "", null,
                    null, required, null, appVersion, true).meetRequirement(appVersion);
        } catch (NumberFormatException e) {
            // a version that isn't dotted numbers can't be compared
            return true;
        }
    }

    /** Compares dotted versions part by part (numerically where both parts are numbers). */
    static int compareVersions(String a, String b) {
        // Splits on dots and hyphens: "1.2-rc1" gives "1", "2", "rc1".
        String[] x = text(a).split("[.-]");
        String[] y = text(b).split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as "0", so "1.2" equals "1.2.0".
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            if (p.matches("\\d+") && q.matches("\\d+")) {
                // BigInteger compares numeric parts of any length: "10" beats "9".
                c = new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q));
            } else {
                // Parts that are not both numeric compare as strings, so digits sort before
                // letters.
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static String describe(Throwable e) {
        // Exceptions without a message are described by their class name.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
