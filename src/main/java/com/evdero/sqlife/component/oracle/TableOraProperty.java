/*
 * Oracle table editor built as a JavaFX pane that loads its layout from FXML, with itself as both
 * root and controller. initialize() sets up the column, constraint, index and partition tables.
 * Each edit commit writes the new value into the DbTable DTOs and calls updateSql(). The
 * overridden statement builders turn those DTOs into Oracle DDL text. loadData() copies the loaded
 * dbTable into the fields and builds the partition tree, and saveTable() runs the SQL area's
 * statements one by one. The shared busyProperty switches editing off while a save runs.
 */
package com.evdero.sqlife.component.oracle;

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
import com.evdero.sqlife.cell.TextFieldTreeTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.menu.TablePartitionMenu;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableOraProperty extends TableProperty {
    /**
     * Referenced schema, table and columns of a foreign key; getConstraintAddStatement reads these
     * values only for type "R".
     */
    @FXML private TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML private TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML private TableColumn<DbTable.Constraint, String> tcConRefColumns;
    /**
     * Partition tree columns; each cell value factory reads the DbTable.Partition held by the
     * row's TreeItem.
     */
    @FXML private TreeTableColumn<DbTable.Partition, String> tcPartTablespace;
    @FXML private TreeTableColumn<DbTable.Partition, String> tcPartLogging;
    @FXML private TreeTableColumn<DbTable.Partition, Timestamp> tcPartLastAnalyzed;
    /**
     * Storage fields filled by loadData: extent counts as decimal text, and the logging and
     * backed-up flags as YES/NO.
     */
    @FXML private TextField tfTablespace;
    @FXML private TextField tfInitialExtent;
    @FXML private TextField tfMinExtents;
    @FXML private TextField tfLogging;
    @FXML private TextField tfBackedUp;
    @FXML private TextField tfNextExtent;
    @FXML private TextField tfMaxExtents;
    /**
     * Checkbox column for a column's virtual flag; setting it rewrites the column's type and
     * nullability in its listener.
     */
    @FXML private TableColumn<DbColumn, Boolean> tcColVirtual;
    /**
     * Shows the table's partition interval, or "N/A" when there is none.
     */
    @FXML private TextField tfInterval;
    /**
     * loadData enables this tab only when the table has a non-blank partition type.
     */
    @FXML protected Tab tabPartition;
    /**
     * The tree's root stands for the table itself; its children are top-level partitions and their
     * children are subpartitions, which depth checks below rely on.
     */
    @FXML @Getter protected TreeTableView<DbTable.Partition> tvPartitions;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartName;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartType;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartColumns;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartComposite;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartHighValue;
    @FXML protected TreeTableColumn<DbTable.Partition, Long> tcPartRowCount;

    /**
     * One context menu shared by all partition rows; the row handler calls setCurrentItem before
     * each show so the menu acts on the clicked row. As a field initializer, it is already set
     * when the FXML load in the constructor calls initialize().
     */
    private final TablePartitionMenu partitionMenu = new TablePartitionMenu(this);

    /**
     * super() runs first, so database and the table identifiers are set before the FXML load
     * triggers initialize(), which reads database.getDialect().
     */
    public TableOraProperty(Database database, String schemaName, String tableName, String sessionId) {
        super(schemaName, tableName, sessionId, database);
        // The FXML is resolved relative to this class's package, and the shared resource bundle
        // fills the layout's localized text.
        var fxmlLoader = new FXMLLoader(getClass().getResource("table-ora-property.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    @FXML
    public void initialize() {
        // Inherited setup runs first; any cell factory set below on an inherited column replaces
        // the earlier one, since the last setCellFactory call wins.
        super.initialize();
        // These bindings block editing while busyProperty is true, which saveTable sets during
        // execution.
        tcColVirtual.editableProperty().bind(busyProperty.not());
        this.tvPartitions.editableProperty().bind(busyProperty.not());
        this.tcPartName.editableProperty().bind(busyProperty.not());
        // A fresh property is built for each call and its listener writes back to the DbColumn.
        // Turning virtual on clears typeName, sets type 1111 (java.sql.Types.OTHER) and forces
        // nullable to false. The refresh then re-renders the type and nullable cells before the
        // SQL is regenerated.
        this.tcColVirtual.setCellValueFactory(features -> {
            var column = features.getValue();
            var prop = new SimpleBooleanProperty(column.isVirtual());
            prop.addListener((o, ov, nv) -> {
                column.setVirtual(nv);
                if (nv) {
                    column.setTypeName(null);
                    column.setType(1111);
                    column.setNullable(false);
                }
                tvColumns.refresh();
                updateSql();
            });
            return prop;
        });
        this.tcColVirtual.setCellFactory(column -> {
            // Passing the column's observable value as the callback makes a toggle go through the
            // listener above.
            CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(x -> tcColVirtual.getCellObservableValue(x), null);
            // Columns that already exist (non-null objectId) cannot be switched to or from
            // virtual; new rows and empty cells stay editable. The row index looks up the DbColumn
            // in tvColumns' items.
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    cell.setEditable(true);
                } else {
                    // if object id exists, this cell should be disabled.
                    cell.setEditable(tvColumns.getItems().get(cell.getTableRow().getIndex()).getObjectId() == null);
                }
            });
            return cell;
        });
        this.tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        // Type names come from the dialect. The disable check is deferred because a new cell has
        // no index yet; a virtual row gets a disabled type cell.
        this.tcColTypeName.setCellFactory(column -> {
            EditableComboBoxCell cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            Platform.runLater(() -> {
                Boolean cellData = tcColVirtual.getCellData(cell.getIndex());
                if (cellData != null) {
                    cell.setDisable(cellData);
                }
            });
            return cell;
        });
        // On commit both the display name and the numeric SQL type are updated, the latter mapped
        // by the dialect from the chosen name.
        this.tcColTypeName.setOnEditCommit(event -> {
            DbColumn rowValue = event.getRowValue();
            rowValue.setTypeName(event.getNewValue());
            rowValue.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });
        this.tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        this.tcColNullable.setCellFactory(column -> {
            // The callback builds a property from the DbColumn at the given index, so toggling the
            // box writes nullable straight into the DTO and regenerates SQL.
            CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(index -> {
                var dbColumn = this.tvColumns.getItems().get(index);
                var prop = new SimpleBooleanProperty(dbColumn.isNullable());
                prop.addListener((obs, ov, nv) -> {
                    dbColumn.setNullable(nv);
                    updateSql();
                });
                return prop;
            }, null);
            cell.editableProperty().bind(busyProperty.not());
            // Same deferred check as for the type cell: a virtual row's nullable box is disabled,
            // matching the nullable=false forced above.
            Platform.runLater(() -> {
                Boolean cellData = tcColVirtual.getCellData(cell.getIndex());
                if (cellData != null) {
                    cell.setDisable(cellData);
                }
            });
            return cell;
        });
        this.tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // The dialect map goes from a display label (key) to a stored constraint code (value). The
        // combo offers the codes, toString shows the first key whose value equals the code (""
        // when none matches), and fromString maps a label back to its code.
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        StringConverter<String> o = new StringConverter<>() {
            @Override
            public String toString(String object) {
                return consMap.entrySet().stream().filter(x -> x.getValue().equals(object)).map(Map.Entry::getKey).findFirst().orElse("");
            }

            @Override
            public String fromString(String string) {
                return consMap.get(string);
            }
        };
        // The options are the map's values, so the committed value is a code, which
        // getConstraintAddStatement switches on.
        this.tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(o, consMap.values().toArray(new String[]{})));
        this.tcConType.setOnEditCommit(event -> {
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });
        this.tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        this.tcConRefSchema.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        this.tcConRefSchema.setOnEditCommit(event -> {
            event.getRowValue().setRefSchema(event.getNewValue());
            updateSql();
        });
        this.tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        this.tcConRefTable.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        this.tcConRefTable.setOnEditCommit(event -> {
            event.getRowValue().setRefTable(event.getNewValue());
            updateSql();
        });
        this.tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        this.tcConRefColumns.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        this.tcConRefColumns.setOnEditCommit(event -> {
            event.getRowValue().setRefColumns(event.getNewValue());
            updateSql();
        });
        this.tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Identity converter: index types are shown and stored as the same string.
        StringConverter<String> o1 = new StringConverter<>() {
            @Override
            public String toString(String object) {
                return object;
            }

            @Override
            public String fromString(String string) {
                return string;
            }
        };
        // On commit the raw type string goes into the index; getIndexAddStatement treats "normal"
        // specially.
        this.tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(o1, database.getDialect().getIndexTypes()));
        this.tcIndexType.setOnEditCommit(event -> {
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });
        // Rows for partitions without an objectId, which exist only in the editor, get the
        // "new-row" style class. A reused row showing an existing partition has the class removed,
        // and an empty row only resets its inline style.
        this.tvPartitions.setRowFactory(param -> {
            TreeTableRow<DbTable.Partition> row = new TreeTableRow<>();
            row.itemProperty().addListener((observable, oldValue, newValue) -> {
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
            // support row context menu
            row.setOnContextMenuRequested(event -> {
                // Right-clicking an empty row hides the menu instead of showing it for nothing.
                if (row.getItem() == null) {
                    partitionMenu.hide();
                    return;
                }
                partitionMenu.setCurrentItem(row.getTreeItem());
                partitionMenu.show(row, event.getScreenX(), event.getScreenY());
            });
            return row;
        });
        // Name edits change the Partition DTO in place; the tree itself is not rebuilt.
        this.tcPartName.setCellFactory(param -> TextFieldTreeTableCell.createStringEditCell());
        this.tcPartName.setOnEditCommit(event -> {
            event.getRowValue().getValue().setName(event.getNewValue());
            updateSql();
        });
        this.tcPartTablespace.setCellValueFactory(param -> {
            //get partition entity
            var partition = param.getValue().getValue();
            return new SimpleStringProperty(partition.getTablespace());
        });
        this.tcPartTablespace.setCellFactory(param -> TextFieldTreeTableCell.createStringEditCell());
        this.tcPartTablespace.setOnEditCommit(event -> {
            event.getRowValue().getValue().setTablespace(event.getNewValue());
            updateSql();
        });
        this.tcPartLogging.setCellValueFactory(param -> {
            //get partition entity
            var partition = param.getValue().getValue();
            // The logging flag is shown as "YES" or "NO", matching the combo's two options below.
            return new SimpleStringProperty(partition.isLogging() ? "YES" : "NO");
        });
        // Converter that normalizes any text other than "YES" to "NO" in both directions, so only
        // two values can ever reach the commit handler.
        var o2 = new StringConverter<String>() {
            @Override
            public String toString(String object) {
                return "YES".equals(object) ? "YES" : "NO";
            }

            @Override
            public String fromString(String string) {
                return "YES".equals(string) ? "YES" : "NO";
            }
        };
        this.tcPartLogging.setCellFactory(ComboBoxTreeTableCell.forTreeTableColumn(o2, new String[]{"YES", "NO"}));
        this.tcPartLogging.setCellFactory(param -> {
            ComboBoxTreeTableCell<DbTable.Partition, String> cell = new ComboBoxTreeTableCell<>(o2, new String[]{"YES", "NO"});
            // Depth counts the TreeItem's ancestors: root is 0, a top-level partition 1, a
            // subpartition 2. For a subpartition the loop climbs to the partition, then to the
            // root, then to null, giving i=2, so the cell is enabled; a top-level partition gives
            // i=1 and is disabled.
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) return;
                TreeItem<DbTable.Partition> treeItem = cell.getTableRow().getTreeItem();
                int i = 0;
                var parent = treeItem.getParent();
                while (parent != null) {
                    i++;
                    parent = parent.getParent();
                }
                // only rows deeper than the top-level partitions may be edited
                var prop = new SimpleBooleanProperty();
                prop.set(i > 1);
                // Binding again on each item change replaces the previous binding, so a reused
                // cell follows its current row's depth together with busyProperty.
                cell.disableProperty().bind(prop.not().or(busyProperty));
            });
            return cell;
        });
        // The committed "YES"/"NO" text is converted back to the boolean logging flag.
        this.tcPartLogging.setOnEditCommit(event -> {
            event.getRowValue().getValue().setLogging("YES".equals(event.getNewValue()));
            updateSql();
        });
        this.tcPartLastAnalyzed.setCellValueFactory(param -> {
            //get partition entity
            var partition = param.getValue().getValue();
            return new SimpleObjectProperty<>(partition.getLastAnalyzed());
        });
        // Only shortcut-modified keys (Ctrl or Cmd) are handled. Ctrl+C copies the selected cells
        // with the inherited helper. Ctrl+V writes the same clipboard text into every selected
        // name or high-value cell of partitions without an objectId, skips other columns and
        // existing partitions, and does nothing on a null or blank clipboard.
        this.tvPartitions.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) return;
            var selectedCells = this.tvPartitions.getSelectionModel().getSelectedCells();
            switch (event.getCode()) {
                case C:
                    copyToClipboardForTreeCell(selectedCells);
                    break;
                case V:
                    String string = Clipboard.getSystemClipboard().getString();
                    if (string == null || string.isBlank()) break;
                    selectedCells.forEach(pos -> {
                        int row = pos.getRow();
                        TreeTableColumn<DbTable.Partition, ?> column = pos.getTableColumn();
                        DbTable.Partition item = this.tvPartitions.getTreeItem(row).getValue();
                        if (item.getObjectId() != null) return;
                        if (column == this.tcPartName) {
                            item.setName(string);
                        } else if (column == this.tcPartHighValue) {
                            item.setHighValue(string);
                        }
                    });
                    // Paste changes the DTOs outside any cell property, so the tree must be
                    // refreshed to show the new values.
                    this.tvPartitions.refresh();
                    updateSql();
                    break;
            }
        });
        // Multiple selection of individual cells is what lets the copy and paste handlers act on
        // several cells at once.
        this.tvPartitions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        this.tvPartitions.getSelectionModel().setCellSelectionEnabled(true);
        this.tcPartName.setCellValueFactory(param -> {
            DbTable.Partition value = param.getValue().getValue();
            return new SimpleStringProperty(value.getName());
        });
        this.tcPartType.setCellValueFactory(param -> {
            DbTable.Partition value = param.getValue().getValue();
            return new SimpleStringProperty(value.getType());
        });
        this.tcPartColumns.setCellValueFactory(param -> {
            DbTable.Partition value = param.getValue().getValue();
            // Partition columns are joined with "," into a read-only value; this column has no
            // edit handler.
            return new ReadOnlyStringWrapper(String.join(",", value.getPartitionColumns()));
        });
        this.tcPartComposite.setCellValueFactory(param -> {
            DbTable.Partition value = param.getValue().getValue();
            // Composite is shown as the text "true" or "false".
            return new SimpleStringProperty(Boolean.toString(value.isComposite()));
        });
        this.tcPartHighValue.setCellValueFactory(param -> {
            DbTable.Partition value = param.getValue().getValue();
            return new SimpleStringProperty(value.getHighValue());
        });
        // High values are editable only for partitions without an objectId; an empty cell, or one
        // with no row item yet, stays editable.
        this.tcPartHighValue.setCellFactory(param -> {
            TextFieldTreeTableCell<DbTable.Partition, String> cell = TextFieldTreeTableCell.createStringEditCell();
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    cell.setEditable(true);
                    return;
                }
                DbTable.Partition item = cell.getTableRow().getItem();
                if (item == null) {
                    cell.setEditable(true);
                } else {
                    // if object id exists, this cell should be disabled.
                    cell.setEditable(item.getObjectId() == null);
                }
            });
            return cell;
        });
        this.tcPartHighValue.setOnEditCommit(event -> {
            event.getRowValue().getValue().setHighValue(event.getNewValue());
            updateSql();
        });
        this.tcPartRowCount.setCellValueFactory(param -> {
            DbTable.Partition value = param.getValue().getValue();
            // asObject() adapts the primitive long property to the column's Long type.
            return new SimpleLongProperty(value.getRowCount()).asObject();
        });
        // Data is loaded last, after every cell factory and handler is in place.
        this.reloadData();
    }

    @Override
    protected String getColumnAddStatement(DbColumn column) {
        // For schema HR, table EMP and a non-virtual column NOTE of type varchar2(10) with value
        // 'x', nullable, and comment it's, the result is "alter table HR.EMP add NOTE varchar2(10)
        // default 'x' null;" followed by a newline and "comment on column HR.EMP.NOTE is
        // 'it''s';".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" add ").append(column.getName()).append(" ");
        // For a virtual column, getValue() is the generated expression: the output is "add NAME as
        // (expr) ;" with no type, default or null clause.
        if (column.isVirtual()) {
            stringBuilder.append("as (").append(column.getValue()).append(") ");
        } else {
            stringBuilder.append(column.getTypeName());
            // Appends getValue() as the default, as the modify statement does. The default clause
            // appears only when the value is non-blank, so an empty value drops the default.
            if (column.getValue() != null && !column.getValue().isBlank()) {
                stringBuilder.append(" default ").append(column.getValue());
            }
            stringBuilder.append(column.isNullable() ? " null" : " not null");
        }
        stringBuilder.append(";");
        if (column.getComment() != null && !column.getComment().isBlank()) {
            // Comment text is placed between single quotes, with each single quote doubled.
            stringBuilder.append("\ncomment on column ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(".").append(column.getName()).append(" is '").append(column.getComment().replace("'", "''")).append("';");
        }
        return stringBuilder.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn column) {
        // Same shape as the add statement with "modify": a non-virtual column C of type NUMBER
        // with no value and nullable false gives "alter table S.T modify C NUMBER not null;". A
        // non-blank comment adds a second "comment on column" line the same way.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" modify ").append(column.getName()).append(" ");
        if (column.isVirtual()) {
            stringBuilder.append("as (").append(column.getValue()).append(") ");
        } else {
            stringBuilder.append(column.getTypeName());
            if (column.getValue() != null && !column.getValue().isBlank()) {
                stringBuilder.append(" default ").append(column.getValue());
            }
            stringBuilder.append(column.isNullable() ? " null" : " not null");
        }
        stringBuilder.append(";");
        if (column.getComment() != null && !column.getComment().isBlank()) {
            stringBuilder.append("\ncomment on column ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(".").append(column.getName()).append(" is '").append(column.getComment().replace("'", "''")).append("';");
        }
        return stringBuilder.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn column) {
        // Returns an empty string when the comment is null or blank, so no comment statement is
        // produced.
        StringBuilder stringBuilder = new StringBuilder();
        if (column.getComment() != null && !column.getComment().isBlank()) {
            stringBuilder.append("comment on column ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(".").append(column.getName());
            stringBuilder.append(" is '").append(column.getComment().replace("'", "''")).append("';");
        }
        return stringBuilder.toString();
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint cons) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName());
        stringBuilder.append(" add constraint ").append(cons.getName()).append(" ");
        // The code selects the clause and getCondition() fills its parentheses. For example, R
        // with name FK1, condition DEPT_ID, refSchema HR, refTable DEPT and refColumns ID gives
        // "alter table HR.EMP add constraint FK1 foreign key (DEPT_ID) references HR.DEPT (ID);".
        // Any other code is logged and returns just the "add constraint NAME " prefix.
        switch (cons.getType()) {
            case "P":
                stringBuilder.append("primary key (").append(cons.getCondition()).append(");");
                break;
            case "C":
                stringBuilder.append("check (").append(cons.getCondition()).append(");");
                break;
            case "U":
                stringBuilder.append("unique (").append(cons.getCondition()).append(");");
                break;
            case "R":
                stringBuilder.append("foreign key (").append(cons.getCondition()).append(")");
                stringBuilder.append(" references ").append(cons.getRefSchema()).append(".");
                stringBuilder.append(cons.getRefTable()).append(" (").append(cons.getRefColumns()).append(");");
                break;
            default:
                log.info("Unsupported constraint type: {}", cons.getType());
        }
        return stringBuilder.toString();
    }
    @Override
    protected String getIndexAddStatement(DbTable.Index i) {
        StringBuilder stringBuilder = new StringBuilder();
        var t = "normal".equals(i.getType()) ? "" : i.getType();
        stringBuilder.append("create ").append(t).append(" index ").append(i.getSchemaName()).append(".").append(i.getIndexName());
        stringBuilder.append(" on ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName());
        stringBuilder.append(" (").append(String.join(", ", i.getColumnNames())).append(");");
        return stringBuilder.toString();
    }

    @Override
    public String getPartitionAddStatement(TreeItem<DbTable.Partition> item) {
        // parentName is set only when the item's parent has a parent of its own, i.e. the item is
        // a subpartition. A top-level partition's parent is the root, whose parent is null, so
        // parentName stays null.
        var parentName = (String) null;
        if (item.getParent() != null && item.getParent().getParent() != null && item.getParent().getValue() != null) {
            parentName = item.getParent().getValue().getName();
        }
        var sql = database.getDialect().getPartitionAddStatement(dbTable.getSchemaName(), dbTable.getName(), item.getValue(), parentName);
        // A blank result from the dialect is only logged; the blank string is still returned to
        // the caller.
        if (sql.isBlank()) {
            log.warn("Partition {} is not complete or supported, skipping", item.getValue());
        }
        return sql;
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void loadData() {
        // Every field is overwritten from dbTable; integers and the row count are shown as decimal
        // text and flags as YES/NO.
        this.tfSchema.setText(dbTable.getSchemaName());
        this.tfName.setText(dbTable.getName());
        this.tfTablespace.setText(dbTable.getTablespace());
        this.tfComment.setText(dbTable.getComment());
        this.tvColumns.getItems().setAll(dbTable.getColumns());
        this.tvColumns.refresh();
        this.tfInitialExtent.setText(Integer.toString(dbTable.getInitialExtent()));
        this.tfNextExtent.setText(Integer.toString(dbTable.getNextExtent()));
        this.tfLogging.setText(dbTable.isLogging() ? "YES" : "NO");
        this.tfBackedUp.setText(dbTable.isBackedUp() ? "YES" : "NO");
        this.tfMinExtents.setText(Integer.toString(dbTable.getMinExtents()));
        this.tfMaxExtents.setText(Integer.toString(dbTable.getMaxExtents()));
        this.tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        // The date pattern is read from user preferences on each load; when lastAnalyzed is null
        // the field keeps its previous text.
        var t = DesktopApp.prefs.getProperty("prefs.database.date-format");
        var sdf = new SimpleDateFormat(t);
        if (dbTable.getLastAnalyzed() != null) this.tfLastAnalyzed.setText(sdf.format(dbTable.getLastAnalyzed()));
        // The current column names become the choices for index and constraint column cells, so
        // these factories are rebuilt on each load.
        String[] ids = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        this.tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, ids));
        this.tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, ids));
        this.tvCons.getItems().setAll(dbTable.getConstraints());
        this.tvCons.refresh();
        this.tvIndices.getItems().setAll(dbTable.getIndices());
        this.tvIndices.refresh();
        this.tvTriggers.getItems().setAll(dbTable.getTriggers());
        this.tvTriggers.refresh();
        // A null partition type is shown as an empty string; the columns field is set only when
        // partition columns exist.
        this.tfPartitionType.setText(dbTable.getPartitionType() != null ? dbTable.getPartitionType() : "");
        if (dbTable.getPartitionColumns() != null) {
            this.tfPartitionColumns.setText(String.join(", ", dbTable.getPartitionColumns()));
        }
        if (dbTable.getInterval() == null || dbTable.getInterval().isBlank()) {
            this.tfInterval.setText("N/A");
        } else {
            this.tfInterval.setText(dbTable.getInterval());
        }
        if (dbTable.getPartitionType() != null && !dbTable.getPartitionType().isBlank()) {
            this.tabPartition.setDisable(false);
            // The root TreeItem is a synthetic partition standing for the table. It carries the
            // table's name, partition type and columns as its child settings, and the table's
            // logging and tablespace. Its children come from getTreeItemRecursive over dbTable's
            // partitions.
            TreeItem<DbTable.Partition> rootItem = new TreeItem<>(new DbTable.Partition());
            rootItem.getValue().setName(dbTable.getName());
            rootItem.getValue().setChildPartitionType(dbTable.getPartitionType());
            rootItem.getValue().setChildPartitionColumns(dbTable.getPartitionColumns());
            rootItem.getValue().setSubPartitions(dbTable.getPartitions());
            rootItem.getValue().setLogging(dbTable.isLogging());
            rootItem.getValue().setTablespace(dbTable.getTablespace());
            List<TreeItem<DbTable.Partition>> children = getTreeItemRecursive(dbTable.getPartitions());
            rootItem.getChildren().setAll(children);
            rootItem.setExpanded(true);
            this.tvPartitions.setRoot(rootItem);
            this.tvPartitions.refresh();
        }
    }

    @Override
    protected void saveTable() {
        String string = this.sqlArea.getText();
        // Blank SQL returns before busyProperty is touched, so nothing is executed and no event is
        // fired.
        if (string.isBlank()) return;
        // busyProperty stays true for the whole run, disabling the bound editors, and the finally
        // block clears it even on an early return or an exception.
        busyProperty.set(true);
        try {
            // Splits the editor text on each ';' outside quotes and runs each non-blank piece as its
            // own statement, in order. A ';' inside a literal (for example a column comment
            // containing ';') stays in its statement.
            // Execution stops at the first result whose code is not 200: earlier statements have
            // already run, the table is not reported as saved, and no reload happens.
            for (String sqlLine : string.split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
                if (sqlLine.isBlank()) continue;
                var sql = new SqlWrapper(sqlLine);
                // Each call returns its Result before the loop continues, so statements run
                // strictly in order, and code 200 counts as success.
                Result result = DesktopApp.client.execute(sessionId, sql);
                if (result.getCode() == 200) continue;
                log.error("Failed to execute sql: {}", result.getMsg());
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                return;
            }
            // After every statement succeeds, a TABLE_SAVED event carries a DbObject built from
            // dbTable's id, schema, name and comment. The saved flag is set, and reloadData() runs
            // while busyProperty is still true.
            var dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());
            this.fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{dbObject}));
            savedProperty.set(true);
            this.reloadData();
        } finally {
            busyProperty.set(false);
        }
    }
}
