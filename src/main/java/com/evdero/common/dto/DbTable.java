/*
 * Holds the metadata of one database table as a plain bean. A single class carries fields read
 * from several engines: Oracle-style storage and extents, PostgreSQL pages and inheritance, Hive
 * partition and bucketing details, and MySQL information_schema figures. The nested Index,
 * Constraint and Partition types describe the table's parts. Lombok generates accessors and
 * toString for all four classes. DbTable's equals and hashCode come from Lombok, while the nested
 * types define equality by name alone. Each constructor stamps its ObjectType, and the name
 * setters copy the name into the inherited object name so both stay in step.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code combine the superclass's fields with every field below. Two tables
 * therefore differ if any index, constraint, partition or child differs, and list elements are
 * compared with the nested types' own name-only equals.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class DbTable extends DbTableOrView {
    /**
     * Fixes the serialization stream identifier instead of letting the JVM derive one from the
     * class shape.
     */
    private static final long serialVersionUID = 2628288749927083727L;

    /**
     * Starts as an empty list, so indexes can be added without a null check; duplicates by name
     * are possible because a List does not enforce the name-based equality of Index.
     */
    @McpField(description = "List of indexes on this table", example = "[]")
    private List<Index> indices = new ArrayList<>();

    @McpField(description = "Tablespace name where table is stored", example = "\"USERS\"")
    private String tablespace;

    @McpField(description = "Last analyzed timestamp for statistics", example = "\"2024-01-01 10:00:00\"")
    private Timestamp lastAnalyzed;

    /**
     * Primitive, so a table whose count was never read reports 0 rather than null.
     */
    @McpField(description = "Approximate row count", example = "1000")
    private long rowCount;

    /**
     * Also starts empty; each entry's type code decides which of its fields are meaningful.
     */
    @McpField(description = "List of constraints (PK, FK, UNIQUE, CHECK)", example = "[]")
    private List<Constraint> constraints = new ArrayList<>();

    @McpField(description = "Partition type: RANGE, LIST, HASH, SYSTEM", example = "\"RANGE\"")
    private String partitionType;

    @McpField(description = "Sub-partition type", example = "\"HASH\"")
    private String subPartitionType;

    @McpField(description = "Interval for interval partitioning (Oracle)", example = "\"NUMTOYMINTERVAL(1,'MONTH')\"")
    private String interval;

    /**
     * Holds top-level partitions only; second-level ones hang off each Partition's subPartitions
     * list.
     */
    @McpField(description = "List of partitions", example = "[]")
    private List<Partition> partitions = new ArrayList<>();

    /**
     * The extent fields are ints, so sizes above Integer.MAX_VALUE bytes cannot be held.
     */
    @McpField(description = "Initial extent size in bytes (Oracle)", example = "65536")
    private int initialExtent;

    @McpField(description = "Next extent size in bytes (Oracle)", example = "65536")
    private int nextExtent;

    @McpField(description = "Minimum number of extents (Oracle)", example = "1")
    private int minExtents;

    @McpField(description = "Maximum number of extents (Oracle)", example = "2147483645")
    private int maxExtents;

    @McpField(description = "Whether logging is enabled (Oracle)", example = "true")
    private boolean logging;

    @McpField(description = "Whether table is backed up (Oracle)", example = "false")
    private boolean backedUp;

    @McpField(description = "Number of pages (PostgreSQL)", example = "100")
    private long pageCount;

    @McpField(description = "Table type (PostgreSQL)", example = "\"BASE TABLE\"")
    private String tableType;

    /**
     * Unlike the index, constraint and partition lists, this stays null until set, so readers must
     * handle null as well as empty.
     */
    @McpField(description = "Partition key columns (PostgreSQL)", example = "[]")
    private List<String> partitionColumns;

    @McpField(description = "Parent table ID for inheritance (PostgreSQL)", example = "0")
    private int parentId;

    @McpField(description = "Parent table name for inheritance (PostgreSQL)", example = "\"\"")
    private String parentName;

    /**
     * Recursive: each child is a full DbTable, so equals, hashCode and toString walk the whole
     * inheritance tree beneath this table.
     */
    @McpField(description = "Child tables for inheritance (PostgreSQL)", example = "[]")
    private List<DbTable> children = new ArrayList<>();

    // Hive 메타데이터 (Partition Information 섹션 + Storage Information 섹션)
    @McpField(description = "Partition column types (Hive), parallel to partitionColumns", example = "[]")
    private List<String> partitionColumnTypes;

    @McpField(description = "Partition column comments (Hive)", example = "[]")
    private List<String> partitionColumnComments;

    @McpField(description = "CLUSTERED BY columns (Hive bucketing)", example = "[]")
    private List<String> clusterColumns;

    @McpField(description = "SORTED BY columns (Hive bucketing)", example = "[]")
    private List<String> sortColumns;

    /**
     * Per its description, entry i is the order for sortColumns entry i, so both lists must be
     * filled together and kept the same length.
     */
    @McpField(description = "Sort order for each SORTED BY column (ASC/DESC)", example = "[]")
    private List<String> sortOrders;

    /**
     * Boxed Integer, so null can mark "no bucketing information" separately from a stored count of
     * 0.
     */
    @McpField(description = "Number of buckets in Hive bucketing", example = "10")
    private Integer bucketCount;

    /**
     * A LinkedHashMap keeps parameters in insertion order, so toString and iteration list them in
     * the order they were added.
     */
    @McpField(description = "Table parameters from DESCRIBE FORMATTED (Hive)", example = "{}")
    private Map<String, String> tableParams = new LinkedHashMap<>();

    // MySQL 메타데이터 (information_schema.TABLES)
    @McpField(description = "Storage engine (MySQL)", example = "\"InnoDB\"")
    private String engine;

    @McpField(description = "Table version (MySQL)", example = "1")
    private long version;

    @McpField(description = "Row format (MySQL)", example = "\"Dynamic\"")
    private String rowFormat;

    @McpField(description = "Average row length (MySQL)", example = "180")
    private long avgRowLength;

    @McpField(description = "Data length in bytes (MySQL)", example = "16384")
    private long dataLength;

    @McpField(description = "Max data length in bytes (MySQL)", example = "0")
    private long maxDataLength;

    @McpField(description = "Index length in bytes (MySQL)", example = "4096")
    private long indexLength;

    @McpField(description = "Free bytes in data file (MySQL)", example = "0")
    private long dataFree;

    /**
     * Primitive long, so a table without an auto-increment value still reports 0.
     */
    @McpField(description = "Auto increment value (MySQL)", example = "1")
    private long autoIncrement;

    @McpField(description = "Creation time (MySQL)", example = "\"2024-01-01 10:00:00\"")
    private Timestamp createTime;

    @McpField(description = "Last update time (MySQL)", example = "\"2024-01-01 10:00:00\"")
    private Timestamp updateTime;

    @McpField(description = "Last check time (MySQL)", example = "\"2024-01-01 10:00:00\"")
    private Timestamp checkTime;

    @McpField(description = "Character collation (MySQL)", example = "\"utf8mb4_general_ci\"")
    private String collation;

    @McpField(description = "Checksum value (MySQL)", example = "0")
    private long checksum;

    @McpField(description = "Create options (MySQL)", example = "\"\"")
    private String createOptions;

    /**
     * Stamps the TABLE type on the inherited state at construction, so every instance reports
     * itself as a table without callers setting it.
     */
    public DbTable() {
        super.setObjectType(ObjectType.TABLE);
    }

    /**
     * Lombok supplies getters, setters and toString. equals and hashCode are written by hand
     * below, and the explicit setIndexName takes the place of the Lombok one.
     */
    @Getter
    @Setter
    @ToString
    public static class Index extends DbObject {
        @McpField(description = "Index name", example = "\"IDX_EMPNO\"")
        private String indexName;

        @McpField(description = "Whether index is unique", example = "false")
        private boolean unique;

        @McpField(description = "Column names in index", example = "[\"EMPNO\"]")
        private List<String> columnNames = new ArrayList<>();

        @McpField(description = "Index type: BTREE, HASH, etc.", example = "\"BTREE\"")
        private String type;

        @McpField(description = "Whether this is a primary key index", example = "false")
        private boolean primaryIndex;

        @McpField(description = "Table name this index belongs to", example = "\"EMP\"")
        private String tableName;

        @McpField(description = "Whether index was created by a constraint", example = "false")
        private boolean constraint;

        public Index() {
            super.setObjectType(ObjectType.INDEX);
        }

        /**
         * Writes the name to both the inherited object name and indexName, so either getter
         * returns the same value after this call.
         */
        public void setIndexName(String indexName) {
            super.setObjectName(indexName);
            this.indexName = indexName;
        }

        /**
         * Overridden so a caller using only the DbObject API still fills indexName; otherwise
         * equals and hashCode would see a stale or null name.
         */
        @Override
        public void setObjectName(String indexName) {
            super.setObjectName(indexName);
            this.indexName = indexName;
        }

        @Override
        public int hashCode() {
            // Uses only the name, matching equals. indexName must be set before an Index goes into
            // a hash-based collection, since a null name makes this call throw
            // NullPointerException.
            return this.indexName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;

            if (obj == this)
                return true;

            // Two indexes with the same name are equal even if uniqueness, columns or table
            // differ. Objects.equals also treats two null names as equal.
            if(obj instanceof Index index)
                return Objects.equals(this.indexName, index.indexName);

            return false;
        }
    }

    /**
     * Only name takes part in equals and hashCode, so a primary key and a check constraint sharing
     * one name count as the same constraint.
     */
    @Getter
    @Setter
    @ToString
    public static class Constraint extends DbObject {
        @McpField(description = "Constraint name", example = "\"PK_EMP\"")
        private String name;

        @McpField(description = "Constraint type: P=Primary, F=Foreign, U=Unique, C=Check", example = "\"P\"")
        private String type; // P=Primary, F=Foreign, U=Unique, C=Check

        @McpField(description = "Column names in constraint", example = "[\"EMPNO\"]")
        private List<String> columnNames = new ArrayList<>(); // PK/UNIQUE 인 경우 컬럼 명

        @McpField(description = "Check constraint condition", example = "\"sal > 0\"")
        private String condition; // CHECK 인 경우 조건

        @McpField(description = "Referenced table name", example = "\"DEPT\"")
        private String tableName; // FK 인 경우 참조 테이블

        @McpField(description = "Referenced schema name", example = "\"SCOTT\"")
        private String refSchema;   // FK 인 경우 참조 스키마

        @McpField(description = "Referenced table", example = "\"DEPT\"")
        private String refTable;    // FK 인 경우 참조 테이블 (refSchema 가 있는 경우 함께 사용)

        @McpField(description = "Referenced columns", example = "\"DEPTNO\"")
        private String refColumns; // FK 인 경우 참조 컬럼 명

        @McpField(description = "Index schema name", example = "\"SCOTT\"")
        private String indexSchema; // PK/UK 인 경우 Index 가 있는 스키마

        @McpField(description = "Index name", example = "\"PK_EMP\"")
        private String indexName; // PK/UK 인 경우 Index 명

        public Constraint() {
            super.setObjectType(ObjectType.CONSTRAINT);
        }

        /**
         * Keeps name and the inherited object name identical, as setIndexName does for Index.
         */
        public void setName(String name) {
            super.setObjectName(name);
            this.name = name;
        }

        @Override
        public void setObjectName(String name) {
            super.setObjectName(name);
            this.name = name;
        }

        @Override
        public int hashCode() {
            // Throws NullPointerException when name is null, so set the name before hashing or
            // adding to a HashSet.
            return this.name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;

            if (obj == this)
                return true;

            // Compares names only; type, columns and referenced table are ignored.
            if(obj instanceof Constraint constraint)
                return Objects.equals(this.name, constraint.name);

            return false;
        }
    }

    /**
     * subPartitions holds further Partition objects, so the same class serves both levels of a
     * composite layout and can be nested.
     */
    @Getter
    @Setter
    @ToString
    public static class Partition extends DbObject {
        @McpField(description = "Partition name", example = "\"P1\"")
        private String name;

        @McpField(description = "Partition type: RANGE, LIST, HASH, SYSTEM", example = "\"RANGE\"")
        private String type;

        @McpField(description = "Partition key columns", example = "[\"DEPTNO\"]")
        private List<String> partitionColumns = new ArrayList<>();

        @McpField(description = "Number of sub-partitions", example = "0")
        private long subCount;

        @McpField(description = "High value for range partition", example = "\"100\"")
        private String highValue;

        @McpField(description = "Position in partition list", example = "1")
        private int position;

        @McpField(description = "Tablespace name", example = "\"USERS\"")
        private String tablespace;

        @McpField(description = "Whether logging is enabled", example = "true")
        private boolean logging;

        @McpField(description = "Whether this is a composite partition", example = "false")
        private boolean composite;

        @McpField(description = "Approximate row count", example = "100")
        private long rowCount;

        @McpField(description = "Last analyzed timestamp", example = "\"2024-01-01 10:00:00\"")
        private Timestamp lastAnalyzed;

        @McpField(description = "Sub-partitions", example = "[]")
        private List<Partition> subPartitions = new ArrayList<>();

        @McpField(description = "Child partition type (PostgreSQL)", example = "\"LIST\"")
        private String childPartitionType;

        @McpField(description = "Child partition columns (PostgreSQL)", example = "[]")
        private List<String> childPartitionColumns;

        public Partition() {
            super.setObjectType(ObjectType.PARTITION);
        }

        /**
         * Keeps name and the inherited object name in step. Unlike Index and Constraint,
         * setObjectName is not overridden here, so calling it directly leaves name, and with it
         * equals and hashCode, unchanged.
         */
        public void setName(String name) {
            super.setObjectName(name);
            this.name = name;
        }

        @Override
        public int hashCode() {
            // As with the other nested types, a null name makes this throw, so set the name before
            // hashing.
            return this.name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;

            if (obj == this)
                return true;

            // Names alone decide equality, so sub-partitions of different parents that share a
            // name compare equal.
            if(obj instanceof Partition partition)
                return Objects.equals(this.name, partition.name);

            return false;
        }
    }
}
