package com.evdero.common.dto;

import com.evdero.common.utils.McpField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result container for database query execution.
 * <p>
 * Holds query results in column/row format with metadata including:
 * <ul>
 * <li>Column definitions ({@link Column})</li>
 * <li>Row data ({@link Row})</li>
 * <li>Execution metadata (duration, update count, errors)</li>
 * <li>Pagination support (rsId)</li>
 * </ul>
 *
 */
@Data
@NoArgsConstructor
public class DbData {

    /** Default page size for result pagination */
    public static final int SIZE_PER_PAGE = 50;

    /** Column definitions for this result set */
    @McpField(description = "Column definitions with name, type, length, scale",
              example = "[{\"name\": \"EMPNO\", \"type\": 3}]")
    private ArrayList<Column> columns = new ArrayList<>();

    /** Row data as list of values */
    @McpField(description = "Row data as list of values indexed by column position",
              example = "[{\"values\": [7369, \"SMITH\"]}]")
    private List<Row> rows = new ArrayList<>();

    /** ResultSet cursor ID for pagination support */
    @McpField(description = "ResultSet ID for pagination, used in loadMoreData()",
              example = "\"abc123\"")
    private String rsId;

    /** Number of rows affected (for DML statements) */
    @McpField(description = "Number of rows affected for INSERT/UPDATE/DELETE",
              example = "1")
    private Integer updateCount;

    /** Execution duration in milliseconds */
    @McpField(description = "Query execution time in milliseconds",
              example = "25")
    private long duration;

    /** Row ID for the virtual rowid column */
    @McpField(description = "Row ID for virtual rowid column",
              example = "\"AAAViJAAEAAAAAgAAA\"")
    private String rowId;

    /** SQLSTATE error code */
    @McpField(description = "SQL state from database",
              example = "\"01000\"")
    private String sqlState;

    /** Database-specific error code */
    @McpField(description = "Database error code",
              example = "942")
    private Integer errorCode;

    /** Character position of error in SQL text */
    @McpField(description = "Position in SQL where error occurred",
              example = "15")
    private Integer errorPosition;

    /** True if there are uncommitted changes */
    @McpField(description = " Whether there are uncommitted changes",
              example = "false")
    private boolean uncommitted;

    /** True if statement returned a ResultSet (SELECT) */
    @McpField(description = "True if query returns a ResultSet, false for DML",
              example = "true")
    private boolean resultSet;

    /** Oracle DBMS_OUTPUT lines from PL/SQL */
    @McpField(description = "DBMS_OUTPUT lines from Oracle PL/SQL",
              example = "[]")
    private List<String> dbmsOutput;

    /** True if query is paused (FOR UPDATE lock) */
    @McpField(description = "Whether execution is paused (for SELECT FOR UPDATE)",
              example = "false")
    private boolean pause;

    /**
     * Adds a column definition to this result set.
     *
     * @param column column definition
     */
    public void addColumn(Column column) {
        // Column order here defines the position that row values are matched to.
        columns.add(column);
    }

    /**
     * Adds a row of data to this result set.
     *
     * @param row row data
     */
    public void addRow(Row row) {
        // The row is stored as given; its value count is not checked against the columns.
        rows.add(row);
    }

    /**
     * Adds a row from a map of column names to values.
     *
     * @param rowData map of column name to value
     * @deprecated Use {@link #addRow(Row)} instead
     */
    @Deprecated
    public void addRow(Map<String, Object> rowData) {
        Row row = new Row();
        // With no columns defined yet, an empty row is still appended to rows.
        for (int i = 0; i < columns.size(); i++) {
            // Each row value is looked up by the name of the column at the same position, so the
            // row always has exactly columns.size() values in column order. A name missing from
            // the map gives null, and map keys that match no column are dropped. Columns added
            // after this call are not covered by the row.
            row.add(rowData.get(columns.get(i).getName()));
        }
        // The row is appended even if every value is null, so rows.size() still counts each call.
        rows.add(row);
    }

    /**
     * Column definition metadata.
     *
     * <p>Contains information about a single column in the result set.
     */
    @Data
    public static class Column {
        /** SQL column name */
        @McpField(description = "Column name from database",
                  example = "\"EMPNO\"")
        private String name;

        /** Display label (SQL alias if specified) */
        @McpField(description = "Alias name if specified in query",
                  example = "\"EMP_NO\"")
        private String label;

        /** JDBC Types constant (java.sql.Types.*) */
        @McpField(description = "java.sql.Types constant",
                  example = "3")
        private int type;

        /** Column comment/description */
        @McpField(description = "Column comment from database",
                  example = "\"Employee number\"")
        private String comment;

        /** JDBC type name (without length/precision) */
        @McpField(description = "JDBC type name without length/precision",
                  example = "\"NUMBER\"")
        private String typeName;

        /** Column size/precision */
        @McpField(description = "Column size/precision",
                  example = "22")
        private int length;

        /** Column scale (NUMERIC types) */
        @McpField(description = "Decimal scale for numeric types",
                  example = "0")
        private int scale;

        /** Zero-based column index in result set */
        @McpField(description = "0-based column index in result set",
                  example = "0")
        private int index;

        /** Source table name, if determinable */
        @McpField(description = "Source table name if determinable",
                  example = "\"EMP\"")
        private String tableName;

        /** True if column has an alias (different from name) */
        @McpField(description = "Whether column has an alias",
                  example = "false")
        private boolean aliased;

        /**
         * Columns referenced for virtual rowid calculation.
         */
        @McpField(description = "Reference column names for virtual rowid",
                  example = "[\"EMPNO\"]")
        private List<String> refColumnNames = new ArrayList<>();

        /**
         * Returns unique key for this column (name@index).
         *
         * @return column key
         */
        public String getColumnKey() {
            // The index is part of the key because a result set can hold two columns with the same
            // name. For example, EMPNO at index 0 and EMPNO at index 3 give "EMPNO@0" and
            // "EMPNO@3".
            return getName() + "@" + getIndex();
        }
    }

    /**
     * Row data container.
     *
     * <p>Holds values for a single row, indexed by column position.
     */
    @Data
    public static class Row {
        /** Column values in order (null for NULL database values) */
        @McpField(description = "Row values indexed by column position",
                  example = "[7369, \"SMITH\", 800]")
        private List<Object> values = new ArrayList<>();

        /**
         * Gets value at column index.
         *
         * @param col column index (0-based)
         * @return column value (null if index is out of range)
         */
        public Object get(int col) {
            // An index outside the stored values, including a negative one, returns null instead
            // of throwing. A caller therefore cannot tell a missing position from a stored SQL
            // NULL.
            if (col >= 0 && col < values.size()) {
                return values.get(col);
            }
            return null;
        }

        /**
         * Sets value at column index.
         * Extends list with nulls if needed.
         *
         * @param col column index (0-based)
         * @param value new value
         */
        public void set(int col, Object value) {
            // Pads with nulls up to and including col, so set(4, v) on a row of 2 values adds
            // three nulls and then stores v at index 4. A negative col skips the loop and
            // values.set then throws IndexOutOfBoundsException.
            while (values.size() <= col) {
                values.add(null);
            }
            values.set(col, value);
        }

        /**
         * Adds value to end of row.
         *
         * @param value value to add
         */
        public void add(Object value) {
            values.add(value);
        }

        /**
         * Returns number of values in this row.
         *
         * @return value count
         */
        public int size() {
            return values.size();
        }
    }
}
