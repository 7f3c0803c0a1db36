/*
 * Turns a desired and a current schema object into migration SQL, and builds ALTER TABLE
 * statements that add partitions. updateSql chooses between no change, a drop, a create, a drop
 * followed by a create, or a table diff. getCreateSql reads stored definitions, with tables
 * rendered through getTableDDL. getDropSql dispatches to per-type drop hooks, and isEquivalent
 * decides whether a non-table object changed. The partition methods assemble text in a
 * StringBuilder and give an empty string whenever a required name, type or bound is missing. The
 * class keeps no state of its own.
 */
package com.evdero.web.base;

import com.evdero.common.dto.DbDefinitionObject;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.utils.DbSchemaYamlUtils;

import java.sql.Types;
import java.util.Objects;

/**
 * 추상 어댑터.
 */
public abstract class AbstractAdapter implements JdbcAdapter {
    
    /**
     * strip only trims leading and trailing whitespace from the name, so a null name throws
     * NullPointerException here rather than inside DbInfoQuery.
     */
    protected DbInfoQuery infoQuery(String query, String name) {
        return new DbInfoQuery(query, name.strip());
    }

    /**
     * SQL 타입을 문자열로 변환합니다.
     *
     * @param sqlType SQL 타입 코드
     * @return SQL 타입 문자열 (알 수 없는 경우 null)
     */
    @Override
    public String getNativeType(int sqlType) {
        // LONGNVARCHAR is reported as LONGVARCHAR and SQLXML as XML. Any code not listed, such as
        // Types.OTHER or Types.JAVA_OBJECT, returns null, so callers must handle a missing name.
        return switch (sqlType) {
            case Types.VARCHAR -> "VARCHAR";
            case Types.CHAR -> "CHAR";
            case Types.CLOB -> "CLOB";
            case Types.NCLOB -> "NCLOB";
            case Types.NVARCHAR -> "NVARCHAR";
            case Types.NCHAR -> "NCHAR";
            case Types.LONGNVARCHAR -> "LONGVARCHAR";
            case Types.LONGVARCHAR -> "LONGVARCHAR";
            case Types.BIT -> "BIT";
            case Types.TINYINT -> "TINYINT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.INTEGER -> "INTEGER";
            case Types.BIGINT -> "BIGINT";
            case Types.FLOAT -> "FLOAT";
            case Types.REAL -> "REAL";
            case Types.DOUBLE -> "DOUBLE";
            case Types.NUMERIC -> "NUMERIC";
            case Types.DECIMAL -> "DECIMAL";
            case Types.BINARY -> "BINARY";
            case Types.VARBINARY -> "VARBINARY";
            case Types.LONGVARBINARY -> "LONGVARBINARY";
            case Types.ARRAY -> "ARRAY";
            case Types.BOOLEAN -> "BOOLEAN";
            case Types.DATE -> "DATE";
            case Types.TIME -> "TIME";
            case Types.TIMESTAMP -> "TIMESTAMP";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP WITH TIME ZONE";
            case Types.BLOB -> "BLOB";
            case Types.NULL -> "NULL";
            case Types.SQLXML -> "XML";
            default -> null;
        };
    }

    /**
     * The null checks come first so the later branches can dereference both objects. A change of
     * object type becomes a drop then a create. Tables always go to getTableDiffSql without an
     * equivalence check. Other objects give "" when isEquivalent holds and are recreated
     * otherwise. For example, a null desired object with a current view yields only that view's
     * drop SQL.
     */
    @Override
    public String updateSql(DbObject desired, DbObject current) {
        if (desired == null && current == null) {
            return "";
        }
        if (desired == null) {
            return JdbcAdapter.normalizeSql(getDropSql(current));
        }
        if (current == null) {
            return JdbcAdapter.normalizeSql(getCreateSql(desired));
        }
        if (desired.getObjectType() != current.getObjectType()) {
            return JdbcAdapter.joinSql(getDropSql(current), getCreateSql(desired));
        }
        if (desired instanceof DbTable desiredTable && current instanceof DbTable currentTable) {
            return JdbcAdapter.normalizeSql(getTableDiffSql(desiredTable, currentTable));
        }
        if (isEquivalent(desired, current)) {
            return "";
        }
        return JdbcAdapter.joinSql(getDropSql(current), getCreateSql(desired));
    }

    /**
     * The default diff recreates the whole table, with a review comment placed ahead of the drop
     * and create. Subclasses can override it to emit finer-grained statements.
     */
    protected String getTableDiffSql(DbTable desired, DbTable current) {
        return JdbcAdapter.joinSql("-- Review before execution: the adapter is recreating the table to match the desired definition.",
                getDropSql(current), getCreateSql(desired));
    }

    /**
     * A case matches only when both objects have the same type. Views, triggers, routines and
     * packages compare their full YAML renderings, so any attribute difference counts as a change.
     * Other definition objects compare only their normalized definition text. Everything else
     * compares the create SQL generated for each side.
     */
    protected boolean isEquivalent(DbObject desired, DbObject current) {
        return switch (desired) {
            case DbView desiredView when current instanceof DbView currentView ->
                    Objects.equals(DbSchemaYamlUtils.toYaml(desiredView), DbSchemaYamlUtils.toYaml(currentView));
            case DbTrigger desiredTrigger when current instanceof DbTrigger currentTrigger ->
                    Objects.equals(DbSchemaYamlUtils.toYaml(desiredTrigger), DbSchemaYamlUtils.toYaml(currentTrigger));
            case DbPackage.DbRoutine desiredRoutine when current instanceof DbPackage.DbRoutine currentRoutine ->
                    Objects.equals(DbSchemaYamlUtils.toYaml(desiredRoutine), DbSchemaYamlUtils.toYaml(currentRoutine));
            case DbPackage desiredPackage when current instanceof DbPackage currentPackage ->
                    Objects.equals(DbSchemaYamlUtils.toYaml(desiredPackage), DbSchemaYamlUtils.toYaml(currentPackage));
            case DbDefinitionObject desiredDefinition when current instanceof DbDefinitionObject currentDefinition ->
                    Objects.equals(JdbcAdapter.normalizeSql(desiredDefinition.getDefinition()),
                            JdbcAdapter.normalizeSql(currentDefinition.getDefinition()));
            default -> Objects.equals(JdbcAdapter.normalizeSql(getCreateSql(desired)),
                    JdbcAdapter.normalizeSql(getCreateSql(current)));
        };
    }

    /**
     * A null or unrecognized object yields "", so joinSql callers just get an empty fragment.
     * Tables are rendered with a fresh default ObjectOption. Every other type returns its stored
     * definition after normalization.
     */
    protected String getCreateSql(DbObject object) {
        return switch (object) {
	        case null -> "";
	        case DbTable table -> JdbcAdapter.normalizeSql(getTableDDL(table, new ObjectOption()));
	        case DbView view -> JdbcAdapter.normalizeSql(view.getDefinition());
	        case DbTrigger trigger -> JdbcAdapter.normalizeSql(trigger.getDefinition());
	        case DbPackage.DbRoutine routine -> JdbcAdapter.normalizeSql(routine.getDefinition());
	        case DbPackage nestedPackage -> JdbcAdapter.normalizeSql(nestedPackage.getDefinition());
	        case DbDefinitionObject definitionObject -> JdbcAdapter.normalizeSql(definitionObject.getDefinition());
	        default -> "";
	    };
    }

    /**
     * Each of these gives "": a null SqlWrapper, a type not listed, or an
     * UnsupportedOperationException from a hook. An adapter lacking a particular drop therefore
     * still emits the create half of a drop-plus-create.
     */
    protected String getDropSql(DbObject object) {
        if (object == null) {
            return "";
        }
        try {
	        SqlWrapper sql = switch (object.getObjectType()) {
	        	case TABLE -> getDropTableSql(object);
	        	case VIEW -> getDropViewSql(object);
	        	case TRIGGER -> getDropTriggerSql(object);
	        	case FUNCTION -> getDropFunctionSql(object);
	        	case PROCEDURE -> getDropProcedureSql(object);
	        	case PACKAGE -> getDropPackageSql(object);
	        	case MATERIALIZED_VIEW -> getDropMaterializedViewSql(object);
	        	case SEQUENCE -> getDropSequenceSql(object);
	        	case EVENT -> getDropEventSql(object);
	        	case TYPE -> getDropTypeSql(object);
	        	default -> null;
	        };
	        if (sql == null) {
	            return "";
	        }
	        return sql.getSql();
        } catch (UnsupportedOperationException e) {
            return "";
        }
    }

    /**
     * Only RANGE and LIST types are accepted, matched case-sensitively; anything else, or a blank
     * bound, returns "". MAXVALUE is matched case-insensitively and written without parentheses.
     * For example, RANGE partition p1 with high value 100 on s.t gives "alter table s.t add
     * partition (\n  partition p1 values less than (100)\n);".
     */
    @Override
    public String getPartitionAddStatement(String schemaName, String tableName, DbTable.Partition partition) {
        if (!hasNameAndType(partition)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ")
                .append(schemaName)
                .append(".")
                .append(tableName)
                .append(" add partition (\n  partition ")
                .append(partition.getName());
        switch (partition.getType()) {
            case "RANGE" -> {
                if ("MAXVALUE".equalsIgnoreCase(partition.getHighValue())) {
                    sb.append(" values less than maxvalue");
                } else if (partition.getHighValue() == null || partition.getHighValue().isBlank()) {
                    return "";
                } else {
                    sb.append(" values less than (").append(partition.getHighValue()).append(")");
                }
            }
            case "LIST" -> {
                if (partition.getHighValue() == null || partition.getHighValue().isBlank()) {
                    return "";
                }
                sb.append(" values in (").append(partition.getHighValue()).append(")");
            }
            default -> {
                return "";
            }
        }
        sb.append("\n);");
        return sb.toString();
    }

    /**
     * With a non-blank parent name, this emits a modify-partition statement that adds the given
     * partition as a single subpartition. Otherwise it adds a partition, followed by a
     * parenthesised subpartition list when a child type is set and subpartitions exist. If the
     * main partition's definition fails, the result is "".
     */
    @Override
    public String getPartitionAddStatement(String schemaName, String tableName,
                                           DbTable.Partition partition,
                                           String parentPartitionName) {
        if (!hasNameAndType(partition)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (parentPartitionName != null && !parentPartitionName.isBlank()) {
            sb.append("alter table ")
                    .append(schemaName)
                    .append(".")
                    .append(tableName)
                    .append(" modify partition ")
                    .append(parentPartitionName)
                    .append(" add subpartition ")
                    .append(partition.getName());
            if (!appendOraclePartitionDefinition(sb, partition)) {
                return "";
            }
            sb.append(";");
            return sb.toString();
        }

        sb.append("alter table ")
                .append(schemaName)
                .append(".")
                .append(tableName)
                .append(" add partition ")
                .append(partition.getName());
        if (!appendOraclePartitionDefinition(sb, partition)) {
            return "";
        }

        if (partition.getChildPartitionType() != null
                && !partition.getChildPartitionType().isBlank()
                && !partition.getSubPartitions().isEmpty()) {
            sb.append("\n(");
            boolean added = false;
            for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                if (!hasNameAndType(subPartition)) {
                    // Subpartitions missing a name or type are skipped; one whose definition fails
                    // has its name text removed again.
                    continue;
                }
                // appendOraclePartitionDefinition appends nothing when it fails, so resetting to
                // this length removes only the subpartition name just written.
                int start = sb.length();
                sb.append("\n  subpartition ").append(subPartition.getName());
                if (appendOraclePartitionDefinition(sb, subPartition)) {
                    sb.append(",");
                    added = true;
                } else {
                    sb.setLength(start);
                }
            }
            // If no subpartition survived, the whole statement is rejected rather than emitting an
            // empty list.
            if (!added) {
                return "";
            }
            // This drops the trailing comma after the last subpartition; it works because added
            // guarantees the builder ends with that comma.
            sb.setLength(sb.length() - 1);
            sb.append("\n);");
            return sb.toString();
        }

        sb.append(";");
        return sb.toString();
    }

    /**
     * RANGE and INTERVAL write "values less than", LIST writes "values" and HASH writes "hash
     * keys", followed by an optional tablespace and logging or nologging. On an unknown type or a
     * blank high value it returns false before appending anything, which callers rely on to abort
     * or roll back. For example, a LIST partition with high value 'A','B', tablespace ts and
     * logging off appends " values ('A','B') tablespace ts nologging".
     */
    protected boolean appendOraclePartitionDefinition(StringBuilder sb, DbTable.Partition partition) {
        switch (partition.getType()) {
            case "RANGE", "INTERVAL" -> {
                if (partition.getHighValue() == null || partition.getHighValue().isBlank()) {
                    return false;
                }
                sb.append(" values less than (").append(partition.getHighValue()).append(")");
            }
            case "LIST" -> {
                if (partition.getHighValue() == null || partition.getHighValue().isBlank()) {
                    return false;
                }
                sb.append(" values (").append(partition.getHighValue()).append(")");
            }
            case "HASH" -> {
                if (partition.getHighValue() == null || partition.getHighValue().isBlank()) {
                    return false;
                }
                sb.append(" hash keys ").append(partition.getHighValue());
            }
            default -> {
                return false;
            }
        }
        if (partition.getTablespace() != null && !partition.getTablespace().isBlank()) {
            sb.append(" tablespace ").append(partition.getTablespace());
        }
        sb.append(partition.isLogging() ? " logging" : " nologging");
        return true;
    }

    /**
     * Callers check this before switching on the type, because a switch on a null String throws
     * NullPointerException.
     */
    protected boolean hasNameAndType(DbTable.Partition partition) {
        return partition != null
                && partition.getName() != null
                && !partition.getName().isBlank()
                && partition.getType() != null
                && !partition.getType().isBlank();
    }
}
