package com.evdero.web.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for Oracle DBMS_OUTPUT collection.
 *
 * Uses try-with-resources for statement handling.
 *
 * Example usage:
 * <pre>
 * try (CallableStatement disable = connection.prepareCall("{ call dbms_output.disable() }")) {
 *     disable.execute();
 * }
 *
 * DbmsOutputCollector.enable(connection, DbmsOutputCollector.DEFAULT_BUFFER_SIZE);
 *
 * List&lt;String&gt; lines = DbmsOutputCollector.fetchAll(connection);
 * </pre>
 */
@Slf4j
public class DbmsOutputCollector {

    /**
     * Passed to enable as the DBMS_OUTPUT buffer limit, about one million bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1_000_000;  // 1MB
    /**
     * Caps the lines read in one fetchAll, so at most 10,000 lines plus one warning line are
     * returned.
     */
    private static final int MAX_ITERATIONS = 10_000;  // Safety limit to prevent infinite loop
    /**
     * Oracle error code compared with SQLException.getErrorCode to detect a full output buffer.
     */
    private static final int ORACLE_BUFFER_OVERFLOW_ERROR = 10027;

    /**
     * Enables DBMS_OUTPUT collection with specified buffer size.
     *
     * @param connection The database connection
     * @param bufferSize Buffer size, or null to pass SQL NULL
     */
    public static void enable(Connection connection, Integer bufferSize) throws SQLException {
        try (CallableStatement cstmt = connection.prepareCall("{ call dbms_output.enable(?) }")) {
            // A SQL NULL buffer size is passed through to dbms_output.enable unchanged.
            if (bufferSize == null) {
                cstmt.setNull(1, Types.INTEGER);
            } else {
                cstmt.setInt(1, bufferSize);
            }
            cstmt.execute();
            log.debug("DBMS_OUTPUT enabled with buffer size: {}", bufferSize);
        }
    }

    /**
     * Fetches all available DBMS_OUTPUT lines.
     * Uses a safety limit to prevent infinite loops.
     *
     * @param connection The database connection
     * @return List of output lines (may be empty, never null)
     */
    public static List<String> fetchAll(Connection connection) throws SQLException {
        List<String> lines = new ArrayList<>();
        String sql = "{ call dbms_output.get_line(?, ?) }";

        // One prepared call is reused for every line instead of being prepared once per line.
        try (CallableStatement cstmt = connection.prepareCall(sql)) {
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.registerOutParameter(2, Types.INTEGER);

            int iterations = 0;
            while (iterations < MAX_ITERATIONS) {
                cstmt.execute();

                String line = cstmt.getString(1);
                int status = cstmt.getInt(2);

                // get_line sets status 0 while a line was returned; any other value ends the loop.
                if (status != 0) {
                    // No more lines (status 1) or error
                    break;
                }

                // An empty output line can come back as null, so it is stored as "" to keep line
                // positions.
                lines.add(line != null ? line : "");
                iterations++;
            }

            // Reaching the limit appends a marker line, so the returned list then has
            // MAX_ITERATIONS + 1 entries.
            if (iterations >= MAX_ITERATIONS) {
                log.warn("DBMS_OUTPUT fetch reached maximum iterations ({}). Output may be truncated.", MAX_ITERATIONS);
                lines.add("*** WARNING: Output truncated after " + MAX_ITERATIONS + " lines ***");
            }

            log.debug("Fetched {} lines from DBMS_OUTPUT", lines.size());

        } catch (SQLException e) {
            // On overflow, the lines read so far are kept and warning lines are appended; every
            // other error is rethrown.
            if (e.getErrorCode() == ORACLE_BUFFER_OVERFLOW_ERROR) {
                log.warn("DBMS_OUTPUT buffer overflow (ORU-10027). Fetching available output.");
                lines.add("*** WARNING: DBMS_OUTPUT buffer overflow (ORU-10027) ***");
                lines.add("*** Some output may have been lost. Consider increasing buffer size or writing to table/file ***");
            } else {
                throw e;
            }
        }

        return lines;
    }

    /**
     * Disables DBMS_OUTPUT collection.
     *
     * @param connection The database connection
     */
    public static void disable(Connection connection) throws SQLException {
        try (CallableStatement cstmt = connection.prepareCall("{ call dbms_output.disable() }")) {
            cstmt.execute();
            log.debug("DBMS_OUTPUT disabled");
        }
    }
}
