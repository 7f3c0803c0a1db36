/*
 * Edits a table definition in a JavaFX form loaded from FXML and turns the edits into PostgreSQL
 * DDL text. The constructor loads the FXML with this object as root and controller, which injects
 * the fields and runs initialize. initialize wires cell factories and edit-commit handlers that
 * write each edit into a DbColumn, Constraint, Index or Partition and then call updateSql, and it
 * ends by calling reloadData. loadData copies dbTable into the fields and tables, and the
 * statement builders render single rows against dbTable's schema and name, comparing column types
 * with originalDbTable. saveTable runs the text in sqlArea statement by statement in the session
 * and then commits, with busyProperty locking editing while it runs.
 */
package com.evdero.sqlife.component.pg;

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
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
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
public class TablePgProperty extends TableProperty {

    /**
     * Read-only check box bound to DbColumn.isInherited; it has no commit handler, so nothing is
     * written back from it.
     */
    @FXML protected TableColumn<DbColumn, Boolean> tcColInherit;

    /**
     * The three reference columns feed the references clause that getConstraintAddStatement builds
     * for constraint types r and f.
     */
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    /**
     * Lists dbTable.getChildren(); loadData enables tabInherits only when that list is non-empty.
     */
    @FXML protected TableView<DbTable> tvInherits;
    @FXML protected TableColumn<DbTable, String> tcInheritSchemaName;
    @FXML protected TableColumn<DbTable, String> tcInheritTableName;
    @FXML protected TableColumn<DbTable, String> tcInheritComment;
    @FXML protected Tab tabInherits;

    /**
     * These four fields are filled by loadData from dbTable: tablespace, page count, table type
     * and parent name.
     */
    @FXML private TextField tfTablespace;
    @FXML private TextField tfNumPages;
    @FXML private TextField tfTableType;
    @FXML private TextField tfParentTable;

    /**
     * loadData enables this tab only when dbTable has a non-blank partition type.
     */
    @FXML protected Tab tabPartition;
    @FXML @Getter protected TreeTableView<DbTable.Partition> tvPartitions;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartName;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartType;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartColumns;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartComposite;
    @FXML protected TreeTableColumn<DbTable.Partition, String> tcPartHighValue;
    /**
     * Row counts are boxed with asObject so the column can hold Long values.
     */
    @FXML protected TreeTableColumn<DbTable.Partition, Long> tcPartRowCount;

    /**
     * A single menu is shared by every partition row; each right-click sets its current tree item
     * before showing it.
     */
    private final TablePartitionMenu partitionMenu = new TablePartitionMenu(this);

    public TablePgProperty(Database database, String currentSchemaName
        , String tableName, String sessionId) {
        // The base constructor runs before the FXML load, so database and the other base fields
        // are already set when initialize runs.
        super(currentSchemaName, tableName, sessionId, database);
        FXMLLoader fXMLLoader = new FXMLLoader(getClass()
            .getResource("table-pg-property.fxml"), ResourceBundleHolder.bundle);
        // Root and controller are both this object, so the FXML builds into this node and its
        // fx:id entries are injected into the @FXML fields here.
        fXMLLoader.setRoot(this);
        fXMLLoader.setController(this);

        try {
            // Loading injects the fields and then invokes initialize, so every setup in initialize
            // happens inside this call.
            fXMLLoader.load();
        } catch (IOException e) {
            // A load failure is only logged; the constructor still returns, and the @FXML fields
            // then stay null.
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    @Override
    public void initialize() {

        // The base setup runs first, so the cell factories set below on the shared columns replace
        // any the base class set on them.
        super.initialize();

        // While busyProperty is true, as it is during saveTable, the partition tree and its name
        // column refuse edits.
        tvPartitions.editableProperty().bind(busyProperty.not());
        tcPartName.editableProperty().bind(busyProperty.not());

        /* columns */
        tcColInherit.setCellValueFactory(features -> {
            DbColumn value = features.getValue();
            // A read-only wrapper is used because this column never edits the flag.
            return new ReadOnlyBooleanWrapper(value.isInherited());
        });
        tcColInherit.setCellFactory(CheckBoxTableCell.forTableColumn(tcColInherit));

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(column -> {
            // Each cell gets its own combo box of the dialect's type names, and it locks while
            // busy like the other editable cells.
            EditableComboBoxCell cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit(event -> {
            DbColumn rowValue = event.getRowValue();
            String newValue = event.getNewValue();
            rowValue.setTypeName(newValue);
            // Type name and SQL type are kept in step: the dialect maps the chosen name to its
            // type before the SQL preview is rebuilt.
            rowValue.setType(database.getDialect().getSqlType(newValue));
            updateSql();
        });
        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(tableColumn -> {
            // The callback reads the row's DbColumn by index and returns a new property each time;
            // its listener writes a toggle into the column and rebuilds the SQL.
            CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(rowIndex -> {
                DbColumn column = tvColumns.getItems().get(rowIndex);
                SimpleBooleanProperty property = new SimpleBooleanProperty(column.isNullable());
                property.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    column.setNullable(newValue);
                    updateSql();
                });
                return property;
            }, null);
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });

        /* constraints */
        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Maps a display name to the constraint code stored on the Constraint, such as p or f.
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        StringConverter<String> constraintTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String s) {
                // Reverse lookup from stored code to display name, taking the first entry with
                // that value; a code not in the map shows as an empty string.
                return consMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(s))
                        .map(Map.Entry::getKey)
                        .findFirst().orElse(""); // db value -> name
            }

            @Override
            public String fromString(String s) {
                // Forward lookup from display name to code; a name not in the map yields null.
                return consMap.get(s); // name -> db value
            }
        };
        // The combo box offers the stored codes and shows them through the converter, so for an
        // entry N mapped to p, the list shows N and commits p.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(constraintTypeConverter
                , consMap.values().toArray(new String[0])));

        tcConType.setOnEditCommit(event -> {
            // The committed code decides which clause getConstraintAddStatement emits for this
            // row.
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });

        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        // Reference schema, table and columns are free text; each commit stores the text and
        // rebuilds the SQL.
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

        /* indices */
        tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Identity converter: index types are shown and stored exactly as the dialect lists them.
        StringConverter<String> indexTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String s) {
                return s;
            }

            @Override
            public String fromString(String s) {
                return s;
            }
        };
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(indexTypeConverter
                , database.getDialect().getIndexTypes()));
        tcIndexType.setOnEditCommit(event -> {
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });


        /* partition */
        tvPartitions.setRowFactory(view -> {

            TreeTableRow<DbTable.Partition> row = new TreeTableRow<>();

            // Rows are reused for different items, so the style is recomputed each time the row's
            // item changes.
            row.itemProperty().addListener((observable, oldValue, newValue) -> {

                if (newValue != null) {
                    // A partition with no objectId has not been stored yet and gets the new-row
                    // style class.
                    if (newValue.getObjectId() == null) { // new row
                        row.getStyleClass().add("new-row");
                    } else {
                        row.getStyleClass().remove("new-row");
                    }
                } else {
                    row.setStyle("");
                }
            });


            // Right-clicking a row shows the shared partition menu at the mouse position.
            row.setOnContextMenuRequested(event -> {

                DbTable.Partition selectedItem = row.getItem();
                // An empty row has no partition to act on, so the menu is hidden instead.
                if (selectedItem == null) {
                    partitionMenu.hide();
                    return;
                }

                TreeItem<DbTable.Partition> currentItem = row.getTreeItem();
                // The menu must get the row's tree item before show so its actions work on that
                // partition.
                partitionMenu.setCurrentItem(currentItem);
                partitionMenu.show(row, event.getScreenX(), event.getScreenY());
            });

            return row;
        });

        // Name cells are plain text editors; editing is also gated by the busy binding on
        // tcPartName.
        tcPartName.setCellFactory(column ->
            TextFieldTreeTableCell.createStringEditCell());
        tcPartName.setOnEditCommit(event -> {
            // The row value is a TreeItem, so getValue gives the partition that is renamed.
            event.getRowValue().getValue().setName(event.getNewValue());
            updateSql();
        });

        /* inherits */
        tcInheritSchemaName.setCellValueFactory(new PropertyValueFactory<>("schemaName"));
        tcInheritTableName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcInheritComment.setCellValueFactory(new PropertyValueFactory<>("comment"));

        tvPartitions.setOnKeyPressed(event -> {
            // Only shortcut key combinations, Ctrl or Cmd, are handled; other keys pass through.
            if (!event.isShortcutDown()) {
                return;
            }
            ObservableList<TreeTablePosition<DbTable.Partition, ?>> selectedCells
                = tvPartitions.getSelectionModel().getSelectedCells();
            switch (event.getCode()) {
                case C:
                    // Copies the text of the selected cells through the shared helper.
                    copyToClipboardForTreeCell(selectedCells);
                    break;
                case V:
                    // Paste puts the same clipboard string into every selected cell.
                    String string = Clipboard.getSystemClipboard().getString();
                    // A null or blank clipboard leaves the tree untouched and skips the SQL
                    // rebuild.
                    if (string == null || string.isBlank()) {
                        return;
                    }
                    selectedCells.forEach(position -> {
                        int row = position.getRow();
                        TreeTableColumn<DbTable.Partition, ?> tableColumn = position.getTableColumn();
                        DbTable.Partition value = tvPartitions.getTreeItem(row).getValue();
                        // Partitions already in the database are skipped, matching the rule that
                        // only new partitions are editable.
                        if (value.getObjectId() != null) return;

                        // Only the name and high value columns accept pasted text, so a selection
                        // of two new name cells and clipboard text p1 gives both partitions the
                        // name p1.
                        if (tableColumn == tcPartName) {
                            value.setName(string);
                        } else if (tableColumn == tcPartHighValue) {
                            value.setHighValue(string);
                        }

                    });
                    // The value factories build new properties from the partition on each call, so
                    // a refresh is needed for the pasted values to show.
                    tvPartitions.refresh();
                    updateSql();
                    break;
                default:
                    break;
            }
        });

        // Multiple cell selection lets copy and paste work on several cells at once.
        tvPartitions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvPartitions.getSelectionModel().setCellSelectionEnabled(true);

        tcPartName.setCellValueFactory(features -> {
            DbTable.Partition value = features.getValue().getValue();
            // Each call wraps the current name in a new property that is not bound to the
            // partition, which is why edits are written back through the commit handler.
            return new SimpleStringProperty(value.getName());
        });

        tcPartType.setCellValueFactory(features -> {
            DbTable.Partition value = features.getValue().getValue();
            return new SimpleStringProperty(value.getType());
        });

        tcPartColumns.setCellValueFactory(features -> {
            DbTable.Partition value = features.getValue().getValue();
            // Partition columns are shown joined with commas, for example a and b give a,b.
            return new ReadOnlyStringWrapper(String.join(",", value.getPartitionColumns()));
        });

        tcPartComposite.setCellValueFactory(features -> {
            DbTable.Partition value = features.getValue().getValue();
            // The composite flag is shown as the text true or false.
            return new SimpleStringProperty(Boolean.toString(value.isComposite()));
        });

        tcPartHighValue.setCellValueFactory(features -> {
            DbTable.Partition value = features.getValue().getValue();
            return new SimpleStringProperty(value.getHighValue());
        });
        tcPartHighValue.setCellFactory(column -> {

            // High value cells are text editors whose editable state follows the row's partition.
            TextFieldTreeTableCell<DbTable.Partition, String> cell = TextFieldTreeTableCell.createStringEditCell();

            // only partitions not yet in the database can be edited
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {

                // An empty cell is reset to editable so a reused cell does not keep a locked state
                // from an earlier row.
                if (newValue == null) {
                    cell.setEditable(true);
                    return;
                }
                // The partition is taken from the row, not the cell's string item, because the
                // rule depends on its objectId.
                DbTable.Partition item = cell.getTableRow().getItem();
                if (item == null) {
                    cell.setEditable(true);
                    return;
                }

                // Editable only while the partition has no objectId.
                cell.setEditable(item.getObjectId() == null);
            });
            return cell;
        });
        tcPartHighValue.setOnEditCommit(event -> {
            // Stores the edited high value, which getPartitionAddStatement later appends verbatim
            // after the partition of clause.
            event.getRowValue().getValue().setHighValue(event.getNewValue());
            updateSql();
        });

        tcPartRowCount.setCellValueFactory(features -> {
            DbTable.Partition value = features.getValue().getValue();
            // asObject turns the long property into the Long value the column expects.
            return new SimpleLongProperty(value.getRowCount()).asObject();
        });

        // Data is loaded last, after every factory and handler is in place.
        reloadData();
    }

    /**
     * Builds the add column statement, followed by a comment statement when the column has a
     * non-blank comment.
     */
    @Override
    protected String getColumnAddStatement(DbColumn rowValue) {

        StringBuilder sb = new StringBuilder();
        // For schema s, table t, column age of type int4 that is not nullable, this starts as
        // alter table s.t add column age int4 not null.
        sb.append("alter table ").append(dbTable.getSchemaName()).append(".")
            .append(dbTable.getName()).append(" add column ").append(rowValue.getName())
            .append(" ").append(rowValue.getTypeName()).append(" ")
            .append(rowValue.isNullable() ? "" : "not null");
        if (rowValue.getValue() != null && !rowValue.getValue().isBlank()) {
            sb.append(" default ").append(rowValue.getDefaultValue());
        }
        // The add statement is closed before the comment statement so each becomes its own
        // statement when saveTable splits on ';'.
        sb.append(";");

        // Single quotes in the comment are doubled, so it's becomes 'it''s' inside the SQL
        // literal.
        if (rowValue.getComment() != null && !rowValue.getComment().isBlank()) {
            sb.append("\n").append("comment on column ")
                .append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(".")
                .append(rowValue.getName()).append(" is '")
                .append(rowValue.getComment().replace("'", "''")).append("';");
        }

        return sb.toString();
    }


    /**
     * Always emits a type change, a default and a not null statement, plus a comment statement
     * when the comment is non-blank.
     */
    @Override
    protected String getColumnAlterStatement(DbColumn rowValue) {
        StringBuilder sb = new StringBuilder();

        // The first statement names the column, and the type clause below completes it on the next
        // line.
        sb.append("alter table ").append(dbTable.getSchemaName()).append(".")
            .append(dbTable.getName()).append(" alter column ")
            .append(rowValue.getName());

        // alter type: only a column not yet stored as an array has its value wrapped in one
        DbColumn storedColumn = originalDbTable.getColumns().stream()
            .filter(column -> Objects.equals(column.getObjectId(), rowValue.getObjectId()))
            .findFirst().orElse(null);
        // Example: a column stored as int4 and edited to int4[] gets set data type int4[] using
        // array[col]; a column already stored as int4[] takes the plain type branch.
        if (rowValue.getTypeName().endsWith("[]")
            && (storedColumn == null || !storedColumn.getTypeName().endsWith("[]"))) {
            sb.append("\n").append(" set data type ").append(rowValue.getTypeName())
                .append(" using array[").append(rowValue.getName()).append("]").append(";");
        } else {
            // Any other type change is emitted as a plain type clause.
            sb.append("\n").append(" type ").append(rowValue.getTypeName()).append(";");
        }

        // alter default value
        sb.append("\n").append("alter table ").append(dbTable.getSchemaName())
            .append(".").append(dbTable.getName()).append(" alter column ")
            .append(rowValue.getName()).append(" set default ")
            .append(rowValue.getDefaultValue()).append(";");

        // alter not null
        if (!rowValue.isNullable()) {
            // Exactly one of set not null or drop not null is emitted, so the column's nullability
            // always matches the check box.
            sb.append("\n");
            sb.append("alter table ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName()).append(" alter column ")
                .append(rowValue.getName()).append(" set not null;");
        } else {
            sb.append("\n");
            sb.append("alter table ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName()).append(" alter column ")
                .append(rowValue.getName()).append(" drop not null;");
        }

        // comment
        if (rowValue.getComment() != null && !rowValue.getComment().isBlank()) {
            // A blank or null comment adds no comment statement.
            sb.append("\n").append("comment on column ")
                .append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(".")
                .append(rowValue.getName()).append(" is '")
                .append(rowValue.getComment().replace("'", "''")).append("';");
        }

        return sb.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn rowValue) {
        // Returns an empty string when there is no non-blank comment, with quotes doubled as in
        // the other builders.
        StringBuilder sb = new StringBuilder();
        if (rowValue.getComment() != null && !rowValue.getComment().isBlank()) {
            sb.append("comment on column ")
                .append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(".")
                .append(rowValue.getName()).append(" is '")
                .append(rowValue.getComment().replace("'", "''")).append("';");
        }
        return sb.toString();
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint newValue) {
        StringBuilder sb = new StringBuilder();
        // The constraint name is followed by a clause chosen by the type code.
        sb.append("alter table ").append(dbTable.getSchemaName())
            .append(".").append(dbTable.getName())
            .append(" add constraint ")
            .append(newValue.getName()).append(" ");
        // The type comes from the code stored by the tcConType commit; a null type makes the
        // string switch throw NullPointerException.
        switch (newValue.getType()) {
            // Example: a constraint pk_t of type p on condition id gives alter table s.t add
            // constraint pk_t primary key (id);.
            case "p":
                sb.append("primary key (")
                    .append(newValue.getCondition()).append(");");
                break;
            case "c":
                sb.append("check (")
                    .append(newValue.getCondition()).append(");");
                break;
            case "u":
                sb.append("unique (")
                    .append(newValue.getCondition()).append(");");
                break;
            // Both r and f produce a foreign key, with the local columns from the condition and
            // the target from refSchema, refTable and refColumns.
            case "r":
            case "f":
                sb.append("foreign key (")
                    .append(newValue.getCondition()).append(")")
                    .append(" references ")
                    .append(newValue.getRefSchema()).append(".")
                    .append(newValue.getRefTable())
                    .append(" (")
                    .append(newValue.getRefColumns())
                    .append(");");
                break;
            case "x":
                // For x the condition holds everything after exclude using, such as the method and
                // its element list.
                sb.append("exclude using ")
                    .append(newValue.getCondition()).append(";");
                break;
            // An unknown type adds no clause and no closing ';'.
            default:
                break;
        }
        return sb.toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index newValue) {
        // Example: type unique, name ix_a and columns a and b give create unique index ix_a on s.t
        // (a, b);.
        return "create " + newValue.getType() + " index "
            + newValue.getIndexName() + " on "
            + dbTable.getSchemaName() + "."
            + dbTable.getName()
            + " (" + String.join(", ", newValue.getColumnNames()) + ");";

    }

    @Override
    public String getPartitionAddStatement(TreeItem<DbTable.Partition> currentItem) {

        // Builds the create statement for one partition tree item, using its parent item as the
        // table it is a partition of.
        DbTable.Partition partition = currentItem.getValue();
        // A partition missing its name, type or partition columns returns an empty string after a
        // warning.
        if (partition.getName() == null || partition.getName().isBlank()
            || partition.getType() == null || partition.getType().isBlank()
            || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
            log.warn("Partition {} is not complete, skipping", partition);
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(dbTable.getSchemaName())
            .append(".").append(partition.getName()).append(" partition of ");

        // A nested partition is created as a partition of its parent item; otherwise the table
        // itself is used. The synthetic root carries the table name, so top-level partitions name
        // the table either way.
        if (currentItem.getParent() != null && currentItem.getParent().getValue() != null) {
            sb.append(dbTable.getSchemaName()).append(".")
                .append(currentItem.getParent().getValue().getName());
        } else {
            sb.append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName());
        }

        // The high value text is appended unchanged after a newline, so it must hold the whole
        // bound clause.
        sb.append("\n ")
            .append(partition.getHighValue());

        // With a child partition type set, the new partition is itself partitioned, for example
        // partition by range(a,b) for type range and columns a and b.
        if (partition.getChildPartitionType() != null
            && !partition.getChildPartitionType().isBlank()) {

            sb.append("\n  partition by ").append(partition.getChildPartitionType())
                .append("(").append(String.join(",", partition.getChildPartitionColumns())).append(")");
        }
        sb.append(";");

        return sb.toString();
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    private void dropPartitionRecursive(StringBuilder sb, List<DbTable.Partition> newSubValues
        , List<DbTable.Partition> oldSubValues) {

        for (DbTable.Partition newSubValue : newSubValues) {

            DbTable.Partition oldSubValue = oldSubValues.stream()
                .filter(os -> Objects.equals(os.getObjectId(), newSubValue.getObjectId()))
                .findFirst().orElse(null);

            // dropping a partition also drops its child partitions
            if (oldSubValue == null) {
                sb.append("drop table if exists ").append(dbTable.getSchemaName())
                    .append(".").append(newSubValue.getName()).append(";\n");
                continue;
            }

            // then drop child partitions
            dropPartitionRecursive(sb, newSubValue.getSubPartitions(), oldSubValue.getSubPartitions());
        }

    }

    // add parent first
    private void upsertPartitionRecursive(StringBuilder sb, List<DbTable.Partition> newSubValues
        , List<DbTable.Partition> oldSubValues, DbTable.Partition parentValue) {

        for (DbTable.Partition newSubValue : newSubValues) {

            if (newSubValue.getName() == null || newSubValue.getName().isBlank()
                || newSubValue.getType() == null || newSubValue.getType().isBlank()
                || newSubValue.getPartitionColumns() == null || newSubValue.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", newSubValue);
                continue;
            }

            DbTable.Partition oldSubValue = oldSubValues.stream()
                .filter(os -> Objects.equals(os.getObjectId(), newSubValue.getObjectId()))
                .findFirst().orElse(null);

            // add new partition first
            if (oldSubValue == null) {

                sb.append("create table ").append(dbTable.getSchemaName())
                    .append(".").append(newSubValue.getName())
                    .append(" partition of ");

                if (parentValue != null) {
                    sb.append(dbTable.getSchemaName()).append(".")
                        .append(parentValue.getName());
                } else {
                    sb.append(dbTable.getSchemaName()).append(".")
                        .append(dbTable.getName());
                }

                sb.append("\n ")
                    .append(newSubValue.getHighValue());

                if (newSubValue.getChildPartitionType() != null
                    && !newSubValue.getChildPartitionType().isBlank()) {

                    sb.append("\n  partition by ").append(newSubValue.getChildPartitionType())
                        .append("(").append(String.join(",", newSubValue.getChildPartitionColumns())).append(")");
                }
                sb.append(";\n");

            } else if (!Objects.equals(newSubValue.getName(), oldSubValue.getName())) {
                sb.append("alter table ").append(dbTable.getSchemaName())
                    .append(".").append(oldSubValue.getName())
                    .append(" rename to ").append(newSubValue.getName())
                    .append(";\n");
            }

            // then add child partitions
            upsertPartitionRecursive(sb, newSubValue.getSubPartitions()
                , oldSubValue != null ? oldSubValue.getSubPartitions() : List.of()
                , newSubValue);
        }
    }


    @Override
    protected void loadData() {

        // Copies dbTable into the form; it runs on each reload, so every field is set again from
        // the current dbTable.
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfTablespace.setText(dbTable.getTablespace());
        tfComment.setText(dbTable.getComment());

        // setAll replaces the rows, so the table never keeps rows from an earlier load.
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // information
        tfNumPages.setText(Long.toString(dbTable.getPageCount()));
        // Row count is shown as a plain number.
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        tfTableType.setText(dbTable.getTableType());
        tfParentTable.setText(dbTable.getParentName());


        // The date pattern comes from the app preferences and must be set, since SimpleDateFormat
        // rejects a null pattern.
        String dateFormatPattern = DesktopApp.prefs.getProperty("prefs.database.date-format");
        SimpleDateFormat format = new SimpleDateFormat(dateFormatPattern);
        // Without a last analyzed date, the field keeps whatever text it had.
        if (dbTable.getLastAnalyzed() != null) {
            tfLastAnalyzed.setText(format.format(dbTable.getLastAnalyzed()));
        }

        // The current column names become the choices for the index and constraint column cells,
        // so those factories are rebuilt on every load to follow added or renamed columns.
        String[] columnNames = dbTable.getColumns().stream()
            .map(DbColumn::getName)
            .toArray(String[]::new);
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));


        /* constraints */
        tvCons.getItems().setAll(dbTable.getConstraints());
        // Refresh redraws rows whose cells use the factories just replaced.
        tvCons.refresh();

        /* indices */
        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();

        /* triggers */
        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();

        /* partitions */
        tfPartitionType.setText(dbTable.getPartitionType() != null
            ? dbTable.getPartitionType() : "");

        // The partition columns field is left as it was when the table has no partition column
        // list.
        if (dbTable.getPartitionColumns() != null) {
            tfPartitionColumns.setText(String.join(", ", dbTable.getPartitionColumns()));
        }

        // Partition data is shown only for a table with a non-blank partition type.
        if (dbTable.getPartitionType() != null
            && !dbTable.getPartitionType().isBlank()) {
            tabPartition.setDisable(false);

            // The root is a synthetic partition named after the table, holding the table's
            // partition type and columns as its child settings.
            TreeItem<DbTable.Partition> root = new TreeItem<>(new DbTable.Partition());
            root.getValue().setName(dbTable.getName());
            root.getValue().setChildPartitionType(dbTable.getPartitionType());
            root.getValue().setChildPartitionColumns(dbTable.getPartitionColumns());
            // The root also holds the table's partition list as its sub-partitions, matching the
            // tree children built from the same list.
            root.getValue().setSubPartitions(dbTable.getPartitions());
            List<TreeItem<DbTable.Partition>> children = getTreeItemRecursive(dbTable.getPartitions());
            root.getChildren().setAll(children);
            root.setExpanded(true);
            tvPartitions.setRoot(root);
            tvPartitions.refresh();
        }
        /* inherits */
        if (dbTable.getChildren() != null && !dbTable.getChildren().isEmpty()) {
            // The inherits tab is enabled and filled only when the table has child tables.
            tabInherits.setDisable(false);
            tvInherits.getItems().setAll(dbTable.getChildren());
        }
    }

    @Override
    protected void saveTable() {
        // The text to run is whatever the SQL preview area holds, including any manual edits
        // there.
        String previewSql = sqlArea.getText();
        // Nothing runs and busy is not set when the preview is blank.
        if (previewSql.isBlank()) {
            return;
        }

        // busy locks the bound editors until the finally block clears it.
        busyProperty.set(true);
        try {
            // Statements are split on each ';' outside quotes. Blank pieces, such as the text
            // after the last ';', are skipped.
            for (String sql : previewSql.split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
                if (sql.isBlank()) {
                    continue;
                }

                // Each piece is sent as one statement in this editor's session.
                SqlWrapper sqlWrapper = new SqlWrapper(sql);
                Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
                // Any code other than 200 stops at the first failing statement and returns without
                // calling commit. Earlier statements in the same session are rolled back.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    DesktopApp.client.rollback(sessionId);
                    return;
                }
            }

            // Commit runs only after every statement succeeded.
            Result result = DesktopApp.client.commit(sessionId);
            // A failed commit is reported without a rollback call, and no saved event is fired.
            if (result.getCode() != 200) {
                log.error("Failed to commit: {}", result.getMsg());
                fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                return;
            }

            // The saved event carries the table's id, schema, name, type and comment so listeners
            // can update their view of it.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, dbObject));
            // savedProperty and the reload are set only after a successful commit.
            savedProperty.set(true);
            reloadData();
        } finally {
            // Runs on every exit, including the early returns, so editing is always unlocked
            // again.
            busyProperty.set(false);
        }
    }

}
