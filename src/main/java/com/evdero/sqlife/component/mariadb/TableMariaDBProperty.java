/*
 * Shows and edits a MariaDB table's properties in a JavaFX pane loaded from FXML, and turns edits
 * into DDL text. The constructor loads the layout, and the load calls initialize. initialize wires
 * cell factories and edit handlers on the inherited column, constraint and index tables, and on
 * the MariaDB-only virtual column, auto-increment spinner and partition tree, then calls
 * reloadData. Each edit writes into the shared dbTable model or a row object and calls updateSql,
 * while the statement builders here return MariaDB DDL for new or changed columns, constraints,
 * indexes and partitions. saveTable splits the SQL area into statements and runs them one by one
 * through the desktop client; on success it fires a saved event and reloads.
 */
package com.evdero.sqlife.component.mariadb;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable.Constraint;
import com.evdero.common.dto.DbTable.Index;
import com.evdero.common.dto.DbTable.Partition;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.cell.EditableComboBoxCell;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.cell.TextFieldTableCell;
import com.evdero.sqlife.cell.TextFieldTreeTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.menu.TablePartitionMenu;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Declares the MariaDB-only widgets injected by FXML; the column, constraint, index and trigger
 * tables and the SQL area it also uses come from TableProperty.
 */
@Slf4j
public class TableMariaDBProperty extends TableProperty {

    /**
     * Foreign key target cells in the constraint table; their values feed the references clause
     * built by getConstraintAddStatement.
     */
    @FXML
    protected TableColumn<Constraint, String> tcConRefSchema;
    @FXML
    protected TableColumn<Constraint, String> tcConRefTable;
    @FXML
    protected TableColumn<Constraint, String> tcConRefColumns;

    /**
     * Status fields filled by loadData; no handler in this class writes their text back to
     * dbTable.
     */
    @FXML
    private TextField tfEngine;
    @FXML
    private TextField tfRowFormat;
    @FXML
    private TextField tfAvgRowLength;
    @FXML
    private TextField tfDataLength;
    @FXML
    private TextField tfMaxDataLength;
    @FXML
    private TextField tfIndexLength;
    @FXML
    private TextField tfDataFree;
    /**
     * Next auto-increment value; its listener in initialize copies each change into dbTable and
     * rebuilds the SQL.
     */
    @FXML
    private Spinner<Long> tfAutoIncrement;
    @FXML
    private TextField tfCreateTime;
    @FXML
    private TextField tfUpdateTime;
    @FXML
    private TextField tfCheckTime;
    @FXML
    private TextField tfCollation;
    @FXML
    private TextField tfChecksum;
    @FXML
    private TextField tfCreateOptions;

    /**
     * Marks a column as generated; for such rows getColumnAddStatement emits an as (expression)
     * clause in place of type, nullability and default.
     */
    @FXML
    private TableColumn<DbColumn, Boolean> tcColVirtual;


    /**
     * Enabled by loadData only when the table has a non-blank partition type.
     */
    @FXML
    protected Tab tabPartition;

    /**
     * Tree with a root item named after the table, the partitions as its children and deeper items
     * as subpartitions; the getter exposes it to the partition menu.
     */
    @FXML
    @Getter
    protected TreeTableView<Partition> tvPartitions;

    @FXML
    protected TreeTableColumn<Partition, String> tcPartName;
    @FXML
    protected TreeTableColumn<Partition, String> tcPartType;
    @FXML
    protected TreeTableColumn<Partition, String> tcPartColumns;
    @FXML
    protected TreeTableColumn<Partition, String> tcPartComposite;
    @FXML
    protected TreeTableColumn<Partition, String> tcPartHighValue;
    @FXML
    protected TreeTableColumn<Partition, Long> tcPartRowCount;


    /**
     * Built as a field initializer, so it already exists when the constructor loads FXML and
     * initialize installs the row factory that shows it.
     */
    private final TablePartitionMenu partitionMenu = new TablePartitionMenu(this);

    /**
     * Loads the FXML with this object as both root and controller, so field injection and the call
     * to initialize both happen inside load. A load failure is only logged, and the pane is left
     * without its layout.
     */
    public TableMariaDBProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);

        var loader = new FXMLLoader(getClass().getResource("table-mariadb-property.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();

        // Binding editability to busyProperty locks editing while saveTable is running statements.
        tcColVirtual.editableProperty().bind(busyProperty.not());

        tfAutoIncrement.disableProperty().bind(busyProperty);
        tvPartitions.editableProperty().bind(busyProperty.not());

        tcPartName.editableProperty().bind(busyProperty.not());

        // Value factory with a floor of 1 and no ceiling, where a null value counts as 1. Example:
        // at 3, decrement(5) gives 1 rather than -2, and increment(2) from null gives 3.
        tfAutoIncrement.setValueFactory(new SpinnerValueFactory<>() {
            @Override
            public void decrement(int steps) {
                var value = getValue() != null ? getValue() : 1;
                if (value - steps >= 1) {
                    setValue(value - steps);
                } else {
                    setValue(1L);
                }
            }

            @Override
            public void increment(int steps) {
                var value = getValue() != null ? getValue() : 1;
                setValue(value + steps);
            }
        });
        // This listener also fires when loadData sets the spinner, so loading a table calls
        // updateSql as well.
        tfAutoIncrement.valueProperty().addListener((observable, oldValue, newValue) -> {
            dbTable.setAutoIncrement(newValue);
            updateSql();
        });

        // Each cell gets a fresh property seeded from its DbColumn. Toggling it writes the flag
        // back and refreshes tvColumns so the type and nullable cells are rebuilt and recheck
        // their visibility; it then rebuilds the SQL.
        tcColVirtual.setCellValueFactory(cellFeatures -> {
            var value = cellFeatures.getValue();
            var property = new SimpleBooleanProperty(value.isVirtual());
            property.addListener((observableValue, oldValue, newValue) -> {
                value.setVirtual(newValue);
                tvColumns.refresh();
                updateSql();
            });
            return property;
        });
        tcColVirtual.setCellFactory(CheckBoxTableCell.forTableColumn(
                idx -> tcColVirtual.getCellObservableValue(idx), false));

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(tableColumn -> {

            var cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());

            // Deferred with runLater so the check reads the row the cell holds by then. Virtual
            // columns get a hidden cell, and a null flag, as when the cell has no row yet, leaves
            // the cell as it is.
            Platform.runLater(() -> {
                var isVirtual = tcColVirtual.getCellData(cell.getIndex());
                if (isVirtual != null) {
                    cell.setVisible(!isVirtual);
                    cell.updateItem(cell.getItem(), false);
                }
            });
            return cell;
        });
        // One commit updates both the type name and the dialect's SQL type code, keeping them in
        // step.
        tcColTypeName.setOnEditCommit(event -> {
            var dbColumn = event.getRowValue();
            dbColumn.setTypeName(event.getNewValue());
            dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(tableColumn -> {
            // The callback builds a property for the row at idx each time it is asked, seeded from
            // that DbColumn; a change writes nullable back and rebuilds the SQL.
            var cell = new CheckBoxTableCell<DbColumn, Boolean>(idx -> {
                var dbColumn = tvColumns.getItems().get(idx);
                var property = new SimpleBooleanProperty(dbColumn.isNullable());
                property.addListener((observableValue, oldValue, newValue) -> {
                    dbColumn.setNullable(newValue);
                    updateSql();
                });
                return property;
            }, null);
            cell.editableProperty().bind(busyProperty.not());

            // Same deferred visibility check as the type column, so nullability is hidden for
            // virtual columns.
            Platform.runLater(() -> {
                var isVirtual = tcColVirtual.getCellData(cell.getIndex());
                if (isVirtual != null) {
                    cell.setVisible(!isVirtual);
                    cell.updateItem(cell.getItem(), false);
                }
            });
            return cell;
        });

        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Maps display labels (keys) to constraint type values; the combo holds the values, and
        // the converter shows their labels.
        var consMap = database.getDialect().getTableConstraintMap();
        // toString does a reverse lookup, taking the first key whose value matches, or "" when
        // none does; fromString is a plain key lookup and yields null for an unknown label.
        StringConverter<String> consTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String input) {
                return consMap.entrySet().stream()
                        .filter(e -> e.getValue().equals(input))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("");
            }

            @Override
            public String fromString(String value) {
                return consMap.get(value);
            }
        };
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(consTypeConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            var constraint = event.getRowValue();
            constraint.setType(event.getNewValue());
            updateSql();
        });

        // These three cells edit a foreign key's target; getConstraintAddStatement reads them only
        // for FOREIGN KEY rows.
        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(tableColumn -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit(event -> {
            var constraint = event.getRowValue();
            constraint.setRefSchema(event.getNewValue());
            updateSql();
        });

        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(tableColumn -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit(event -> {
            var constraint = event.getRowValue();
            constraint.setRefTable(event.getNewValue());
            updateSql();
        });

        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(tableColumn -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit(event -> {
            var constraint = event.getRowValue();
            constraint.setRefColumns(event.getNewValue());
            updateSql();
        });

        // Only value and commit handling are set here; the cell factory with engine-specific
        // choices is installed in loadData.
        tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        tcIndexType.setOnEditCommit(event -> {
            var index = event.getRowValue();
            index.setType(event.getNewValue());
            updateSql();
        });

        // Rows whose partition has no objectId get the new-row style class, which is removed once
        // the row shows a partition that has one.
        tvPartitions.setRowFactory(treeTableView -> {
            var row = new TreeTableRow<Partition>();

            row.itemProperty().addListener((observableValue, oldValue, newValue) -> {
                if (newValue != null) {
                    if (newValue.getObjectId() == null) {
                        row.getStyleClass().add("new-row");
                    } else {
                        row.getStyleClass().remove("new-row");
                    }
                } else {
                    row.setStyle("");
                }
            });
            // The context menu is tied to the clicked tree item; on an empty row it is hidden
            // instead.
            row.setOnContextMenuRequested(event -> {
                if (row.getItem() == null) {
                    partitionMenu.hide();
                } else {
                    partitionMenu.setCurrentItem(row.getTreeItem());
                    partitionMenu.show(row, event.getScreenX(), event.getScreenY());
                }
            });
            return row;
        });

        // Names stay editable only for partitions without an objectId and only while not busy. The
        // binding is redone on each item change because the control reuses cells across rows.
        tcPartName.setCellFactory(param -> {
            final var cell = TextFieldTreeTableCell.<Partition>createStringEditCell();
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                var row = cell.getTableRow();
                if (row == null || row.getItem() == null) {
                    return;
                }
                var property = new SimpleBooleanProperty();
                property.set(row.getItem().getObjectId() == null);
                cell.editableProperty().bind(property.and(busyProperty.not()));
            });
            return cell;
        });

        tcPartName.setOnEditCommit(event -> {
            var partition = event.getRowValue().getValue();
            partition.setName(event.getNewValue());
            updateSql();
        });

        // Shortcut+C copies the selected cells. Shortcut+V writes the clipboard text into each
        // selected name or high-value cell of a partition without an objectId, skipping other
        // columns and partitions that have one, then refreshes and rebuilds the SQL once.
        tvPartitions.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) {
                return;
            }
            var selectedCells = tvPartitions.getSelectionModel().getSelectedCells();
            switch (event.getCode()) {
                case C -> copyToClipboardForTreeCell(selectedCells);
                case V -> {
                    var clipboardString = Clipboard.getSystemClipboard().getString();
                    // A clipboard with no text, or only blank text, ends the paste with no change.
                    if (clipboardString == null || clipboardString.isBlank()) {
                        return;
                    }
                    selectedCells.forEach(cell -> {
                        var row = cell.getRow();
                        var column = cell.getTableColumn();
                        var partition = tvPartitions.getTreeItem(row).getValue();
                        if (partition.getObjectId() != null) {
                            return;
                        }
                        if (column == tcPartName) {
                            partition.setName(clipboardString);
                        } else if (column == tcPartHighValue) {
                            partition.setHighValue(clipboardString);
                        }
                    });
                    tvPartitions.refresh();
                    updateSql();
                }
            }
        });
        // Cell-level multi-selection lets copy and paste act on single columns across several
        // rows.
        tvPartitions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvPartitions.getSelectionModel().setCellSelectionEnabled(true);

        tcPartName.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            return new SimpleStringProperty(partition.getName());
        });

        tcPartType.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            return new SimpleStringProperty(partition.getType());
        });

        tcPartColumns.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            // Example: partition columns [a, b] show as a,b.
            return new ReadOnlyStringWrapper(String.join(",", partition.getPartitionColumns()));
        });

        tcPartComposite.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            // Shown as the text true or false.
            return new SimpleStringProperty(Boolean.toString(partition.isComposite()));
        });

        tcPartHighValue.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            return new SimpleStringProperty(partition.getHighValue());
        });
        // Unlike the name column, editability here is set directly and not bound to busyProperty.
        // Cells without an item or a row partition stay editable; other cells are editable only
        // when the partition has no objectId.
        tcPartHighValue.setCellFactory(param -> {
            final var cell = TextFieldTreeTableCell.<Partition>createStringEditCell();
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    cell.setEditable(true);
                    return;
                }
                var partition = cell.getTableRow().getItem();
                if (partition == null) {
                    cell.setEditable(true);
                    return;
                }
                cell.setEditable(partition.getObjectId() == null);
            });
            return cell;
        });
        tcPartHighValue.setOnEditCommit(event -> {
            var partition = event.getRowValue().getValue();
            partition.setHighValue(event.getNewValue());
            updateSql();
        });

        tcPartRowCount.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            // asObject adapts the long property to the column's Long type.
            return new SimpleLongProperty(partition.getRowCount()).asObject();
        });

        // Called last, so every factory and handler above is in place before data arrives.
        reloadData();
    }

    /**
     * Builds one statement that ends in a semicolon. Example: column c of type int, not nullable,
     * with no value and comment it's, on s.t gives alter table s.t add column c int not null
     * comment 'it''s';.
     */
    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        var sb = new StringBuilder();

        sb.append("alter table ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" add column ").append(dbColumn.getName()).append(" ");

        // A virtual column uses its default value as the generation expression and gets no type,
        // nullability or default clause; a comment is still appended.
        if (dbColumn.isVirtual()) {
            sb.append("as (").append(dbColumn.getDefaultValue()).append(") ");
        } else {
            sb.append(dbColumn.getTypeName()).append(" ")
                    .append(dbColumn.isNullable() ? "null" : "not null");

            if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
                sb.append(" default ").append(dbColumn.getDefaultValue());
            }
        }
        // The comment is wrapped in single quotes, with backslashes and single quotes escaped.
        if (StringUtils.isNotBlank(dbColumn.getComment())) {
            sb.append(" comment ").append("'").append(dbColumn.getComment().replace("\\", "\\\\").replace("'", "''")).append("'");
        }
        sb.append(";");
        return sb.toString();
    }

    /**
     * modify column restates the type and nullability in full, and identity columns add
     * auto_increment. The semicolon closes either the comment or the bare definition. Example:
     * nullable varchar(10) n with no value or comment gives alter table s.t modify column n
     * varchar(10) null;.
     */
    @Override
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        var sb = new StringBuilder();

        sb.append("alter table ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" modify column ").append(dbColumn.getName())
                .append(" ").append(dbColumn.getTypeName())
                .append(dbColumn.isNullable() ? " null" : " not null");
        if (dbColumn.isIdentity()) {
            sb.append(" auto_increment");
        }

        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sb.append(" default ").append(dbColumn.getDefaultValue());
        }

        if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
            sb.append(" comment ").append("'").append(dbColumn.getComment().replace("\\", "\\\\").replace("'", "''")).append("';");
        } else {
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when the column has no non-blank comment.
     */
    @Override
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        var sb = new StringBuilder();
        if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
            sb.append("comment on column ").append(dbTable.getSchemaName())
                    .append(".").append(dbTable.getName())
                    .append(".").append(dbColumn.getName())
                    .append(" is ")
                    .append("'").append(dbColumn.getComment().replace("\\", "\\\\").replace("'", "''")).append("';");
        }
        return sb.toString();
    }

    /**
     * The condition supplies the column list in parentheses, and for a foreign key the reference
     * schema, table and columns follow. Example: fk1 on a referencing s2.t2 (b) ends in add
     * constraint fk1 foreign key (a) references s2.t2 (b);. For an unlisted type, the type is
     * logged and only the alter table ... add constraint name prefix is returned.
     */
    @Override
    protected String getConstraintAddStatement(Constraint dbConstraint) {
        var sb = new StringBuilder();

        sb.append("alter table ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" add constraint ").append(dbConstraint.getName()).append(" ");

        switch (dbConstraint.getType()) {
            case "PRIMARY KEY":
                sb.append("primary key (").append(dbConstraint.getCondition()).append(");");
                break;
            case "CHECK":
                sb.append("check (").append(dbConstraint.getCondition()).append(");");
                break;
            case "UNIQUE":
                sb.append("unique (").append(dbConstraint.getCondition()).append(");");
                break;
            case "FOREIGN KEY":
                sb.append("foreign key (").append(dbConstraint.getCondition()).append(")")
                        .append(" references ")
                        .append(dbConstraint.getRefSchema()).append(".").append(dbConstraint.getRefTable())
                        .append(" (").append(dbConstraint.getRefColumns()).append(");");
                break;
            default:
                log.info("Unsupported constraint type: {}", dbConstraint.getType());
                break;
        }
        return sb.toString();
    }

    /**
     * BTREE adds no keyword, while any other type goes right after create. Example: FULLTEXT index
     * idx on columns a, b of s.t gives create FULLTEXT index idx on s.t (a, b);.
     */
    @Override
    protected String getIndexAddStatement(Index index) {
        var sb = new StringBuilder();
        sb.append("create");

        var indexType = index.getType();
        if (!"BTREE".equals(indexType)) {
            sb.append(" ").append(indexType);
        }

        sb.append(" index ").append(index.getIndexName()).append(" on ")
                .append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" (")
                .append(String.join(", ", index.getColumnNames()))
                .append(");");

        return sb.toString();
    }

    /**
     * Items with no parent, or whose parent is the root, are top-level partitions and are handed
     * to the dialect. Deeper items are subpartitions and get an empty string. A blank dialect
     * result is logged and still returned.
     */
    @Override
    public String getPartitionAddStatement(TreeItem<Partition> item) {
        if (item.getParent() == null || item.getParent().getParent() == null) {
            var sql = database.getDialect().getPartitionAddStatement(dbTable.getSchemaName(), dbTable.getName(), item.getValue());
            if (sql.isBlank()) {
                log.warn("Partition {} is not complete or supported, skipping", item.getValue());
            }
            return sql;
        }
        log.info("Unsupported MariaDB subpartition add statement: {}", item.getValue());
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    /**
     * Copies dbTable into the form: text fields, the column, constraint, index and trigger tables,
     * and the partition tree. Null times, collation and create options show as empty text.
     */
    @Override
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfEngine.setText(dbTable.getEngine());
        tfComment.setText(dbTable.getComment());
        // setAll fills the table with the model's own DbColumn objects, so cell edits change the
        // entries held by dbTable.
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();
        tfRowFormat.setText(dbTable.getRowFormat());
        tfIndexLength.setText(Long.toString(dbTable.getIndexLength()));
        tfDataLength.setText(Long.toString(dbTable.getDataLength()));
        tfAvgRowLength.setText(Long.toString(dbTable.getAvgRowLength()));
        tfMaxDataLength.setText(Long.toString(dbTable.getMaxDataLength()));
        tfDataFree.setText(Long.toString(dbTable.getDataFree()));
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        // Setting the spinner fires its listener, which writes the same value back into dbTable.
        tfAutoIncrement.getValueFactory().setValue(dbTable.getAutoIncrement());
        tfCreateTime.setText(dbTable.getCreateTime() != null ? dbTable.getCreateTime().toString() : "");
        tfUpdateTime.setText(dbTable.getUpdateTime() != null ? dbTable.getUpdateTime().toString() : "");
        tfCheckTime.setText(dbTable.getCheckTime() != null ? dbTable.getCheckTime().toString() : "");
        tfCollation.setText(dbTable.getCollation() != null ? dbTable.getCollation() : "");
        tfChecksum.setText(Long.toString(dbTable.getChecksum()));
        tfCreateOptions.setText(dbTable.getCreateOptions() != null ? dbTable.getCreateOptions() : "");
        // Last analyzed is formatted with the date pattern taken from the application preferences.
        var dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        var formatter = new SimpleDateFormat(dateFormat);
        if (dbTable.getLastAnalyzed() != null) {
            tfLastAnalyzed.setText(formatter.format(dbTable.getLastAnalyzed()));
        }

        // The index and constraint column pickers offer this table's column names, comma-joined in
        // the cell; they are rebuilt on each load because the names change with the table.
        var columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));

        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        StringConverter<String> indexTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String string) {
                return string;
            }

            @Override
            public String fromString(String string) {
                return string;
            }
        };
        String[] indexTypeChoices;

        // The index types offered depend on the storage engine, and an engine outside the four
        // listed gives an empty choice list. Because this is a switch on a String, the engine must
        // be non-null here.
        switch (dbTable.getEngine()) {
            case "InnoDB", "MyISAM" -> indexTypeChoices = new String[]{"BTREE", "FULLTEXT", "SPATIAL"};
            case "MEMORY" -> indexTypeChoices = new String[]{"HASH", "BTREE"};
            case "NDBCLUSTER" -> indexTypeChoices = new String[]{"HASH"};
            default -> indexTypeChoices = new String[0];
        }

        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(indexTypeConverter, indexTypeChoices));

        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();
        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();

        tfPartitionType.setText(dbTable.getPartitionType() != null ? dbTable.getPartitionType() : "");
        if (dbTable.getPartitionColumns() != null) {
            tfPartitionColumns.setText(String.join(", ", dbTable.getPartitionColumns()));
        }

        // The root is a synthetic Partition named after the table. It carries the table's
        // partition type and columns as child settings and the partition list as its
        // subpartitions; the real partitions become its children.
        if (dbTable.getPartitionType() != null && !dbTable.getPartitionType().isBlank()) {
            tabPartition.setDisable(false);

            var parent = new TreeItem<>(new Partition());
            parent.getValue().setName(dbTable.getName());
            parent.getValue().setChildPartitionType(dbTable.getPartitionType());
            parent.getValue().setChildPartitionColumns(dbTable.getPartitionColumns());
            parent.getValue().setSubPartitions(dbTable.getPartitions());

            var children = getTreeItemRecursive(dbTable.getPartitions());
            parent.getChildren().setAll(children);
            parent.setExpanded(true);

            tvPartitions.setRoot(parent);
            tvPartitions.refresh();
        }

    }

    /**
     * Nothing runs for blank SQL. busyProperty stays true for the whole run and is reset in
     * finally, including on early return or exception.
     */
    @Override
    protected void saveTable() {
        var sql = sqlArea.getText();
        if (sql.isBlank()) {
            return;
        }
        busyProperty.set(true);
        try {
            // Statements are split on each semicolon outside quotes and run one at a time, so a
            // semicolon inside a quoted comment or default text stays in its statement.
            var sqlArr = sql.split(";(?=(?:[^']*'[^']*')*[^']*$)");
            // Example: for x comment 'a;b'; y, the inner semicolon has one quote after it (an odd
            // count), so no split happens there; the outer one has none after it (even), so the
            // text splits into x comment 'a;b' and y.
            for (var query : sqlArr) {
                if (!query.isBlank()) {
                    var sqlWrapper = new SqlWrapper(query);
                    sqlWrapper.setSystem(true);

                    // Each piece is sent, marked as system, through the client on the calling
                    // thread. The first result code other than 200 is logged and reported as an
                    // error MessageEvent, and the method returns before the saved event and the
                    // reload.
                    var result = DesktopApp.client.execute(sessionId, sqlWrapper);
                    if (result.getCode().intValue() != 200) {
                        log.error("Failed to execute sql: {}", result.getMsg());
                        fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                        return;
                    }
                }
            }

            // The saved event carries a fresh DbObject describing this table: its id, schema,
            // name, type and comment.
            var dbObject = new DbObject();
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

    /**
     * Returns the drop statement for one constraint, ending in a semicolon and newline; a null
     * constraint or type gives an empty string. Primary keys are dropped without a name, and
     * unique constraints through drop index, so UNIQUE uk on s.t gives alter table s.t drop index
     * uk;.
     */
    private String getConstraintDropStatement(Constraint dbConstraint, String schemaName, String tableName) {
        if (dbConstraint == null || dbConstraint.getType() == null) {
            return "";
        }
        String statement;
        switch (dbConstraint.getType()) {
            case "PRIMARY KEY" -> statement = "alter table " + schemaName + "." + tableName + " drop primary key;\n";
            case "UNIQUE" ->
                    statement = "alter table " + schemaName + "." + tableName + " drop index " + dbConstraint.getName() + ";\n";
            case "FOREIGN KEY" ->
                    statement = "alter table " + schemaName + "." + tableName + " drop foreign key " + dbConstraint.getName() + ";\n";
            case "CHECK" ->
                    statement = "alter table " + schemaName + "." + tableName + " drop check " + dbConstraint.getName() + ";\n";

            default -> {
                log.info("Unsupported constraint type: {}", dbConstraint.getType());
                statement = "";
            }
        }
        return statement;
    }


}
