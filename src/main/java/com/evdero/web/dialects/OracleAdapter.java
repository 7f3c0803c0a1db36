/*
 * Supplies the Oracle-specific side of the shared adapter base. It maps type names, index types
 * and constraint types, and builds SQL text for browsing and row editing. It also builds DML
 * wrapped in PL/SQL blocks with returning clauses, drop and enable/disable statements, example
 * creation templates, full table DDL and a diff script between two table definitions, and it
 * splits PL/SQL scripts into blocks. The only mutable state is defaultSchema: initDefaultSchema
 * sets it from the connecting user and changeDefaultSchema replaces it. Row editing depends on a
 * call order: getEditSql selects t.rowid beside the data, and the update and delete builders later
 * bind that rowid value as the row key.
 */
package com.evdero.web.dialects;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.plsql.PlSqlAstParserUtil;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.utils.StringGenerator;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * SQL Dialect and Database Adaptor
 */
@Slf4j
public class OracleAdapter extends AbstractAdapter {

    /**
     * Column names that getTableDDL wraps in double quotes even when they are plain upper case.
     * The check is an exact, case-sensitive List.contains, so only a name spelled exactly as
     * listed here triggers this rule.
     */
    public static final List<String> RES_SEMI = Arrays.asList(
        "INCREMENT", "FILE", "COMMENT", "SYSDATE", "ONLINE", "SESSION", "MODIFY", "VALIDATE",
        "ADD", "LEVEL", "USER", "ROWID", "MAXEXTENTS", "MLSLABEL", "ROWS", "IMMEDIATE",
        "CURRENT", "INITIAL", "AUDIT", "ROWNUM", "OFFLINE", "WHENEVER", "COLUMN", "PRIVILEGES",
        "SUCCESSFUL", "ACCESS", "UID", "NOAUDIT", "ROW", "INDEX", "RENAME");

    /**
     * JDBC type codes whose columns are left out of the returning ... into lists built by
     * getInsertSqlWrapper and getUpdateSqlWrapper. Such columns are still written when their value
     * changed; they are only not read back.
     */
    public static final List<Integer> UNSUPPORTED_RETURN_TYPE = Arrays.asList(
        Types.LONGVARCHAR, Types.VARBINARY, Types.SQLXML);

    /**
     * Stored in the form its setters produce: initDefaultSchema keeps the result of regularize on
     * the user name (upper case unless quoted), and changeDefaultSchema keeps the given name
     * upper-cased with Locale.ROOT. Code comparing against it should expect that form.
     */
    @Getter
    private String defaultSchema;

    /**
     * Returns true when either the column label or the column name equals getRowIdName() ignoring
     * case. The returning lists in the insert and update builders keep a ROWID-typed column only
     * when this holds, so any other ROWID-typed column is not read back.
     */
    private boolean isRealRowId(DbData.Column column) {
        // Determine if this RowId is a pseudo or real column
        boolean isReal = false;
        if (getRowIdName().equalsIgnoreCase(column.getLabel())
            || getRowIdName().equalsIgnoreCase(column.getName())) {
            isReal = true;
        }
        return isReal;
    }

    /**
     * A fresh array is built on every call, so a caller may sort or overwrite it without affecting
     * later calls. It holds sixteen object types in the order listed.
     */
    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[]
            {
                ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION,
                ObjectType.PROCEDURE, ObjectType.TRIGGER, ObjectType.INDEX,
                ObjectType.SEQUENCE, ObjectType.CONSTRAINT, ObjectType.MATERIALIZED_VIEW,
                ObjectType.SYNONYM, ObjectType.DATABASE_LINK, ObjectType.DBMS_JOB,
                ObjectType.TABLESPACE, ObjectType.DIRECTORY,
                ObjectType.PACKAGE, ObjectType.TYPE
            };
    }

    /**
     * Change the default schema
     *
     * @param schema The new schema
     */
    @Override
    public void changeDefaultSchema(String schema) {
        // Locale.ROOT keeps the upper-casing the same whatever the platform locale is, so an i
        // never becomes a dotted capital. A mixed-case name loses its case here, and a null schema
        // throws NullPointerException.
        this.defaultSchema = schema.toUpperCase(Locale.ROOT);
    }

    @Override
    public String getChangeSchemaSQL(String schema) {
        // Example: schema hr gives ALTER SESSION SET CURRENT_SCHEMA = HR. The name is upper-cased
        // but never quoted, which matches the form changeDefaultSchema stores.
        return "ALTER SESSION SET CURRENT_SCHEMA = " + schema.toUpperCase(Locale.ROOT);
    }

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Each group is one query whose rows are key/value pairs in columns info_key and
        // info_value; the Parameters query adds info_description. Server and Configuration glue
        // single-row selects from dual together with UNION ALL, so each sys_context call yields
        // exactly one row. The nls_database_parameters part adds up to two more rows.
        return List.of(
            infoQuery("Server", """
                SELECT 'DB Name' AS info_key, sys_context('USERENV', 'DB_NAME') AS info_value FROM dual
                UNION ALL
                SELECT 'DB Unique Name', sys_context('USERENV', 'DB_UNIQUE_NAME') FROM dual
                UNION ALL
                SELECT 'Instance Name', sys_context('USERENV', 'INSTANCE_NAME') FROM dual
                UNION ALL
                SELECT 'Service Name', sys_context('USERENV', 'SERVICE_NAME') FROM dual
                UNION ALL
                SELECT 'Host', sys_context('USERENV', 'SERVER_HOST') FROM dual
                UNION ALL
                SELECT 'Current Schema', sys_context('USERENV', 'CURRENT_SCHEMA') FROM dual
                UNION ALL
                SELECT 'Session User', sys_context('USERENV', 'SESSION_USER') FROM dual
                """),
            infoQuery("Versions", """
                SELECT product AS info_key, version AS info_value
                FROM product_component_version
                WHERE version IS NOT NULL
                """),
            infoQuery("Configuration", """
                SELECT 'Current Edition' AS info_key, sys_context('USERENV', 'CURRENT_EDITION_NAME') AS info_value FROM dual
                UNION ALL
                SELECT 'Language', sys_context('USERENV', 'LANGUAGE') FROM dual
                UNION ALL
                SELECT parameter, value
                FROM nls_database_parameters
                WHERE parameter IN ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')
                """),
            infoQuery("Parameters", """
                SELECT name AS info_key, value AS info_value, description AS info_description
                FROM v$parameter
                ORDER BY name
                """)
        );
    }

    @Override
    public String getDateExpression(String value, String format) {
        // The value goes between single quotes exactly as given, and the mask comes from
        // convertDateFormater with fraction 0. For format yyyy-MM-dd the result reads
        // to_date('<value>', 'YYYY-MM-DD').
        return "to_date('" + value + "', '" + convertDateFormater(format, 0) + "')";
    }


    @Override
    public String getTsExpression(String value, String format, int fraction) {
        // Works like getDateExpression but uses to_timestamp and passes on the fraction width.
        // Format yyyy-MM-dd HH:mm:ss with fraction 3 yields the mask YYYY-MM-DD HH24:MI:SS.FF3.
        return "to_timestamp('" + value + "', '" + convertDateFormater(format, fraction) + "')";
    }

    /**
     * Get the DB data type name array
     *
     * @return Available data type names
     */
    @Override
    public String[] getTypeNames() {
        // All twenty names appear as cases in getSqlType, so none of them falls through to its
        // default. The two interval types still end up as Types.OTHER through their own explicit
        // cases.
        return new String[]
            {"CHAR", "VARCHAR2",
                "NCHAR", "NVARCHAR2",
                "CLOB", "NCLOB", "BLOB", "BFILE",
                "RAW", "LONG RAW",
                "NUMBER", "FLOAT",
                "BINARY_FLOAT", "BINARY_DOUBLE",
                "DATE", "TIMESTAMP", "TIMESTAMP WITH TIME ZONE",
                "TIMESTAMP WITH LOCAL TIME ZONE",
                "INTERVAL YEAR TO MONTH", "INTERVAL DAY TO SECOND"};
    }

    /**
     * Get the constraint map in the create table window
     *
     * @return The name/type mappings
     */
    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // The LinkedHashMap keeps insertion order, so the choices list as check, primary key,
        // unique, foreign key. The letters are the codes that toConstraintTypeConstant accepts and
        // that getConstraintAddStatement and getTableDDL switch on.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("check", "C");
        map.put("primary key", "P");
        map.put("unique", "U");
        map.put("foreign key", "R");
        return map;
    }

    @Override
    public String[] getIndexTypes() {
        // Each name survives a round trip through toIndexTypeConstant and fromIndexTypeConstant:
        // normal to 1, unique to 2, bitmap to 5, and back again.
        return new String[]{"normal", "bitmap", "unique"};
    }

    @Override
    public int toIndexTypeConstant(String type) {
        // Null or blank input gives 0, which fromIndexTypeConstant turns into the text unknown
        // instead of failing.
        if (type == null || type.isBlank()) {
            return 0;
        }
        // Normalizing first lets loose input match. " bitmap " becomes BITMAP and maps to 5.
        // "normal  index" collapses to NORMAL INDEX, which no case lists, so it gives 0.
        String normalizedType = type.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (normalizedType) {
            // INDEX is taken as another spelling of a normal index, so both give 1 and read back
            // as normal.
            case "NORMAL", "INDEX" -> 1;
            case "BITMAP" -> 5;
            case "UNIQUE" -> 2;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int type) {
        // Only 1, 2 and 5 are known; 0 and every other number come back as unknown.
        return switch (type) {
            case 1 -> "normal";
            case 2 -> "unique";
            case 5 -> "bitmap";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String type) {
        // Null or blank input gives 0, and fromConstraintTypeConstant reports 0 as unknown.
        if (type == null || type.isBlank()) {
            return 0;
        }
        // Example: " primary   key" normalizes to PRIMARY KEY and gives 2, which
        // fromConstraintTypeConstant writes back as P. Both the long words and the single letters
        // are accepted.
        String normalizedType = type.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (normalizedType) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            // F is accepted next to R for a foreign key. fromConstraintTypeConstant always writes
            // R for 4, so an F input reads back as R.
            case "FOREIGN KEY", "R", "F" -> 4;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int type) {
        // Returns the one-letter codes used by getTableConstraintMap. Any other number, including
        // the 0 that unrecognized input produces, gives unknown.
        return switch (type) {
            case 1 -> "C";
            case 2 -> "P";
            case 3 -> "U";
            case 4 -> "R";
            default -> "unknown";
        };
    }

    /**
     * Convert to Oracle format
     *
     * @param format The source format in normal mask
     * @return The Oracle version of the format mask
     */
    @Override
    public String convertDateFormater(String format, int fraction) {
        // Convert from normal to Oracle
        String s = format.replace("yyyy", "YYYY");
        // The replacements are case-sensitive and run one after another on the growing string.
        // Month MM is therefore untouched while minute mm becomes MI, and the inserted HH24
        // contains nothing the later steps match.
        s = s.replace("dd", "DD");
        // A 24-hour HH becomes HH24. A lower-case hh is not touched by any step.
        s = s.replace("HH", "HH24");
        s = s.replace("mm", "MI");
        s = s.replace("ss", "SS");

        // A fraction of zero or less adds nothing, which is the path getDateExpression takes. A
        // positive fraction appends .FF followed by the digit count, so fraction 6 adds .FF6.
        if (fraction > 0) {
            s = s + ".FF" + fraction;
        }
        return s;
    }

    /**
     * Get SQL type from type name
     *
     * @param typeName Oracle type name
     * @return SQL type
     */
    @Override
    public int getSqlType(String typeName) {
        // The greedy pattern removes everything from the first opening to the last closing
        // parenthesis. NUMBER(10,2) becomes number, and TIMESTAMP(6) WITH TIME ZONE becomes
        // timestamp with time zone. INTERVAL DAY(2) TO SECOND(6) collapses to "interval day " and
        // reaches the default, which is Types.OTHER just as the explicit interval case gives. A
        // null typeName throws NullPointerException.
        typeName = typeName.replaceAll("\\(.+\\)", "").toLowerCase(Locale.ROOT);

        int sqlType;
        switch (typeName) {
            case "char" -> sqlType = Types.CHAR;
            case "varchar2" -> sqlType = Types.VARCHAR;
            case "nchar" -> sqlType = Types.NCHAR;
            case "nvarchar2" -> sqlType = Types.NVARCHAR;
            case "clob" -> sqlType = Types.CLOB;
            case "nclob" -> sqlType = Types.NCLOB;
            case "blob" -> sqlType = Types.BLOB;
            // BFILE and RAW share Types.BINARY, so getNativeType maps both back to RAW.
            case "bfile" -> sqlType = Types.BINARY;
            case "raw" -> sqlType = Types.BINARY;
            case "long raw" -> sqlType = Types.LONGVARBINARY;
            case "number" -> sqlType = Types.NUMERIC;
            case "float" -> sqlType = Types.FLOAT;
            // BINARY_FLOAT shares Types.FLOAT with FLOAT, so it comes back from getNativeType as
            // FLOAT.
            case "binary_float" -> sqlType = Types.FLOAT;
            case "binary_double" -> sqlType = Types.DOUBLE;
            case "date" -> sqlType = Types.DATE;
            case "timestamp" -> sqlType = Types.TIMESTAMP;
            case "timestamp with time zone" -> sqlType = Types.TIMESTAMP_WITH_TIMEZONE;
            // Local-time-zone timestamps share the time-zone code, so a round trip through
            // getNativeType yields TIMESTAMP WITH TIME ZONE.
            case "timestamp with local time zone" -> sqlType = Types.TIMESTAMP_WITH_TIMEZONE;
            case "interval year to month" -> sqlType = Types.OTHER;
            case "interval day to second" -> sqlType = Types.OTHER;
            default -> sqlType = Types.OTHER;
        }

        return sqlType;
    }

    @Override
    public String getNativeType(int sqlType) {
        // Many JDBC codes collapse onto one Oracle name: every integer and decimal kind, plus BIT
        // and BOOLEAN, becomes NUMBER, and TIME becomes DATE. Any code not listed, Types.OTHER
        // included, becomes VARCHAR2. For example, getSqlType("INTERVAL YEAR TO MONTH") gives
        // OTHER, which comes back here as VARCHAR2.
        return switch (sqlType) {
            case Types.CHAR -> "CHAR";
            case Types.VARCHAR, Types.LONGVARCHAR -> "VARCHAR2";
            case Types.NCHAR -> "NCHAR";
            case Types.NVARCHAR, Types.LONGNVARCHAR -> "NVARCHAR2";
            case Types.CLOB -> "CLOB";
            case Types.NCLOB -> "NCLOB";
            case Types.BLOB -> "BLOB";
            case Types.BINARY -> "RAW";
            case Types.VARBINARY -> "RAW";
            case Types.LONGVARBINARY -> "LONG RAW";
            case Types.BIT, Types.BOOLEAN -> "NUMBER";
            case Types.TINYINT -> "NUMBER";
            case Types.SMALLINT -> "NUMBER";
            case Types.INTEGER -> "NUMBER";
            case Types.BIGINT -> "NUMBER";
            case Types.DECIMAL -> "NUMBER";
            case Types.NUMERIC -> "NUMBER";
            case Types.REAL -> "FLOAT";
            case Types.FLOAT -> "FLOAT";
            case Types.DOUBLE -> "BINARY_DOUBLE";
            case Types.DATE -> "DATE";
            case Types.TIME -> "DATE";
            case Types.TIMESTAMP -> "TIMESTAMP";
            case Types.SQLXML -> "XMLTYPE";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP WITH TIME ZONE";
            default -> "VARCHAR2";
        };
    }

    /**
     * Get object types that exportable.
     * Warning: Scripts of Package/PackageBody/Type/TypeBody are not exportable.
     */
    @Override
    public List<ObjectType> exportableType() {
        // List.of returns an unmodifiable list, so a caller cannot add types to it.
        return List.of(ObjectType.TRIGGER, ObjectType.TABLE, ObjectType.VIEW, ObjectType.PROCEDURE, ObjectType.FUNCTION);
    }

    /**
     * Get the SQL for querying the specified object
     *
     * @param object        The specified object
     * @param currentSchema The current schema
     * @return The SQL for querying the object
     */
    @Override
    public String getQuerySql(DbObject object, String currentSchema) {
        // StringUtils.hasComplicateCase decides quoting for each name separately; a quoted name
        // keeps its exact stored case.
        String objectName = object.getObjectName();
        if (StringUtils.hasComplicateCase(objectName, true)) {
            objectName = "\"" + object.getObjectName() + "\"";
        }
        String schemaName = object.getSchemaName();
        if (StringUtils.hasComplicateCase(schemaName, true)) {
            schemaName = "\"" + object.getSchemaName() + "\"";
        }
        String querySql;
        // The check uses the raw schema name and String.equals, so currentSchema must be spelled
        // exactly like the object's schema for the prefix to be dropped. Example, with neither
        // name quoted: object EMP in schema HR with currentSchema HR gives select t.* from EMP t,
        // while currentSchema APP gives select t.* from HR.EMP t.
        if (object.getSchemaName().equals(currentSchema)) {
            querySql = "select t.* from " + objectName + " t";
        } else {
            querySql = "select t.* from " + schemaName + "." + objectName + " t";
        }
        return querySql;
    }

    /**
     * Get the SQL for querying the specified object with case style
     *
     * @param object        The specified object
     * @param currentSchema The current schema
     * @param caseStyle     The case style
     * @return The SQL for querying the object
     */
    @Override
    public String getQuerySql(DbObject object, String currentSchema, String caseStyle) {
        // A name that needs quoting keeps its case and ignores caseStyle. Otherwise the style
        // rewrites the name, and an unrecognized or null style leaves it as stored, because
        // equalsIgnoreCase returns false for null.
        String objectName = object.getObjectName();
        if (StringUtils.hasComplicateCase(objectName, true)) {
            objectName = "\"" + object.getObjectName() + "\"";
        } else if ("LowerCase".equalsIgnoreCase(caseStyle)) {
            objectName = objectName.toLowerCase(Locale.ROOT);
        } else if ("UpperCase".equalsIgnoreCase(caseStyle)) {
            objectName = objectName.toUpperCase(Locale.ROOT);
        } else if ("CamelCase".equalsIgnoreCase(caseStyle)) {
            // CamelCase upper-cases the first letter of each piece from StringGenerator
            // splitWords, lower-cases the rest, and joins the pieces with no separator. If
            // splitWords yields ORDER and ITEMS, the name becomes OrderItems. These case calls use
            // the default locale, unlike the Locale.ROOT calls above.
            objectName = Stream.of(StringGenerator._self.splitWords(objectName))
                .map(w -> w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase())
                .collect(Collectors.joining(""));
        }
        String schemaName = object.getSchemaName();
        if (StringUtils.hasComplicateCase(schemaName, true)) {
            schemaName = "\"" + object.getSchemaName() + "\"";
        } else if ("LowerCase".equalsIgnoreCase(caseStyle)) {
            schemaName = schemaName.toLowerCase(Locale.ROOT);
        } else if ("UpperCase".equalsIgnoreCase(caseStyle)) {
            schemaName = schemaName.toUpperCase(Locale.ROOT);
        } else if ("CamelCase".equalsIgnoreCase(caseStyle)) {
            schemaName = Stream.of(StringGenerator._self.splitWords(schemaName))
                .map(w -> w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase())
                .collect(Collectors.joining(""));
        }
        String querySql;
        // Only the choice of whether to write the prefix uses the unconverted schema name, so the
        // case style never decides whether the schema appears.
        if (object.getSchemaName().equals(currentSchema)) {
            querySql = "select t.* from " + objectName + " t";
        } else {
            querySql = "select t.* from " + schemaName + "." + objectName + " t";
        }
        return querySql;
    }

    @Override
    public String getEditSql(DbObject object, String currentSchema) {
        // Same quoting and prefix rules as getQuerySql; only the select list differs.
        String objectName = object.getObjectName();
        if (StringUtils.hasComplicateCase(objectName, true)) {
            objectName = "\"" + object.getObjectName() + "\"";
        }
        String schemaName = object.getSchemaName();
        if (StringUtils.hasComplicateCase(schemaName, true)) {
            schemaName = "\"" + object.getSchemaName() + "\"";
        }
        String editSql;
        if (object.getSchemaName().equals(currentSchema)) {
            // The extra t.rowid column gives each row an address, which getUpdateSqlWrapper and
            // getDeleteSqlWrapper bind in their where rowid = ? clause. Oracle needs the alias t
            // here, because a bare * cannot be combined with other select items.
            editSql = "select t.*, t.rowid from " + objectName + " t";
        } else {
            editSql = "select t.*, t.rowid from " + schemaName + "." + objectName + " t";
        }
        return editSql;
    }

    /**
     * Get the SQL for editing the specified object with case style
     *
     * @param object        The specified object
     * @param currentSchema The current schema
     * @param caseStyle     The case style
     * @return The SQL for editing the object
     */
    @Override
    public String getEditSql(DbObject object, String currentSchema, String caseStyle) {
        // Name handling matches the case-style getQuerySql; only the select list differs, by the
        // added t.rowid.
        String objectName = object.getObjectName();
        if (StringUtils.hasComplicateCase(objectName, true)) {
            objectName = "\"" + object.getObjectName() + "\"";
        } else if ("LowerCase".equalsIgnoreCase(caseStyle)) {
            objectName = objectName.toLowerCase(Locale.ROOT);
        } else if ("UpperCase".equalsIgnoreCase(caseStyle)) {
            objectName = objectName.toUpperCase(Locale.ROOT);
        } else if ("CamelCase".equalsIgnoreCase(caseStyle)) {
            objectName = Stream.of(StringGenerator._self.splitWords(objectName))
                .map(w -> w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase())
                .collect(Collectors.joining(""));
        }
        String schemaName = object.getSchemaName();
        if (StringUtils.hasComplicateCase(schemaName, true)) {
            schemaName = "\"" + object.getSchemaName() + "\"";
        } else if ("LowerCase".equalsIgnoreCase(caseStyle)) {
            schemaName = schemaName.toLowerCase(Locale.ROOT);
        } else if ("UpperCase".equalsIgnoreCase(caseStyle)) {
            schemaName = schemaName.toUpperCase(Locale.ROOT);
        } else if ("CamelCase".equalsIgnoreCase(caseStyle)) {
            schemaName = Stream.of(StringGenerator._self.splitWords(schemaName))
                .map(w -> w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase())
                .collect(Collectors.joining(""));
        }
        String editSql;
        if (object.getSchemaName().equals(currentSchema)) {
            editSql = "select t.*, t.rowid from " + objectName + " t";
        } else {
            editSql = "select t.*, t.rowid from " + schemaName + "." + objectName + " t";
        }
        return editSql;
    }

    @Override
    public String initDefaultSchema(List<DBSchema> dbSchemas, DbCfg dbCfg) {
        // The schema list is not consulted. The default schema is the configured user name passed
        // through regularize with the flag false, and the same value is both stored and returned.
        defaultSchema = regularize(dbCfg.getDbUser(), false);
        return defaultSchema;
    }

    @Override
    public String regularize(String name, boolean hasComplicateCase) {
        // A name that already starts or ends with a double quote is returned untouched, so
        // regularizing an already-regularized name does not wrap it again.
        if (name.startsWith("\"") || name.endsWith("\"")) {
            return name;
        }
        // The flag goes straight to StringUtils.hasComplicateCase. A true result wraps the name in
        // double quotes and keeps its case. When that check is false the name is upper-cased, so
        // emp becomes EMP.
        if (StringUtils.hasComplicateCase(name, hasComplicateCase)) {
            return "\"" + name + "\"";
        }
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public SqlWrapper getDisableIndexSql(DbObject object) {
        // Both parts go through regularize with the flag true, giving alter index SCHEMA.NAME
        // unusable, quoted where needed. getEnableIndexSql undoes it.
        String schemaName = regularize(object.getSchemaName(), true);
        String indexName = regularize(object.getObjectName(), true);
        return new SqlWrapper("alter index %s.%s unusable".formatted(schemaName, indexName));
    }

    @Override
    public SqlWrapper getEnableIndexSql(DbObject object) {
        // Rebuilding is the Oracle step that makes an unusable index usable again, so this pairs
        // with getDisableIndexSql.
        String schemaName = regularize(object.getSchemaName(), true);
        String indexName = regularize(object.getObjectName(), true);
        return new SqlWrapper("alter index %s.%s rebuild".formatted(schemaName, indexName));
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject object) {
        // The name is always schema-qualified, whatever the current session schema is.
        String schemaName = regularize(object.getSchemaName(), true);
        String indexName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop index %s.%s".formatted(schemaName, indexName));
    }

    @Override
    public SqlWrapper getEnableTriggerSql(DbObject object) {
        // Trigger statements follow the same regularize pattern as the index ones. Enable and
        // disable are separate statements; neither reads the trigger's current state.
        String schemaName = regularize(object.getSchemaName(), true);
        String triggerName = regularize(object.getObjectName(), true);
        return new SqlWrapper("alter trigger %s.%s enable".formatted(schemaName, triggerName));
    }

    @Override
    public SqlWrapper getDisableTriggerSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String triggerName = regularize(object.getObjectName(), true);
        return new SqlWrapper("alter trigger %s.%s disable".formatted(schemaName, triggerName));
    }

    @Override
    public SqlWrapper getDropTriggerSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String triggerName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop trigger %s.%s".formatted(schemaName, triggerName));
    }

    @Override
    public SqlWrapper getDisableConstraintSql(DbObject object) {
        // The cast requires the object to be a DbTable.Constraint, since the table name comes from
        // it. Any other DbObject throws ClassCastException.
        DbTable.Constraint constraint = ((DbTable.Constraint) object);
        String schemaName = regularize(constraint.getSchemaName(), true);
        String tableName = regularize(constraint.getTableName(), true);
        String constraintName = regularize(constraint.getObjectName(), true);
        return new SqlWrapper("alter table %s.%s disable constraint %s".formatted(schemaName, tableName, constraintName));
    }

    @Override
    public SqlWrapper getEnableConstraintSql(DbObject object) {
        // Same cast requirement as getDisableConstraintSql; the statement names the owning table
        // as well as the constraint.
        DbTable.Constraint constraint = ((DbTable.Constraint) object);
        String schemaName = regularize(constraint.getSchemaName(), true);
        String tableName = regularize(constraint.getTableName(), true);
        String constraintName = regularize(constraint.getObjectName(), true);
        return new SqlWrapper("alter table %s.%s enable constraint %s".formatted(schemaName, tableName, constraintName));
    }

    @Override
    public SqlWrapper getDropTableSql(DbObject object) {
        // A plain drop table without cascade constraints, so Oracle rejects it while enabled
        // foreign keys in other tables still reference this one.
        String schemaName = regularize(object.getSchemaName(), true);
        String tableName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop table %s.%s".formatted(schemaName, tableName));
    }

    @Override
    public SqlWrapper getDropViewSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String viewName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop view %s.%s".formatted(schemaName, viewName));
    }

    /**
     * Drops only the materialized view object named, qualified by its schema.
     */
    @Override
    public SqlWrapper getDropMaterializedViewSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String viewName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop materialized view %s.%s".formatted(schemaName, viewName));
    }

    @Override
    public SqlWrapper getDropSequenceSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String sequenceName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop sequence %s.%s".formatted(schemaName, sequenceName));
    }

    /**
     * Drop statements for functions, procedures, sequences and views all qualify the name with its
     * regularized schema.
     */
    @Override
    public SqlWrapper getDropFunctionSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String functionName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop function %s.%s".formatted(schemaName, functionName));
    }

    @Override
    public SqlWrapper getDropProcedureSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String procedureName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop procedure %s.%s".formatted(schemaName, procedureName));
    }

    /**
     * Without force, Oracle rejects dropping a type that other objects depend on.
     */
    @Override
    public SqlWrapper getDropTypeSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String typeName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop type %s.%s".formatted(schemaName, typeName));
    }

    /**
     * In Oracle, drop package removes both the specification and the body.
     */
    @Override
    public SqlWrapper getDropPackageSql(DbObject object) {
        String schemaName = regularize(object.getSchemaName(), true);
        String packageName = regularize(object.getObjectName(), true);
        return new SqlWrapper("drop package %s.%s".formatted(schemaName, packageName));
    }

    // Column names come from the result's metadata in their stored case, so a name that is not
    // all upper case was created quoted and is quoted again here.
    private String quoteColumnName(String name) {
        // Example: Amount is returned as "Amount", while AMOUNT is handed to regularize with the
        // flag true.
        return name.equals(name.toUpperCase(Locale.ROOT)) ? regularize(name, true) : "\"" + name + "\"";
    }

    @Override
    public SqlWrapper getInsertSqlWrapper(String schema, String tableName, DbData.Column selectedColumn, ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> newValues) {
        // The insert is wrapped in BEGIN ... END so the returning ... into clause has PL/SQL
        // targets for its output placeholders.
        StringBuilder sql = new StringBuilder("BEGIN\n");
        StringBuilder valueSql = new StringBuilder(" values (");
        List<Object> params = new ArrayList<>();
        sql.append("insert into ").append(getQualifiedTableName(schema, tableName)).append(" (");
        for (DbData.Column column : columns) {
            // Only non-aliased columns of the selected column's table are candidates, with the
            // table name compared ignoring case. Columns from joined tables or computed
            // expressions therefore never enter the insert.
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(selectedColumn.getTableName())) {
                ColumnValue value = newValues.get(column.getColumnKey());
                // A column is inserted only when it has a non-null, changed value that is not a
                // ROWID. Omitted columns take whatever the table itself supplies, such as a
                // declared default.
                if (value != null && value.getValue() != null && value.isChanged() && value.getType() != Types.ROWID) {
                    sql.append(quoteColumnName(column.getName())).append(", ");
                    valueSql.append("?, ");
                    params.add(value.getValue());
                }
            }
        }
        // Removes the ", " left after the last entry in both the column list and the values list.
        // With NAME and CITY set, this produces (NAME, CITY) values (?, ?).
        sql.delete(sql.length() - 2, sql.length()).append(")");
        valueSql.delete(valueSql.length() - 2, valueSql.length()).append(")");
        sql.append(valueSql).append(" returning ");
        // The returning names and the into placeholders come from two streams with identical
        // filters in the same order. Because of that, the Nth returned column lines up with the
        // Nth output ? and the Nth entries of returnTypes, returnTypeNames and returnNames.
        // Changing one filter chain without the other would misalign them. The table is compared
        // exactly here, not ignoring case.
        columns.stream().filter(column -> !column.isAliased())
            .filter(column -> !UNSUPPORTED_RETURN_TYPE.contains(column.getType()))
            .filter(column -> column.getType() != Types.ROWID || isRealRowId(column))
            .filter(c -> Objects.equals(c.getTableName(), selectedColumn.getTableName()))
            .map(DbData.Column::getName)
            .map(name -> quoteColumnName(name))
            .forEach(name -> sql.append(name).append(", "));
        sql.delete(sql.length() - 2, sql.length());
        sql.append(" into ");

        ArrayList<Integer> returnTypes = new ArrayList<>();
        ArrayList<String> returnTypeNames = new ArrayList<>();
        ArrayList<String> returnNames = new ArrayList<>();
        columns.stream().filter(column -> !column.isAliased())
            .filter(column -> !UNSUPPORTED_RETURN_TYPE.contains(column.getType()))
            .filter(column -> column.getType() != Types.ROWID || isRealRowId(column))
            .filter(c -> Objects.equals(c.getTableName(), selectedColumn.getTableName()))
            .forEach(c -> {
                // Each output placeholder is recorded with its JDBC type, type name and column
                // name, in the same order as the placeholders.
                sql.append("?, ");
                returnTypes.add(c.getType());
                returnTypeNames.add(c.getTypeName());
                returnNames.add(c.getName());
            });
        sql.delete(sql.length() - 2, sql.length());
        // Example shape for columns ID and NAME where only NAME was set: BEGIN, insert into
        // <table> (NAME) values (?) returning ID, NAME into ?, ?; END; with one input parameter
        // and two output entries.
        sql.append(";\nEND;");

        // params holds only the inserted values; the three lists describe the output placeholders.
        return new SqlWrapper(sql.toString(), params, returnTypes, returnTypeNames, returnNames);
    }

    @Override
    public SqlWrapper getUpdateSqlWrapper(String schema, String tableName, DbData.Column selectedColumn, ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> newValues) {
        // Uses the same block and returning layout as the insert builder.
        StringBuilder sql = new StringBuilder("BEGIN\n");
        sql.append("update ").append(getQualifiedTableName(schema, tableName)).append(" set ");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(selectedColumn.getTableName())) {
                ColumnValue value = newValues.get(column.getColumnKey());
                // Unlike the insert, a changed value may be null, which binds null and clears the
                // column. ROWID-typed values are never written.
                if (value != null && value.isChanged() && value.getType() != Types.ROWID) {
                    sql.append(quoteColumnName(column.getName())).append(" = ?, ");
                    params.add(value.getValue());
                }
            }
        }

        sql.delete(sql.length() - 2, sql.length());
        // The row is located by the value stored under selectedColumn's key, so selectedColumn
        // must be the rowid column read through getEditSql. If that key has no entry,
        // newValues.get returns null and getValue throws NullPointerException.
        sql.append(" where rowid = ?");
        // The rowid parameter comes after all set values, matching its ? at the end of the where
        // clause. For example, set NAME = ?, CITY = ? where rowid = ? gives params name, city,
        // rowid in that order.
        params.add(newValues.get(selectedColumn.getColumnKey()).getValue());
        sql.append(" returning ");
        columns.stream().filter(column -> !column.isAliased())
            .filter(column -> !UNSUPPORTED_RETURN_TYPE.contains(column.getType()))
            .filter(column -> column.getType() != Types.ROWID || isRealRowId(column))
            .filter(c -> Objects.equals(c.getTableName(), selectedColumn.getTableName()))
            .map(DbData.Column::getName)
            .map(name -> quoteColumnName(name))
            .forEach(name -> sql.append(name).append(", "));
        sql.delete(sql.length() - 2, sql.length());
        sql.append(" into ");
        ArrayList<Integer> returnTypes = new ArrayList<>();
        ArrayList<String> returnTypeNames = new ArrayList<>();
        ArrayList<String> returnNames = new ArrayList<>();
        // Same paired-filter rule as in the insert builder: this stream must stay in step with the
        // returning name list above.
        columns.stream().filter(column -> !column.isAliased())
            .filter(column -> !UNSUPPORTED_RETURN_TYPE.contains(column.getType()))
            .filter(column -> column.getType() != Types.ROWID || isRealRowId(column))
            .filter(c -> Objects.equals(c.getTableName(), selectedColumn.getTableName()))
            .forEach(c -> {
                sql.append("?, ");
                returnTypes.add(c.getType());
                returnTypeNames.add(c.getTypeName());
                returnNames.add(c.getName());
            });
        sql.delete(sql.length() - 2, sql.length());
        sql.append(";\nEND;");
        return new SqlWrapper(sql.toString(), params, returnTypes, returnTypeNames, returnNames);
    }

    @Override
    public SqlWrapper getDeleteSqlWrapper(String schema, String tableName, DbData.Column selectedColumn, ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> newValues) {
        // Only the rowid is bound, read from newValues under selectedColumn's key, so the row's
        // rowid must still be present there. The other column values play no part.
        String sql = "delete from " + getQualifiedTableName(schema, tableName) + " where rowid = ?";
        ArrayList<Object> params = new ArrayList<>();
        ColumnValue oldValue = newValues.get(selectedColumn.getColumnKey());
        params.add(oldValue.getValue());
        return new SqlWrapper(sql, params);
    }

    @Override
    public String getCreateTableSql(String currentSchema) {
        // A single %s is filled with currentSchema at once, while %%s survives formatting as a
        // literal %s for later substitution. The seven %s match the seven arguments. For example,
        // currentSchema HR gives create table HR.%s ( and create index HR.%s on HR.%s (COL_2).
        return """
            -- Example
            create table %s.%%s (
                COL_1 varchar2(255) not null,
                COL_2 date default sysdate not null
            )
            tablespace %%s
            alter table %s.%%s add constraint %%s primary key (COL_1);
            create index %s.%%s on %s.%%s (COL_2);
            comment on table %s.%%s is 'Table Comment';
            comment on column %s.COL_1 is 'Column Comment';
            comment on index %s.COL_2 is 'Index Comment';
            """.formatted(
            currentSchema, currentSchema, currentSchema, currentSchema, currentSchema, currentSchema, currentSchema);
    }

    @Override
    public String getCreateViewSql(String currentSchema) {
        // With currentSchema HR the result reads create or replace view HR.%s as select col_1,
        // col_2 from HR.%s;.
        return """
            -- Example
            create or replace view %s.%%s as select col_1, col_2 from %s.%%s;
            """.formatted(currentSchema, currentSchema);
    }

    @Override
    public String getCreateFunctionSql(String currentSchema) {
        // %%type becomes %type after formatting, so the output reads create or replace function
        // HR.%s(%s IN %type) returns %type is, with only the schema filled in.
        return """
            -- Example
            create or replace function %s.%%s(%%s IN %%type) returns %%type is
            begin
                return 1;
            end;
            /
            """.formatted(currentSchema);
    }

    @Override
    public String getCreateProcedureSql(String currentSchema) {
        // Only the schema is filled in; the procedure name, both parameter names and both %type
        // markers are left for the user.
        return """
            -- Example
            create or replace procedure %s.%%s(%%s IN %%type, %%s OUT %%type) is
            begin
                null;
            end;
            /
            """.formatted(currentSchema);
    }

    @Override
    public String getCreateTriggerSql(String currentSchema) {
        // Two schema slots are filled: one for the trigger and one for the table it fires on.
        return """
            -- Example
            create or replace trigger %s.%%s
            after insert on %s.%%s
            for each row
            begin
               :NEW.last_updated := SYSDATE;
            end;
            /
            ;
            """.formatted(currentSchema, currentSchema);
    }

    @Override
    public String getCreateIndexSql(String currentSchema) {
        return """
            -- Example
            create [unique] index %s.%%s on %s.%%s (col_1);
            """.formatted(currentSchema, currentSchema);
    }

    @Override
    public String getCreateSequenceSql(String currentSchema) {
        // One schema slot is filled; the cycle option stays commented out inside the template.
        return """
            -- Example
            create sequence %s.%%s
            start with 1
            increment by 1
            minvalue 1
            maxvalue 999999999
            cache 20
            -- cycle
            ;
            """.formatted(currentSchema);
    }

    @Override
    public String getCreateDbmsJobSql(String currentSchema) {
        // No formatting is applied and the text has no placeholders, so currentSchema is not used.
        // The block commits because a dbms_job submission takes effect only after commit.
        return """
            -- Example
            declare
                job_id number;
            begin
                dbms_job.submit(
                    job => job_id,
                    what => 'begin null; end;',
                    next_date => sysdate,
                    interval => 'sysdate + 1'
                );
                commit;
            end;
            """;
    }

    @Override
    public String getDropMViewSql(String currentSchema) {
        // Despite the name, this returns a create materialized view example with the schema filled
        // in twice. The refresh line lists alternatives separated by slashes for the user to
        // choose from.
        return """
            -- Example
            create materialized view %s.%%s
            using no index
            refresh complete/fast/force on demand/commit
            as
            (
            select col_1, col_2 from %s.%%s
            );
            """.formatted(currentSchema, currentSchema);
    }

    @Override
    public String getCreateSynonymSql(String currentSchema) {
        // Only the synonym's schema is filled; the target after for is left open.
        return """
            -- Example
            create or replace synonym %s.%%s for
            """.formatted(currentSchema);
    }

    @Override
    public String getCreateDbLinkSql(String currentSchema) {
        // The text block is returned without formatted, so every %s stays literal and
        // currentSchema is not used.
        return """
            -- Example
            create database link %s.%s
            connect to %s identified by %s using '
                (DESCRIPTION =
                    (ADDRESS = (PROTOCOL = TCP)(HOST = %s)(PORT = %s))
                    (CONNECT_DATA =
                        (SERVER = DEDICATED)
                        (SERVICE_NAME = %s)
                    )
                )
            ';
            """;
    }

    @Override
    public String getCreateTablespaceSql(String currentSchema) {
        // Not formatted either, so both %s stay literal. The bracket and slash show choices to
        // pick from.
        return """
            -- Example
            create [temporary] tablespace %s
            logging
            tempfile/datafile '%s' size 10m autoextend on next 10m maxsize 100m
            """;
    }

    @Override
    public String getCreateDirectorySql(String currentSchema) {
        // The schema is filled in, and the directory name and path remain as %s.
        return """
            -- Example
            create directory %s.%%s as '%%s'
            """.formatted(currentSchema);
    }

    @Override
    public String getCreatePackageSql(String currentSchema) {
        // The specification and body share one template. The two %s take the schema, and every %%s
        // name marker, including those after end, becomes %s.
        return """
            -- Example of Package
            create or replace package %s.%%s as
                function fun1(p_1 IN %%type, p_2 IN %%type) RETURN %%type;
                procedure proc1(p_1 IN %%type, p_2 OUT %%type);
            end %%s;
            -- Example of Package Body
            create or replace package body %s.%%s as
                function fun1(p_1 IN %%type, p_2 IN %%type) RETURN %%type is
                begin
                    return 1;
                end fun1;
                procedure proc1(p_1 IN %%type, p_2 OUT %%type) is
                begin
                    null;
                end proc1;
            end %%s;""".formatted(currentSchema, currentSchema);
    }

    @Override
    public String getCreateTypeSql(String currentSchema) {
        // Only the schema is filled; the type name and attribute types stay as %s and %type.
        return """
        -- Example of Type
        create or replace type %s.%%s as object (
            attr1 %%type,
            attr2 %%type
        );
        """.formatted(currentSchema);
    }

    /**
     * Builds a script that turns the table described by dest into the one described by src. Every
     * part is matched by objectId rather than by name, so a renamed column, constraint or index is
     * recognized as the same object. Statements come in a fixed order: table rename, table
     * comment, column changes, dropped columns, constraints, dropped constraints, indexes, dropped
     * indexes, trigger status, partitions, then dropped partitions. Names are written as stored,
     * without regularize.
     */
    @Override
    protected String getTableDiffSql(DbTable src, DbTable dest) {
        StringBuilder sql = new StringBuilder();
        if (!Objects.equals(src.getName(), dest.getName())) {
            // The rename comes first and uses dest's old name. Every later statement addresses the
            // table by src's name, so they only apply once this rename has run.
            sql.append("alter table ").append(src.getSchemaName()).append(".").append(dest.getName()).append(" rename to ").append(src.getName()).append(";\n");
        }
        if (!Objects.equals(src.getComment(), dest.getComment())) {
            // Single quotes are doubled for the SQL literal, so it's becomes it''s.
            String comment = src.getComment() == null ? null : src.getComment().replace("'", "''");
            sql.append("comment on table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" is '").append(comment).append("';\n");
        }
        for (DbColumn col : src.getColumns()) {
            // A column without a name is logged and skipped, producing no add or modify. It still
            // keeps its dest counterpart from being dropped, because the drop loop compares
            // objectIds only.
            if (col.getName() == null || col.getName().isBlank()) {
                log.warn("Column {} is not complete, skipping", col);
                continue;
            }
            // Objects.equals treats two nulls as equal, so a src column with a null objectId
            // matches the first dest column whose objectId is also null.
            DbColumn otherCol = dest.getColumns().stream().filter(c -> Objects.equals(c.getObjectId(), col.getObjectId())).findFirst().orElse(null);
            if (otherCol == null) {
                // Column does not exist
                sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" add ").append(col.getName()).append(" ");
                // A new virtual column is written as as (expression) virtual and gets no default
                // or nullability clause.
                if (col.isVirtual()) {
                    // Virtual column
                    sql.append("as (").append(col.getValue()).append(") virtual ");
                } else {
                    // Normal column
                    sql.append(col.getTypeName());
                    if (col.getValue() != null && !col.getValue().isBlank()) {
                        sql.append(" default ").append(col.getValue());
                    }
                    sql.append(col.isNullable() ? " null" : " not null");
                }
                sql.append(";\n");
                if (col.getComment() != null && !col.getComment().isBlank()) {
                    String comment = col.getComment().replace("'", "''");
                    sql.append("comment on column ").append(src.getSchemaName()).append(".").append(src.getName()).append(".").append(col.getName()).append(" is '")
                        .append(comment).append("';\n");
                }
            } else {
                // Column exists
                if (!Objects.equals(col.isVirtual(), otherCol.isVirtual())) {
                    // A column cannot be switched between virtual and stored with modify, so it is
                    // dropped under its dest name and re-added under the src name. Any data stored
                    // in that column is lost.
                    sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" drop ").append(otherCol.getName()).append(";\n");
                    sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" add ").append(col.getName()).append(" ");
                    // In this recreated form the virtual column includes its type and generated
                    // always as, while the add branch above writes only as (...) virtual.
                    if (col.isVirtual()) {
                        // Virtual column
                        sql.append(col.getTypeName()).append(" generated always as (").append(col.getValue()).append(") virtual ");
                    } else {
                        // Normal column
                        sql.append(col.getTypeName());
                        if (col.getValue() != null && !col.getValue().isBlank()) {
                            sql.append(" default ").append(col.getValue());
                        }
                        sql.append(col.isNullable() ? " null" : " not null");
                    }
                    sql.append(";\n");
                } else {
                    // The rename comes before the modify, so the modify can use the new name.
                    if (!Objects.equals(col.getName(), otherCol.getName())) {
                        sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" rename column ").append(otherCol.getName()).append(" to ").append(col.getName()).append(";\n");
                    }
                    // Type, default and nullability changes are collected into one modify clause;
                    // when none differ the joiner stays empty and no modify is written. For
                    // example, a type change to VARCHAR2(100) with nullable turned off gives
                    // modify C VARCHAR2(100) followed by not null.
                    StringJoiner joiner = new StringJoiner(" ");
                    if (!Objects.equals(col.getTypeName(), otherCol.getTypeName())) {
                        joiner.add(col.getTypeName());
                    }
                    if (!Objects.equals(col.getValue(), otherCol.getValue())) {
                        // A difference in getValue triggers this clause. The text itself comes
                        // from getDefaultValue, and a null or blank default is written as default
                        // null.
                        if (col.getDefaultValue() != null && !col.getDefaultValue().isBlank()) {
                            joiner.add(" default " + col.getDefaultValue());
                        } else {
                            joiner.add(" default null");
                        }
                    }
                    if (!Objects.equals(col.isNullable(), otherCol.isNullable())) {
                        joiner.add(col.isNullable() ? " null" : " not null");
                    }
                    if (joiner.length() > 0) {
                        sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" modify ").append(col.getName()).append(" ").append(joiner).append(";\n");
                    }
                    // Comments are compared as they are, including null, and are written with
                    // quotes doubled.
                    if (!Objects.equals(col.getComment(), otherCol.getComment())) {
                        String comment = col.getComment() == null ? null : col.getComment().replace("'", "''");
                        sql.append("comment on column ").append(src.getSchemaName()).append(".").append(src.getName()).append(".").append(col.getName()).append(" is '").append(comment).append("';\n");
                    }
                }
            }
        }
        // Any dest column whose objectId no src column shares is dropped, after all adds and
        // modifies.
        for (DbColumn col : dest.getColumns()) {
            if (src.getColumns().stream().noneMatch(c -> Objects.equals(c.getObjectId(), col.getObjectId()))) {
                // Remove Column
                sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" drop column ").append(col.getName()).append(";\n");
            }
        }
        for (DbTable.Constraint constraint : src.getConstraints()) {
            // A constraint missing its schema, name or condition is logged and skipped. For P, U
            // and R the condition holds the local column list that getConstraintAddStatement
            // writes.
            if (constraint.getSchemaName() == null || constraint.getSchemaName().isBlank()
                || constraint.getName() == null || constraint.getName().isBlank()
                || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                log.warn("Constraint {} is not complete, skipping", constraint);
                continue;
            }
            DbTable.Constraint otherConstraint = dest.getConstraints().stream().filter(c -> Objects.equals(c.getObjectId(), constraint.getObjectId())).findFirst().orElse(null);
            if (otherConstraint == null) {
                // Constraint does not exist
                sql.append(getConstraintAddStatement(src, constraint));
            } else {
                // Constraint exists
                if (!Objects.equals(constraint.getName(), otherConstraint.getName())
                    || !Objects.equals(constraint.getType(), otherConstraint.getType())
                    || !Objects.equals(constraint.getCondition(), otherConstraint.getCondition())) {
                    // A change in name, type or condition is applied by dropping the old
                    // constraint under its dest name and adding the src definition. Only a change
                    // in status alone uses enable or disable.
                    sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" drop constraint ").append(otherConstraint.getName()).append(";\n");
                    sql.append(getConstraintAddStatement(src, constraint));
                } else {
                    if (!Objects.equals(constraint.isStatus(), otherConstraint.isStatus())) {
                        // A true status writes enable and a false one writes disable.
                        sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" ").append(constraint.isStatus() ? "enable" : "disable")
                            .append(" constraint ").append(constraint.getName()).append(";\n");
                    }
                }
            }
        }
        // A dest constraint absent from src is dropped under its dest name.
        for (DbTable.Constraint constraint : dest.getConstraints()) {
            if (src.getConstraints().stream().noneMatch(c -> Objects.equals(c.getObjectId(), constraint.getObjectId()))) {
                // Remove Constraint
                sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" drop constraint ").append(constraint.getName()).append(";\n");
            }
        }
        for (DbTable.Index index : src.getIndices()) {
            // An index missing its schema, name or columns is logged and skipped.
            if (index.getSchemaName() == null || index.getSchemaName().isBlank()
                || index.getIndexName() == null || index.getIndexName().isBlank()
                || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }
            DbTable.Index otherIndex = dest.getIndices().stream().filter(i -> Objects.equals(i.getObjectId(), index.getObjectId())).findFirst().orElse(null);
            // The type normal contributes no keyword, so a unique normal index on A, B gives
            // create unique index S.I on S.T (A, B); and a bitmap one gives create bitmap index.
            // Uniqueness comes from isUnique alone, not from the type.
            String indexType = "normal".equals(index.getType()) ? "" : index.getType();
            if (otherIndex == null) {
                // Index does not exist
                sql.append("create ");
                if (index.isUnique()) {
                    sql.append("unique ");
                }
                if (!indexType.isBlank()) {
                    sql.append(indexType).append(" ");
                }
                sql.append("index ").append(index.getSchemaName()).append(".")
                    .append(index.getIndexName()).append(" on ").append(src.getSchemaName()).append(".")
                    .append(src.getName()).append(" (").append(String.join(", ", index.getColumnNames())).append(");\n");
            } else {
                // Index exists
                if (!Objects.equals(index.getIndexName(), otherIndex.getIndexName())
                    || !Objects.equals(index.getColumnNames(), otherIndex.getColumnNames())
                    || !Objects.equals(index.getType(), otherIndex.getType())
                    || index.isUnique() != otherIndex.isUnique()) {
                    // A difference in name, columns, type or uniqueness drops the index under its
                    // dest schema and name and creates it again from src.
                    sql.append("drop index ").append(otherIndex.getSchemaName()).append(".").append(otherIndex.getIndexName()).append(";\n");
                    sql.append("create ").append(index.isUnique() ? "unique " : "").append(indexType).append(" index ").append(index.getSchemaName()).append(".")
                        .append(index.getIndexName()).append(" on ").append(src.getSchemaName()).append(".")
                        .append(src.getName()).append(" (").append(String.join(", ", index.getColumnNames())).append(");\n");
                }
            }
        }
        // A dest index whose objectId is absent from src is dropped.
        for (DbTable.Index index : dest.getIndices()) {
            if (src.getIndices().stream().noneMatch(i -> Objects.equals(i.getObjectId(), index.getObjectId()))) {
                // Remove Index
                sql.append("drop index ").append(index.getSchemaName()).append(".").append(index.getIndexName()).append(";\n");
            }
        }
        for (DbTrigger trigger : src.getTriggers()) {
            // Triggers are compared only for enabled status; a trigger present on just one side
            // produces no statement.
            DbTrigger otherTrigger = dest.getTriggers().stream().filter(t -> Objects.equals(t.getObjectId(), trigger.getObjectId())).findFirst().orElse(null);
            if (otherTrigger != null) {
                if (!Objects.equals(trigger.isStatus(), otherTrigger.isStatus())) {
                    sql.append("alter trigger ").append(trigger.getSchemaName()).append(".").append(trigger.getName()).append(" ").append(trigger.isStatus() ? "enable" : "disable").append(";\n");
                }
            }
        }
        for (DbTable.Partition partition : src.getPartitions()) {
            // A partition missing its name, type or partition columns is logged and skipped.
            if (partition.getName() == null || partition.getName().isBlank()
                || partition.getType() == null || partition.getType().isBlank()
                || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", partition);
                continue;
            }
            DbTable.Partition otherPartition = dest.getPartitions().stream().filter(p -> Objects.equals(p.getObjectId(), partition.getObjectId())).findFirst().orElse(null);
            if (otherPartition == null) {
                // Partition does not exist
                sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" add partition ").append(partition.getName());
                // The bound text comes from getHighValue as stored. An unrecognized type is
                // logged, and the statement continues without a values clause.
                switch (partition.getType()) {
                    case "RANGE" -> sql.append(" values less than (").append(partition.getHighValue()).append(")");
                    case "LIST" -> sql.append(" values (").append(partition.getHighValue()).append(")");
                    case "HASH" -> sql.append(" hash keys ").append(partition.getHighValue());
                    default -> log.warn("Unsupported partition type: {}", partition.getType());
                }
                if (partition.getTablespace() != null && !partition.getTablespace().isBlank()) {
                    sql.append(" tablespace ").append(partition.getTablespace());
                }
                // The logging flag is always written, as logging or nologging.
                sql.append(partition.isLogging() ? " logging" : " nologging");
                // When a child partition type is set, the subpartitions go inside parentheses,
                // each followed by ",\n". The delete removes the last separator before the closing
                // );. With subpartitions P1 and P2, that gives (, P1 ..., P2 ..., then );.
                if (partition.getChildPartitionType() != null && !partition.getChildPartitionType().isBlank()) {
                    sql.append("\n(");
                    for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                        sql.append("\n  subpartition ").append(subPartition.getName()).append(" ");
                        switch (subPartition.getType()) {
                            case "RANGE" -> sql.append("values less than (").append(subPartition.getHighValue()).append(")");
                            case "LIST" -> sql.append("values (").append(subPartition.getHighValue()).append(")");
                            case "HASH" -> sql.append("hash keys ").append(subPartition.getHighValue());
                            default -> log.warn("Unsupported subpartition type: {}", subPartition.getType());
                        }
                        if (subPartition.getTablespace() != null && !subPartition.getTablespace().isBlank()) {
                            sql.append(" tablespace ").append(subPartition.getTablespace());
                        }
                        sql.append(",\n");
                    }
                    sql.delete(sql.length() - 2, sql.length());
                    sql.append("\n);\n");
                } else {
                    // Without a child partition type the statement simply ends here.
                    sql.append(";\n");
                }
            } else {
                // Partition exists
                if (!Objects.equals(partition.getName(), otherPartition.getName())) {
                    // A renamed partition is found through its objectId and renamed from its dest
                    // name.
                    sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" rename partition ").append(otherPartition.getName()).append(" to ").append(partition.getName()).append(";\n");
                }
                // Subpartitions are matched by objectId within the matched partition. New ones are
                // added with modify partition ... add subpartition, and existing ones are only
                // renamed.
                for (DbTable.Partition sp : partition.getSubPartitions()) {
                    DbTable.Partition osp = otherPartition.getSubPartitions().stream().filter(p -> Objects.equals(p.getObjectId(), sp.getObjectId())).findFirst().orElse(null);
                    if (osp == null) {
                        // Subpartition does not exist
                        sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append("\nmodify partition ").append(partition.getName())
                            .append("\nadd subpartition ").append(sp.getName());
                        // Each recognized type closes its own statement with ;\n.
                        switch (sp.getType()) {
                            case "RANGE" -> sql.append(" values less than (").append(sp.getHighValue()).append(");\n");
                            case "LIST" -> sql.append(" values (").append(sp.getHighValue()).append(");\n");
                            case "HASH" -> sql.append(" hash keys ").append(sp.getHighValue()).append(";\n");
                            default -> log.warn("Unsupported subpartition type: {}", sp.getType());
                        }
                    } else {
                        // Subpartition exists
                        if (!Objects.equals(sp.getName(), osp.getName())) {
                            sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" rename subpartition ").append(osp.getName()).append(" to ").append(sp.getName()).append(";\n");
                        }
                    }
                }
            }
        }
        for (DbTable.Partition partition : dest.getPartitions()) {
            // A dest partition missing from src is dropped whole. For a matched partition, each
            // dest subpartition without a src counterpart is dropped under its dest name.
            DbTable.Partition otherPartition = src.getPartitions().stream().filter(p -> Objects.equals(p.getObjectId(), partition.getObjectId())).findFirst().orElse(null);
            if (otherPartition == null) {
                // Remove Partition
                sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" drop partition ").append(partition.getName()).append(";\n");
            } else {
                // Partition exists
                for (DbTable.Partition sp : partition.getSubPartitions()) {
                    DbTable.Partition osp = otherPartition.getSubPartitions().stream().filter(p -> Objects.equals(p.getObjectId(), sp.getObjectId())).findFirst().orElse(null);
                    if (osp == null) {
                        // Remove Subpartition
                        sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" drop subpartition ").append(sp.getName()).append(";\n");
                    }
                }
            }
        }
        return sql.toString();
    }

    /**
     * getCondition is the column list for P, U and R and the check expression for C. The
     * referenced schema and table go through regularize with the flag true, and getRefColumns is
     * written as stored. Example: type U, name UK_T, condition A, B gives alter table S.T add
     * constraint UK_T unique (A, B);. Other types are logged at info level.
     */
    private String getConstraintAddStatement(DbTable src, DbTable.Constraint constraint) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append(src.getSchemaName()).append(".").append(src.getName()).append(" add constraint ").append(constraint.getName()).append(" ");
        switch (constraint.getType()) {
            case "P" -> sql.append("primary key (").append(constraint.getCondition()).append(");\n");
            case "C" -> sql.append("check (").append(constraint.getCondition()).append(");\n");
            case "U" -> sql.append("unique (").append(constraint.getCondition()).append(");\n");
            case "R" -> sql.append("foreign key (").append(constraint.getCondition()).append(") references ")
                .append(regularize(constraint.getRefSchema(), true)).append(".").append(regularize(constraint.getRefTable(), true))
                .append(" (").append(constraint.getRefColumns()).append(");\n");
            default -> log.info("Unsupported constraint type: {}", constraint.getType());
        }
        return sql.toString();
    }

    @Override
    public String getTableDDL(DbTable tableDbObj, ObjectOption option) {
        // ObjectOption flags steer the output: withSchema qualifies names, withCheck includes
        // check constraints, withStorage adds the tablespace, withIndex appends create index
        // statements, and withComment appends comment statements. Schema and table names go
        // through regularize with the flag true before use.
        String schemaName = tableDbObj.getSchemaName();
        String tableName = tableDbObj.getName();
        schemaName = regularize(schemaName, true);
        tableName = regularize(tableName, true);
        String qualifiedTableName = option.isWithSchema() ? schemaName + "." + tableName : tableName;
        StringBuilder sb = new StringBuilder();

        sb.append("create table " + qualifiedTableName + " (\n"); //NO18N

        List<String> columnNames = new ArrayList<>();
        List<DbColumn> columns = tableDbObj.getColumns();

        for (DbColumn column : columns) {
            // Hidden columns are left out here and again in the comment section.
            if (column.isHidden()) {
                continue;
            }
            String columnName = column.getName();
            columnNames.add(columnName);

            String typeName = column.getTypeName();
            // A column is quoted when hasComplicateCase reports it or its exact name is in
            // RES_SEMI, so a column named COMMENT is written as "COMMENT".
            if (StringUtils.hasComplicateCase(columnName, true) || RES_SEMI.contains(columnName)) {
                columnName = "\"" + columnName + "\"";
            }
            sb.append("    ").append(columnName).append(" ").append(typeName);
            // The size is added only when the length is positive and needsLength approves; a scale
            // above zero follows after a comma. NUMBER with length 10 and scale 2 becomes
            // NUMBER(10,2), VARCHAR2 with length 255 becomes VARCHAR2(255), and a type name
            // already ending in ) is left as it is.
            if (column.getLength() > 0 && needsLength(typeName)) {
                int scale = column.getScale();
                if (scale > 0) {
                    sb.append("(").append(column.getLength()).append(",").append(scale).append(")");
                } else {
                    sb.append("(").append(column.getLength()).append(")");
                }
            }
            // The default clause is added when getValue is not blank; its text comes from
            // getDefaultValue.
            if (column.getValue() != null && !column.getValue().isBlank()) {
                sb.append(" default ").append(column.getDefaultValue());
            }
            if (!column.isNullable()) {
                sb.append(" not null");
            }
            sb.append(",\n");
        }

        List<DbTable.Constraint> constraintList = tableDbObj.getConstraints();

        // Constraints are written inline after the columns, each line ending with ",\n". P, U and
        // R use getColumnNames, C uses getCondition, and any other type is skipped.
        for (DbTable.Constraint constraint : constraintList) {
            String constraintName = constraint.getName();
            switch (constraint.getType()) {
                case "P" -> {
                    // Primary Key
                    sb.append("    constraint ").append(constraintName).append(" primary key (").append(String.join(", ", constraint.getColumnNames())).append("),\n");
                }
                case "R" -> {
                    // Foreign Key
                    sb.append("    constraint ").append(constraintName).append(" foreign key (").append(String.join(", ", constraint.getColumnNames())).append(") references ");
                    // The referenced schema is written only when withSchema is set, matching how
                    // the table itself is named.
                    if (option.isWithSchema()) {
                        sb.append(regularize(constraint.getRefSchema(), true)).append(".");
                    }
                    sb.append(regularize(constraint.getRefTable(), true))
                        .append(" (").append(constraint.getRefColumns()).append("),\n");
                }
                case "U" -> {
                    // Unique Key
                    sb.append("    constraint ").append(constraintName).append(" unique (").append(String.join(", ", constraint.getColumnNames())).append("),\n");
                }
                case "C" -> {
                    // Check constraints appear only when withCheck is set and the condition is not
                    // null.
                    if (option.isWithCheck() && constraint.getCondition() != null) {
                        // Check
                        sb.append("    constraint ").append(constraintName).append(" check (").append(constraint.getCondition()).append("),\n");
                    }
                }
            }
        }

        // Removes the ",\n" after the last column or constraint line, so the closing parenthesis
        // follows it directly.
        sb.setLength(sb.length() - 2);

        sb.append("\n)"); //NO18N

        // A null tablespace is left out even when storage output is requested.
        if (option.isWithStorage()) {
            String tablespace = tableDbObj.getTablespace();
            if (tablespace != null) {
                sb.append("\ntablespace ").append(tablespace); //NO18N
            }
        }

        sb.append(";\n"); //NO18N

        if (option.isWithIndex()) {
            List<DbTable.Index> indices = tableDbObj.getIndices();
            for (DbTable.Index index : indices) {
                // The primary key index is skipped because the inline primary key constraint
                // already creates it.
                if (index.isPrimaryIndex()) {
                    continue;
                }
                // The index name is written as stored, while each column goes through regularize
                // with the flag true. The index sits on the same qualified name as the table.
                sb.append("create ").append(index.isUnique() ? "unique " : "").append("index ").append(index.getIndexName()).append(" on ").append(qualifiedTableName).append(" (");
                index.getColumnNames().forEach(columnName -> sb.append(regularize(columnName, true)).append(", "));
                // Removes the ", " after the last index column.
                sb.setLength(sb.length() - 2);
                sb.append(");\n");
            }
        }

        if (option.isWithComment()) {
            if (tableDbObj.getComment() != null && !tableDbObj.getComment().isBlank()) {
                String escapedComment = tableDbObj.getComment().replace("'", "''");
                sb.append("comment on table ").append(qualifiedTableName).append(" is '").append(escapedComment).append("';\n");
            }
            // A LinkedHashMap keeps the comments in column order. Two columns with the same name
            // would keep only the later comment.
            Map<String, String> commentMap = new LinkedHashMap<>();
            for (DbColumn column : columns) {
                if (column.isHidden()) {
                    continue;
                }
                if (column.getComment() != null && !column.getComment().isBlank()) {
                    commentMap.put(column.getName(), column.getComment());
                }
            }
            for (Map.Entry<String, String> entry : commentMap.entrySet()) {
                String columnName = entry.getKey();
                // Uses the same quoting rule as the column list, so each comment targets the
                // identifier that the create statement used.
                if (StringUtils.hasComplicateCase(columnName, true) || RES_SEMI.contains(columnName)) {
                    columnName = "\"" + columnName + "\"";
                }
                String escapedComment = entry.getValue();
                if (escapedComment != null) {
                    escapedComment = escapedComment.replace("'", "''");
                }
                sb.append("comment on column ").append(qualifiedTableName).append(".").append(columnName).append(" is '").append(escapedComment).append("';\n");
            }
        }

        return sb.toString();
    }

    /**
     * Prefix tests on the upper-cased name: VARCHAR2 and NVARCHAR2 match through VARCHAR and
     * NVARCHAR, and NCHAR, CHAR, NUMBER and RAW match directly. LONG RAW, DATE, CLOB and the rest
     * do not match. A name already ending in ) carries its size and returns false.
     */
    private boolean needsLength(String typeName) {
        String type = typeName.toUpperCase();
        boolean isVarchar = type.startsWith("VARCHAR");
        boolean isChar = type.startsWith("CHAR") || type.startsWith("NCHAR") || type.startsWith("NVARCHAR");
        boolean isNumber = type.startsWith("NUMBER");
        boolean isRaw = type.startsWith("RAW");
        return (isVarchar || isChar || isNumber || isRaw) && !type.endsWith(")");
    }

    /**
     * Returns null rather than a statement; constraints are switched one at a time through
     * getDisableConstraintSql and getEnableConstraintSql.
     */
    @Override
    public SqlWrapper getDisableForeignKeySQL() {
        return null;
    }

    @Override
    public SqlWrapper getEnableForeignKeySQL() {
        return null;
    }

    @Override
    public List<Block> parseBlocks(String script) {
        // Integer.MAX_VALUE as the limit means no realistic script reaches it.
        return parseBlocks(script, Integer.MAX_VALUE);
    }

    @Override
    public List<Block> parseBlocks(String script, int maxTopLevelStatements) {
        // Null, empty and whitespace-only scripts return an empty list without calling the parser.
        if (script == null || script.trim().isEmpty()) {
            return Collections.emptyList();
        }

        try {
            // Comment blocks are merged into the parser's output by withCommentBlocks, and the
            // combined list then goes through checkTopLevelLimit.
            List<Block> blocks = PlSqlAstParserUtil.parseScript(script, maxTopLevelStatements);
            blocks = withCommentBlocks(script, blocks);
            return checkTopLevelLimit(blocks, maxTopLevelStatements);
        } catch (TopLevelLimitException e) {
            throw e;
        } catch (Exception e) {
            // Any other parse failure is logged, and the script is split by parseCommentBlocks
            // instead; that fallback result goes through the same limit check.
            log.error("Failed to parse SQL script into blocks.", e);
            List<Block> fallbackBlocks = parseCommentBlocks(script);
            return checkTopLevelLimit(fallbackBlocks, maxTopLevelStatements);
        }
    }

    /**
     * Each capability method below returns a constant true, so compilation, rowid editing, index,
     * trigger and constraint toggles, and lock monitoring are all reported as available.
     */
    @Override
    public boolean supportCompilation() {
        return true;
    }

    @Override
    public boolean supportRowId() {
        // Rowid support is what getEditSql and the update and delete builders depend on.
        return true;
    }

    @Override
    public boolean toggleIndex() {
        return true;
    }

    @Override
    public boolean toggleTrigger() {
        return true;
    }

    @Override
    public boolean toggleConstraint() {
        return true;
    }

    @Override
    public boolean supportLockMonitoring() {
        return true;
    }

    @Override
    public SqlWrapper getLockSnapshotSql() {
        // Returns one row per locked object and lock type. Holders are sessions whose request is 0
        // and waiters are sessions whose request is above 0, each given as comma-joined sids in
        // sid order; LISTAGG skips the nulls the CASE yields. Locks join all_objects through id1,
        // and the where clause keeps only rows that found an object, so locks whose id1 is not an
        // object id drop out.
        return new SqlWrapper("""
            SELECT
                o.owner || '.' || o.object_name AS object_id,
                o.object_type AS object_type,
                l.type AS lock_mode,
                LISTAGG(CASE WHEN l.request = 0 THEN TO_CHAR(s.sid) END, ',') WITHIN GROUP (ORDER BY s.sid) AS holders,
                LISTAGG(CASE WHEN l.request > 0 THEN TO_CHAR(s.sid) END, ',') WITHIN GROUP (ORDER BY s.sid) AS waiters
            FROM v$lock l
            JOIN v$session s
                ON s.sid = l.sid
            LEFT JOIN all_objects o
                ON o.object_id = l.id1
            WHERE o.owner IS NOT NULL
              AND o.object_name IS NOT NULL
            GROUP BY
                o.owner || '.' || o.object_name,
                o.object_type,
                l.type
            ORDER BY object_id, lock_mode
            """, false);
    }

}
