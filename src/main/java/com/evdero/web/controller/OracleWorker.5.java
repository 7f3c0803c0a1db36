package com.evdero.web.controller;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.response.Result;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds Oracle DDL text for one table by querying the data dictionary, choosing the DBA_* views
 * or the ALL_* views per session.
 */
@Slf4j
public class OracleWorker extends AbstractWorker {

    /**
     * Maps session key to whether that session reads the DBA_* views. A session with no entry uses
     * the ALL_* views.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Returns a script of create table, primary key, constraints, indexes, comments and triggers,
     * each statement ended with ";". Returns null when any dictionary query throws SQLException.
     */
    private String getTableDDL(String sessionKey, Connection connection, String schema, String tableName, ObjectOption option) {
        // The newer generator runs only when the table lookup gives code 200 and a DbTable. Any
        // other result logs a warning and falls through to the dictionary queries below.
        if (option.isUseNewDdlGeneration()) {
            Result<?> result = getTableAndView(sessionKey, schema, tableName);
            if (result.getCode() == 200 && result.getData() instanceof DbTable table) {
                return getSessionAdapter(sessionKey).getTableDDL(table, option);
            } else {
                log.warn("Failed to get table info for new DDL generation, falling back to old method");
            }
        }
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            boolean useDbaViews = false;
            // containsKey is checked before get so that an unknown session yields false rather
            // than unboxing a null Boolean.
            if (dbaRoleMap.containsKey(sessionKey)) {
                useDbaViews = dbaRoleMap.get(sessionKey);
            }
            // single quotes are doubled so the names can be embedded in SQL string literals
            String schemaLiteral = schema == null ? null : schema.replace("'", "''");
            String tableLiteral = tableName == null ? null : tableName.replace("'", "''");
            // Columns are read before any SQL text is built, because the same list later drives
            // quoting, the index column mapping and the constraint lookup.
            List<DbColumn> columns = getColumns(schema, tableName, connection, useDbaViews);
            String regSchema = getSessionAdapter(sessionKey).regularize(schema, true);
            String regTable = getSessionAdapter(sessionKey).regularize(tableName, true);
            // With withSchema, the name is qualified, as in SCOTT.EMP. Without it, the name is
            // left bare and resolves in whichever schema runs the script.
            String fullTableName = option.isWithSchema() ? regSchema + "." + regTable : regTable;
            StringBuilder sb = new StringBuilder("create table " + fullTableName + " (\n");
            List<String> columnNames = new ArrayList<>();
            for (DbColumn column : columns) {
                // Hidden columns are left out of the column list and also out of columnNames, so
                // they get no NOT NULL check entry below.
                if (column.isHidden()) {
                    continue;
                }
                String cname = column.getName();
                columnNames.add(cname);
                String trimType = column.getTypeName();
                // Names with mixed case or in the reserved word set are double-quoted. Otherwise
                // Oracle would fold them to upper case or reject them.
                if (StringUtils.hasComplicateCase(cname, true) || OracleAdapter.RES_SEMI.contains(cname.toUpperCase())) {
                    cname = "\"" + cname + "\"";
                }
                sb.append("    ").append(cname).append(" ").append(trimType);
                // The test reads getValue but the text written is getDefaultValue. Both getters
                // matter here.
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    sb.append(" default ").append(column.getDefaultValue());
                }
                if (!column.isNullable()) {
                    sb.append(" not null");
                }
                sb.append(",\n");
            }
            // Removes the trailing ",\n" after the last column. If every column is hidden, this
            // cuts into the "(\n" header instead.
            sb.setLength(sb.length() - 2);
            sb.append("\n)");
            List<Map<String, String>> partitionHeader = DbUtil.queryForList(connection,
                    "select partitioning_type, subpartitioning_type, interval\n" +
                            "from %s\nwhere owner = '%s' and table_name = '%s'\n"
                                    .formatted(useDbaViews ? "dba_part_tables" : "all_part_tables", schemaLiteral, tableLiteral),
                    resultSet -> {
                        Map<String, String> header = new HashMap<>();
                        try {
                            header.put("partitioning_type", resultSet.getString("partitioning_type"));
                            header.put("subpartitioning_type", resultSet.getString("subpartitioning_type"));
                            header.put("interval", resultSet.getString("interval"));
                        } catch (SQLException ex) {
                            log.error("Failed to get partition information", ex);
                        }
                        return header;
                    });
            // Only the first header row is used. A non-partitioned table has no row in
            // *_part_tables, so it takes no partition clause.
            if (!partitionHeader.isEmpty() && !option.isIgnorePartition()) {
                String partitioningType = partitionHeader.getFirst().get("partitioning_type");
                String subpartitioningType = partitionHeader.getFirst().get("subpartitioning_type");
                String interval = partitionHeader.getFirst().get("interval");
                List<DbTable.Partition> partitions = getPartitions(schema, tableName, connection, partitioningType, subpartitioningType, useDbaViews);
                // The partition key columns come from the first partition, since every partition
                // shares the table's key. getFirst throws on an empty list.
                DbTable.Partition partition1 = partitions.getFirst();
                String partitionColumns = String.join(", ", partition1.getPartitionColumns());
                sb.append("\npartition by ").append(partitioningType).append(" (").append(partitionColumns).append(")");
                if (interval != null && !interval.isBlank()) {
                    sb.append("\ninterval (").append(interval).append(")");
                }
                // A subpartitioning type of "NONE" means there is no subpartition level, so no
                // subpartition by clause is written.
                if (subpartitioningType != null && !subpartitioningType.isBlank() && !"NONE".equals(subpartitioningType)) {
                    DbTable.Partition subPartition1 = partition1.getSubPartitions().getFirst();
                    String subpartitionColumns = String.join(", ", subPartition1.getPartitionColumns());
                    sb.append("\nsubpartition by ").append(subpartitioningType).append(" (").append(subpartitionColumns).append(")");
                }
                sb.append("\n(");
                for (DbTable.Partition partition : partitions) {
                    sb.append("\n    partition ").append(partition.getName());
                    // High values go in as stored. Hash and other types fall to default and get no
                    // values clause.
                    switch (partitioningType) {
                        case "RANGE", "INTERVAL" ->
                                sb.append(" values less than (").append(partition.getHighValue()).append(")");
                        case "LIST" -> sb.append(" values (").append(partition.getHighValue()).append(")");
                        default -> {
                        }
                    }
                    sb.append(" tablespace ").append(partition.getTablespace());
                    if (!partition.getSubPartitions().isEmpty()) {
                        sb.append("\n    (");
                        for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                            sb.append("\n        subpartition ").append(subPartition.getName());
                            // This switch is reached only when the partition has subpartitions. A
                            // null subpartitioningType here would throw NullPointerException.
                            switch (subpartitioningType) {
                                case "RANGE", "INTERVAL" ->
                                        sb.append(" values less than (").append(subPartition.getHighValue()).append(")");
                                case "LIST" ->
                                        sb.append(" values (").append(subPartition.getHighValue()).append(")");
                                default -> {
                                }
                            }
                            sb.append(" tablespace ").append(subPartition.getTablespace()).append(",");
                        }
                        // Drops the comma after the last subpartition. The comma after the last
                        // partition is dropped below.
                        sb.setLength(sb.length() - 1);
                        sb.append("\n    )");
                    }
                    sb.append(",");
                }
                sb.setLength(sb.length() - 1);
                sb.append("\n)");
            }
            if (option.isWithStorage()) {
                String tablespace = DbUtil.queryForString(connection,
                        "select tablespace_name from %s where owner = '%s' and table_name = '%s'\n"
                                .formatted(useDbaViews ? "dba_tables" : "all_tables", schemaLiteral, tableLiteral));
                if (tablespace != null && !tablespace.isBlank()) {
                    sb.append("\n tablespace ").append(tablespace);
                } else if (option.isIgnorePartition()) {
                    String defaultTablespace = DbUtil.queryForString(connection,
                            "select default_tablespace from user_users\n" +
                                    "where username = '%s'\n"
                                            .formatted(schemaLiteral));
                    if (defaultTablespace != null && !defaultTablespace.isBlank()) {
                        sb.append("\n tablespace ").append(defaultTablespace);
                    }
                }
            }
            sb.append(";\n");
            // "%s" is left in place for the constraint name and is filled with formatted() once
            // the key columns are known.
            StringBuilder primaryKeyBuilder = new StringBuilder("alter table " + fullTableName + " add constraint %s primary key (");
            String oldPkName = null;
            try (ResultSet rsPriKey = metaData.getPrimaryKeys(null, schema, tableName)) {
                while (rsPriKey.next()) {
                    // The constraint name is taken from the first key row. All rows of one primary
                    // key share it.
                    if (oldPkName == null) {
                        oldPkName = rsPriKey.getString("PK_NAME");
                    }
                    primaryKeyBuilder.append(rsPriKey.getString("COLUMN_NAME")).append(", ");
                }
            }
            // The builder has grown past its fixed prefix only when at least one key column was
            // appended, so a table with no key gets no statement.
            if (primaryKeyBuilder.length() > ("alter table " + fullTableName + " add constraint %s primary key (").length()) {
                primaryKeyBuilder.setLength(primaryKeyBuilder.length() - 2);
                primaryKeyBuilder.append(");\n");
                if (option.isRenamePk()) {
                    // For example, the pattern "PK_${TABLE_NAME}" with table EMP gives PK_EMP.
                    // Longer results are cut to 30 characters.
                    String pkName = option.getPkNamePattern().replace("${TABLE_NAME}", tableName);
                    // generated names are cut to the 30-character identifier limit
                    if (pkName.length() > 30) {
                        pkName = pkName.substring(0, 30);
                    }
                    sb.append(primaryKeyBuilder.toString().formatted(pkName));
                } else {
                    sb.append(primaryKeyBuilder.toString().formatted(oldPkName));
                }
            }
            sb.append("\n");
            List<String> nullableColumns = columnNames.stream()
                    .map(cn -> "\"" + cn + "\" IS NOT NULL")
                    .collect(Collectors.toList());
            DecimalFormat constraintFormat = null;
            AtomicInteger constraintIndex = new AtomicInteger(0);
            if (option.isRenameConstraint()) {
                // Each "#" becomes the digit placeholder "0" of DecimalFormat. For example,
                // "CK_${TABLE_NAME}_##" with EMP gives the pattern CK_EMP_00, and index 3 formats
                // to CK_EMP_03.
                String constraintPattern = option.getConstraintNamePattern()
                        .replace("${TABLE_NAME}", tableName)
                        .replace("#", "0");
                // When too long, the table name is cut by the overflow. For example, a
                // 33-character result drops 3 characters from the name. If the overflow is larger
                // than the name, substring throws.
                if (constraintPattern.length() > 30) {
                    constraintPattern = option.getConstraintNamePattern()
                            .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (constraintPattern.length() - 30)))
                            .replace("#", "0");
                }
                // Quote characters or other DecimalFormat special characters in the pattern would
                // change how it formats or make it throw.
                constraintFormat = new DecimalFormat(constraintPattern);
            }
            List<DbTable.Constraint> constraints =
                    getConstrants(schema, tableName, connection, nullableColumns, columns, useDbaViews);
            for (DbTable.Constraint constraint : constraints) {
                String type = constraint.getType();
                String cols = constraint.getCondition();
                if (cols == null || cols.isBlank()) {
                    cols = String.join(", ", constraint.getColumnNames());
                }
                String name = constraint.getName();
                // With renaming on, the counter advances for every constraint, including ones
                // skipped below, so emitted numbers can have gaps.
                if (constraintFormat != null) {
                    name = constraintFormat.format(constraintIndex.incrementAndGet());
                }
                // Unique constraints are also controlled by withCheck. Types other than C, U and R
                // are ignored.
                if ("C".equals(type)) {
                    if (option.isWithCheck()) {
                        sb.append("alter table ").append(fullTableName).append(" add constraint ")
                                .append(name).append(" check (")
                                .append(cols).append(");\n");
                    }
                } else if ("U".equals(type)) {
                    if (option.isWithCheck()) {
                        sb.append("alter table ").append(fullTableName).append(" add constraint ")
                                .append(name).append(" unique (")
                                .append(cols).append(");\n");
                    }
                } else if ("R".equals(type)) {
                    if (option.isWithFk()) {
                        sb.append("alter table ").append(fullTableName).append(" add constraint ")
                                .append(name).append(" foreign key (")
                                .append(cols).append(") references ");
                        if (option.isWithSchema()) {
                            sb.append(constraint.getRefSchema()).append(".");
                        }
                        sb.append(constraint.getRefTable() + " (" + constraint.getRefColumns() + ");\n");
                    }
                }
            }
            if (option.isWithIndex()) {
                DecimalFormat indexFormat = null;
                AtomicInteger indexIdx = new AtomicInteger(0);
                if (option.isRenameIndex()) {
                    String indexPattern = option.getIndexNamePattern()
                            .replace("${TABLE_NAME}", tableName)
                            .replace("#", "0");
                    if (indexPattern.length() > 30) {
                        indexPattern = option.getIndexNamePattern()
                                .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (indexPattern.length() - 30)))
                                .replace("#", "0");
                    }
                    indexFormat = new DecimalFormat(indexPattern);
                }
                String indexSql = ("select\n" +
                        "    ind.owner, ind.index_name, ind.uniqueness, col.column_name\n" +
                        "from %s ind\n" +
                        "    inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'\n" +
                        "    inner join %s col on ind.owner = col.index_owner\n" +
                        "        and ind.index_name = col.index_name\n" +
                        "where ind.table_owner = '%s' and ind.table_name = '%s'\n")
                        .formatted(useDbaViews ? "dba_indexes" : "all_indexes",
                                useDbaViews ? "dba_objects" : "all_objects",
                                useDbaViews ? "dba_ind_columns" : "all_ind_columns",
                                schemaLiteral, tableLiteral);
                try (Statement stat = connection.createStatement(); ResultSet rsIndex = stat.executeQuery(indexSql)) {
                    Map<String, List<String>> indexColumns = new HashMap<>();
                    Map<String, String> indexUniqueStatus = new HashMap<>();
                    Map<String, String> indexSchemaMap = new HashMap<>();
                    while (rsIndex.next()) {
                        String indexOwner = rsIndex.getString("owner");
                        String indexName = rsIndex.getString("index_name");
                        // Indexes that back the primary key or a listed constraint are skipped,
                        // because those constraints create their own indexes.
                        if (Objects.equals(indexName, oldPkName) || constraints.stream().anyMatch(constraint -> {
                            if (indexOwner.equals(constraint.getIndexSchema()) && indexName.equals(constraint.getIndexName())) {
                                return true;
                            }
                            return false;
                        })) {
                            continue;
                        }
                        String columnName = rsIndex.getString("column_name");
                        for (DbColumn column : columns) {
                            // For a function-based index, Oracle lists a hidden virtual column.
                            // That column is replaced by its stored expression.
                            if (column.getName().equals(columnName)) {
                                if (column.isVirtual()) {
                                    columnName = column.getValue();
                                }
                                break;
                            }
                        }
                        indexColumns.computeIfAbsent(indexName, k -> new ArrayList<>())
                                .add(columnName);
                        indexUniqueStatus.put(indexName, rsIndex.getString("uniqueness"));
                        String ownerName = rsIndex.getString("owner");
                        // restrictIndexSchema puts every index in the table's schema instead of
                        // keeping its actual owner.
                        if (option.isRestrictIndexSchema()) {
                            indexSchemaMap.put(indexName, schema);
                        } else {
                            indexSchemaMap.put(indexName, ownerName);
                        }
                    }
                    // Indexes come out in HashMap order, and column order is the row order of the
                    // query, which has no order by clause.
                    for (Map.Entry<String, List<String>> entry : indexColumns.entrySet()) {
                        String indexName = entry.getKey();
                        if (Objects.equals(indexName, oldPkName)) {
                            continue;
                        }
                        String ownerName = indexSchemaMap.get(indexName);
                        if (StringUtils.hasComplicateCase(indexName, true) || OracleAdapter.RES_SEMI.contains(indexName.toUpperCase())) {
                            indexName = "\"" + indexName + "\"";
                        }
                        // Renaming replaces the name after quoting has been applied, so generated
                        // names are never quoted.
                        if (indexFormat != null) {
                            indexName = indexFormat.format(indexIdx.incrementAndGet());
                        }
                        if (option.isWithSchema()) {
                            indexName = ownerName + "." + indexName;
                        }
                        List<String> columnNameList = entry.getValue();
                        String uniqueness = indexUniqueStatus.get(entry.getKey());
                        sb.append("create ")
                                .append("unique".equalsIgnoreCase(uniqueness) ? "unique " : "")
                                .append("index ").append(indexName)
                                .append(" on ").append(fullTableName).append(" (");
                        for (String colName : columnNameList) {
                            Optional<DbColumn> virtualColumnOpt = columns.stream()
                                    .filter(DbColumn::isVirtual)
                                    .filter(col -> col.getValue().equals(colName))
                                    .findFirst();
                            // Expression columns must stay unquoted, or Oracle would read them as
                            // identifiers.
                            if (virtualColumnOpt.isPresent()) {
                                sb.append(colName).append(", ");
                            } else {
                                if (StringUtils.hasComplicateCase(colName, true) || OracleAdapter.RES_SEMI.contains(colName.toUpperCase())) {
                                    sb.append("\"").append(colName).append("\", ");
                                } else {
                                    sb.append(colName).append(", ");
                                }
                            }
                        }
                        sb.setLength(sb.length() - 2);
                        sb.append(");\n");
                    }
                }
            }
            if (option.isWithComment()) {
                sb.append("\n");
                String tableComment = DbUtil.queryForString(connection,
                        "select comments from %s\nwhere owner = '%s' and table_name = '%s'\n"
                                .formatted(useDbaViews ? "dba_tab_comments" : "all_tab_comments", schemaLiteral, tableLiteral));
                // A table comment that is null is skipped. Quotes are doubled for the SQL string
                // literal.
                if (tableComment != null) {
                    tableComment = tableComment.replace("'", "''");
                    sb.append("comment on table ").append(fullTableName).append(" is '")
                            .append(tableComment).append("';\n");
                }
                Map<String, String> columnCommentMap = DbUtil.queryForMap(connection,
                        ("select t1.column_name, t1.comments from %s t1, %s t2\n" +
                                "where t1.owner = '%s' and t1.table_name = '%s' and t1.owner = t2.owner\n" +
                                "    and t1.table_name = t2.table_name and t1.column_name = t2.column_name\n" +
                                "    and t1.comments is not null and t1.comments != 'null'\n" +
                                "order by t2.column_id\n")
                                        .formatted(useDbaViews ? "dba_col_comments" : "all_col_comments",
                                                useDbaViews ? "dba_tab_columns" : "all_tab_columns",
                                                schemaLiteral, tableLiteral),
                        String.class, String.class);
                for (Map.Entry<String, String> entry : columnCommentMap.entrySet()) {
                    String columnName = entry.getKey();
                    if (StringUtils.hasComplicateCase(columnName, true) || OracleAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                        columnName = "\"" + columnName + "\"";
                    }
                    String columnComment = entry.getValue();
                    if (columnComment != null) {
                        columnComment = columnComment.replace("'", "''");
                    }
                    sb.append("comment on column ").append(fullTableName).append(".").append(columnName)
                            .append(" is '").append(columnComment).append("';\n");
                }
            }
            if (option.isWithTrigger()) {
                String triggerSql = ("select owner, trigger_name, trigger_type, triggering_event,\n" +
                        "    base_object_type, when_clause, status, description, trigger_body\n" +
                        "from %s\n" +
                        "where table_owner = '%s' and table_name = '%s'\n")
                        .formatted(useDbaViews ? "dba_triggers" : "all_triggers", schemaLiteral, tableLiteral);
                try (Statement stat = connection.createStatement(); ResultSet rsTrigger = stat.executeQuery(triggerSql)) {
                    while (rsTrigger.next()) {
                        String ownerName = rsTrigger.getString("OWNER");
                        String triggerName = rsTrigger.getString("TRIGGER_NAME");
                        String triggerType = rsTrigger.getString("TRIGGER_TYPE");
                        String triggeringEvent = rsTrigger.getString("TRIGGERING_EVENT");
                        // These reads are not used. Only the values held in variables reach the
                        // output.
                        rsTrigger.getString("BASE_OBJECT_TYPE");
                        String whenClause = rsTrigger.getString("WHEN_CLAUSE");
                        rsTrigger.getString("STATUS");
                        rsTrigger.getString("DESCRIPTION");
                        String body = rsTrigger.getString("TRIGGER_BODY");
                        sb.append("\n")
                                .append("create or replace trigger ")
                                .append(option.isWithSchema() ? ownerName + "." + triggerName : triggerName)
                                .append("\n")
                                .append(triggerType).append(" ")
                                .append(triggeringEvent)
                                .append(" on ").append(fullTableName).append("\n");
                        if (whenClause != null && !whenClause.isBlank()) {
                            sb.append("when (").append(whenClause).append(")\n");
                        }
                        // The stored trigger body is wrapped in begin and end, and "/" ends the
                        // block for SQL*Plus-style runners. A body that already contains its own
                        // begin ends up nested inside this one.
                        sb.append("begin\n").append(body).append("\nend;\n").append("/");
                    }
                }
            }
            return sb.toString();
        } catch (SQLException e) {
            log.error("Failed to get table DDL", e);
            return null;
        }
    }

}
