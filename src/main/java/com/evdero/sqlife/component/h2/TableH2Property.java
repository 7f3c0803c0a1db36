/*
 * Provides the H2 version of the table property editor: it loads its own FXML layout, wires the
 * column, constraint and index table columns to dialect-supplied choices, and turns edits into H2
 * ALTER, COMMENT and CREATE INDEX text. Each committed cell edit writes the new value into the row
 * object and then calls updateSql, so the SQL area is rebuilt from the statement builders
 * overridden here. The busyProperty inherited from TableProperty is shared state: while it is true
 * the editable cells are locked. saveTable runs the SQL area's text in the session, commits,
 * announces the saved table, and reloads the view through loadData.
 */
package com.evdero.sqlife.component.h2;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.cell.EditableComboBoxCell;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.cell.TextFieldTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableH2Property extends TableProperty {

    /**
     * Injected by the FXMLLoader from the layout; these three hold a constraint's referenced
     * schema, table and columns, which only the FOREIGN KEY branch of getConstraintAddStatement
     * reads.
     */
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    public TableH2Property(Database database, String sessionId, String schemaName, String tableName) {
        // The superclass stores the session, names and database first, because initialize, which
        // FXMLLoader invokes during load, reads database.
        super(sessionId, schemaName, tableName, database);

        // Using this object as both root and controller fills the @FXML fields on this instance;
        // if loading fails the error is only logged and the component stays without its layout.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("table-h2-property.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    @Override
    public void initialize() {
        super.initialize();

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        // Each cell gets the dialect's type names as combo choices, and it is editable only while
        // busyProperty is false.
        tcColTypeName.setCellFactory(col -> {
            EditableComboBoxCell cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit(evt -> {
            DbColumn column = evt.getRowValue();
            String typeName = evt.getNewValue();
            column.setTypeName(typeName);
            // Type name and SQL type are updated together from the dialect, so the column object
            // stays consistent before the SQL is regenerated.
            column.setType(database.getDialect().getSqlType(typeName));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(col -> {
            CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<DbColumn, Boolean>(new Callback<Integer, ObservableValue<Boolean>>() {
                @Override
                public ObservableValue<Boolean> call(Integer index) {
                    DbColumn column = tvColumns.getItems().get(index);
                    SimpleBooleanProperty property = new SimpleBooleanProperty(column.isNullable());
                    property.addListener((obs, oldValue, newValue) -> {
                        column.setNullable(newValue);
                        updateSql();
                    });
                    return property;
                }
            }, null);
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });

        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // The dialect map is used in both directions: a stored type V is shown as the first key
        // whose value equals V, or as an empty string if none does, and a chosen key K is stored
        // as map.get(K).
        StringConverter<String> constraintTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String t) {
                return consMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(t))
                        .map(entry -> entry.getKey())
                        .findFirst().orElse("");
            }

            @Override
            public String fromString(String s) {
                return consMap.get(s);
            }
        };
        // The combo offers the map's values, and the converter turns each value into its key for
        // display.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(constraintTypeConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(evt -> {
            evt.getRowValue().setType(evt.getNewValue());
            updateSql();
        });

        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(col -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit(evt -> {
            evt.getRowValue().setRefSchema(evt.getNewValue());
            updateSql();
        });

        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(col -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit(evt -> {
            evt.getRowValue().setRefTable(evt.getNewValue());
            updateSql();
        });

        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(col -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit(evt -> {
            evt.getRowValue().setRefColumns(evt.getNewValue());
            updateSql();
        });

        tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Index types are shown and stored exactly as the dialect returns them.
        StringConverter<String> indexTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String t) {
                return t;
            }

            @Override
            public String fromString(String s) {
                return s;
            }
        };
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(indexTypeConverter, database.getDialect().getIndexTypes()));
        tcIndexType.setOnEditCommit(evt -> {
            evt.getRowValue().setType(evt.getNewValue());
            updateSql();
        });

        // Every cell factory and commit handler is in place before rows are reloaded.
        reloadData();
    }

    @Override
    protected String getColumnAddStatement(DbColumn column) {
        StringBuilder builder = new StringBuilder();
        // The column type follows the name; when nullable is false the clause NOT NULL is
        // appended, otherwise an empty string is.
        builder.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" ADD COLUMN ").append(column.getName()).append(" ").append(column.getTypeName()).append(" ")
                .append(column.isNullable() ? "" : "NOT NULL");
        if (column.getValue() != null && !column.getValue().isBlank()) {
            builder.append(" DEFAULT ").append(column.getDefaultValue());
        }
        builder.append(";");
        // Single quotes in the comment are doubled so the text stays one SQL literal, so it's
        // becomes 'it''s'.
        if (column.getComment() != null && !column.getComment().isBlank()) {
            builder.append("\n")
                    .append("COMMENT ON COLUMN ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(".").append(column.getName())
                    .append(" IS '").append(column.getComment().replace("'", "''")).append("';");
        }
        return builder.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn column) {
        StringBuilder builder = new StringBuilder();
        // Each part ends with a semicolon and sits on its own line, so saveTable can later split
        // the text back into separate statements.
        builder.append("ALTER TABLE ")
                .append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" ALTER COLUMN ").append(column.getName()).append(" SET DATA TYPE ").append(column.getTypeName()).append(";");
        builder.append("\n")
                .append("ALTER TABLE ")
                .append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" ALTER COLUMN ").append(column.getName()).append(" SET DEFAULT ").append(column.getDefaultValue()).append(";");
        // One of SET NOT NULL or DROP NOT NULL is always emitted, so the column ends up with the
        // nullability shown in the grid.
        if (!column.isNullable()) {
            builder.append("\n")
                    .append("ALTER TABLE ")
                    .append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" ALTER COLUMN ").append(column.getName()).append(" SET NOT NULL;");
        } else {
            builder.append("\n")
                    .append("ALTER TABLE ")
                    .append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" ALTER COLUMN ").append(column.getName()).append(" DROP NOT NULL;");
        }
        if (column.getComment() != null && !column.getComment().isBlank()) {
            builder.append("\n")
                    .append("COMMENT ON COLUMN ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(".").append(column.getName())
                    .append(" IS '").append(column.getComment().replace("'", "''")).append("';");
        }
        return builder.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn column) {
        StringBuilder builder = new StringBuilder();
        // An empty builder is returned when there is no comment text, so nothing is added for that
        // column.
        if (column.getComment() != null && !column.getComment().isBlank()) {
            builder.append("COMMENT ON COLUMN ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(".").append(column.getName())
                    .append(" IS '").append(column.getComment().replace("'", "''")).append("';");
        }
        return builder.toString();
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ")
                .append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" ADD CONSTRAINT ").append(constraint.getName()).append(" ");
        // The type is matched against exact upper-case strings; condition holds the column list or
        // the check expression. Example: name fk1, condition a, reference s.t (b) gives ALTER
        // TABLE sch.tbl ADD CONSTRAINT fk1 FOREIGN KEY (a) REFERENCES s.t (b);
        switch (constraint.getType()) {
            case "PRIMARY KEY":
                builder.append("PRIMARY KEY (").append(constraint.getCondition()).append(");");
                break;
            case "CHECK":
                builder.append("CHECK (").append(constraint.getCondition()).append(");");
                break;
            case "UNIQUE":
                builder.append("UNIQUE (").append(constraint.getCondition()).append(");");
                break;
            case "FOREIGN KEY":
                builder.append("FOREIGN KEY (").append(constraint.getCondition()).append(")")
                        .append(" REFERENCES ")
                        .append(constraint.getRefSchema())
                        .append(".")
                        .append(constraint.getRefTable())
                        .append(" (").append(constraint.getRefColumns()).append(");");
                break;
        }
        return builder.toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        // Column names are joined with a comma and space, so columns a and b give (a, b).
        return "CREATE INDEX " + index.getIndexName()
                + " ON "
                + dbTable.getSchemaName() + "." + dbTable.getName()
                + " (" + String.join(", ", index.getColumnNames())
                + ");";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());

        // setAll replaces rows instead of appending, so reloading does not duplicate them; refresh
        // redraws cells bound to the same objects.
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        tfNumRows.setText(Long.toString(dbTable.getRowCount()));

        // The date pattern comes from the app preferences; the field is left untouched when no
        // analyze time is known.
        DateFormat dateFormat = new SimpleDateFormat(DesktopApp.prefs.getProperty("prefs.database.date-format"));
        if (dbTable.getLastAnalyzed() != null) {
            tfLastAnalyzed.setText(dateFormat.format(dbTable.getLastAnalyzed()));
        }

        // The choice lists for index and constraint columns are built from the columns loaded now,
        // so they follow the table after each reload.
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));

        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();

        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();
    }

    @Override
    protected void saveTable() {
        String sqlString = sqlArea.getText();
        // An empty SQL area returns before busyProperty is set, so nothing is sent and no commit
        // runs.
        if (sqlString.isBlank()) {
            return;
        }
        // Setting busy locks the editable cells during the save; the finally block clears it on
        // every exit, including the early returns.
        this.busyProperty.set(true);
        try {
            // Run each statement separately, skipping blank ones and comment lines, then commit once.
            // A semicolon inside a quoted literal does not split the statement.
            String[] sqls = sqlString.split(";(?=(?:[^']*'[^']*')*[^']*$)");
            // The lookahead splits only where an even number of quotes follow to the end of the
            // text: in IS 'a;b'; the inner semicolon is followed by one quote and is kept, while
            // the last is followed by none and splits. A piece whose trimmed text starts with --
            // is skipped whole.
            for (String sql : sqls) {
                if (sql.isBlank() || sql.trim().startsWith("--")) {
                    continue;
                }
                SqlWrapper sqlWrapper = new SqlWrapper(sql);
                Result result = DesktopApp.client.execute(this.sessionId, sqlWrapper);
                // A failure stops the loop before commit, so statements that already ran in this
                // session are rolled back, and the rest are never sent.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    DesktopApp.client.rollback(this.sessionId);
                    return;
                }
            }
            Result result = DesktopApp.client.commit(this.sessionId);
            if (result.getCode() != 200) {
                log.error("Failed to commit: {}", result.getMsg());
                fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                return;
            }

            // The event carries only the identity, type and comment of the table, so listeners can
            // update their copy without a new query.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(this.dbTable.getObjectId());
            dbObject.setSchemaName(this.dbTable.getSchemaName());
            dbObject.setObjectName(this.dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(this.dbTable.getComment());
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{dbObject}));
            savedProperty.set(true);

            // Reloading after the commit shows the table as stored rather than as it was edited.
            reloadData();
        } finally {
            this.busyProperty.set(false);
        }
    }
}
