/*
 * Holds the outcome of explaining a SQL statement: an optional plain-text plan, one list of plan
 * rows for each of four database dialects, and the error fields. Lombok's @Data generates the
 * accessors, equals, hashCode and toString for the outer class and for each nested row class. The
 * four lists start empty and grow only through the add methods or through a replaced list. Nothing
 * ties one list to another, so one result can fill several at once. Each row type has a depth
 * field, and every field but one carries an McpField description and example.
 */
package com.evdero.common.dto;

import com.evdero.common.utils.McpField;

import java.util.ArrayList;

import lombok.Data;

@Data
public class ExplainData {
    @McpField(description = "Plain text execution plan", example = "\"...\"")
    private String plainText;
    @McpField(description = "Oracle execution plan details", example = "[]")
    private ArrayList<OraDetail> oraDetails = new ArrayList<>();
    @McpField(description = "PostgreSQL execution plan details", example = "[]")
    private ArrayList<PgDetail> pgDetails = new ArrayList<>();
    @McpField(description = "MySQL execution plan details", example = "[]")
    private ArrayList<MySQLDetail> mysqlDetails = new ArrayList<>();
    @McpField(description = "SQL Server execution plan details", example = "[]")
    private ArrayList<MsSQLDetail> mssqlDetails = new ArrayList<>();
    /**
     * The error fields are boxed types, so null can mean "not reported", unlike the int fields in
     * the row classes, which default to 0.
     */
    @McpField(description = "SQL state from database", example = "\"01000\"")
    private String sqlState;
    /**
     * Boxed Integer, so a result with no error can leave this null instead of holding a misleading
     * 0.
     */
    @McpField(description = "Database error code", example = "942")
    private Integer errorCode;
    @McpField(description = "Position in SQL where error occurred", example = "15")
    private Integer errorPosition;

    /**
     * Appends to the end of the list, so rows keep the order in which they were added; ArrayList
     * accepts duplicates and null entries.
     */
    public void addOraDetail(OraDetail detail) {
        oraDetails.add(detail);
    }

    public void addMySQLDetail(MySQLDetail detail) {
        mysqlDetails.add(detail);
    }

    public void addMsSQLDetail(MsSQLDetail detail) {
        mssqlDetails.add(detail);
    }

    public void addPgDetail(PgDetail detail) {
        pgDetails.add(detail);
    }

    /**
     * One row of an Oracle plan; rows are kept flat, and nesting shows only through depth.
     */
    @Data
    public static class OraDetail {
        /**
         * The only field in the class with no McpField annotation.
         */
        private int id;

        @McpField(description = "Operation ID", example = "0")
        private String operation;

        @McpField(description = "Operation type", example = "\"TABLE ACCESS FULL\"")
        private String options;

        @McpField(description = "Object name", example = "\"EMP\"")
        private String objectName;

        @McpField(description = "Object type", example = "\"TABLE\"")
        private String objectType;

        @McpField(description = "Optimizer mode", example = "\"ALL_ROWS\"")
        private String optimizer;

        @McpField(description = "Estimated cost", example = "1")
        private int cost;

        @McpField(description = "Estimated cardinality", example = "14")
        private int cardinality;

        /**
         * Uses long, while cost and cardinality use int, so a value past 2,147,483,647 fits here
         * but not in those two fields.
         */
        @McpField(description = "Estimated bytes", example = "420")
        private long bytes;

        /**
         * Each depth field records how deeply a row is nested in the plan tree, with 0 as the
         * example for the top node.
         */
        @McpField(description = "Plan depth", example = "0")
        private int depth;

        @McpField(description = "Object owner", example = "\"SCOTT\"")
        private String objectOwner;
    }

    /**
     * One node of a PostgreSQL plan; the boolean flags default to false when unset.
     */
    @Data
    public static class PgDetail {
        @McpField(description = "Node type", example = "\"Seq Scan\"")
        private String nodeType;

        @McpField(description = "Whether parallel aware", example = "false")
        private boolean parallelAware;

        @McpField(description = "Whether async capable", example = "false")
        private boolean asyncCapable;

        @McpField(description = "Join type", example = "\"Inner\"")
        private String joinType;

        @McpField(description = "Whether inner is unique", example = "false")
        private boolean innerUnique;

        @McpField(description = "Parent relationship", example = "\"Outer\"")
        private String parentRelationship;

        @McpField(description = "Relation name", example = "\"emp\"")
        private String relationName;

        @McpField(description = "Table alias", example = "\"e\"")
        private String alias;

        @McpField(description = "Hash condition", example = "\"deptno = 10\"")
        private String hashCond;

        /**
         * Costs are doubles to hold fractions such as the 35.51 example.
         */
        @McpField(description = "Startup cost", example = "0.00")
        private double startupCost;

        @McpField(description = "Total cost", example = "35.51")
        private double totalCost;

        @McpField(description = "Estimated plan rows", example = "14")
        private long planRows;

        @McpField(description = "Estimated plan width", example = "42")
        private long planWidth;

        @McpField(description = "Plan depth", example = "0")
        private int depth;
    }

    /**
     * One row of MySQL EXPLAIN output; several examples are the text NULL, which is a string value
     * and not a Java null.
     */
    @Data
    public static class MySQLDetail {
        @McpField(description = "Select ID", example = "1")
        private long id;

        @McpField(description = "Table name", example = "\"emp\"")
        private String table;

        @McpField(description = "Partitions", example = "\"NULL\"")
        private String partitions;

        @McpField(description = "Access type", example = "\"ALL\"")
        private String type;

        @McpField(description = "Possible keys", example = "\"NULL\"")
        private String possibleKeys;

        @McpField(description = "Key used", example = "\"NULL\"")
        private String key;

        @McpField(description = "Key length", example = "\"NULL\"")
        private String keyLen;

        @McpField(description = "Reference", example = "\"NULL\"")
        private String ref;

        @McpField(description = "Estimated rows", example = "14")
        private long rows;

        /**
         * Filtered is a percentage, so 100.00 means no rows are estimated to be filtered out.
         */
        @McpField(description = "Filtered percentage", example = "100.00")
        private double filtered;

        @McpField(description = "Extra information", example = "\"Using where\"")
        private String extra;

        @McpField(description = "Plan depth", example = "0")
        private int depth;
    }

    /**
     * One operator of a SQL Server plan; stmtId and nodeId together identify the operator within a
     * batch.
     */
    @Data
    public static class MsSQLDetail {
        @McpField(description = "Statement ID", example = "1")
        private int stmtId;

        @McpField(description = "Node ID", example = "0")
        private int nodeId;

        @McpField(description = "Physical operation", example = "\"Table Scan\"")
        private String physicalOp;

        @McpField(description = "Logical operation", example = "\"Table Scan\"")
        private String logicalOp;

        @McpField(description = "Arguments", example = "\"\"")
        private String argument;

        @McpField(description = "Defined values", example = "\"\"")
        private String definedValues;

        @McpField(description = "Estimated rows", example = "14")
        private long estimateRows;

        @McpField(description = "Estimated I/O cost", example = "0.032")
        private double estimateIO;

        @McpField(description = "Estimated CPU cost", example = "0.0014")
        private double estimateCPU;

        @McpField(description = "Average row size", example = "42")
        private double avgRowSize;

        /**
         * The subtree cost is a double like the I/O and CPU estimates, so the 0.033 example keeps
         * its fraction.
         */
        @McpField(description = "Total subtree cost", example = "0.033")
        private double totalSubtreeCost;

        @McpField(description = "Output list", example = "\"\"")
        private String outputList;

        @McpField(description = "Warnings", example = "\"\"")
        private String warnings;

        @McpField(description = "Operator type", example = "\"Table Scan\"")
        private String type;

        @McpField(description = "Whether parallel", example = "false")
        private boolean parallel;

        @McpField(description = "Estimated executions", example = "1.00")
        private double estimateExecutions;

        /**
         * Same nesting measure as depth in the other row classes, with 0 for the top operator.
         */
        @McpField(description = "Plan depth", example = "0")
        private int depth;
    }
}
