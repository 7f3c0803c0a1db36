package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OracleWorker extends AbstractWorker {

    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        Session session;
        if ((session = sessionMap.get(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection;
        if ((connection = session.getConnection()) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // 检查是否为同义词
        if (schemaName == null || schemaName.isBlank()) {
            // Sessions with no entry in dbaRoleMap count as non-DBA, so the lookup reads
            // ALL_SYNONYMS rather than DBA_SYNONYMS.
            boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
            DbObject owner;
            // Synonyms are resolved only when no schema is given. If one matches, both schemaName
            // and tableName are replaced with the target's owner and name, and every later query
            // uses those values.
            if ((owner = DbUtil.queryForObject(connection,
                    """
                            select TABLE_OWNER, TABLE_NAME
                            from %s
                            where SYNONYM_NAME = '%s'
                            """.formatted(dba ? "DBA_SYNONYMS" : "ALL_SYNONYMS", escapeLiteral(tableName)),
                    (rs) -> {
                        // If reading a column fails, the error is logged and the DbObject is still
                        // returned with that field unset, so the caller gets a non-null owner that
                        // may hold null names.
                        DbObject dbObject = new DbObject();
                        try {
                            dbObject.setSchemaName(rs.getString("TABLE_OWNER"));
                            dbObject.setObjectName(rs.getString("TABLE_NAME"));
                        } catch (SQLException e) {
                            log.error("Failed to get table or view", e);
                        }
                        return dbObject;
                    })) != null) {
                // 使用真实schemaName
                schemaName = owner.getSchemaName();
                tableName = owner.getObjectName();
            }
        }
        // The same default applies here: a session without a recorded role uses the ALL_*
        // dictionary views throughout.
        boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // 查询字段
        List<DbColumn> columns;
        // query columns
        if ((columns = getColumns(schemaName, tableName, connection, dba)).isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(tableName));
        }
        String tableSql = """
                select
                    s.object_id,
                    t.owner, t.table_name, t.tablespace_name,
                    t.initial_extent, t.next_extent, t.min_extents, t.max_extents,
                    t.logging, t.backed_up, t.num_rows, t.last_analyzed, c.comments,
                    p.partitioning_type, p.subpartitioning_type, p.interval
                from %s t
                    inner join %s s on t.owner = s.owner and t.table_name = s.object_name and s.object_type = 'TABLE'
                    left join %s c on t.owner = c.owner and t.table_name = c.table_name
                    left join %s p on t.owner = p.owner and t.table_name = p.table_name
                where 1 = 1
                """.formatted(dba ? "dba_tables" : "all_tables",
                dba ? "dba_objects" : "all_objects",
                dba ? "dba_tab_comments" : "all_tab_comments",
                dba ? "dba_part_tables" : "all_part_tables");
        // Without a schema there is no owner filter, so tables with the same name in several
        // schemas can all match. That case is resolved below.
        if (schemaName != null && !schemaName.isBlank()) {
            tableSql += " and t.owner = '%s'".formatted(escapeLiteral(schemaName));
        }
        // 处理表
        List<DbTable> tables;
        if (!(tables = DbUtil.queryForList(connection, tableSql + " and t.table_name = '%s'".formatted(escapeLiteral(tableName)),
                (rs) -> {
                    DbTable table = new DbTable();
                    try {
                        table.setObjectId(rs.getInt("object_id"));
                        table.setSchemaName(rs.getString("owner"));
                        table.setName(rs.getString("table_name"));
                        table.setTablespace(rs.getString("tablespace_name"));
                        table.setInitialExtent(rs.getInt("initial_extent"));
                        table.setNextExtent(rs.getInt("next_extent"));
                        table.setMinExtents(rs.getInt("min_extents"));
                        table.setMaxExtents(rs.getInt("max_extents"));
                        table.setLogging("YES".equals(rs.getString("logging")));
                        // Anything other than "N", including a null value, counts as backed up.
                        table.setBackedUp(!"N".equals(rs.getString("backed_up")));
                        // JDBC getLong and getInt return 0 for SQL NULL, so unanalyzed tables
                        // report a row count of 0 rather than null.
                        table.setRowCount(rs.getLong("num_rows"));
                        table.setLastAnalyzed(rs.getTimestamp("last_analyzed"));
                        table.setComment(rs.getString("comments"));
                        table.setPartitionType(rs.getString("partitioning_type"));
                        table.setSubPartitionType(rs.getString("subpartitioning_type"));
                        table.setInterval(rs.getString("interval"));
                    } catch (SQLException e) {
                        log.error("Failed to get table detail", e);
                    }
                    return table;
                })).isEmpty()) {
            DbTable table;
            // When several owners match, the comparator sorts the row whose schema equals the
            // session's database user to the front. Otherwise the first row after sorting is
            // taken.
            if (tables.size() > 1) {
                // 去重：默认取用户所在库
                String dbUser = session.getDbCfg().getDbUser();
                table = tables.stream().sorted((o1, o2) -> {
                    if (o1.getSchemaName().equals(dbUser)) {
                        return -1;
                    }
                    return 1;
                }).findFirst().get();
            } else {
                table = tables.get(0);
            }
            // 给schemaName赋值
            if (schemaName == null || schemaName.isBlank()) {
                schemaName = table.getSchemaName();
            }
            // 为表添加字段
            List<DbColumn> finalColumns = columns.stream()
                    .filter(column -> column.getSchemaName().equals(table.getSchemaName()))
                    .filter(column -> {
                        if (column.isHidden()) {
                            return false;
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            table.getColumns().addAll(finalColumns);
            // query constraints
            List<DbTable.Constraint> constrants;
            // One "\"COL\" IS NOT NULL" condition is built for every column, for example "\"ID\"
            // IS NOT NULL". The first constraint of type "P", in any letter case, is taken as the
            // primary key, or null if none exists.
            DbTable.Constraint primaryConstraint = (constrants = getConstrants(schemaName, tableName, connection,
                    columns.stream()
                            .map(DbColumn::getName)
                            .map(column -> "\"" + column + "\" IS NOT NULL")
                            .collect(Collectors.toList()),
                    columns, dba)).stream()
                    .filter(constraint -> "P".equalsIgnoreCase(constraint.getType()))
                    .findFirst()
                    .orElse(null);
            table.getConstraints().addAll(constrants);
            // query indexes
            List<Map<String, String>> indexes;
            // The query returns one row per index column. Rows are grouped by the Index built from
            // each row, so one index spanning two columns becomes a single entry with two column
            // names.
            List<DbTable.Index> indices = (indexes = DbUtil.queryForList(connection,
                    """
                            select
                                s.object_id, ind.owner, ind.table_name, ind.status,
                                ind.index_name, ind.index_type, ind.uniqueness, col.column_name
                            from %s ind
                                inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'
                                inner join %s col on ind.owner = col.index_owner
                                    and ind.index_name = col.index_name
                            where ind.table_owner = '%s' and ind.table_name = '%s'
                            """.formatted(dba ? "dba_indexes" : "all_indexes",
                            dba ? "dba_objects" : "all_objects",
                            dba ? "dba_ind_columns" : "all_ind_columns",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        Map<String, String> index = new HashMap<>();
                        try {
                            index.put("object_id", rs.getString("object_id"));
                            index.put("owner", rs.getString("owner"));
                            index.put("table_name", rs.getString("table_name"));
                            index.put("status", rs.getString("status"));
                            index.put("index_name", rs.getString("index_name"));
                            index.put("index_type", rs.getString("index_type"));
                            index.put("uniqueness", rs.getString("uniqueness"));
                            String columnName = rs.getString("column_name");
                            // 虚拟列使用其表达式作为索引列
                            for (DbColumn column : columns) {
                                if (!column.getName().equals(columnName)) {
                                    continue;
                                }
                                if (column.isVirtual()) {
                                    columnName = column.getValue();
                                }
                                break;
                            }
                            index.put("column_name", columnName);
                        } catch (SQLException e) {
                            log.error("Failed to get table indexes", e);
                        }
                        return index;
                    }))
                    .stream()
                    .collect(Collectors.groupingBy(row -> {
                        DbTable.Index index = new DbTable.Index();
                        // object_id is read as a string and parsed here, so a null value would
                        // throw NumberFormatException.
                        index.setObjectId(Integer.parseInt(row.get("object_id")));
                        index.setIndexName(row.get("index_name"));
                        index.setTableName(row.get("table_name"));
                        index.setSchemaName(row.get("owner"));
                        index.setStatus("VALID".equals(row.get("status")));
                        // 绑定约束信息
                        if (constrants.stream().anyMatch(constraint -> index.getSchemaName().equals(constraint.getIndexSchema())
                                && index.getIndexName().equals(constraint.getIndexName()))) {
                            index.setConstraint(true);
                        }
                        index.setUnique("UNIQUE".equals(row.get("uniqueness")));
                        String indexType = row.get("index_type");
                        // Uniqueness takes precedence over the dictionary type. For example, a
                        // unique "FUNCTION-BASED NORMAL" index becomes "UNIQUE", and a non-unique
                        // one becomes "NORMAL". Types containing neither keyword are kept as they
                        // are.
                        if ("UNIQUE".equals(row.get("uniqueness"))) {
                            indexType = "UNIQUE";
                        } else if (indexType.contains("BITMAP")) {
                            indexType = "BITMAP";
                        } else if (indexType.contains("NORMAL")) {
                            indexType = "NORMAL";
                        }
                        index.setType(indexType);
                        return index;
                    }, Collectors.mapping(row -> row.get("column_name"),
                            Collectors.filtering(Objects::nonNull, Collectors.toList()))))
                    .entrySet().stream().map((i -> {
                        DbTable.Index index = i.getKey();
                        List<String> columnNames = i.getValue();
                        // 列名
                        index.setColumnNames(columnNames);
                        // 主键索引
                        if (primaryConstraint != null && index.getIndexName().equals(primaryConstraint.getName())) {
                            primaryConstraint.setCondition(String.join(", ", columnNames));
                            index.setPrimaryIndex(true);
                        }
                        return index;
                    }))
                    .sorted(new IndexComparator()).collect(Collectors.toCollection(ArrayList::new));
            table.getIndices().addAll(indices);
            // query triggers
            List<DbTrigger> triggers = DbUtil.queryForList(connection,
                    """
                            select
                                s.object_id, tri.owner,
                                tri.trigger_name, tri.trigger_type, tri.triggering_event, tri.status, tri.description
                            from %s tri
                                inner join %s s on tri.owner = s.owner and tri.trigger_name = s.object_name and s.object_type = 'TRIGGER'
                            where tri.table_owner = '%s' and tri.table_name = '%s' and tri.base_object_type = 'TABLE'
                            """.formatted(dba ? "dba_triggers" : "all_triggers",
                            dba ? "dba_objects" : "all_objects",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        DbTrigger trigger = new DbTrigger();
                        try {
                            trigger.setObjectId(rs.getInt("object_id"));
                            trigger.setSchemaName(rs.getString("owner"));
                            trigger.setName(rs.getString("trigger_name"));
                            trigger.setType(rs.getString("trigger_type"));
                            trigger.setEvent(rs.getString("triggering_event"));
                            trigger.setStatus("ENABLED".equals(rs.getString("status")));
                            trigger.setDescription(rs.getString("description"));
                        } catch (SQLException e) {
                            log.error("Failed to get table triggers", e);
                        }
                        return trigger;
                    });
            table.getTriggers().addAll(triggers);
            // 查询表的分区
            String p = table.getPartitionType();
            String sp = table.getSubPartitionType();
            // Partitions are loaded only when a partitioning type is present. A blank or null type
            // leaves the partition list empty.
            if (p != null && !p.isBlank()) {
                List<DbTable.Partition> partitions;
                // 获取主表级分区列名
                if (!(partitions = getPartitions(schemaName, tableName, connection,
                        p, sp, dba)).isEmpty()) {
                    // Every partition carries the same key column list, so the first partition's
                    // columns stand for the whole table.
                    table.setPartitionColumns(partitions.getFirst().getPartitionColumns());
                }
                table.getPartitions().addAll(partitions);
            }
            return ResultGenerator.genOkResult(table);
        }
        // no table, try to get view
        String viewSql = """
                select
                    s.object_id,
                    v.owner, v.view_name, v.text
                from %s v
                    inner join %s s on v.owner = s.owner and v.view_name = s.object_name and s.object_type = 'VIEW'
                where 1 = 1
                """.formatted(dba ? "dba_views" : "all_views",
                dba ? "dba_objects" : "all_objects");
        if (schemaName != null && !schemaName.isBlank()) {
            viewSql += " and v.owner = '%s'".formatted(escapeLiteral(schemaName));
        }
        // 处理视图
        List<DbView> views;
        // This fallback to views runs only when no table matched. It uses the same owner rule, so
        // it can also return several schemas.
        if ((views = DbUtil.queryForList(connection, viewSql + " and v.view_name = '%s'".formatted(escapeLiteral(tableName)),
                (rs) -> {
                    DbView view = new DbView();
                    try {
                        view.setObjectId(rs.getInt("object_id"));
                        view.setSchemaName(rs.getString("owner"));
                        view.setName(rs.getString("view_name"));
                        view.setDefinition(rs.getString("text"));
                    } catch (SQLException e) {
                        log.error("Failed to get view detail", e);
                    }
                    return view;
                })).isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(tableName));
        }
        DbView view;
        // Duplicate views are resolved the same way as tables, preferring the session user's own
        // schema.
        if (views.size() > 1) {
            // 去重：默认取用户所在库
            String dbUser = session.getDbCfg().getDbUser();
            view = views.stream().sorted((o1, o2) -> {
                if (o1.getSchemaName().equals(dbUser)) {
                    return -1;
                }
                return 1;
            }).findFirst().get();
        } else {
            view = views.get(0);
        }
        // 为视图添加字段
        List<DbColumn> finalColumns1 = columns.stream()
                .filter(column -> column.getSchemaName().equals(view.getSchemaName()))
                .filter(column -> {
                    if (column.isHidden()) {
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
        view.getColumns().addAll(finalColumns1);
        return ResultGenerator.genOkResult(view);
    }



    /**
     * 获取分区
     *
     * @param schemaName       模式名
     * @param tableName        表名
     * @param connection       数据库连接
     * @param partitionType    分区类型
     * @param subPartitionType 子分区类型
     * @param dba              管理员权限
     * @return 分区列表
     */
    private List<DbTable.Partition> getPartitions(String schemaName, String tableName,
                                                  Connection connection,
                                                  String partitionType, String subPartitionType, boolean dba) {
        // Key columns are ordered by column_position, so a list like [REGION, DT] keeps its
        // declared key order. A failed read adds a null entry instead of skipping the row.
        List<String> partitionColumns = DbUtil.queryForList(connection,
                """
                        select
                            column_name
                        from %s
                        where owner = '%s' and name = '%s'
                        order by column_position
                        """.formatted(dba ? "dba_part_key_columns" : "all_part_key_columns",
                        escapeLiteral(schemaName), escapeLiteral(tableName)),
                (rs) -> {
                    try {
                        return rs.getString("column_name");
                    } catch (SQLException e) {
                        log.error("Failed to get partition columns", e);
                        return null;
                    }
                });
        // 查询所有分区
        List<DbTable.Partition> partitions = DbUtil.queryForList(connection,
                """
                        select
                            p.composite, p.partition_name, p.subpartition_count, p.high_value, p.partition_position,
                            p.tablespace_name, p.logging, p.num_rows, p.last_analyzed
                        from %s p
                        where p.table_owner = '%s' and p.table_name = '%s'
                        order by p.partition_position
                        """.formatted(dba ? "dba_tab_partitions" : "all_tab_partitions",
                        escapeLiteral(schemaName), escapeLiteral(tableName)),
                (rs) -> {
                    DbTable.Partition partition = new DbTable.Partition();
                    try {
                        partition.setHighValue(rs.getString("high_value"));
                        // The partition position also serves as the object id, because a partition
                        // has no separate object id here.
                        partition.setObjectId(rs.getInt("partition_position"));
                        partition.setType(partitionType);
                        partition.setSchemaName(schemaName);
                        // 分区代表字段
                        partition.setPartitionColumns(partitionColumns);
                        partition.setComposite("YES".equals(rs.getString("composite")));
                        partition.setName(rs.getString("partition_name"));
                        partition.setSubCount(rs.getInt("subpartition_count"));
                        partition.setPosition(rs.getInt("partition_position"));
                        partition.setTablespace(rs.getString("tablespace_name"));
                        partition.setLogging("YES".equals(rs.getString("logging")));
                        partition.setRowCount(rs.getLong("num_rows"));
                        partition.setLastAnalyzed(rs.getTimestamp("last_analyzed"));
                    } catch (SQLException e) {
                        log.error("Failed to get table partitions", e);
                    }
                    return partition;
                });
        // 查询子分区 并 添加到分区中
        if (subPartitionType != null && !subPartitionType.isBlank() && !"NONE".equals(subPartitionType)) {
            // 查询分区字段
            List<String> subPartitionColumns = DbUtil.queryForList(connection,
                    """
                            select
                                column_name
                            from %s
                            where owner = '%s' and name = '%s'
                            order by column_position
                            """.formatted(dba ? "dba_subpart_key_columns" : "all_subpart_key_columns",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        try {
                            return rs.getString("column_name");
                        } catch (SQLException e) {
                            log.error("Failed to get partition columns", e);
                            return null;
                        }
                    });
            List<Map<String, Object>> subPartitionList;
            // Rows are grouped by partition_name into a HashMap, which loses the SQL ordering. The
            // order is restored per partition by the sort further down.
            Map<Object, List<DbTable.Partition>> subPartitions = (subPartitionList = DbUtil.queryForList(connection,
                    """
                            select
                                p.partition_name, p.subpartition_name, p.subpartition_position,
                                p.high_value,
                                p.tablespace_name, p.logging, p.num_rows, p.last_analyzed
                            from %s p
                            where p.table_owner = '%s' and p.table_name = '%s'
                            order by p.partition_name, p.subpartition_position
                            """.formatted(dba ? "dba_tab_subpartitions" : "all_tab_subpartitions",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        Map<String, Object> partition = new HashMap<>();
                        try {
                            partition.put("high_value", rs.getString("high_value"));
                            partition.put("partition_name", rs.getString("partition_name"));
                            partition.put("subpartition_name", rs.getString("subpartition_name"));
                            partition.put("subpartition_position", rs.getInt("subpartition_position"));
                            partition.put("tablespace_name", rs.getString("tablespace_name"));
                            partition.put("logging", "YES".equals(rs.getString("logging")));
                            partition.put("num_rows", rs.getLong("num_rows"));
                            partition.put("last_analyzed", rs.getTimestamp("last_analyzed"));
                        } catch (SQLException e) {
                            log.error("Failed to get table subpartitions", e);
                        }
                        return partition;
                    }))
                    .stream().collect(Collectors.groupingBy(row -> row.get("partition_name"),
                            Collectors.mapping((row) -> {
                                DbTable.Partition partition = new DbTable.Partition();
                                // These casts match the boxed types stored when the row map was
                                // built: Integer for position, Long for num_rows, and Timestamp
                                // for last_analyzed. Changing a put above requires changing the
                                // cast here.
                                partition.setObjectId((Integer) row.get("subpartition_position"));
                                partition.setName((String) row.get("subpartition_name"));
                                partition.setType(subPartitionType);
                                partition.setSchemaName(schemaName);
                                partition.setHighValue((String) row.get("high_value"));
                                partition.setPartitionColumns(subPartitionColumns);
                                partition.setPosition((Integer) row.get("subpartition_position"));
                                partition.setRowCount((Long) row.get("num_rows"));
                                partition.setTablespace((String) row.get("tablespace_name"));
                                partition.setLastAnalyzed((Timestamp) row.get("last_analyzed"));
                                return partition;
                            }, Collectors.toList())));
            // 添加子分区到分区中
            for (DbTable.Partition partition : partitions) {
                // find subpartitions for this partition
                List<DbTable.Partition> list;
                // Partitions with no subpartition rows are left without children or a child type.
                if ((list = subPartitions.get(partition.getName())) != null) {
                    // Sorting by position restores the subpartition order lost in grouping, for
                    // example positions 1, 2, 3 under each parent.
                    list.sort(Comparator.comparingInt(DbTable.Partition::getPosition));
                    // Every subpartition shares the same type and key columns, so the first one
                    // supplies the parent's child type and child columns.
                    DbTable.Partition sp = list.getFirst();
                    partition.setChildPartitionType(sp.getType());
                    partition.setChildPartitionColumns(sp.getPartitionColumns());
                    partition.getSubPartitions().addAll(list);
                }
            }
        }
        return partitions;
    }

    /**
     * 转义字符串字面量中的单引号
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeLiteral(String value) {
        // Single quotes are doubled so that values can sit inside the SQL string literals built
        // above. For example, O'NEIL becomes O''NEIL. A null input returns null.
        return value == null ? null : value.replace("'", "''");
    }
}
