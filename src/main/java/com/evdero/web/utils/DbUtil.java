/*
 * Static JDBC helpers that run one SQL statement on a connection supplied by the caller and turn
 * the outcome into a count, scalar, list, map or converted object. Every helper works on a
 * statement opened in try-with-resources and never closes the connection, so the caller owns it
 * and its transaction. Parameter lists are bound by position through a type switch. executeUpdate,
 * update, queryForString and the parameterless scalar queries log SQL failures and return a
 * sentinel. The list, map and object helpers, and the scalar queries built on queryForObject, log
 * and rethrow failures wrapped in RuntimeException.
 */
package com.evdero.web.utils;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbUtil {

    /**
     * Binds each list element to placeholder i+1 and returns the driver's affected-row count, or
     * -1 after logging the SQL and params on any SQLException. Example: params ["a", 5, null] give
     * setString(1, "a"), setInt(2, 5) and setNull(3, Types.NULL). An empty list runs the SQL with
     * no bindings.
     */
    public static int executeUpdate(Connection connection, String sql, List<?> params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) == null) {
                    // The null check must come before the switch, because a pattern switch without
                    // a case null throws NullPointerException on null.
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    Object paramValue = params.get(i);
                    switch (paramValue) {
                        case String value -> statement.setString(i + 1, value);
                        case Integer value -> statement.setInt(i + 1, value);
                        case Long value -> statement.setLong(i + 1, value);
                        case Double value -> statement.setDouble(i + 1, value);
                        case Float value -> statement.setFloat(i + 1, value);
                        case Boolean value -> statement.setBoolean(i + 1, value);
                        case Timestamp value -> statement.setTimestamp(i + 1, value);
                        case Date value -> statement.setDate(i + 1, value);
                        // Only this binder accepts ClobClip and BlobClip, handing their content
                        // over as a StringReader or ByteArrayInputStream. The query helpers reject
                        // these types with IllegalArgumentException.
                        case ClobClip clob -> statement.setClob(i + 1, new StringReader(clob.getContent()));
                        case BlobClip blob ->
                                statement.setBlob(i + 1, new ByteArrayInputStream(blob.getContent()));
                        // IllegalArgumentException is not an SQLException, so it escapes the catch
                        // below without being logged, though the statement is still closed.
                        default -> throw new IllegalArgumentException("Unsupported type: " + params.get(i).getClass());
                    }
                }
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.info("Params: {}", params);
            log.error("Failed to execute sql", e);
        }
        return -1;
    }

    /**
     * Reads column 1 of the first row without checking that a row exists. Any SQLException yields
     * 0, and getInt also reads SQL NULL as 0, so a 0 result cannot tell failure from a real value.
     */
    public static Integer queryForInt(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
        }
        return 0;
    }

    public static Integer queryForInt(Connection connection, String sql, List<Object> params) {
        // Delegates to queryForObject. getInt throws a checked SQLException that a Function cannot
        // declare, so it is wrapped in RuntimeException, which passes through queryForObject's
        // SQLException catch unlogged. Returns null when no row matches.
        return queryForObject(connection, sql, params, rs -> {
            try {
                return rs.getInt(1);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Same as the Integer variant but reads column 1 with getLong: null on no rows, an exception
     * on more than one.
     */
    public static Long queryForLong(Connection connection, String sql, List<Object> params) {
        return queryForObject(connection, sql, params, rs -> {
            try {
                return rs.getLong(1);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Returns the first row's column 1 as java.sql.Date, or null on SQL NULL or any SQLException.
     */
    public static Date queryForDate(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            rs.next();
            return rs.getDate(1);
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
        }
        return null;
    }

    /**
     * Long counterpart of the parameterless queryForInt: failures and SQL NULL both come back as
     * 0L.
     */
    public static Long queryForLong(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
        }
        return 0L;
    }

    /**
     * Unlike the numeric variants, this checks rs.next(), so an empty result, a NULL value and a
     * failure all return null.
     */
    public static String queryForString(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
        }
        return null;
    }

    /**
     * Binds params like executeUpdate but without the ClobClip and BlobClip cases, then returns
     * column 1 of the first row. Extra rows are ignored rather than rejected.
     */
    public static String queryForString(Connection connection, String sql, List<Object> params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    switch (params.get(i)) {
                        case String value -> ps.setString(i + 1, value);
                        case Integer value -> ps.setInt(i + 1, value);
                        case Long value -> ps.setLong(i + 1, value);
                        case Double value -> ps.setDouble(i + 1, value);
                        case Float value -> ps.setFloat(i + 1, value);
                        case Boolean value -> ps.setBoolean(i + 1, value);
                        case Timestamp value -> ps.setTimestamp(i + 1, value);
                        case Date value -> ps.setDate(i + 1, value);
                        default ->
                                throw new IllegalArgumentException("Unsupported type: " + params.get(i).getClass());
                    }
                }
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
        }
        return null;
    }

    /**
     * Uses execute(), which accepts any statement kind. True means only that no SQLException was
     * thrown, not that any row changed.
     */
    public static boolean update(Connection connection, String sql) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.execute();
            return true;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute update", e);
        }
        return false;
    }

    public static <T> List<T> queryForList(Connection connection,
                                           String sql, Function<ResultSet, T> convert) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            // getFetchSize serves only as the initial capacity, and the list grows as rows are
            // read. convert is called once per row with the cursor already positioned, so it must
            // not advance the cursor or rows would be skipped.
            List<T> list = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                list.add(convert.apply(rs));
            }
            return list;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
            // Unlike the scalar helpers, this rethrows failures wrapped, so callers get an
            // exception instead of a partial or empty list.
            throw new RuntimeException(e);
        }
    }

    public static <T> List<T> queryForList(Connection connection,
                                           String sql, List<Object> params, Function<ResultSet, T> convert) {
        // A timeout of 0 means setQueryTimeout is skipped and the driver default applies.
        return queryForList(connection, sql, params, 0, convert);
    }

    public static <T> List<T> queryForList(Connection connection,
                                           String sql, List<Object> params, int queryTimeout, Function<ResultSet, T> convert) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // The timeout is in seconds. Zero or negative values leave it unset rather than being
            // passed on, since JDBC rejects negative timeouts with SQLException.
            if (queryTimeout > 0) {
                ps.setQueryTimeout(queryTimeout);
            }
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    switch (params.get(i)) {
                        case String value -> ps.setString(i + 1, value);
                        case Integer value -> ps.setInt(i + 1, value);
                        case Long value -> ps.setLong(i + 1, value);
                        case Double value -> ps.setDouble(i + 1, value);
                        case Float value -> ps.setFloat(i + 1, value);
                        case Boolean value -> ps.setBoolean(i + 1, value);
                        case Timestamp value -> ps.setTimestamp(i + 1, value);
                        case Date value -> ps.setDate(i + 1, value);
                        default ->
                                throw new IllegalArgumentException("Unsupported type: " + params.get(i).getClass());
                    }
                }
            }
            ResultSet rs = ps.executeQuery();
            List<T> list = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                list.add(convert.apply(rs));
            }
            return list;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
            throw new RuntimeException(e);
        }
    }

    public static Map<String, Object> queryForMap(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                // Collects the single row into a map keyed by column label (the alias when one is
                // given), with getObject values. If two columns share a label, the later one
                // overwrites the earlier.
                Map<String, Object> row = new HashMap<>(rs.getMetaData().getColumnCount());
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                // A second row is an error, so this helper suits queries expected to yield at most
                // one row, and zero rows return null. This RuntimeException is not an
                // SQLException, so it propagates without the logging below.
                if (rs.next()) {
                    throw new RuntimeException("More than one row returned");
                }
                return row;
            }
            return null;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a map from column 1 (key) to column 2 (value) over all rows, and later rows overwrite
     * earlier ones with an equal key. Example: rows (1,'a') and (1,'b') with Integer and String
     * give {1='b'}.
     */
    public static <K, V> Map<K, V> queryForMap(Connection connection, String sql, Class<K> keyClass, Class<V> valueClass) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            Map<K, V> result = new HashMap<>(rs.getFetchSize());
            while (rs.next()) {
                K key;
                // Only String, Integer, Long and Timestamp are accepted. The check runs per row,
                // so an unsupported class passes silently when the result is empty. getInt and
                // getLong turn SQL NULL into 0, while getString and getTimestamp give null.
                if (keyClass == String.class) {
                    key = keyClass.cast(rs.getString(1));
                } else if (keyClass == Integer.class) {
                    key = keyClass.cast(rs.getInt(1));
                } else if (keyClass == Long.class) {
                    key = keyClass.cast(rs.getLong(1));
                } else if (keyClass == Timestamp.class) {
                    key = keyClass.cast(rs.getTimestamp(1));
                } else {
                    throw new IllegalArgumentException("Unsupported type: " + keyClass);
                }

                V value;
                if (valueClass == String.class) {
                    value = valueClass.cast(rs.getString(2));
                } else if (valueClass == Integer.class) {
                    value = valueClass.cast(rs.getInt(2));
                } else if (valueClass == Long.class) {
                    value = valueClass.cast(rs.getLong(2));
                } else if (valueClass == Timestamp.class) {
                    value = valueClass.cast(rs.getTimestamp(2));
                } else {
                    throw new IllegalArgumentException("Unsupported type: " + valueClass);
                }

                result.put(key, value);
            }
            return result;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies convert to the only row and returns null when there is none, so a null from convert
     * cannot be told apart from an empty result. More than one row raises RuntimeException, which,
     * like any exception from convert, bypasses the SQLException logging.
     */
    public static <T> T queryForObject(Connection connection,
                                       String sql, Function<ResultSet, T> convert) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                T result = convert.apply(rs);
                if (rs.next()) {
                    throw new RuntimeException("More than one row returned");
                }
                return result;
            }
            return null;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parameterized form of the single-row query, with the same binding rules as queryForList. It
     * backs queryForInt and queryForLong when they take params.
     */
    public static <T> T queryForObject(Connection connection,
                                       String sql, List<Object> params, Function<ResultSet, T> convert) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    switch (params.get(i)) {
                        case String value -> ps.setString(i + 1, value);
                        case Integer value -> ps.setInt(i + 1, value);
                        case Long value -> ps.setLong(i + 1, value);
                        case Double value -> ps.setDouble(i + 1, value);
                        case Float value -> ps.setFloat(i + 1, value);
                        case Boolean value -> ps.setBoolean(i + 1, value);
                        case Timestamp value -> ps.setTimestamp(i + 1, value);
                        case Date value -> ps.setDate(i + 1, value);
                        default ->
                                throw new IllegalArgumentException("Unsupported type: " + params.get(i).getClass());
                    }
                }
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                T result = convert.apply(rs);
                if (rs.next()) {
                    throw new RuntimeException("More than one row returned");
                }
                return result;
            }
            return null;
        } catch (SQLException e) {
            log.info("Sql: {}", sql);
            log.error("Failed to execute query", e);
            throw new RuntimeException(e);
        }
    }
}
