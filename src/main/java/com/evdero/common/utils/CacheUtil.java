package com.evdero.common.utils;

import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.enums.ObjectType;
import lombok.extern.slf4j.Slf4j;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Metadata cache of the desktop client, one per database session: table/view details keyed
 * {@code schema.object}, object lists keyed by schema and column lists keyed {@code schema.table}.
 * A miss is loaded through the loaders given to {@link #newSessionCache}; a loader answering null
 * (failed lookup) leaves nothing cached. Entries are reloaded after {@link #TTL_MILLIS}.
 * <p>
 * It also holds the built-in routines of each built-in database type, read once from
 * {@code /META-INF/routines/<name>.txt}, named like the type's option file (e.g. {@code oracle}),
 * one routine a line: {@code NAME(args)|FUNCTION|comment}.
 */
@Slf4j
public final class CacheUtil {

    /**
     * 10 × 60 × 1000 = 600,000 ms, i.e. ten minutes.
     */
    static final long TTL_MILLIS = 10 * 60 * 1000L;

    private static final Map<String, SessionCache> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, List<DbPackage.DbRoutine>> ROUTINES = new ConcurrentHashMap<>();

    private CacheUtil() {
    }

    private record Entry<V>(V value, long loadedAt) {
        boolean fresh() {
            // Uses wall-clock time, so moving the clock back keeps entries fresh longer.
            return System.currentTimeMillis() - loadedAt < TTL_MILLIS;
        }
    }

    private static final class Store<V> {
        private final Map<String, Entry<V>> map = new ConcurrentHashMap<>();
        private final Function<String, V> loader;

        Store(Function<String, V> loader) {
            this.loader = loader;
        }

        /**
         * Not atomic: two threads missing the same key may both run the loader, and the later put
         * wins.
         */
        V get(String key) {
            Entry<V> entry = map.get(key);
            if (entry != null && entry.fresh()) {
                return entry.value();
            }
            V value;
            try {
                // Without a loader, only values stored through put are answered, and only while
                // fresh.
                value = loader == null ? null : loader.apply(key);
            } catch (RuntimeException e) {
                log.warn("Failed to load metadata for {}", key, e);
                value = null;
            }
            if (value == null) {
                // Drops the expired entry so a stale value is never served after a failed reload.
                map.remove(key);
                return null;
            }
            map.put(key, new Entry<>(value, System.currentTimeMillis()));
            return value;
        }

        void put(String key, V value) {
            map.put(key, new Entry<>(value, System.currentTimeMillis()));
        }

        void remove(String key) {
            map.remove(key);
        }

        void move(String from, String to) {
            // Keeps the original load time, so the moved entry expires when the old one would
            // have.
            Entry<V> entry = map.remove(from);
            if (entry != null) {
                map.put(to, entry);
            }
        }
    }

    private record SessionCache(Store<DbTableOrView> tables, Store<List<DbObject>> objects,
                                Store<List<DbColumn>> columns) {
    }

    private static String key(String schema, String object) {
        // Keys take the form schema.object, which is exactly the string the loaders receive.
        return schema + "." + object;
    }

    /**
     * Opens (or replaces) the cache of a session.
     *
     * @param sessionId     session id
     * @param tableLoader   loads a table or view by {@code schema.object}
     * @param objectsLoader loads the objects of a schema
     * @param columnsLoader loads the columns of {@code schema.table}
     */
    public static void newSessionCache(String sessionId,
                                       Function<String, DbTableOrView> tableLoader,
                                       Function<String, List<DbObject>> objectsLoader,
                                       Function<String, List<DbColumn>> columnsLoader) {
        // Replacing a session's cache discards everything the previous one held.
        SESSIONS.put(sessionId, new SessionCache(new Store<>(tableLoader), new Store<>(objectsLoader),
                new Store<>(columnsLoader)));
    }

    public static void destroySessionCache(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }

    /** Table or view details; null when the session has no cache or the object isn't found. */
    public static DbTableOrView getTableAndView(String sessionId, String schema, String object) {
        // A null id or unknown session gives null without calling any loader.
        SessionCache cache = sessionId == null ? null : SESSIONS.get(sessionId);
        return cache == null ? null : cache.tables().get(key(schema, object));
    }

    /** Objects of a schema; empty when unknown. */
    public static List<DbObject> getObjects(String sessionId, String schema) {
        SessionCache cache = sessionId == null ? null : SESSIONS.get(sessionId);
        List<DbObject> objects = cache == null ? null : cache.objects().get(schema);
        // A miss gets a fresh empty list; a hit returns the cached list itself, so changes to it
        // reach the cache.
        return objects == null ? new ArrayList<>() : objects;
    }

    /** Columns of a table; empty when unknown. */
    public static List<DbColumn> getColumns(String sessionId, String schema, String table) {
        SessionCache cache = sessionId == null ? null : SESSIONS.get(sessionId);
        List<DbColumn> columns = cache == null ? null : cache.columns().get(key(schema, table));
        return columns == null ? new ArrayList<>() : columns;
    }

    /** Stores table or view details that were just loaded. */
    public static void put(String sessionId, String schema, String object, DbTableOrView tableOrView) {
        SessionCache cache = sessionId == null ? null : SESSIONS.get(sessionId);
        // Null details are never stored.
        if (cache != null && tableOrView != null) {
            cache.tables().put(key(schema, object), tableOrView);
        }
    }

    /** Moves the cached details of a renamed object to its new name. */
    public static void replace(String sessionId, String schema, String object, String newObject) {
        SessionCache cache = sessionId == null ? null : SESSIONS.get(sessionId);
        if (cache != null) {
            cache.tables().move(key(schema, object), key(schema, newObject));
            cache.columns().move(key(schema, object), key(schema, newObject));
            // The schema's object list still holds the old name, so it is dropped and reloaded on
            // next use.
            cache.objects().remove(schema);
        }
    }

    /** Drops what is cached about an object (e.g. after it was dropped). */
    public static void invalidate(String sessionId, String schema, String object) {
        SessionCache cache = sessionId == null ? null : SESSIONS.get(sessionId);
        if (cache != null) {
            cache.tables().remove(key(schema, object));
            cache.columns().remove(key(schema, object));
            cache.objects().remove(schema);
        }
    }

    /** All built-in routines of a database type. */
    public static List<DbPackage.DbRoutine> getRoutines(String dbType) {
        if (dbType == null) {
            return new ArrayList<>();
        }
        // Loaded once per type and never expired. Callers get a copy of the list, but the routine
        // objects are shared.
        return new ArrayList<>(ROUTINES.computeIfAbsent(dbType, CacheUtil::loadRoutines));
    }

    /** Built-in routines of a database type whose name contains the text (any case). */
    public static List<DbPackage.DbRoutine> getRoutines(String dbType, String text) {
        if (text == null || text.isBlank()) {
            return getRoutines(dbType);
        }
        // The root locale keeps case folding independent of the default locale, such as Turkish
        // dotted I.
        String upper = text.trim().toUpperCase(Locale.ROOT);
        return getRoutines(dbType).stream()
                .filter(routine -> routine.getRawName().toUpperCase(Locale.ROOT).contains(upper))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    private static List<DbPackage.DbRoutine> loadRoutines(String dbType) {
        List<DbPackage.DbRoutine> routines = new ArrayList<>();
        String config = DbTypeEnum.getConfig(dbType);
        // An unknown type or missing resource caches an empty list, so the lookup isn't repeated.
        if (config == null) {
            return List.copyOf(routines);
        }
        // For example, a config path ending in "/oracle.xml" gives "oracle".
        String family = config.substring(config.lastIndexOf('/') + 1).replaceFirst("\\.xml$", "");
        try (InputStream in = CacheUtil.class.getResourceAsStream("/META-INF/routines/" + family + ".txt")) {
            if (in == null) {
                return List.copyOf(routines);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 3 keeps any further '|' inside the comment. A line without '|'
                // becomes a FUNCTION with no comment.
                String[] parts = line.split("\\|", 3);
                // Anything but PROCEDURE in the second field, including a missing field, counts as
                // FUNCTION.
                ObjectType type = parts.length > 1 && "PROCEDURE".equalsIgnoreCase(parts[1].trim())
                        ? ObjectType.PROCEDURE : ObjectType.FUNCTION;
                DbPackage.DbRoutine routine = new DbPackage.DbRoutine(type);
                routine.setObjectName(parts[0].trim());
                if (parts.length > 2) {
                    routine.setComment(parts[2].trim());
                }
                routine.setFromCache(true);
                routines.add(routine);
            }
        } catch (IOException e) {
            // Routines read before the error are kept and cached as they are.
            log.warn("Failed to read built-in routines of {}", dbType, e);
        }
        // Immutable, so the cached list can't be changed through a returned reference.
        return List.copyOf(routines);
    }
}
