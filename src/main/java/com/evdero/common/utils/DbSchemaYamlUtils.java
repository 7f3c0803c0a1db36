package com.evdero.common.utils;

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.enums.ObjectType;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility for converting {@link DbSchemaObjects} collections to YAML and back.
 */
@Slf4j
public class DbSchemaYamlUtils {
    private DbSchemaYamlUtils() {
    }

    public enum IdentifierCaseNormalization {
        NONE,
        UPPERCASE,
        LOWERCASE
    }

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(YAMLFactory.builder()
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES).build());
    private static final ObjectMapper YAML_WRITE_MAPPER = YAML_MAPPER.copy();
    // A root scalar goes on the document-marker line, so scalars are written without the marker.
    private static final ObjectMapper YAML_SCALAR_MAPPER = new ObjectMapper(YAMLFactory.builder()
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).build());

    static {
        YAML_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        YAML_MAPPER.configure(SerializationFeature.INDENT_OUTPUT, true);
        YAML_WRITE_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        YAML_WRITE_MAPPER.configure(SerializationFeature.INDENT_OUTPUT, true);
        YAML_WRITE_MAPPER.addMixIn(DbObject.class, DbObjectYamlMixin.class);
        YAML_WRITE_MAPPER.addMixIn(DbColumn.class, DbColumnYamlMixin.class);
        YAML_WRITE_MAPPER.addMixIn(DbTable.Index.class, DbTableIndexYamlMixin.class);
        YAML_WRITE_MAPPER.addMixIn(DbTable.Constraint.class, DbConstraintYamlMixin.class);
    }

    public static String toYaml(DbTable table) {
        return toYaml(table, IdentifierCaseNormalization.NONE);
    }

    public static String toYaml(DbTable table, IdentifierCaseNormalization identifierCaseNormalization) {
        SchemaYaml schema = new SchemaYaml();
        String tableName = normalizeIdentifier(table.getName(), identifierCaseNormalization);
        schema.getTables().put(tableName,
                writeTableYaml(toTableYaml(table, identifierCaseNormalization), tableName));
        return writeYaml(schema, "DbTable:" + table.getName());
    }

    public static DbTable toDbTable(String yaml) {
        SchemaYaml schema = readYaml(yaml);
        if (schema == null || schema.getTables().isEmpty()) {
            return null;
        }
        Map.Entry<String, Object> table = schema.getTables().entrySet().iterator().next();
        return toDbTable(table.getKey(), readTableYaml(table.getValue()));
    }

    public static String toYaml(DbView view) {
        return toYaml(view, IdentifierCaseNormalization.NONE);
    }

    public static String toYaml(DbView view, IdentifierCaseNormalization identifierCaseNormalization) {
        SchemaYaml schema = new SchemaYaml();
        schema.getViews().put(normalizeIdentifier(view.getName(), identifierCaseNormalization), view.getDefinition());
        return writeYaml(schema, "DbView:" + view.getName());
    }

    public static DbView toDbView(String yaml) {
        SchemaYaml schema = readYaml(yaml);
        if (schema == null || schema.getViews().isEmpty()) {
            return null;
        }
        Map.Entry<String, String> entry = schema.getViews().entrySet().iterator().next();
        DbView view = new DbView();
        view.setName(entry.getKey());
        view.setDefinition(entry.getValue());
        return view;
    }

    public static String toYaml(DbTrigger trigger) {
        return toYaml(trigger, IdentifierCaseNormalization.NONE);
    }

    public static String toYaml(DbTrigger trigger, IdentifierCaseNormalization identifierCaseNormalization) {
        SchemaYaml schema = new SchemaYaml();
        schema.getTriggers().put(normalizeIdentifier(trigger.getName(), identifierCaseNormalization),
                toTriggerYaml(trigger, identifierCaseNormalization));
        return writeYaml(schema, "DbTrigger:" + trigger.getName());
    }

    public static DbTrigger toDbTrigger(String yaml) {
        SchemaYaml schema = readYaml(yaml);
        if (schema == null || schema.getTriggers().isEmpty()) {
            return null;
        }
        Map.Entry<String, TriggerYaml> entry = schema.getTriggers().entrySet().iterator().next();
        return toDbTrigger(entry.getKey(), entry.getValue());
    }

    public static String toYaml(DbPackage.DbRoutine routine) {
        return toYaml(routine, IdentifierCaseNormalization.NONE);
    }

    public static String toYaml(DbPackage.DbRoutine routine, IdentifierCaseNormalization identifierCaseNormalization) {
        SchemaYaml schema = new SchemaYaml();
        schema.getRoutines().put(normalizeIdentifier(routine.getObjectName(), identifierCaseNormalization),
                toRoutineYaml(routine, identifierCaseNormalization));
        return writeYaml(schema, "DbRoutine:" + routine.getObjectName());
    }

    public static DbPackage.DbRoutine toDbRoutine(String yaml) {
        SchemaYaml schema = readYaml(yaml);
        if (schema == null || schema.getRoutines().isEmpty()) {
            return null;
        }
        Map.Entry<String, RoutineYaml> entry = schema.getRoutines().entrySet().iterator().next();
        return toDbRoutine(entry.getKey(), entry.getValue());
    }

    public static String toYaml(DbPackage dbPackage) {
        return toYaml(dbPackage, IdentifierCaseNormalization.NONE);
    }

    public static String toYaml(DbPackage dbPackage, IdentifierCaseNormalization identifierCaseNormalization) {
        SchemaYaml schema = new SchemaYaml();
        schema.getPackages().put(normalizeIdentifier(dbPackage.getObjectName(), identifierCaseNormalization),
                toPackageYaml(dbPackage, identifierCaseNormalization));
        return writeYaml(schema, "DbPackage:" + dbPackage.getObjectName());
    }

    public static DbPackage toDbPackage(String yaml) {
        SchemaYaml schema = readYaml(yaml);
        if (schema == null || schema.getPackages().isEmpty()) {
            return null;
        }
        Map.Entry<String, PackageYaml> entry = schema.getPackages().entrySet().iterator().next();
        return toDbPackage(entry.getKey(), entry.getValue());
    }

    public static String toYaml(List<DbTable> tables, List<DbView> views, List<DbTrigger> triggers,
                                List<DbPackage.DbRoutine> routines, List<DbPackage> packages) {
        return toYaml(tables, views, triggers, routines, packages, IdentifierCaseNormalization.NONE);
    }

    public static String toYaml(List<DbTable> tables, List<DbView> views, List<DbTrigger> triggers,
                                List<DbPackage.DbRoutine> routines, List<DbPackage> packages,
                                IdentifierCaseNormalization identifierCaseNormalization) {
        SchemaYaml schema = new SchemaYaml();
        for (DbTable table : tables) {
            String tableName = normalizeIdentifier(table.getName(), identifierCaseNormalization);
            schema.getTables().put(tableName,
                    writeTableYaml(toTableYaml(table, identifierCaseNormalization), tableName));
        }
        for (DbView view : views) {
            schema.getViews().put(normalizeIdentifier(view.getName(), identifierCaseNormalization), view.getDefinition());
        }
        for (DbTrigger trigger : triggers) {
            schema.getTriggers().put(normalizeIdentifier(trigger.getName(), identifierCaseNormalization),
                    toTriggerYaml(trigger, identifierCaseNormalization));
        }
        for (DbPackage.DbRoutine routine : routines) {
            schema.getRoutines().put(normalizeIdentifier(routine.getObjectName(), identifierCaseNormalization),
                    toRoutineYaml(routine, identifierCaseNormalization));
        }
        for (DbPackage pkg : packages) {
            schema.getPackages().put(normalizeIdentifier(pkg.getObjectName(), identifierCaseNormalization),
                    toPackageYaml(pkg, identifierCaseNormalization));
        }
        return writeYaml(schema, "DbSchemaObjects");
    }

    public static DbSchemaObjects fromYaml(String yaml) {
        SchemaYaml schema = readYaml(yaml);
        DbSchemaObjects schemaObjects = new DbSchemaObjects();
        if (schema == null) {
            return schemaObjects;
        }

        for (Map.Entry<String, Object> entry : schema.getTables().entrySet()) {
            schemaObjects.getTables().add(toDbTable(entry.getKey(), readTableYaml(entry.getValue())));
        }

        for (Map.Entry<String, String> entry : schema.getViews().entrySet()) {
            DbView view = new DbView();
            view.setName(entry.getKey());
            view.setDefinition(entry.getValue());
            schemaObjects.getViews().add(view);
        }

        for (Map.Entry<String, TriggerYaml> entry : schema.getTriggers().entrySet()) {
            schemaObjects.getTriggers().add(toDbTrigger(entry.getKey(), entry.getValue()));
        }

        for (Map.Entry<String, RoutineYaml> entry : schema.getRoutines().entrySet()) {
            schemaObjects.getRoutines().add(toDbRoutine(entry.getKey(), entry.getValue()));
        }

        for (Map.Entry<String, PackageYaml> entry : schema.getPackages().entrySet()) {
            schemaObjects.getPackages().add(toDbPackage(entry.getKey(), entry.getValue()));
        }

        return schemaObjects;
    }

    private static String writeYaml(SchemaYaml schema, String objectName) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("---\n");
            appendTableSection(builder, schema.getTables());
            appendSection(builder, "views", schema.getViews());
            appendSection(builder, "triggers", schema.getTriggers());
            appendSection(builder, "routines", schema.getRoutines());
            appendSection(builder, "packages", schema.getPackages());
            return builder.toString();
        } catch (Exception e) {
            log.error("Failed to convert {} to yaml", objectName, e);
            return null;
        }
    }

    private static SchemaYaml readYaml(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return null;
        }
        try {
            return YAML_MAPPER.readValue(yaml, SchemaYaml.class);
        } catch (Exception e) {
            log.error("Failed to convert yaml text to DbSchemaObjects", e);
            return null;
        }
    }

    private static TableYaml toTableYaml(DbTable table, IdentifierCaseNormalization identifierCaseNormalization) {
        TableYaml tableYaml = new TableYaml();
        tableYaml.setComment(table.getComment());
        tableYaml.setColumns(sortColumnsForYaml(table.getColumns(), identifierCaseNormalization));
        tableYaml.setIndices(sortIndexesForYaml(table.getIndices(), identifierCaseNormalization));
        tableYaml.setConstraints(sortConstraintsForYaml(table.getConstraints(), identifierCaseNormalization));
        return tableYaml;
    }

    private static List<DbColumn> sortColumnsForYaml(List<DbColumn> columns, IdentifierCaseNormalization identifierCaseNormalization) {
        if (columns == null || columns.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(columns.stream()
                .map(column -> normalizeColumn(column, identifierCaseNormalization))
                .sorted(Comparator.comparing(DbColumn::getName, nullableStringComparator()))
                .toList());
    }

    private static List<DbTable.Index> sortIndexesForYaml(List<DbTable.Index> indexes, IdentifierCaseNormalization identifierCaseNormalization) {
        if (indexes == null || indexes.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(indexes.stream()
                .map(index -> normalizeIndex(index, identifierCaseNormalization))
                .sorted(Comparator.comparing((DbTable.Index index) -> columnNamesSortKey(index.getColumnNames()),
                                nullableStringComparator())
                        .thenComparing(DbTable.Index::getIndexName, nullableStringComparator()))
                .toList());
    }

    private static List<DbTable.Constraint> sortConstraintsForYaml(List<DbTable.Constraint> constraints, IdentifierCaseNormalization identifierCaseNormalization) {
        if (constraints == null || constraints.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(constraints.stream()
                .map(constraint -> normalizeConstraint(constraint, identifierCaseNormalization))
                .sorted(Comparator.comparing((DbTable.Constraint constraint) -> columnNamesSortKey(constraint.getColumnNames()),
                                nullableStringComparator())
                        .thenComparing(DbTable.Constraint::getName, nullableStringComparator()))
                .toList());
    }

    private static String columnNamesSortKey(List<String> columnNames) {
        if (columnNames == null || columnNames.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String columnName : columnNames) {
            if (!builder.isEmpty()) {
                builder.append('\u0000');
            }
            builder.append(columnName == null ? "" : columnName);
        }
        return builder.toString();
    }

    private static Comparator<String> nullableStringComparator() {
        return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Comparator.nullsLast(Comparator.naturalOrder()));
    }

    public static String normalizeIdentifier(String identifier, IdentifierCaseNormalization identifierCaseNormalization) {
        if (identifier == null || identifierCaseNormalization == null) {
            return identifier;
        }
        return switch (identifierCaseNormalization) {
            case NONE -> identifier;
            case UPPERCASE -> identifier.toUpperCase(Locale.ROOT);
            case LOWERCASE -> identifier.toLowerCase(Locale.ROOT);
        };
    }

    private static List<String> normalizeIdentifiers(List<String> identifiers,
                                                     IdentifierCaseNormalization identifierCaseNormalization) {
        if (identifiers == null || identifiers.isEmpty()) {
            return new ArrayList<>();
        }
        return identifiers.stream()
                .map(identifier -> normalizeIdentifier(identifier, identifierCaseNormalization))
                .toList();
    }

    private static DbColumn normalizeColumn(DbColumn column, IdentifierCaseNormalization identifierCaseNormalization) {
        DbColumn normalized = new DbColumn();
        normalized.setName(normalizeIdentifier(column.getName(), identifierCaseNormalization));
        normalized.setType(column.getType());
        normalized.setTypeName(column.getTypeName());
        normalized.setLength(column.getLength());
        normalized.setScale(column.getScale());
        normalized.setNullable(column.isNullable());
        normalized.setValue(column.getValue());
        normalized.setComment(column.getComment());
        normalized.setHidden(column.isHidden());
        normalized.setTableName(normalizeIdentifier(column.getTableName(), identifierCaseNormalization));
        normalized.setVirtual(column.isVirtual());
        normalized.setInherited(column.isInherited());
        normalized.setIdentity(column.isIdentity());
        normalized.setSeedValue(column.getSeedValue());
        normalized.setIncrementValue(column.getIncrementValue());
        return normalized;
    }

    private static DbTable.Index normalizeIndex(DbTable.Index index, IdentifierCaseNormalization identifierCaseNormalization) {
        DbTable.Index normalized = new DbTable.Index();
        normalized.setIndexName(normalizeIdentifier(index.getIndexName(), identifierCaseNormalization));
        normalized.setType(index.getType());
        normalized.setUnique(index.isUnique());
        normalized.setColumnNames(normalizeIdentifiers(index.getColumnNames(), identifierCaseNormalization));
        normalized.setTableName(normalizeIdentifier(index.getTableName(), identifierCaseNormalization));
        normalized.setPrimaryIndex(index.isPrimaryIndex());
        normalized.setConstraint(index.isConstraint());
        return normalized;
    }

    private static DbTable.Constraint normalizeConstraint(DbTable.Constraint constraint, IdentifierCaseNormalization identifierCaseNormalization) {
        DbTable.Constraint normalized = new DbTable.Constraint();
        normalized.setName(normalizeIdentifier(constraint.getName(), identifierCaseNormalization));
        normalized.setType(constraint.getType());
        normalized.setCondition(constraint.getCondition());
        normalized.setColumnNames(normalizeIdentifiers(constraint.getColumnNames(), identifierCaseNormalization));
        normalized.setTableName(normalizeIdentifier(constraint.getTableName(), identifierCaseNormalization));
        normalized.setRefSchema(normalizeIdentifier(constraint.getRefSchema(), identifierCaseNormalization));
        normalized.setRefTable(normalizeIdentifier(constraint.getRefTable(), identifierCaseNormalization));
        normalized.setRefColumns(normalizeIdentifier(constraint.getRefColumns(), identifierCaseNormalization));
        normalized.setIndexSchema(normalizeIdentifier(constraint.getIndexSchema(), identifierCaseNormalization));
        normalized.setIndexName(normalizeIdentifier(constraint.getIndexName(), identifierCaseNormalization));
        return normalized;
    }

    private static DbPackage.DbRoutine.DbArgument normalizeArgument(DbPackage.DbRoutine.DbArgument argument,
                                                                    IdentifierCaseNormalization identifierCaseNormalization) {
        DbPackage.DbRoutine.DbArgument normalized = new DbPackage.DbRoutine.DbArgument();
        normalized.setArgumentName(normalizeIdentifier(argument.getArgumentName(), identifierCaseNormalization));
        normalized.setDataType(argument.getDataType());
        normalized.setInOut(argument.getInOut());
        normalized.setPosition(argument.getPosition());
        normalized.setSequence(argument.getSequence());
        return normalized;
    }

    private static String writeTableYaml(TableYaml tableYaml, String tableName) {
        try {
            return normalizeYamlBlock(YAML_WRITE_MAPPER.writeValueAsString(tableYaml));
        } catch (JsonProcessingException e) {
            log.error("Failed to convert DbTable:{} to table yaml content", tableName, e);
            return "";
        }
    }

    private static void appendTableSection(StringBuilder builder, Map<String, Object> sections) throws JsonProcessingException {
        if (sections == null || sections.isEmpty()) {
            builder.append("tables: {}\n");
            return;
        }

        builder.append("tables:\n");
        for (Map.Entry<String, Object> entry : sortedEntries(sections)) {
            String block = "";
            if (entry.getValue() instanceof String text) {
                block = normalizeYamlBlock(text);
            } else if (entry.getValue() != null) {
                block = normalizeYamlBlock(YAML_WRITE_MAPPER.writeValueAsString(entry.getValue()));
            }
            if (block.isBlank()) {
                block = "{}";
            }
            builder.append("  ").append(entry.getKey()).append(": |-\n");
            appendIndentedBlock(builder, block, 4);
        }
    }

    private static void appendSection(StringBuilder builder, String sectionName, Map<String, ?> sections) throws JsonProcessingException {
        if (sections == null || sections.isEmpty()) {
            builder.append(sectionName).append(": {}\n");
            return;
        }

        builder.append(sectionName).append(":\n");
        for (Map.Entry<String, ?> entry : sortedEntries(sections)) {
            Object value = entry.getValue();
            if (value instanceof String text) {
                String block = normalizeYamlBlock(text);
                if (block.contains("\n")) {
                    builder.append("  ").append(entry.getKey()).append(": |-\n");
                    appendIndentedBlock(builder, block, 4);
                } else {
                    builder.append("  ").append(entry.getKey()).append(": ")
                            .append(normalizeYamlBlock(YAML_SCALAR_MAPPER.writeValueAsString(block)))
                            .append('\n');
                }
                continue;
            }

            if (value == null) {
                builder.append("  ").append(entry.getKey()).append(": null\n");
                continue;
            }

            String rendered = normalizeYamlBlock(YAML_WRITE_MAPPER.writeValueAsString(value));
            if (rendered.isBlank()) {
                builder.append("  ").append(entry.getKey()).append(": {}\n");
            } else {
                builder.append("  ").append(entry.getKey()).append(":\n");
                appendIndentedBlock(builder, rendered, 4);
            }
        }
    }

    private static <T> List<Map.Entry<String, T>> sortedEntries(Map<String, T> sections) {
        return sections.entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<String, T> entry) -> entry.getKey(), nullableStringComparator())
                        .thenComparing(Map.Entry::getKey, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    private static void appendIndentedBlock(StringBuilder builder, String block, int indentSpaces) {
        String indent = " ".repeat(indentSpaces);
        for (String line : block.split("\n", -1)) {
            builder.append(indent).append(line).append('\n');
        }
    }

    private static String normalizeYamlBlock(String yaml) {
        if (yaml == null) {
            return "";
        }
        String normalized = yaml.replace("\r\n", "\n").replace("\r", "\n");
        if (normalized.startsWith("---")) {
            int newlineIndex = normalized.indexOf('\n');
            normalized = newlineIndex >= 0 ? normalized.substring(newlineIndex + 1) : "";
        }
        while (normalized.startsWith("\n")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("\n")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static TableYaml readTableYaml(Object value) {
        if (value == null) {
            return new TableYaml();
        }
        try {
            if (value instanceof String text) {
                return YAML_MAPPER.readValue(text, TableYaml.class);
            }
            return YAML_MAPPER.convertValue(value, TableYaml.class);
        } catch (Exception e) {
            log.error("Failed to convert table yaml content", e);
            return new TableYaml();
        }
    }

    private static DbTable toDbTable(String tableName, TableYaml tableYaml) {
        DbTable table = new DbTable();
        table.setName(tableName);
        table.setComment(tableYaml.getComment());
        table.setColumns(new ArrayList<>(tableYaml.getColumns()));
        table.setIndices(new ArrayList<>(tableYaml.getIndices()));
        table.setConstraints(new ArrayList<>(tableYaml.getConstraints()));
        table.getConstraints().addAll(tableYaml.getForeign());
        return table;
    }

    private static TriggerYaml toTriggerYaml(DbTrigger trigger, IdentifierCaseNormalization identifierCaseNormalization) {
        TriggerYaml triggerYaml = new TriggerYaml();
        triggerYaml.setComment(trigger.getComment());
        triggerYaml.setType(trigger.getType());
        triggerYaml.setEvent(trigger.getEvent());
        triggerYaml.setDescription(trigger.getDescription());
        triggerYaml.setTableName(normalizeIdentifier(trigger.getTableName(), identifierCaseNormalization));
        triggerYaml.setDefinition(trigger.getDefinition());
        return triggerYaml;
    }

    private static DbTrigger toDbTrigger(String triggerName, TriggerYaml triggerYaml) {
        DbTrigger trigger = new DbTrigger();
        trigger.setName(triggerName);
        trigger.setComment(triggerYaml.getComment());
        trigger.setType(triggerYaml.getType());
        trigger.setEvent(triggerYaml.getEvent());
        trigger.setDescription(triggerYaml.getDescription());
        trigger.setTableName(triggerYaml.getTableName());
        trigger.setDefinition(triggerYaml.getDefinition());
        return trigger;
    }

    private static RoutineYaml toRoutineYaml(DbPackage.DbRoutine routine, IdentifierCaseNormalization identifierCaseNormalization) {
        RoutineYaml routineYaml = new RoutineYaml();
        if (routine.getObjectType() != null) {
            routineYaml.setObjectType(routine.getObjectType().name());
        }
        routineYaml.setDefinition(routine.getDefinition());
        routineYaml.setArguments(routine.getArguments() == null
                ? new ArrayList<>()
                : routine.getArguments().stream()
                        .map(argument -> normalizeArgument(argument, identifierCaseNormalization))
                        .toList());
        return routineYaml;
    }

    private static DbPackage.DbRoutine toDbRoutine(String routineName, RoutineYaml routineYaml) {
        ObjectType objectType = parseRoutineType(routineYaml.getObjectType());
        DbPackage.DbRoutine routine = new DbPackage.DbRoutine(objectType);
        routine.setObjectName(routineName);
        routine.setDefinition(routineYaml.getDefinition());
        routine.setArguments(routineYaml.getArguments() == null ? new ArrayList<>() : new ArrayList<>(routineYaml.getArguments()));
        return routine;
    }

    private static PackageYaml toPackageYaml(DbPackage dbPackage, IdentifierCaseNormalization identifierCaseNormalization) {
        PackageYaml packageYaml = new PackageYaml();
        packageYaml.setDefinition(dbPackage.getDefinition());
        if (dbPackage.getRoutines() != null) {
            for (DbPackage.DbRoutine routine : dbPackage.getRoutines()) {
                RoutineYaml routineYaml = toRoutineYaml(routine, identifierCaseNormalization);
                routineYaml.setName(normalizeIdentifier(routine.getObjectName(), identifierCaseNormalization));
                packageYaml.getRoutines().add(routineYaml);
            }
        }
        return packageYaml;
    }

    private static DbPackage toDbPackage(String packageName, PackageYaml packageYaml) {
        DbPackage dbPackage = new DbPackage();
        dbPackage.setObjectName(packageName);
        dbPackage.setDefinition(packageYaml.getDefinition());

        List<DbPackage.DbRoutine> routines = new ArrayList<>();
        for (RoutineYaml routineYaml : packageYaml.getRoutines()) {
            routines.add(toDbRoutine(routineYaml.getName(), routineYaml));
        }
        dbPackage.setRoutines(routines);
        return dbPackage;
    }

    private static ObjectType parseRoutineType(String text) {
        if (text == null || text.isBlank()) {
            return ObjectType.PROCEDURE;
        }
        try {
            return ObjectType.valueOf(text.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return ObjectType.PROCEDURE;
        }
    }

    @Data
    public static class SchemaYaml {
        private Map<String, Object> tables = new LinkedHashMap<>();
        private Map<String, String> views = new LinkedHashMap<>();
        private Map<String, TriggerYaml> triggers = new LinkedHashMap<>();
        private Map<String, RoutineYaml> routines = new LinkedHashMap<>();
        private Map<String, PackageYaml> packages = new LinkedHashMap<>();
    }

    @Data
    public static class TableYaml {
        private String comment;
        private List<DbColumn> columns = new ArrayList<>();
        private List<DbTable.Index> indices = new ArrayList<>();
        private List<DbTable.Constraint> constraints = new ArrayList<>();

        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        @JsonAlias({"forgin", "foreignKeys"})
        private List<DbTable.Constraint> foreign = new ArrayList<>();
    }

    @Data
    public static class TriggerYaml {
        private String comment;
        private String type;
        private String event;
        private String description;
        private String tableName;
        private String definition;
    }

    @Data
    public static class RoutineYaml {
        private String name;
        private String objectType;
        private String definition;
        private List<DbPackage.DbRoutine.DbArgument> arguments = new ArrayList<>();
    }

    @Data
    public static class PackageYaml {
        private String definition;
        private List<RoutineYaml> routines = new ArrayList<>();
    }

    @Data
    public static class DbSchemaObjects {
        private List<DbTable> tables = new ArrayList<>();
        private List<DbView> views = new ArrayList<>();
        private List<DbTrigger> triggers = new ArrayList<>();
        private List<DbPackage.DbRoutine> routines = new ArrayList<>();
        private List<DbPackage> packages = new ArrayList<>();
    }

    private static abstract class DbObjectYamlMixin {
        @JsonIgnore
        abstract boolean isStatus();

        @JsonIgnore
        abstract boolean isLoaded();

        @JsonIgnore
        abstract boolean isObject();
    }

    private static abstract class DbColumnYamlMixin {
        @JsonIgnore
        abstract String getDefaultValue();

        @JsonIgnore
        abstract String getObjectName();

        @JsonIgnore
        abstract ObjectType getObjectType();

        @JsonIgnore
        abstract Integer getObjectId();

        @JsonIgnore
        abstract String getSchemaName();

        @JsonIgnore
        abstract List<?> getDependencies();

        @JsonIgnore
        abstract int getType();

        @JsonIgnore
        abstract String getTableName();

        @JsonIgnore
        abstract boolean isIdentity();

        @JsonIgnore
        abstract Object getSeedValue();

        @JsonIgnore
        abstract Object getIncrementValue();
    }

    private static abstract class DbTableIndexYamlMixin {
        @JsonIgnore
        abstract String getTableName();

        @JsonIgnore
        abstract ObjectType getObjectType();

        @JsonIgnore
        abstract Integer getObjectId();

        @JsonIgnore
        abstract String getSchemaName();

        @JsonIgnore
        abstract List<?> getDependencies();
    }

    private static abstract class DbConstraintYamlMixin {
        @JsonIgnore
        abstract ObjectType getObjectType();

        @JsonIgnore
        abstract Integer getObjectId();

        @JsonIgnore
        abstract String getSchemaName();

        @JsonIgnore
        abstract List<?> getDependencies();

        @JsonIgnore
        abstract String getType();
    }
}
