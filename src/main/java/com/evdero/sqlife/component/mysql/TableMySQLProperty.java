/*
 * MySQL-specific table property editor that loads its own FXML layout with itself as root and
 * controller. It adds MySQL cell wiring, storage statistics fields, an auto-increment spinner and
 * a partition tree to the editable tables it inherits. loadData copies the current DbTable into
 * every field and table. Each edit writes straight into that DbTable and calls updateSql. The
 * overridden statement methods turn edited columns, constraints, indexes and partitions into MySQL
 * DDL text. saveTable runs the SQL area's statements one at a time through the desktop client,
 * then announces the save and reloads. The inherited busyProperty locks every editor while a save
 * runs.
 */
package com.evdero.sqlife.component.mysql;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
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
import javafx.collections.ObservableList;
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
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableMySQLProperty extends TableProperty {
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefColumns;
    @FXML
    protected TextField tfEngine;
    @FXML
    protected TextField tfRowFormat;
    @FXML
    protected TextField tfAvgRowLength;
    @FXML
    protected TextField tfDataLength;
    @FXML
    protected TextField tfMaxDataLength;
    @FXML
    protected TextField tfIndexLength;
    @FXML
    protected TextField tfDataFree;
    @FXML
    protected Spinner<Long> tfAutoIncrement;
    @FXML
    protected TextField tfCreateTime;
    @FXML
    protected TextField tfUpdateTime;
    @FXML
    protected TextField tfCheckTime;
    @FXML
    protected TextField tfCollation;
    @FXML
    protected TextField tfChecksum;
    @FXML
    protected TextField tfCreateOptions;
    @FXML
    protected TableColumn<DbColumn, Boolean> tcColVirtual;
    @FXML
    protected Tab tabPartition;
    /**
     * Lombok generates a public getter for this tree, so code outside the class can reach the
     * partition rows.
     */
    @FXML
    @Getter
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
     * Context menu shared by all partition rows; it is built with this view, and before each show
     * it is given the row's tree item.
     */
    private final TablePartitionMenu partitionMenu = new TablePartitionMenu(this);

    /**
     * The arguments reach the base constructor in a different order (session, db, table, database)
     * than this constructor takes them.
     */
    public TableMySQLProperty(Database database, String sessionId, String dbName, String tableName) {
        super(sessionId, dbName, tableName, database);

        // The layout is resolved relative to this class's package and localized with the shared
        // resource bundle.
        var mysqlLoader = new FXMLLoader(this.getClass().getResource("table-mysql-property.fxml"),
                ResourceBundleHolder.bundle);
        // Setting this object as both root and controller makes the FXML fill this node and inject
        // the @FXML fields below, after which the loader invokes initialize.
        mysqlLoader.setRoot(this);
        mysqlLoader.setController(this);
        try {
            mysqlLoader.load();
        } catch (IOException e) {
            // A load failure is only logged; the constructor still returns, leaving injected
            // fields unset.
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Runs after FXML injection. It must call the base setup first, then install the MySQL cell
     * factories and handlers, and only then load data, because loadData depends on the cell wiring
     * being in place.
     */
    @Override
    @FXML
    public void initialize() {
        super.initialize();

        // Binding editability to the negated busy flag freezes the virtual column, spinner and
        // partition names while a save is running.
        tcColVirtual.editableProperty().bind(busyProperty.not());
        tfAutoIncrement.disableProperty().bind(busyProperty);
        tvPartitions.editableProperty().bind(busyProperty.not());
        tcPartName.editableProperty().bind(busyProperty.not());

        // Auto-increment value never goes below 1
        tfAutoIncrement.setValueFactory(new SpinnerValueFactory<>() {
            @Override
            public void decrement(int i) {
                // A null spinner value counts as 1. For example, from 3 a decrement by 5 gives
                // 3-5=-2, which is below 1, so the value is set to 1.
                var value = getValue() != null ? getValue() : 1;
                if (value - i >= 1) {
                    setValue(value - i);
                } else {
                    setValue(1L);
                }
            }

            @Override
            public void increment(int i) {
                // Increment has no upper bound, and a null value again starts from 1, so one step
                // from null gives 2.
                var value = getValue() != null ? getValue() : 1;
                setValue(value + i);
            }
        });
        // Any value change, including the one set by loadData when it differs, is copied into the
        // table model and regenerates the SQL preview.
        tfAutoIncrement.valueProperty().addListener((observable, oldValue, newValue) -> {
            dbTable.setAutoIncrement(newValue);
            updateSql();
        });

        // A fresh property wraps each row's current virtual flag. Toggling it writes the flag
        // back, refreshes the column table so the type and nullable cells re-check their
        // visibility, and rebuilds the SQL.
        tcColVirtual.setCellValueFactory(column -> {
            var entity = column.getValue();
            var observable = new SimpleBooleanProperty(entity.isVirtual());
            observable.addListener((observable1, oldValue, newValue) -> {
                entity.setVirtual(newValue);
                tvColumns.refresh();
                updateSql();
            });
            return observable;
        });
        // The checkbox reads the same observable through getCellObservableValue; false hides the
        // checkbox label.
        tcColVirtual.setCellFactory(CheckBoxTableCell.forTableColumn(index -> tcColVirtual.getCellObservableValue(index), false));

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(column -> {
            // The combo offers the dialect's type names and stays editable except while busy.
            var cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            // The virtual flag of the row is read whenever the cell index changes, since cells are
            // reused across rows. Virtual columns hide the type editor because their type
            // comes from the generated expression.
            cell.indexProperty().addListener((obs, oldIndex, newIndex) -> {
                var virtual = tcColVirtual.getCellData(newIndex.intValue());
                if (virtual != null) {
                    cell.setVisible(!virtual);
                    cell.updateItem(cell.getItem(), false);
                }
            });
            return cell;
        });
        // Both the type name and the dialect's SQL type code are updated, so the two stay
        // consistent after an edit.
        tcColTypeName.setOnEditCommit(event -> {
            var column = event.getRowValue();
            column.setTypeName(event.getNewValue());
            column.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // The checkbox gets its state by row index from the column table's items; its listener
            // writes nullability back to that DbColumn and rebuilds the SQL.
            var cell = new CheckBoxTableCell<DbColumn, Boolean>(index -> {
                var entity = tvColumns.getItems().get(index);
                var observable = new SimpleBooleanProperty(entity.isNullable());
                observable.addListener((observable1, oldValue, newValue) -> {
                    entity.setNullable(newValue);
                    updateSql();
                });
                return observable;
            }, null);
            cell.editableProperty().bind(busyProperty.not());
            // Nullability likewise is hidden for virtual rows; the lookup is repeated whenever the
            // cell index changes.
            cell.indexProperty().addListener((obs, oldIndex, newIndex) -> {
                var virtual = tcColVirtual.getCellData(newIndex.intValue());
                if (virtual != null) {
                    cell.setVisible(!virtual);
                    cell.updateItem(cell.getItem(), false);
                }
            });
            return cell;
        });

        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // The dialect map goes from display label (key) to stored constraint type (value).
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // The converter shows a stored type as its label. It does a reverse search by value and
        // yields an empty string when nothing matches. Going back, it looks the label up, so an
        // unknown label converts to null.
        var converter = new StringConverter<String>() {
                @Override
                public String toString(String object) {
                    return consMap.entrySet().stream()
                            .filter(entry -> entry.getValue().equals(object))
                            .map(Map.Entry::getKey).findFirst().orElse("");
                }

                @Override
                public String fromString(String string) {
                    return consMap.get(string);
                }
            };
        // The combo choices are the map's stored values, each rendered through the converter.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(converter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });

        // The three reference columns are free-text cells that write straight into the constraint
        // and rebuild the SQL; the foreign-key statement reads them.
        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit(event -> {
            event.getRowValue().setRefSchema(event.getNewValue());
            updateSql();
        });
        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit(event -> {
            event.getRowValue().setRefTable(event.getNewValue());
            updateSql();
        });
        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit(event -> {
            event.getRowValue().setRefColumns(event.getNewValue());
            updateSql();
        });

        // The index type editor's choices depend on the table engine, so its cell factory is set
        // in loadData rather than here.
        tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        tcIndexType.setOnEditCommit(event -> {
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });

        // Rows are reused, so the new-row style class is added or removed each time the row
        // receives another partition.
        tvPartitions.setRowFactory(view -> {
            TreeTableRow<DbTable.Partition> row = new TreeTableRow<>();
            // Partitions without an object id are not yet saved
            row.itemProperty().addListener((observable1, oldValue, newValue) -> {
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
            // Right-clicking an empty row hides the menu. Otherwise the menu is pointed at this
            // row's tree item and opened at the mouse position.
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

        // Names can be edited only for partitions with no object id, and never while busy. The
        // binding is rebuilt whenever the cell gets a new item, because cells move between rows.
        tcPartName.setCellFactory(column -> {
            var cell = TextFieldTreeTableCell.<DbTable.Partition>createStringEditCell();
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                TreeTableRow<DbTable.Partition> tableRow = cell.getTableRow();
                if (tableRow != null && tableRow.getItem() != null) {
                    var observable1 = new SimpleBooleanProperty();
                    // This property holds a snapshot taken when the item changes; it is not
                    // recomputed if the object id changes later.
                    observable1.set(tableRow.getItem().getObjectId() == null);
                    cell.editableProperty().bind(observable1.and(busyProperty.not()));
                }
            });
            return  cell;
        });
        // The commit writes through the TreeItem's value, the Partition itself, since the cell's
        // own property is a copy.
        tcPartName.setOnEditCommit(event -> {
            event.getRowValue().getValue().setName(event.getNewValue());
            updateSql();
        });

        // Only shortcut key combinations are handled; plain keys fall through to the tree's
        // default handling.
        tvPartitions.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) {
                return;
            }

            // Cell selection and multiple mode, enabled below, make this list hold individual
            // cells rather than whole rows.
            ObservableList<TreeTablePosition<DbTable.Partition, ?>> selectedCells = tvPartitions.getSelectionModel().getSelectedCells();
            switch (event.getCode()) {
                // The copy uses the inherited tree-cell clipboard helper on the selected cells.
                case C -> copyToClipboardForTreeCell(selectedCells);
                case V -> {
                    // An empty or blank clipboard ends the paste with no change and no SQL update.
                    final String str = Clipboard.getSystemClipboard().getString();
                    if (str == null || str.isBlank()) {
                        return;
                    }
                    // The same clipboard text is pasted into every selected cell. Cells in saved
                    // partitions, and cells outside the name and high-value columns, are left
                    // unchanged.
                    selectedCells.forEach(cell -> {
                        int rowIndex = cell.getRow();
                        TreeTableColumn<DbTable.Partition, ?> treeTableColumn = cell.getTableColumn();
                        var target = tvPartitions.getTreeItem(rowIndex).getValue();
                        if (target.getObjectId() != null) {
                            return;
                        }
                        if (treeTableColumn == tcPartName) {
                            target.setName(str);
                        } else if (treeTableColumn == tcPartHighValue) {
                            target.setHighValue(str);
                        }
                    });
                    tvPartitions.refresh();
                    updateSql();
                }
            }
        });
        // Multiple cell selection is what lets one paste fill several partition cells at once.
        tvPartitions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvPartitions.getSelectionModel().setCellSelectionEnabled(true);

        // Each call builds a new property from the partition's current fields. Edits therefore go
        // through the commit handlers, and refresh() is what shows changes made directly on the
        // model.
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
            // Partition columns are shown comma-joined with no space, for example a list of year
            // and month becomes "year,month".
            return new ReadOnlyStringWrapper(String.join(",", partition.getPartitionColumns()));
        });
        tcPartComposite.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            // The composite flag is shown as the text "true" or "false".
            return new SimpleStringProperty(Boolean.toString(partition.isComposite()));
        });
        tcPartHighValue.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            return new SimpleStringProperty(partition.getHighValue());
        });

        // High values are editable only on unsaved partitions. A cell with no item, or whose row
        // has no partition yet, is left editable.
        tcPartHighValue.setCellFactory(column -> {
            var cell = TextFieldTreeTableCell.<DbTable.Partition>createStringEditCell();
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    cell.setEditable(true);
                } else {
                    var partition = cell.getTableRow().getItem();
                    if (partition == null) {
                        cell.setEditable(true);
                    } else {
                        cell.setEditable(partition.getObjectId() == null);
                    }
                }
            });
            return cell;
        });
        tcPartHighValue.setOnEditCommit(event -> {
            event.getRowValue().getValue().setHighValue(event.getNewValue());
            updateSql();
        });

        // The long row count is boxed through asObject to match the column's Long type.
        tcPartRowCount.setCellValueFactory(param -> {
            var partition = param.getValue().getValue();
            return new SimpleLongProperty(partition.getRowCount()).asObject();
        });

        // The first load happens last, after every factory and handler is installed.
        reloadData();
    }

    /**
     * Builds one ALTER TABLE ... ADD COLUMN statement. For example, id, int, not nullable, with
     * the comment user's id, gives: alter table s.t add column id int not null comment 'user''s
     * id';
     */
    @Override
    protected String getColumnAddStatement(DbColumn column) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" add column ").append(column.getName()).append(" ");

        // A virtual column is emitted as a generated column whose expression is the column's
        // default value; type and nullability are not written.
        if (column.isVirtual()) {
            sql.append("as (").append(column.getDefaultValue()).append(") ");
        } else {
            sql.append(column.getTypeName()).append(" ").append(column.isNullable() ? "null" : "not null");
            // The default clause is added only when the column's value is non-blank, and the
            // clause's text is taken from the default value.
            if (column.getValue() != null && !column.getValue().isBlank()) {
                sql.append(" default ").append(column.getDefaultValue());
            }
        }
        if (StringUtils.isNotBlank(column.getComment())) {
            // Backslashes are doubled and single quotes doubled, so the comment stays inside one
            // quoted literal; for example it's becomes 'it''s'.
            sql.append(" comment '").append(column.getComment().replace("\\", "\\\\").replace("'", "''")).append("'");
        }
        sql.append(";");
        return sql.toString();
    }

    /**
     * MODIFY COLUMN restates the whole definition: type, nullability, auto_increment for identity
     * columns, default and comment. Any part left out would not survive the modify.
     */
    @Override
    protected String getColumnAlterStatement(DbColumn column) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" modify column ").append(column.getName()).append(" ").append(column.getTypeName())
                .append(column.isNullable() ? " null" : " not null");
        if (column.isIdentity()) {
            sql.append(" auto_increment");
        }
        if (column.getValue() != null && !column.getValue().isBlank()) {
            sql.append(" default ").append(column.getDefaultValue());
        }
        // Both branches end the statement with a semicolon; only one of them adds the quoted
        // comment.
        if (column.getComment() != null && !column.getComment().isBlank()) {
            sql.append(" comment '").append(column.getComment().replace("\\", "\\\\").replace("'", "''")).append("';");
        } else {
            sql.append(";");
        }
        return sql.toString();
    }

    /**
     * Returns an empty string when the comment is null or blank, so callers can append the result
     * without checking.
     */
    @Override
    protected String getColumnCommentStatement(DbColumn column) {
        StringBuilder sql = new StringBuilder();
        if (column.getComment() != null && !column.getComment().isBlank()) {
            sql.append("comment on column ").append(dbTable.getSchemaName()).append(".")
                    .append(dbTable.getName()).append(".").append(column.getName())
                    .append(" is '").append(column.getComment().replace("\\", "\\\\").replace("'", "''")).append("';");
        }
        return sql.toString();
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        StringBuilder builder = new StringBuilder();
        builder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" add constraint ").append(constraint.getName()).append(" ");
        // The constraint's condition holds the column list in parentheses. For example, foreign
        // key fk1 on uid referencing s2.users (id) gives: alter table s.t add constraint fk1
        // foreign key (uid) references s2.users (id);
        switch (constraint.getType()) {
            case "PRIMARY KEY" -> builder.append("primary key (").append(constraint.getCondition()).append(");");
            case "UNIQUE" -> builder.append("unique (").append(constraint.getCondition()).append(");");
            case "CHECK" -> builder.append("check (").append(constraint.getCondition()).append(");");
            case "FOREIGN KEY" -> builder.append("foreign key (").append(constraint.getCondition()).append(")")
                    .append(" references ").append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                    .append(" (").append(constraint.getRefColumns()).append(");");
            // Any other type only logs, and the returned text stops after the constraint name.
            default -> log.info("Unsupported constraint type: {}", constraint.getType());
        }
        return builder.toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        var builder = new StringBuilder();
        builder.append("create");
        String type = index.getType();
        // BTREE is left out as the plain index form; any other type is placed before "index". For
        // example, FULLTEXT on a and b gives: create FULLTEXT index idx on s.t (a, b);
        if (!"BTREE".equals(type)) {
            builder.append(" ").append(type);
        }
        builder.append(" index ").append(index.getIndexName()).append(" on ")
                .append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" (").append(String.join(", ", index.getColumnNames())).append(");");
        return builder.toString();
    }

    @Override
    public String getPartitionAddStatement(TreeItem<DbTable.Partition> item) {
        // The root is a synthetic table node and its children are partitions, so an item that has
        // a grandparent is a subpartition. For those an empty statement is returned.
        if (item.getParent() != null && item.getParent().getParent() != null) {
            log.info("Unsupported MySQL subpartition add statement: {}", item.getValue());
            return "";
        }

        // The dialect builds the statement. A blank result is logged but still returned, so the
        // caller receives an empty string.
        String sql = database.getDialect().getPartitionAddStatement(dbTable.getSchemaName(),
                dbTable.getName(), item.getValue());
        if (sql.isBlank()) {
            log.warn("Partition {} is not complete or supported, skipping", item.getValue());
        }
        return sql;
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    /**
     * Copies the current DbTable into the form: storage statistics, columns, constraints, indexes,
     * triggers and the partition tree. It also rebuilds the editors whose choices depend on this
     * table.
     */
    @Override
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfEngine.setText(dbTable.getEngine());
        tfComment.setText(dbTable.getComment());

        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        tfRowFormat.setText(dbTable.getRowFormat());
        // Numeric statistics are written with Long.toString, with no grouping or units.
        tfIndexLength.setText(Long.toString(dbTable.getIndexLength()));
        tfDataLength.setText(Long.toString(dbTable.getDataLength()));
        tfAvgRowLength.setText(Long.toString(dbTable.getAvgRowLength()));
        tfMaxDataLength.setText(Long.toString(dbTable.getMaxDataLength()));
        tfDataFree.setText(Long.toString(dbTable.getDataFree()));
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        // Setting the value through the factory fires the spinner listener when the value changes,
        // which also regenerates the SQL.
        tfAutoIncrement.getValueFactory().setValue(dbTable.getAutoIncrement());
        tfCreateTime.setText(dbTable.getCreateTime() != null ? dbTable.getCreateTime().toString() : "");
        tfUpdateTime.setText(dbTable.getUpdateTime() != null ? dbTable.getUpdateTime().toString() : "");
        tfCheckTime.setText(dbTable.getCheckTime() != null ? dbTable.getCheckTime().toString() : "");
        // Null timestamps, collation and create options show as empty text rather than "null".
        tfCollation.setText(dbTable.getCollation() != null ? dbTable.getCollation() : "");

        tfChecksum.setText(Long.toString(dbTable.getChecksum()));
        tfCreateOptions.setText(dbTable.getCreateOptions() != null ? dbTable.getCreateOptions() : "");

        // The date pattern from preferences is used only for the last-analyzed field. When that
        // date is null, the field keeps whatever text it had.
        String dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        if (dbTable.getLastAnalyzed() != null) {
            tfLastAnalyzed.setText(format.format(dbTable.getLastAnalyzed()));
        }

        // Index and constraint column pickers are offered the current table's column names, so
        // they are rebuilt on every load.
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));

        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        var converter = new StringConverter<String>() {
            @Override
            public String toString(String object) {
                return object;
            }

            @Override
            public String fromString(String string) {
                return string;
            }
        };
        // Index type choices follow the storage engine: InnoDB and MyISAM get three, MEMORY two,
        // NDBCLUSTER one. Any other engine gets an empty list, so no type can be picked.
        String[] indexTypeItems = switch (dbTable.getEngine()) {
            case "InnoDB", "MyISAM" -> new String[]{"BTREE", "FULLTEXT", "SPATIAL"};
            case "MEMORY" -> new String[]{"HASH", "BTREE"};
            case "NDBCLUSTER" -> new String[]{"HASH"};
            default -> new String[0];
        };
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(converter, indexTypeItems));

        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();

        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();

        // The partition columns field is left untouched when the table has no partition column
        // list.
        tfPartitionType.setText(dbTable.getPartitionType() != null ? dbTable.getPartitionType() : "");
        if (dbTable.getPartitionColumns() != null) {
            tfPartitionColumns.setText(String.join(", ", dbTable.getPartitionColumns()));
        }

        // The partition tab is enabled and filled only for partitioned tables; otherwise the tab
        // and tree are not touched here.
        if (dbTable.getPartitionType() != null && !dbTable.getPartitionType().isBlank()) {
            tabPartition.setDisable(false);
            // A synthetic root carries the table name and the table-level partition type, columns
            // and list. Real partitions, built recursively by the base helper, hang under it.
            var root = new TreeItem<>(new DbTable.Partition());
            root.getValue().setName(dbTable.getName());
            root.getValue().setChildPartitionType(dbTable.getPartitionType());
            root.getValue().setChildPartitionColumns(dbTable.getPartitionColumns());
            root.getValue().setSubPartitions(dbTable.getPartitions());
            var partitions = getTreeItemRecursive(dbTable.getPartitions());
            root.getChildren().setAll(partitions);
            root.setExpanded(true);
            tvPartitions.setRoot(root);
            tvPartitions.refresh();
        }
    }

    /**
     * Does nothing when the SQL area is blank. Otherwise the editors are locked until the finally
     * block releases the busy flag, even on a failed statement or an exception.
     */
    @Override
    protected void saveTable() {
        String statements = sqlArea.getText();
        if (statements.isBlank()) {
            return;
        }

        busyProperty.set(true);
        try {
            // The script is split on each semicolon outside quotes, so a semicolon inside a comment
            // or default literal stays in its statement; blank pieces between or after statements
            // are skipped.
            for (String sql : statements.split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
                if (sql.isBlank()) {
                    continue;
                }
                // Each statement is sent on this editor's session, wrapped and marked as a system
                // statement.
                SqlWrapper body = new SqlWrapper(sql);
                body.setSystem(true);
                Result result = DesktopApp.client.execute(sessionId, body);
                // The first result whose code is not 200 stops the loop and reports its message.
                // Statements that already ran are not undone here, and no save event is fired.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }

            // After every statement succeeds, a DbObject carrying the table's id, schema, name,
            // type and comment is fired as TABLE_SAVED, the saved flag is set, and the form
            // reloads from the database.
            DbObject o = new DbObject();
            o.setObjectId(dbTable.getObjectId());
            o.setSchemaName(dbTable.getSchemaName());
            o.setObjectName(dbTable.getName());
            o.setObjectType(ObjectType.TABLE);
            o.setComment(dbTable.getComment());
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{o}));
            savedProperty.set(true);
            reloadData();
        } finally {
            busyProperty.set(false);
        }
    }

    /**
     * Builds the DDL that drops one constraint, ending in a newline. A null constraint or null
     * type yields an empty string.
     */
    private String getConstraintDropStatement(DbTable.Constraint constraint, String schemaName, String tableName) {
        if (constraint == null || constraint.getType() == null) {
            return "";
        }
        String sql = switch (constraint.getType()) {
            // A primary key is dropped without its name, since a table has at most one.
            case "PRIMARY KEY" -> "alter table " + schemaName + "." + tableName
                    + " drop primary key;\n";
            case "FOREIGN KEY" -> "alter table " + schemaName + "." + tableName
                    + " drop foreign key " + constraint.getName() + ";\n";
            // A unique constraint is dropped through the index that carries its name.
            case "UNIQUE" -> "alter table " + schemaName + "." + tableName
                    + " drop index " + constraint.getName() + ";\n";
            case "CHECK" -> "alter table " + schemaName + "." + tableName
                    + " drop check " + constraint.getName() + ";\n";
            // Unknown constraint types are logged and produce an empty string.
            default -> { log.info("Unsupported constraint type: {}", constraint.getType()); yield ""; }
        };
        return sql;
    }
}
