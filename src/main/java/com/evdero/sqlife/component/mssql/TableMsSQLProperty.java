/*
 * Builds the SQL Server table property page and turns the user's edits into SQL Server DDL that it
 * runs against the server. The constructor loads the FXML with this object as both root and
 * controller, and the loader then calls initialize. initialize wires cell factories for the
 * columns, constraints, indexes and partitions tables, and each edit commit writes the change into
 * the row's model and calls updateSql. The statement builders produce ALTER, EXEC and CREATE text
 * for each change, and loadData copies the loaded dbTable into the controls. saveTable runs the
 * SQL area script in the session and then commits, rolls back or reloads, while the shared
 * busyProperty locks editing for the whole save.
 */
package com.evdero.sqlife.component.mssql;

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
import com.evdero.sqlife.cell.TextFieldTreeTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * SQL Server表属性页
 */
@Slf4j
public class TableMsSQLProperty extends TableProperty {

    /**
     * Filled by loadData: tfDataSpace from the table's tablespace, tfTableType from its table type
     * and tfOwner from its schema name.
     */
    @FXML private TextField tfDataSpace;
    @FXML private TextField tfIndexSpace;
    @FXML private TextField tfTableType;
    @FXML private TextField tfOwner;

    @FXML
    protected Tab tabPartition;
    /**
     * Each row is a TreeItem wrapping a DbTable.Partition, so every cell value factory below
     * unwraps it with getValue() before reading fields.
     */
    @Getter
    @FXML
    protected TreeTableView<DbTable.Partition> tvPartitions;
    @FXML
    protected TreeTableColumn<DbTable.Partition, String> tcPartName;
    @FXML
    protected TreeTableColumn<DbTable.Partition, String> tcPartType;
    @FXML
    protected TreeTableColumn<DbTable.Partition, String> tcPartColumns;
    @FXML
    protected TreeTableColumn<DbTable.Partition, String> tcPartComposite;
    @FXML
    protected TreeTableColumn<DbTable.Partition, String> tcPartHighValue;
    @FXML
    protected TreeTableColumn<DbTable.Partition, Long> tcPartRowCount;

    /**
     * super runs first because loader.load() calls initialize, which reads database, its dialect
     * and dbTable through reloadData. If the FXML fails to load, the error is only logged, and the
     * injected controls stay null.
     */
    public TableMsSQLProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);

        // The resource path is resolved relative to this class's package, and the bundle supplies
        // the localized texts referenced from the FXML.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("table-mssql-property.fxml"), ResourceBundleHolder.bundle);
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

        // Editing is locked while busyProperty is true, which saveTable sets for the whole save.
        tvPartitions.editableProperty().bind(busyProperty.not());
        tcPartName.editableProperty().bind(busyProperty.not());

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(column -> {
            // Each cell gets its own editable combo box offering the dialect's type names, and the
            // cell can be edited only while the page is not busy.
            EditableComboBoxCell cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        // The SQL type is derived again from the chosen name, so typeName and type stay consistent
        // before the script is regenerated.
        tcColTypeName.setOnEditCommit(event -> {
            DbColumn column = event.getRowValue();
            String typeName = event.getNewValue();
            column.setTypeName(typeName);
            column.setType(database.getDialect().getSqlType(typeName));
            updateSql();
        });
        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // The callback gets a row index and returns a new property seeded from that column's
            // nullable flag. Ticking the box fires the listener, which writes the flag back and
            // regenerates the SQL at once, without any edit-commit event.
            CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(param -> {
                DbColumn c = tvColumns.getItems().get(param);
                SimpleBooleanProperty booleanProperty = new SimpleBooleanProperty(c.isNullable());
                booleanProperty.addListener((options, oldValue, newValue) -> {
                    c.setNullable(newValue);
                    updateSql();
                });
                return booleanProperty;
            });
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // Constraint types are stored as the map's values and shown as its keys. toString looks a
        // key up by value and gives "" when none matches, while fromString looks up by key and
        // gives null for an unknown label. For example, an entry mapping some label to "PK" shows
        // a stored "PK" as that label.
        StringConverter<String> consConverter = new StringConverter<>() {
            @Override
            public String toString(String item) {
                return consMap.entrySet().stream().filter(entry -> entry.getValue().equals(item))
                        .map(Map.Entry::getKey).findFirst().orElse("");
            }

            @Override
            public String fromString(String s) {
                return consMap.get(s);
            }
        };
        // The combo box offers every map value and shows each one through the converter above.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(consConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            DbTable.Constraint rowValue = event.getRowValue();
            rowValue.setType(event.getNewValue());
            updateSql();
        });
        tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Identity converter: index types are shown and stored exactly as the dialect lists them.
        StringConverter<String> indexConverter = new StringConverter<String>() {
            @Override
            public String toString(String s) {
                return s;
            }
            @Override
            public String fromString(String string) {
                return string;
            }
        };
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(indexConverter, database.getDialect().getIndexTypes()));
        tcIndexType.setOnEditCommit(event -> {
            DbTable.Index rowValue = event.getRowValue();
            rowValue.setType(event.getNewValue());
            updateSql();
        });

        // Only shortcut-key combinations are handled, meaning Ctrl on most platforms and Cmd on
        // macOS. Shortcut+V pastes, shortcut+C copies the selected cells, and everything else is
        // ignored.
        tvPartitions.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) {
                return;
            }

            ObservableList<TreeTablePosition<DbTable.Partition, ?>> positionList = tvPartitions.getSelectionModel().getSelectedCells();
            switch (event.getCode()) {
                case V -> {
                    String text = Clipboard.getSystemClipboard().getString();
                    // A clipboard with no text, or only whitespace, leaves every partition
                    // unchanged and produces no SQL update.
                    if (text == null || text.isBlank()) {
                        return;
                    }

                    // The same clipboard text goes into every selected cell. Only the name and
                    // high-value columns take it, and rows with an objectId, which are existing
                    // partitions, are skipped. The return exits only this lambda, so the loop
                    // still continues with the next cell.
                    positionList.forEach(position -> {
                        int row = position.getRow();
                        TreeTableColumn column = position.getTableColumn();
                        DbTable.Partition partition = tvPartitions.getTreeItem(row).getValue();
                        if (partition.getObjectId() != null) {
                            // 已存在的分区不能修改
                            return;
                        }
                        if (column == tcPartName) {
                            // 改名
                            partition.setName(text);
                        } else if (column == tcPartHighValue) {
                            // 改high value
                            partition.setHighValue(text);
                        }
                    });
                    // The value factories build detached properties, so cells do not see direct
                    // model changes until the table is refreshed.
                    tvPartitions.refresh();

                    updateSql();
                }
                case C -> copyToClipboardForTreeCell(positionList);
                default -> {
                }
            }
        });
        // Multiple selection with cell selection enabled lets one paste fill many cells and lets
        // copy gather exactly the chosen cells.
        tvPartitions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvPartitions.getSelectionModel().setCellSelectionEnabled(true);
        // A new property is made per call, giving a snapshot of the partition name, so a model
        // change only shows after a refresh.
        tcPartName.setCellValueFactory(features -> {
            DbTable.Partition partition = features.getValue().getValue();
            return new SimpleStringProperty(partition.getName());
        });
        tcPartType.setCellValueFactory(features -> {
            DbTable.Partition partition = features.getValue().getValue();
            return new SimpleStringProperty(partition.getType());
        });
        tcPartColumns.setCellValueFactory(features -> {
            DbTable.Partition partition = features.getValue().getValue();
            // Partition columns are joined with a bare comma, so the list a and b is shown as
            // "a,b".
            return new ReadOnlyStringWrapper(String.join(",", partition.getPartitionColumns()));
        });
        tcPartComposite.setCellValueFactory(features -> {
            DbTable.Partition partition = features.getValue().getValue();
            return new SimpleStringProperty(Boolean.toString(partition.isComposite()));
        });
        tcPartHighValue.setCellValueFactory(features -> {
            DbTable.Partition partition = features.getValue().getValue();
            return new SimpleStringProperty(partition.getHighValue());
        });
        // Editability is decided again whenever the cell's item changes. A partition with an
        // objectId is locked, and a cell with no item or no row item stays editable.
        tcPartHighValue.setCellFactory(column -> {
            final TextFieldTreeTableCell<DbTable.Partition, String> cell = TextFieldTreeTableCell.createStringEditCell();
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    cell.setEditable(true);
                } else {
                    // 已存在的分区，不能修改
                    DbTable.Partition partition = cell.getTableRow().getItem();
                    if (partition == null) {
                        cell.setEditable(true);
                    } else {
                        cell.setEditable(partition.getObjectId() == null);
                    }
                }
            });
            return cell;
        });
        // The committed high value is written into the partition, and the script is then
        // regenerated.
        tcPartHighValue.setOnEditCommit(event -> {
            DbTable.Partition partition = event.getRowValue().getValue();
            partition.setHighValue(event.getNewValue());
            updateSql();
        });
        tcPartRowCount.setCellValueFactory(features -> {
            DbTable.Partition partition = features.getValue().getValue();
            // asObject adapts the long property to the column's Long value type.
            return new SimpleLongProperty(partition.getRowCount()).asObject();
        });

        // Data is loaded last, after all cell factories and handlers are in place, so the first
        // fill already uses them.
        reloadData();
    }

    /**
     * For schema dbo, table t and a non-nullable int column c, the builder produces "ALTER TABLE
     * dbo.t ADD c int NOT NULL;". It ends with a semicolon so saveTable can split it from the
     * statements that follow.
     */
    @Override
    protected String getColumnAddStatement(DbColumn column) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(" ADD ")
                .append(column.getName()).append(" ").append(column.getTypeName()).append(" ")
                .append(column.isNullable() ? "NULL" : "NOT NULL");
        if (column.getValue() != null && !column.getValue().isBlank()) {
            sql.append(" ").append("DEFAULT").append(" ").append(column.getDefaultValue());
        }
        sql.append(";");
        return sql.toString();
    }

    /**
     * SQL Server's ALTER COLUMN cannot set a default, so the default becomes a separate statement
     * on a new line. With default 0 the output reads "ALTER TABLE dbo.t ALTER COLUMN c int NULL;",
     * then "ALTER TABLE dbo.t ADD DEFAULT 0 FOR c;".
     */
    @Override
    protected String getColumnAlterStatement(DbColumn column) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(" ALTER COLUMN ")
                .append(column.getName()).append(" ").append(column.getTypeName()).append(" ")
                .append(column.isNullable() ? "NULL" : "NOT NULL").append(";");

        if (column.getValue() != null && !column.getValue().isBlank()) {
            sql.append("\nALTER TABLE ").append(dbTable.getSchemaName()).append(".")
                    .append(dbTable.getName()).append(" ADD ")
                    .append("DEFAULT").append(" ").append(column.getDefaultValue()).append(" FOR").append(" ")
                    .append(column.getName()).append(";");
        }

        return sql.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn column) {
        StringBuilder sql = new StringBuilder();
        // A null or blank comment gives an empty string, so that column adds nothing to the
        // script.
        if (column.getComment() == null || column.getComment().isBlank()) {
            return sql.toString();
        }

        // The comment is stored as the MS_Description extended property at schema, table and
        // column level. Single quotes are doubled, so it's becomes it''s. A semicolon inside the
        // comment stays within quotes, which the split in saveTable respects.
        sql.append("EXEC sp_addextendedproperty ")
                .append("@name = N'MS_Description', ")
                .append("@value = N'").append(column.getComment().replace("'", "''")).append("', ")
                .append("@level0type = N'SCHEMA', @level0name = N'").append(dbTable.getSchemaName()).append("', ")
                .append("@level1type = N'TABLE', @level1name = N'").append(dbTable.getName()).append("', ")
                .append("@level2type = N'COLUMN', @level2name = N'").append(column.getName()).append("';");
        return sql.toString();
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(" ADD CONSTRAINT ")
                .append(constraint.getName()).append(" ");
        // Type codes match the constraint codes edited in tcConType. For example, type PK named
        // pk_t with condition id gives "ALTER TABLE dbo.t ADD CONSTRAINT pk_t PRIMARY KEY (id);".
        switch (constraint.getType()) {
            case "PK" -> sql.append("PRIMARY KEY (").append(constraint.getCondition()).append(");");
            case "CK" -> sql.append("CHECK (").append(constraint.getCondition()).append(");");
            case "UQ" -> sql.append("UNIQUE (").append(constraint.getCondition()).append(");");
            case "FK" -> sql.append("FOREIGN KEY (").append(constraint.getCondition()).append(") ")
                    .append("REFERENCES ").append(constraint.getRefSchema()).append(".")
                    .append(constraint.getRefTable()).append(" (").append(constraint.getRefColumns()).append(");");
            default -> {}
        }
        return sql.toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        StringBuilder sql = new StringBuilder();
        // Index columns are joined with a comma and a space, so a unique index ix on a and b gives
        // "CREATE UNIQUE INDEX ix ON dbo.t (a, b);".
        return sql.append("CREATE ").append(index.isUnique() ? "UNIQUE " : "")
                .append("INDEX ").append(index.getIndexName())
                .append(" ON ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" (").append(String.join(", ", index.getColumnNames())).append(");").toString();
    }

    @Override
    public String getPartitionAddStatement(TreeItem<DbTable.Partition> item) {
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void loadData() {
        // setAll replaces each table's contents rather than appending to them, so calling loadData
        // again after a save does not duplicate rows.
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());

        tfDataSpace.setText(dbTable.getTablespace());

        tfComment.setText(dbTable.getComment());

        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // Long.toString renders the row count as plain digits, with no grouping separators.
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        tfTableType.setText(dbTable.getTableType());
        tfOwner.setText(dbTable.getSchemaName());

        // The date pattern comes from the application preferences, and the last-analyzed time is
        // formatted with it only when the table has one.
        String datePattern = DesktopApp.prefs.getProperty("prefs.database.date-format");
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        if (dbTable.getLastAnalyzed() != null) {
            tfLastAnalyzed.setText(sdf.format(dbTable.getLastAnalyzed()));
        }

        // The pickers for index and constraint columns are rebuilt on every load from the table's
        // current column names, so their choices follow the columns that were loaded.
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
        String sqlText = sqlArea.getText();
        // A blank script runs nothing and never sets busyProperty.
        if (sqlText.isBlank()) {
            return;
        }

        // Busy is set before any statement runs and cleared in finally, so editing unlocks again
        // after success, failure or an exception.
        busyProperty.set(true);
        try {
            // Splitting skips a semicolon that sits inside a quoted literal, such as a comment or
            // default value, so such a statement reaches the server whole.
            String[] sqlStatements = sqlText.split(";(?=(?:[^']*'[^']*')*[^']*$)");
            // For the text A 'x;y'; B, the first semicolon is followed by one quote before the
            // end, an odd count, so the text is not split there. The second is followed by none,
            // so the result is "A 'x;y'" and " B".
            for (String sql : sqlStatements) {
                if (sql.isBlank()) {
                    continue;
                }

                SqlWrapper sqlWrapper = new SqlWrapper(sql);
                // Every statement runs in the same session, so the rollback below or the commit
                // after the loop applies to all of them together.
                Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
                // Any code other than 200 stops the loop and rolls back the statements before the
                // failing one, so no later commit applies them.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    DesktopApp.client.rollback(sessionId);
                    return;
                }
            }

            // Commit comes only after every statement has returned code 200. A failed commit is
            // reported, and the method returns without marking the page saved or reloading it.
            Result result = DesktopApp.client.commit(sessionId);
            if (result.getCode() != 200) {
                log.error("Failed to commit: {}", result.getMsg());
                fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                return;
            }

            // The event carries a DbObject describing the saved table, so listeners elsewhere can
            // update their view of it. The page is then marked saved and reloaded.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{dbObject}));
            savedProperty.set(true);

            reloadData();
        } finally {
            busyProperty.set(false);
        }
    }
}
