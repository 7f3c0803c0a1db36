package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleWorker extends AbstractWorker {

    private static final Logger log = LoggerFactory.getLogger(OracleWorker.class);

    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();


    private static List<DbColumn> getColumns(String schemaName, String tableName, Connection conn, boolean withDBARole) {
        // The dba_ views are used only when the session is flagged with the DBA role; otherwise
        // the all_ views are used. For character-semantics columns, the CASE puts the length in
        // characters into DATA_LENGTH, not bytes.
        String sql = """ 
                 select 
                     cols.OWNER, cols.COLUMN_ID, 
                     cols.COLUMN_NAME, cols.DATA_TYPE, 
                     case cols.CHAR_USED when 'C' then cols.CHAR_LENGTH else cols.DATA_LENGTH end as DATA_LENGTH, 
                     cols.DATA_PRECISION, cols.DATA_SCALE, 
                     cols.NULLABLE, cols.CHAR_USED, cols.CHAR_LENGTH,
                     cols.DATA_DEFAULT,
                     cols.HIDDEN_COLUMN,
                     cols.VIRTUAL_COLUMN, 
                     comm.COMMENTS
                 from %s cols
                     left join %s comm on cols.OWNER = comm.OWNER 
                         and cols.TABLE_NAME = comm.TABLE_NAME 
                         and cols.COLUMN_NAME = comm.COLUMN_NAME 
                 where 1 = 1
                 """.formatted(withDBARole ? "dba_tab_cols" : "all_tab_cols", withDBARole ? "dba_col_comments" : "all_col_comments");
        if (schemaName != null && !schemaName.isBlank()) {
            // Single quotes are doubled because the schema name is spliced into the SQL text. A
            // blank or null schema drops the owner filter, so columns of same-named tables in
            // other schemas can also be returned.
            sql += " and cols.OWNER = '%s'".formatted(schemaName.replace("'", "''"));
        }
        // The table name is always added to the filter, and String.valueOf turns a null name into
        // the text "null", so a null table name matches no table rather than every table.
        sql += " and cols.TABLE_NAME = '%s'".formatted(String.valueOf(tableName).replace("'", "''"));
        sql += "\n order by cols.COLUMN_ID";

        List<DbColumn> columns = new ArrayList<>();
        try (Statement statement = conn.createStatement()) {
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    try {
                        DbColumn column = new DbColumn();
                        String dataDefault = rs.getString("DATA_DEFAULT");
                        if (dataDefault != null) {
                            dataDefault = dataDefault.trim();
                        }
                        // A default written literally as NULL, in any case and with surrounding
                        // blanks, counts as no default. For example, " null " becomes null here.
                        if ("null".equalsIgnoreCase(dataDefault)) {
                            dataDefault = null;
                        }
                        column.setValue(dataDefault);
                        column.setSchemaName(rs.getString("OWNER"));
                        column.setObjectId(rs.getInt("COLUMN_ID"));
                        column.setName(rs.getString("COLUMN_NAME"));
                        String dataType = rs.getString("DATA_TYPE");
                        column.setTypeName(dataType);
                        if (dataType.equals("NUMBER")) {
                            int length = rs.getInt("DATA_PRECISION");
                            // wasNull must be checked straight after getInt, because getInt
                            // returns 0 for SQL NULL. A NUMBER with no precision therefore keeps
                            // the bare type name and stores length 0.
                            if (!rs.wasNull()) {
                                column.setTypeName(dataType + "(" + length + ")");
                            }
                            int scale = rs.getInt("DATA_SCALE");
                            // The scale is shown only when it is above zero. For example,
                            // precision 10 with scale 2 gives "NUMBER(10, 2)", and precision 10
                            // with scale 0 stays "NUMBER(10)".
                            if (!rs.wasNull() && scale > 0) {
                                column.setTypeName(dataType + "(" + length + ", " + scale + ")");
                            }
                            column.setLength(length);
                            column.setScale(scale);
                        } else if (dataType.contains("DATE") || dataType.contains("TIMESTAMP") || dataType.contains("INTERVAL")
                                || dataType.contains("CLOB") || dataType.contains("BLOB") || dataType.contains("LONG")
                                || dataType.contains("ROWID") || dataType.contains("UROWID")
                                || dataType.contains("NCLOB") || dataType.contains("BFILE")) {
                        } else {
                            int length = rs.getInt("DATA_LENGTH");
                            column.setLength(length);
                            // For character-semantics VARCHAR2 and CHAR, the length is replaced by
                            // CHAR_LENGTH and the type name is marked CHAR. For example,
                            // "VARCHAR2(20 CHAR)".
                            if ("C".equals(rs.getString("CHAR_USED"))
                                    && (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))) {
                                column.setLength(rs.getInt("CHAR_LENGTH"));
                                column.setTypeName(dataType + "(" + column.getLength() + " CHAR)");
                            } else {
                                column.setTypeName(dataType + "(" + column.getLength() + ")");
                            }
                        }
                        column.setNullable("Y".equals(rs.getString("NULLABLE")));
                        column.setVirtual("YES".equals(rs.getString("VIRTUAL_COLUMN")));
                        column.setHidden("YES".equals(rs.getString("HIDDEN_COLUMN")));
                        column.setComment(rs.getString("COMMENTS"));
                        columns.add(column);
                    } catch (SQLException ex) {
                        log.error("Failed to get table columns", ex);
                    }
                }
            }
            // 获取java.sql.Types类型、是否为虚拟列
            try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null)) {
                while (rs.next()) {
                    try {
                        final String columnName = rs.getString("COLUMN_NAME");
                        columns.stream().filter(c -> c.getName().equals(columnName))
                                .findFirst().ifPresent(c -> {
                                    try {
                                        c.setVirtual(rs.getBoolean("IS_GENERATEDCOLUMN"));
                                        c.setType(rs.getInt("DATA_TYPE"));
                                    } catch (SQLException ex) {
                                        log.error("Failed to get table columns", ex);
                                    }
                                });
                    } catch (SQLException ex) {
                        log.error("Failed to get table columns", ex);
                    }
                }
            }
        } catch (SQLException ex) {
            // Any failure to create the statement or run either query is logged and yields the
            // columns gathered so far, possibly none. No exception reaches the caller.
            log.error("Failed to get table columns", ex);
        }
        return columns;
    }

    /**
     * Builds one Constraint per constraint of the table, with its columns listed in POSITION
     * order. Primary keys come first, then the rest by name.
     */
    private List<DbTable.Constraint> getConstrants(String schemaName, String tableName,
                                                   Connection conn, List<String> ignoredConstraints, List<DbColumn> columns, boolean dba) {
        // rownum is the row number of the joined result, not a dictionary id. A constraint over
        // several columns produces several rows with different OBJECT_ID values.
        String sql = """
                select 
                    rownum as OBJECT_ID, con.OWNER, con.TABLE_NAME, 
                    con.CONSTRAINT_NAME, con.CONSTRAINT_TYPE, con.SEARCH_CONDITION, con.STATUS,
                    con.R_OWNER, con.R_CONSTRAINT_NAME, 
                    col.COLUMN_NAME, nvl(con.INDEX_OWNER, con.OWNER) as INDEX_OWNER, con.INDEX_NAME
                from %s con
                    left join %s col on con.OWNER = col.OWNER 
                        and con.CONSTRAINT_NAME = col.CONSTRAINT_NAME
                where con.OWNER = '%s' and con.TABLE_NAME = '%s'
                order by con.CONSTRAINT_NAME, col.POSITION
                """.formatted(dba ? "dba_constraints" : "all_constraints",
                dba ? "dba_cons_columns" : "all_cons_columns", String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(tableName).replace("'", "''"));

        return DbUtil.queryForList(conn, sql, (rs) -> {
            Map<String, String> rowMap = new HashMap<>();
            try {
                String constraintType = rs.getString("CONSTRAINT_TYPE");
                String searchCondition = rs.getString("SEARCH_CONDITION");
                // Check constraints whose condition text appears in ignoredConstraints are
                // dropped. Returning null here relies on the nonNull filter after queryForList.
                if ("C".equals(constraintType) && ignoredConstraints.contains(searchCondition)) {
                    return null;
                }

                rowMap.put("object_id", rs.getString("OBJECT_ID"));
                rowMap.put("owner", rs.getString("OWNER"));
                rowMap.put("table_name", rs.getString("TABLE_NAME"));
                rowMap.put("constraint_name", rs.getString("CONSTRAINT_NAME"));
                rowMap.put("constraint_type", constraintType);
                rowMap.put("search_condition", searchCondition);
                rowMap.put("index_owner", rs.getString("INDEX_OWNER"));
                rowMap.put("index_name", rs.getString("INDEX_NAME"));
                rowMap.put("r_owner", rs.getString("R_OWNER"));
                rowMap.put("r_constraint_name", rs.getString("R_CONSTRAINT_NAME"));
                rowMap.put("status", rs.getString("STATUS"));
                String columnName = rs.getString("COLUMN_NAME");
                for (DbColumn column : columns) {
                    if (column.getName().equals(columnName)) {
                        // For a virtual column, the constraint lists the column's expression,
                        // taken from DATA_DEFAULT by getColumns, in place of its name. This is why
                        // columns must be loaded first.
                        if (column.isVirtual()) {
                            columnName = column.getValue();
                        }
                        break;
                    }
                }
                rowMap.put("column_name", columnName);
            } catch (SQLException ex) {
                log.error("Failed to get table keys", ex);
            }
            return rowMap;
        }).stream().filter(Objects::nonNull).collect(
                Collectors.groupingBy(map -> {
                    DbTable.Constraint key = new DbTable.Constraint();
                    key.setObjectId(Integer.parseInt(map.get("object_id")));
                    key.setName(map.get("constraint_name"));
                    key.setSchemaName(map.get("owner"));
                    key.setTableName(map.get("table_name"));
                    key.setComment(map.get("table_name"));
                    key.setType(map.get("constraint_type"));
                    key.setCondition(map.get("search_condition"));
                    key.setIndexSchema(map.get("index_owner"));
                    key.setIndexName(map.get("index_name"));

                    key.setRefSchema(map.get("foreign_owner"));
                    key.setRefTable(map.get("foreign_table_name"));
                    key.setRefColumns(map.get("foreign_column_name"));
                    key.setStatus("ENABLED".equals(map.get("status")));

                    // 外键
                    if ("R".equals(map.get("constraint_type"))) {
                        String fkSql = """
                                select
                                    fkt.OWNER as FOREIGN_OWNER,
                                    fkt.TABLE_NAME as FOREIGN_TABLE_NAME,
                                    fkc.COLUMN_NAME as FOREIGN_COLUMN_NAME
                                from %s fkt
                                    left join %s fkc on fkt.OWNER = fkc.OWNER
                                        and fkt.CONSTRAINT_NAME = fkc.CONSTRAINT_NAME
                                where fkt.OWNER = '%s' and fkt.CONSTRAINT_NAME = '%s'
                                order by fkc.POSITION
                                """.formatted(dba ? "dba_constraints" : "all_constraints",
                                dba ? "dba_cons_columns" : "all_cons_columns",
                                String.valueOf(map.get("r_owner")).replace("'", "''"),
                                String.valueOf(map.get("r_constraint_name")).replace("'", "''"));
                        List<Map<String, String>> fkRowList = DbUtil.queryForList(conn, fkSql, (fkRs) -> {
                            Map<String, String> fkRowMap = new HashMap<>();
                            try {
                                fkRowMap.put("foreign_owner", fkRs.getString("FOREIGN_OWNER"));
                                fkRowMap.put("foreign_table_name", fkRs.getString("FOREIGN_TABLE_NAME"));
                                fkRowMap.put("foreign_column_name", fkRs.getString("FOREIGN_COLUMN_NAME"));
                            } catch (SQLException ex) {
                                log.error("Failed to get foreign key columns", ex);
                            }
                            return fkRowMap;
                        });
                        fkRowList.stream()
                                .collect(Collectors.groupingBy((fkMap) -> {
                                            key.setRefSchema(fkMap.get("foreign_owner"));
                                            key.setRefTable(fkMap.get("foreign_table_name"));
                                            return key;
                                        }, Collectors.mapping((fkMap) -> fkMap.get("foreign_column_name"),
                                                Collectors.filtering(Objects::nonNull, Collectors.toList())))
                                )
                                .entrySet().stream().findFirst().ifPresent(entry -> {
                                    key.setRefColumns(String.join(", ", entry.getValue()));
                                });
                    }
                    return key;
                }, Collectors.mapping((map) -> map.get("column_name"),
                        Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map((entry) -> {
            DbTable.Constraint key = entry.getKey();
            List<String> columnNames = entry.getValue();
            key.setColumnNames(columnNames);
            // A constraint with no search condition, such as a primary or unique key, shows its
            // column list as the condition. For example, "ID, NAME".
            if (key.getCondition() == null || key.getCondition().isBlank()) {
                key.setCondition(String.join(", ", columnNames));
            }
            return key;
        }).sorted((o1, o2) -> {
            if (o1.getType().equals("P") && !o2.getType().equals("P")) {
                return -1;
            }
            if (!o1.getType().equals("P") && o2.getType().equals("P")) {
                return 1;
            }
            return o1.getName().compareTo(o2.getName());
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Search index by name.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // A session with no recorded role is treated as non-DBA and uses the all_ views.
        boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // The inner join means an index with no column rows returns no rows and is reported as not
        // found.
        String indexSql = """
                select
                    ind.OWNER, ind.INDEX_NAME, ind.UNIQUENESS, col.COLUMN_NAME
                from %s ind
                    join %s col on ind.OWNER = col.INDEX_OWNER
                        and ind.INDEX_NAME = col.INDEX_NAME
                where ind.OWNER = '%s' and ind.INDEX_NAME = '%s'
                """.formatted(dba ? "dba_indexes" : "all_indexes",
                dba ? "dba_ind_columns" : "all_ind_columns", String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(indexName).replace("'", "''"));
        List<Map<String, String>> rowList = DbUtil.queryForList(conn, indexSql, (rs) -> {
            Map<String, String> rowMap = new HashMap<>();
            try {
                rowMap.put("owner", rs.getString("OWNER"));
                rowMap.put("index_name", rs.getString("INDEX_NAME"));
                rowMap.put("uniqueness", rs.getString("UNIQUENESS"));
                rowMap.put("column_name", rs.getString("COLUMN_NAME"));
            } catch (SQLException ex) {
                log.error("Failed to get index detail", ex);
            }
            return rowMap;
        });
        // An empty result and an empty grouping both report IndexNotFound with the requested name.
        if (rowList.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        // Only the first group is returned. If rows produced more than one key, the choice between
        // them is not ordered.
        DbTable.Index index = rowList.stream().collect(
                Collectors.groupingBy(map -> {
                    DbTable.Index key = new DbTable.Index();
                    key.setIndexName(map.get("index_name"));
                    key.setSchemaName(map.get("owner"));
                    key.setUnique("UNIQUE".equals(map.get("uniqueness")));
                    return key;
                }, Collectors.mapping((map) -> map.get("column_name"),
                        Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map((entry) -> {
            DbTable.Index key = entry.getKey();
            List<String> columnNames = entry.getValue();
            key.setColumnNames(columnNames);
            return key;
        }).findFirst().orElse(null);
        if (index == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        return ResultGenerator.genOkResult(index);
    }

    /**
     * Search constraint by name.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // This query has no ORDER BY, so column order follows whatever order the database returns.
        String consSql = """ 
                select 
                    rownum as OBJECT_ID, con.OWNER, con.TABLE_NAME, 
                    con.CONSTRAINT_NAME, con.CONSTRAINT_TYPE, con.SEARCH_CONDITION, con.STATUS, 
                    col.COLUMN_NAME
                from %s con
                    left join %s col on con.OWNER = col.OWNER 
                        and con.CONSTRAINT_NAME = col.CONSTRAINT_NAME
                where con.OWNER = '%s' and con.CONSTRAINT_NAME = '%s'
                """.formatted(dba ? "dba_constraints" : "all_constraints",
                dba ? "dba_cons_columns" : "all_cons_columns", String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(constraintName).replace("'", "''"));
        List<Map<String, String>> rowList = DbUtil.queryForList(conn, consSql, (rs) -> {
            Map<String, String> rowMap = new HashMap<>();
            try {
                rowMap.put("object_id", rs.getString("OBJECT_ID"));
                rowMap.put("owner", rs.getString("OWNER"));
                rowMap.put("table_name", rs.getString("TABLE_NAME"));
                rowMap.put("constraint_name", rs.getString("CONSTRAINT_NAME"));
                rowMap.put("constraint_type", rs.getString("CONSTRAINT_TYPE"));
                rowMap.put("search_condition", rs.getString("SEARCH_CONDITION"));
                rowMap.put("status", rs.getString("STATUS"));
                rowMap.put("column_name", rs.getString("COLUMN_NAME"));
            } catch (SQLException ex) {
                log.error("Failed to get constraint detail", ex);
            }
            return rowMap;
        });
        if (rowList.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        DbTable.Constraint constraint = rowList.stream().collect(
                Collectors.groupingBy(map -> {
                    DbTable.Constraint key = new DbTable.Constraint();
                    // object_id is parsed with parseInt. A row whose read failed leaves it null
                    // and makes parseInt throw.
                    key.setObjectId(Integer.parseInt(map.get("object_id")));
                    key.setName(map.get("constraint_name"));
                    key.setSchemaName(map.get("owner"));
                    key.setTableName(map.get("table_name"));
                    key.setComment(map.get("table_name"));
                    key.setType(map.get("constraint_type"));
                    key.setCondition(map.get("search_condition"));
                    key.setStatus("ENABLED".equals(map.get("status")));
                    return key;
                }, Collectors.mapping((map) -> map.get("column_name"),
                        Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map((entry) -> {
            DbTable.Constraint key = entry.getKey();
            List<String> columnNames = entry.getValue();
            key.setColumnNames(columnNames);
            return key;
        }).findFirst().orElse(null);
        if (constraint == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Get a tablespace and its data files by tablespace name.
     */
    @Override
    public Result<DbTablespace> getDataFile(String sessionId, String tablespaceName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Tablespace details always come from dba_tablespaces, whatever the session's role.
        String tableSpaceDetailSql = """
                select
                    tablespace_name, block_size, initial_extent, next_extent, min_extents, max_extents,
                    pct_increase, status, contents, logging, extent_management, allocation_type,
                    segment_space_management, retention, bigfile
                from dba_tablespaces
                where tablespace_name = '%s'
                """.formatted(String.valueOf(tablespaceName).replace("'", "''"));
        DbTablespace detail = DbUtil.queryForObject(conn, tableSpaceDetailSql, (rs) -> {
            DbTablespace tablespace = new DbTablespace();
            try {
                tablespace.setName(rs.getString("tablespace_name"));
                // Each size column is checked for null before longValue, so a null value leaves
                // the DbTablespace default in place.
                if (rs.getBigDecimal("block_size") != null) {
                    tablespace.setBlockSize(rs.getBigDecimal("block_size").longValue());
                }
                if (rs.getBigDecimal("initial_extent") != null) {
                    tablespace.setInitialExtent(rs.getBigDecimal("initial_extent").longValue());
                }
                if (rs.getBigDecimal("next_extent") != null) {
                    tablespace.setNextExtent(rs.getBigDecimal("next_extent").longValue());
                }
                if (rs.getBigDecimal("min_extents") != null) {
                    tablespace.setMinExtents(rs.getBigDecimal("min_extents").longValue());
                }
                if (rs.getBigDecimal("max_extents") != null) {
                    tablespace.setMaxExtents(rs.getBigDecimal("max_extents").longValue());
                }
                if (rs.getBigDecimal("pct_increase") != null) {
                    tablespace.setPctIncrease(rs.getBigDecimal("pct_increase").longValue());
                }
                tablespace.setStatus("ONLINE".equals(rs.getString("status")));
                tablespace.setContents(rs.getString("contents"));
                tablespace.setLogging("YES".equals(rs.getString("logging")));
                tablespace.setExtentManagement(rs.getString("extent_management"));
                tablespace.setAllocationType(rs.getString("allocation_type"));
                tablespace.setSegmentSpaceManagement(rs.getString("segment_space_management"));
                tablespace.setRetention(rs.getString("retention"));
                tablespace.setBigFile("YES".equals(rs.getString("bigfile")));
            } catch (SQLException ex) {
                log.error("Failed to get tablespace", ex);
            }
            return tablespace;
        });

        // 查询数据文件详情
        String dataFileSql = """
                select
                    file_name, file_id, bytes, blocks, increment_by,
                    maxbytes, maxblocks, user_bytes, user_blocks,
                    autoextensible, status, online_status
                from dba_data_files
                where tablespace_name = '%s'
                union all
                select
                    file_name, file_id, bytes, blocks, increment_by,
                    maxbytes, maxblocks, user_bytes, user_blocks,
                    autoextensible, status, null as online_status
                from dba_temp_files
                where tablespace_name = '%s'
                order by file_id
                 """.formatted(String.valueOf(tablespaceName).replace("'", "''"),
                String.valueOf(tablespaceName).replace("'", "''"));
        List<DbTablespace.DbDataFile> dataFiles = DbUtil.queryForList(conn, dataFileSql, (rs) -> {
            DbTablespace.DbDataFile dataFile = new DbTablespace.DbDataFile();
            try {
                // The schema is set to an empty string because data files belong to no schema.
                dataFile.setSchemaName(""); // 数据文件没有schema
                dataFile.setName(rs.getString("file_name"));
                dataFile.setFileId(rs.getInt("file_id"));
                // Unlike the tablespace fields, these reads have no null check. A null value
                // throws inside the try, and the half-filled file is still returned after logging.
                dataFile.setBytes(rs.getBigDecimal("bytes").longValue());
                dataFile.setBlocks(rs.getBigDecimal("blocks").longValue());
                dataFile.setIncrementBy(rs.getBigDecimal("increment_by").longValue());
                dataFile.setMaxBytes(rs.getBigDecimal("maxbytes").longValue());
                dataFile.setMaxBlocks(rs.getBigDecimal("maxblocks").longValue());
                dataFile.setUserBytes(rs.getBigDecimal("user_bytes").longValue());
                dataFile.setUserBlocks(rs.getBigDecimal("user_blocks").longValue());
                dataFile.setAutoExtensible("YES".equals(rs.getString("autoextensible")));
                // A file counts as active when its status is AVAILABLE, for data files, or ONLINE,
                // for temp files.
                dataFile.setStatus("AVAILABLE".equals(rs.getString("status")) || "ONLINE".equals(rs.getString("status")));
            } catch (SQLException ex) {
                log.error("Failed to get data file", ex);
            }
            return dataFile;
        });
        detail.setDataFiles(dataFiles);
        return ResultGenerator.genOkResult(detail);
    }

}
