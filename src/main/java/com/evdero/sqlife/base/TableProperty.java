/*
 * Base JavaFX pane for viewing and editing one database table's structure, with tables for
 * columns, constraints, indices and triggers and an optional partition tree. Each edit changes the
 * working DbTable in place and then calls updateSql, which asks the database dialect to diff the
 * working table against originalDbTable and writes the resulting DDL into sqlArea. reloadData
 * fetches the table on a worker thread and keeps both the fetched object and a JSON deep copy as
 * the baseline, then calls the subclass's loadData on the FX thread to fill the controls.
 * savedProperty follows whether sqlArea is blank, and busyProperty disables or locks controls
 * while background work runs. Subclasses supply loadData, saveTable and the statement builders,
 * and can expose a partition tree by overriding getTvPartitions.
 */
package com.evdero.sqlife.base;

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTable.Constraint;
import com.evdero.common.dto.DbTable.Index;
import com.evdero.common.dto.DbTable.Partition;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.cell.TextFieldTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.EditorText;
import com.evdero.web.base.JdbcAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public abstract class TableProperty extends VBox implements Recoverable {

    /**
     * Session id sent with every fetch and with the final disconnect for this pane.
     */
    protected final String sessionId;
    @FXML
    protected CodeArea sqlArea;
    protected final String schemaName;
    protected final String tableName;
    protected final Database database;
    /**
     * True while sqlArea holds only blank text, meaning there is no pending DDL. It keeps the save
     * button disabled and decides whether close asks for confirmation.
     */
    protected final SimpleBooleanProperty savedProperty = new SimpleBooleanProperty(true);
    /**
     * True while a fetch or disconnect is running. Bound to the progress bar, to the disable state
     * of the buttons and to the editable state of the fields and tables.
     */
    protected final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);

    /**
     * Baseline as loaded, built by a JSON round trip so that edits to dbTable cannot reach it.
     * updateSql diffs against it, and the row factories compare object ids with it to mark rows
     * added since the load.
     */
    protected DbTable originalDbTable;
    @FXML
    protected TabPane tabPane;
    @FXML
    protected Button btnSave;
    @FXML
    protected Button btnRefresh;
    @FXML
    protected Button btnAddColumn;
    @FXML
    protected Button btnDropColumn;
    @FXML
    protected Button btnAddConstraint;
    @FXML
    protected Button btnDropConstraint;
    @FXML
    protected Button btnAddIndex;
    @FXML
    protected Button btnDropIndex;
    @FXML
    protected Button btnAddPartition;
    @FXML
    protected Button btnDropPartition;
    @FXML
    protected ProgressBar pbProgress;
    @FXML
    protected TextField tfName;
    @FXML
    protected TextArea tfComment;
    @FXML
    protected CustomTextField tfColumnFilter;
    @FXML
    protected TableView<DbColumn> tvColumns;
    @FXML
    protected TableColumn<DbColumn, Integer> tcColId;
    @FXML
    protected TableColumn<DbColumn, String> tcColName;
    @FXML
    protected TableColumn<DbColumn, String> tcColTypeName;
    @FXML
    protected TableColumn<DbColumn, Boolean> tcColNullable;
    @FXML
    protected TableColumn<DbColumn, String> tcColDefault;
    @FXML
    protected TableColumn<DbColumn, String> tcColComment;
    @FXML
    protected TableView<Constraint> tvCons;
    @FXML
    protected TableColumn<Constraint, String> tcConName;
    @FXML
    protected TableColumn<Constraint, String> tcConType;
    @FXML
    protected TableColumn<Constraint, String> tcConColumns;
    @FXML
    protected TableColumn<Constraint, Boolean> tcConEnabled;
    @FXML
    protected TableView<Index> tvIndices;
    @FXML
    protected TableColumn<Index, String> tcIndexSchema;
    @FXML
    protected TableColumn<Index, String> tcIndexName;
    @FXML
    protected TableColumn<Index, String> tcIndexType;
    @FXML
    protected TableColumn<Index, String> tcIndexColumns;
    @FXML
    protected TableView<DbTrigger> tvTriggers;
    @FXML
    protected TableColumn<DbTrigger, String> tcTriggerSchema;
    @FXML
    protected TableColumn<DbTrigger, String> tcTriggerName;
    @FXML
    protected TableColumn<DbTrigger, String> tcTriggerType;
    @FXML
    protected TableColumn<DbTrigger, String> tcTriggerEvent;
    @FXML
    protected TableColumn<DbTrigger, Boolean> tcTriggerStatus;
    @FXML
    protected TableColumn<DbTrigger, String> tcTriggerDesc;
    /**
     * Working copy changed by every edit handler. It stays null until reloadData stores a fetched
     * table.
     */
    protected DbTable dbTable;
    @FXML
    protected TextField tfSchema;
    @FXML
    protected Tab sqlTab;
    @FXML
    protected TextField tfNumRows;
    @FXML
    protected TextField tfLastAnalyzed;
    @FXML
    protected TextField tfPartitionType;
    @FXML
    protected TextField tfPartitionColumns;

    /**
     * Stores only the identity and the database handle. All UI wiring is done separately in
     * initialize.
     */
    public TableProperty(String sessionId, String schemaName, String tableName, Database database) {
        this.sessionId = sessionId;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.database = database;
    }

    /**
     * Wires every control: editor preferences, saved/unsaved tracking, busy bindings, and each
     * table's row factory, edit commits and clipboard shortcuts. It dereferences the injected
     * fields directly, so it must run after injection, and only the index and filter controls are
     * null-checked.
     */
    protected void initialize() {
        pbProgress.visibleProperty().bind(busyProperty);

        // A missing or malformed preference makes parseInt or a later call throw. The catch then
        // installs a 14-point monospace font, and any setting not reached before the throw keeps
        // the control's default.
        try {
            String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            FontWeight fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            Font f = Font.font(fontFamily, fontWeight, fontSize);
            sqlArea.setFont(f);

            boolean lineWrap = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap"));
            sqlArea.setWrapText(lineWrap);

            int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
            sqlArea.setTabSize(tabSize);
        } catch (Exception ex) {
            Font font = Font.font("Monospace", FontWeight.NORMAL, 14);
            sqlArea.setFont(font);
        }

        // A one-element array lets the listener keep the previous blank state between calls. It
        // starts from the editor content present at wiring time.
        final boolean[] blank = {EditorText.isBlank(sqlArea)};
        // Events fire only on transitions that matter. Non-blank text sends TABLE_UNSAVED on every
        // change, a change from non-blank to blank sends TABLE_RELOAD, and a change from blank to
        // blank sends nothing.
        sqlArea.textProperty().addListener(obs -> {
            boolean newBlank = EditorText.isBlank(sqlArea);
            boolean oldBlank = blank[0];
            blank[0] = newBlank;
            // savedProperty mirrors blankness, so any generated DDL counts as unsaved work.
            savedProperty.set(newBlank);
            // With no table loaded there is nothing to report, so only savedProperty is updated.
            if (dbTable == null) {
                return;
            }

            // The event carries a small DbObject built from the working copy, so a table whose
            // name was edited is reported under the edited name.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setComment(dbTable.getComment());
            dbObject.setObjectType(ObjectType.TABLE);
            if (!newBlank) {
                fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_UNSAVED, new DbObject[]{dbObject}));
            } else if (!oldBlank) {
                fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_RELOAD, new DbObject[]{dbObject}));
            }
        });

        // Save needs both an idle pane and pending DDL. Every other button depends only on
        // busyProperty.
        btnSave.disableProperty().bind(busyProperty.or(savedProperty));
        btnRefresh.disableProperty().bind(busyProperty);
        btnAddColumn.disableProperty().bind(busyProperty);
        btnDropColumn.disableProperty().bind(busyProperty);
        btnAddConstraint.disableProperty().bind(busyProperty);
        btnDropConstraint.disableProperty().bind(busyProperty);
        // The index controls are optional in the layout, which is why they are null-checked here
        // and further down.
        if (btnAddIndex != null) {
            btnAddIndex.disableProperty().bind(busyProperty);
        }
        if (btnDropIndex != null) {
            btnDropIndex.disableProperty().bind(busyProperty);
        }

        // While busy, the text fields, tables and editable columns all become read-only, so
        // nothing can change the model during a fetch.
        tfName.editableProperty().bind(busyProperty.not());
        tfComment.editableProperty().bind(busyProperty.not());
        tvColumns.editableProperty().bind(busyProperty.not());
        tcColName.editableProperty().bind(busyProperty.not());
        tcColTypeName.editableProperty().bind(busyProperty.not());
        tcColNullable.editableProperty().bind(busyProperty.not());
        tcColDefault.editableProperty().bind(busyProperty.not());
        tcColComment.editableProperty().bind(busyProperty.not());
        tvCons.editableProperty().bind(busyProperty.not());
        tcConName.editableProperty().bind(busyProperty.not());
        tcConType.editableProperty().bind(busyProperty.not());
        tcConColumns.editableProperty().bind(busyProperty.not());
        tcConEnabled.editableProperty().bind(busyProperty.not());
        if (tvIndices != null) {
            tvIndices.editableProperty().bind(busyProperty.not());
        }

        // Name and comment edits go straight into the working table, and the DDL is rebuilt on
        // each keystroke. These listeners dereference dbTable, so they expect a table to be loaded
        // before the fields change.
        tfName.textProperty().addListener((observableValue, oldName, newName) -> {
            dbTable.setName(newName);
            updateSql();
        });
        tfComment.textProperty().addListener((observableValue, oldComment, newComment) -> {
            dbTable.setComment(newComment);
            updateSql();
        });
        if (tcIndexSchema != null) {
            tcIndexSchema.editableProperty().bind(busyProperty.not());
        }
        if (tcIndexName != null) {
            tcIndexName.editableProperty().bind(busyProperty.not());
        }
        if (tcIndexType != null) {
            tcIndexType.editableProperty().bind(busyProperty.not());
        }
        if (tcIndexColumns != null) {
            tcIndexColumns.editableProperty().bind(busyProperty.not());
        }
        // Only the trigger schema and status columns are tied to busy state; the trigger table has
        // no edit-commit handlers apart from the status checkbox.
        tvTriggers.editableProperty().bind(busyProperty.not());
        tcTriggerSchema.editableProperty().bind(busyProperty.not());
        tcTriggerStatus.editableProperty().bind(busyProperty.not());

        // Each column row gets an editability binding, new-row styling and a context menu whose
        // statement items act on that row's own column.
        tvColumns.setRowFactory(tableView -> {
            TableRow<DbColumn> row = new TableRow<>();

            BooleanBinding editableBinding = getColumnEditable(row);
            row.editableProperty().bind(editableBinding);
            // A row gets new-row when no baseline column has the same objectId (compared with
            // Objects.equals). Columns added through onBtnAddColumnClick are therefore highlighted
            // as long as their id differs from every loaded one. An empty row, or a pane with no
            // baseline, only has its inline style reset.
            row.itemProperty().addListener((observableValue, oldTable, newTable) -> {
                if (originalDbTable == null || newTable == null) {
                    row.setStyle("");
                } else {
                    boolean newColumn = originalDbTable.getColumns().stream().noneMatch(col -> Objects.equals(col.getObjectId(), newTable.getObjectId()));
                    if (newColumn) {
                        row.getStyleClass().add("new-row");
                    } else {
                        row.getStyleClass().remove("new-row");
                    }
                }
            });

            // The add and drop items reuse the toolbar handlers, so drop removes the table's
            // selected item rather than necessarily the right-clicked row.
            ContextMenu contextMenu = new ContextMenu();
            MenuItem addMi = new MenuItem(tr("Menu.addColumnStmt"));
            addMi.setOnAction(event -> {
                DbColumn selectedItem = row.getItem();
                if (selectedItem == null) {
                    return;
                }
                // A blank result means the subclass offers no statement for this case. It is
                // reported as a warning and nothing is copied.
                String sql = getColumnAddStatement(selectedItem);
                if (StringUtils.isBlank(sql)) {
                    fireEvent(new MessageEvent(MessageEvent.WARN, tr("OperationNotSupported")));
                    return;
                }

                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(sql);
                clipboard.setContent(content);
                fireEvent(new MessageEvent(MessageEvent.TIP, tr("StatementCopied")));
            });
            // Same flow as the add item, but the subclass's alter-column statement is copied.
            MenuItem alterMi = new MenuItem(tr("Menu.alterColumnStmt"));
            alterMi.setOnAction(event -> {
                DbColumn selectedItem = row.getItem();
                if (selectedItem == null) {
                    return;
                }
                String sql = getColumnAlterStatement(selectedItem);
                if (StringUtils.isBlank(sql)) {
                    fireEvent(new MessageEvent(MessageEvent.WARN, tr("OperationNotSupported")));
                    return;
                }

                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(sql);
                clipboard.setContent(content);
                fireEvent(new MessageEvent(MessageEvent.TIP, tr("StatementCopied")));
            });
            // Same flow again, for the column comment statement; a null or blank result is treated
            // as unsupported.
            MenuItem columnCommentMi = new MenuItem(tr("Menu.columnCommentStmt"));
            columnCommentMi.setOnAction(event -> {
                DbColumn selectedItem = row.getItem();
                if (selectedItem == null) {
                    return;
                }
                String sql = getColumnCommentStatement(selectedItem);
                if (sql == null || sql.isBlank()) {
                    fireEvent(new MessageEvent(MessageEvent.WARN, tr("OperationNotSupported")));
                    return;
                }
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(sql);
                clipboard.setContent(content);
                fireEvent(new MessageEvent(MessageEvent.TIP, tr("StatementCopied")));
            });
            MenuItem addColumnMi = new MenuItem(tr("Menu.addColumn"));
            addColumnMi.setOnAction(actionEvent -> onBtnAddColumnClick(null));
            MenuItem dropColumnMi = new MenuItem(tr("Menu.dropColumn"));
            dropColumnMi.setOnAction(actionEvent -> onBtnDropColumnClick(null));
            contextMenu.getItems().addAll(addColumnMi, dropColumnMi, new SeparatorMenuItem(), addMi, alterMi, columnCommentMi);

            row.setContextMenu(contextMenu);
            return row;
        });

        // Any change to the displayed list (add, remove, or setAll from filtering) rebuilds the
        // DDL.
        tvColumns.getItems().addListener((ListChangeListener<DbColumn>) change -> updateSql());

        // Cell-level multiple selection lets copy produce a grid of exactly the selected cells.
        tvColumns.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvColumns.getSelectionModel().setCellSelectionEnabled(true);
        // Shortcut+C copies the selected cells as tab and newline text. Shortcut+V writes the same
        // clipboard string into every selected text cell. Keys without the shortcut modifier are
        // ignored.
        tvColumns.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) {
                return;
            }
            var selectionModel = tvColumns.getSelectionModel();
            var selectedCells = selectionModel.getSelectedCells();

            switch (event.getCode()) {
                case C -> copyToClipboard(selectedCells);
                case V -> {
                    String text = Clipboard.getSystemClipboard().getString();
                    if (text == null || text.isBlank()) {
                        return;
                    }
                    // Paste is routed by column identity. Name, type, default and comment cells
                    // take the whole clipboard string, and id or nullable cells are skipped. Row
                    // indexes point into the displayed items, which may be a filtered subset.
                    selectedCells.forEach(position -> {
                        int rowVal = position.getRow();
                        TableColumn<DbColumn, ?> column = position.getTableColumn();
                        DbColumn item = tvColumns.getItems().get(rowVal);
                        if (column == tcColName) {
                            item.setName(text);
                        } else if (column == tcColTypeName) {
                            item.setTypeName(text);
                        } else if (column == tcColDefault) {
                            item.setValue(text);
                        } else if (column == tcColComment) {
                            item.setComment(text);
                        }
                    });
                    // refresh redraws the cells from the changed items, and updateSql rebuilds the
                    // DDL once for the whole paste instead of once per cell.
                    tvColumns.refresh();
                    updateSql();
                }
            }
        });
        // PropertyValueFactory reads the named bean property, here objectId, from each DbColumn.
        tcColId.setCellValueFactory(new PropertyValueFactory<>("objectId"));
        tcColName.setCellValueFactory(new PropertyValueFactory<>("name"));
        // Commits write into the row's DbColumn object. updateSql sees the change only when that
        // object is also in dbTable's column list, as it is for rows added by onBtnAddColumnClick
        // or shown through applyColumnFilter.
        tcColName.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcColName.setOnEditCommit(evt -> {
            evt.getRowValue().setName(evt.getNewValue());
            updateSql();
        });
        tcColDefault.setCellValueFactory(new PropertyValueFactory<>("value"));
        tcColDefault.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcColDefault.setOnEditCommit(evt -> {
            evt.getRowValue().setValue(evt.getNewValue());
            updateSql();
        });
        tcColComment.setCellValueFactory(new PropertyValueFactory<>("comment"));
        tcColComment.setCellFactory(column -> TextFieldTableCell.createStringEditCell(true));
        tcColComment.setOnEditCommit(evt -> {
            evt.getRowValue().setComment(evt.getNewValue());
            updateSql();
        });
        // The filter field is optional. Each text change rebuilds the visible rows from dbTable's
        // columns.
        if (tfColumnFilter != null) {
            UIUtil.setupClearButtonField(tfColumnFilter);
            tfColumnFilter.textProperty().addListener((obs, oldVal, newVal) -> applyColumnFilter(newVal));
        }

        // Same pattern as the column rows. Every non-empty constraint row is editable, and the
        // menu offers only the add-constraint statement.
        tvCons.setRowFactory(tableView -> {
            TableRow<Constraint> row = new TableRow<>();

            BooleanBinding editableBinding = getConstraintEditable(row);
            row.editableProperty().bind(editableBinding);
            row.itemProperty().addListener((observableValue, oldDbObject, newDbObject) -> {
                if (originalDbTable == null || newDbObject == null) {
                    row.setStyle("");
                } else {
                    boolean newConstraint = originalDbTable.getConstraints().stream().noneMatch(con -> Objects.equals(con.getObjectId(), newDbObject.getObjectId()));
                    if (newConstraint) {
                        row.getStyleClass().add("new-row");
                    } else {
                        row.getStyleClass().remove("new-row");
                    }
                }
            });

            ContextMenu contextMenu = new ContextMenu();
            MenuItem addMi = new MenuItem(tr("Menu.addConstraintStmt"));
            addMi.setOnAction(event -> {
                Constraint selectedItem = row.getItem();
                if (selectedItem == null) {
                    return;
                }
                // The subclass's statement for this constraint goes to the system clipboard as
                // returned, followed by a tip message.
                String sql = getConstraintAddStatement(selectedItem);

                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(sql);
                clipboard.setContent(content);
                fireEvent(new MessageEvent(MessageEvent.TIP, tr("StatementCopied")));
            });
            contextMenu.getItems().addAll(addMi);

            row.setContextMenu(contextMenu);
            return row;
        });

        tvCons.getItems().addListener((ListChangeListener<Constraint>) change -> updateSql());

        tvCons.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvCons.getSelectionModel().setCellSelectionEnabled(true);
        tvCons.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) {
                return;
            }
            var selectionModel = tvCons.getSelectionModel();
            var selectedCells = selectionModel.getSelectedCells();

            switch (event.getCode()) {
                case C -> copyToClipboard(selectedCells);
                case V -> {
                    String text = Clipboard.getSystemClipboard().getString();
                    if (text == null || text.isBlank()) {
                        return;
                    }
                    // Only the name cell and the columns cell, which shows the constraint's
                    // condition, accept pasted text.
                    selectedCells.forEach(position -> {
                        int rowVal = position.getRow();
                        TableColumn<Constraint, ?> column = position.getTableColumn();
                        Constraint item = tvCons.getItems().get(rowVal);
                        if (column == tcConName) {
                            item.setName(text);
                        } else if (column == tcConColumns) {
                            item.setCondition(text);
                        }
                    });
                    tvCons.refresh();
                    updateSql();
                }
            }
        });
        tcConName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcConName.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConName.setOnEditCommit(evt -> {
            evt.getRowValue().setName(evt.getNewValue());
            updateSql();
        });
        // The "columns" column displays and commits the constraint's condition property, not a
        // list of column names.
        tcConColumns.setCellValueFactory(new PropertyValueFactory<>("condition"));
        tcConColumns.setOnEditCommit(evt -> {
            evt.getRowValue().setCondition(evt.getNewValue());
            updateSql();
        });
        tcConEnabled.setCellValueFactory(new PropertyValueFactory<>("status"));
        // The checkbox factory is called with a row index into the current items. It builds a new
        // property seeded from that constraint's status, and toggling it writes status back and
        // rebuilds the DDL.
        tcConEnabled.setCellFactory(CheckBoxTableCell.forTableColumn(index -> {
            Constraint item = tvCons.getItems().get(index);
            SimpleBooleanProperty property = new SimpleBooleanProperty(item.isStatus());
            property.addListener((observable, oldValue, newValue) -> {
                item.setStatus(newValue);
                updateSql();
            });
            return property;
        }, false));

        if (tvIndices != null) {
            // Index rows use getIndexEditable, so rows backing a primary key or a constraint are
            // locked and greyed out.
            tvIndices.setRowFactory(tableView -> {
                TableRow<Index> row = new TableRow<>();

                BooleanBinding editableBinding = getIndexEditable(row);
                row.editableProperty().bind(editableBinding);
                row.itemProperty().addListener((observableValue, oldIndex, newIndex) -> {
                    if (originalDbTable == null || newIndex == null) {
                        row.setStyle("");
                    } else {
                        // An index counts as new when no baseline index has its objectId, using
                        // the same rule as columns and constraints.
                        boolean isNewIndex = originalDbTable.getIndices().stream().noneMatch(index -> Objects.equals(index.getObjectId(), newIndex.getObjectId()));
                        if (isNewIndex) {
                            row.getStyleClass().add("new-row");
                        } else {
                            row.getStyleClass().remove("new-row");
                        }
                    }
                });

                ContextMenu contextMenu = new ContextMenu();
                MenuItem addMi = new MenuItem(tr("Menu.addIndexStmt"));
                addMi.setOnAction(event -> {
                    Index selectedItem = row.getItem();
                    if (selectedItem == null) {
                        return;
                    }
                    // The subclass's add-index statement for this row is copied to the clipboard
                    // without further checks.
                    String sql = getIndexAddStatement(selectedItem);

                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    ClipboardContent content = new ClipboardContent();
                    content.putString(sql);
                    clipboard.setContent(content);
                    fireEvent(new MessageEvent(MessageEvent.TIP, tr("StatementCopied")));
                });
                contextMenu.getItems().addAll(addMi);

                row.setContextMenu(contextMenu);
                return row;
            });

            tvIndices.getItems().addListener((ListChangeListener<Index>) change -> updateSql());

            tvIndices.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            tvIndices.getSelectionModel().setCellSelectionEnabled(true);
            tvIndices.setOnKeyPressed(event -> {
                if (!event.isShortcutDown()) {
                    return;
                }
                var selectionModel = tvIndices.getSelectionModel();
                var selectedCells = selectionModel.getSelectedCells();

                switch (event.getCode()) {
                    case C -> copyToClipboard(selectedCells);
                    case V -> {
                        String text = Clipboard.getSystemClipboard().getString();
                        if (text == null || text.isBlank()) {
                            return;
                        }
                        selectedCells.forEach(position -> {
                            int rowVal = position.getRow();
                            TableColumn<Index, ?> column = position.getTableColumn();
                            Index item = tvIndices.getItems().get(rowVal);
                            if (column == tcIndexName) {
                                item.setIndexName(text);
                            } else if (column == tcIndexColumns) {
                                // Pasted text for the columns cell is split on commas into the
                                // column list, so "a,b" becomes [a, b]. No trimming happens, so
                                // "a, b" keeps a leading space on the second name.
                                item.setColumnNames(List.of(text.split(",")));
                            }
                        });
                        tvIndices.refresh();
                        updateSql();
                    }
                }
            });
        }
        if (tcIndexSchema != null) {
            tcIndexSchema.setCellValueFactory(new PropertyValueFactory<>("schemaName"));
            tcIndexSchema.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
            tcIndexSchema.setOnEditCommit(evt -> {
                evt.getRowValue().setSchemaName(evt.getNewValue());
                updateSql();
            });
        }
        if (tcIndexName != null) {
            tcIndexName.setCellValueFactory(new PropertyValueFactory<>("indexName"));
            tcIndexName.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
            tcIndexName.setOnEditCommit(evt -> {
                evt.getRowValue().setIndexName(evt.getNewValue());
                updateSql();
            });
        }
        if (tcIndexColumns != null) {
            // Column names are shown joined with commas, for example [id, name] as "id,name",
            // matching the split used on commit and paste.
            tcIndexColumns.setCellValueFactory(features -> {
                Index value = features.getValue();
                return new ReadOnlyStringWrapper(String.join(",", value.getColumnNames()));
            });
            tcIndexColumns.setOnEditCommit(evt -> {
                evt.getRowValue().setColumnNames(List.of(evt.getNewValue().split(",")));
                updateSql();
            });
        }

        // Triggers support copy only; there is no paste branch for this table.
        tvTriggers.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvTriggers.getSelectionModel().setCellSelectionEnabled(true);
        tvTriggers.setOnKeyPressed(event -> {
            if (!event.isShortcutDown()) {
                return;
            }
            switch (event.getCode()) {
                case C -> copyToClipboard(tvTriggers.getSelectionModel().getSelectedCells());
            }
        });

        tcTriggerSchema.setCellValueFactory(new PropertyValueFactory<>("schemaName"));
        tcTriggerName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcTriggerType.setCellValueFactory(new PropertyValueFactory<>("type"));
        tcTriggerEvent.setCellValueFactory(new PropertyValueFactory<>("event"));
        tcTriggerStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        // Works the same way as the constraint checkbox: a new property per call, seeded from the
        // trigger's status and written back on toggle.
        tcTriggerStatus.setCellFactory(CheckBoxTableCell.forTableColumn(index -> {
            DbTrigger item = tvTriggers.getItems().get(index);
            SimpleBooleanProperty property = new SimpleBooleanProperty(item.isStatus());
            property.addListener((observable, oldValue, newValue) -> {
                item.setStatus(newValue);
                updateSql();
            });
            return property;
        }, false));
        tcTriggerDesc.setCellValueFactory(new PropertyValueFactory<>("description"));
    }

    /**
     * The binding recomputes whenever the row's item changes. Rows backing a primary key or a
     * constraint are read-only and get disabled-row. Empty rows count as editable, so no greyed
     * style lingers on unused rows.
     */
    protected BooleanBinding getIndexEditable(TableRow<Index> row) {
        BooleanBinding binding = new BooleanBinding() {
            {
                super.bind(row.itemProperty());
            }

            @Override
            protected boolean computeValue() {
                if (row.getItem() == null) {
                    return true;
                }
                return !row.getItem().isPrimaryIndex() && !row.getItem().isConstraint();
            }
        };
        binding.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                row.getStyleClass().add("disabled-row");
            } else {
                row.getStyleClass().remove("disabled-row");
            }
        });
        return binding;
    }

    /**
     * Only empty rows are non-editable here, so every displayed constraint can be edited.
     */
    protected BooleanBinding getConstraintEditable(TableRow<Constraint> row) {
        BooleanBinding binding = new BooleanBinding() {
            {
                super.bind(row.itemProperty());
            }

            @Override
            protected boolean computeValue() {
                return row.getItem() != null;
            }
        };
        binding.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                row.getStyleClass().add("disabled-row");
            } else {
                row.getStyleClass().remove("disabled-row");
            }
        });
        return binding;
    }

    /**
     * Inherited columns are locked and greyed. All other columns, and empty rows, stay editable.
     */
    protected BooleanBinding getColumnEditable(TableRow<DbColumn> row) {
        BooleanBinding binding = new BooleanBinding() {
            {
                super.bind(row.itemProperty());
            }

            @Override
            protected boolean computeValue() {
                return row.getItem() == null || !row.getItem().isInherited();
            }
        };
        binding.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                row.getStyleClass().add("disabled-row");
            } else {
                row.getStyleClass().remove("disabled-row");
            }
        });
        return binding;
    }

    /**
     * Dialect hooks used by the row context menus. For the column statements, a blank return means
     * the operation is unsupported.
     */
    protected abstract String getColumnAddStatement(DbColumn column);
    protected abstract String getColumnAlterStatement(DbColumn column);
    protected abstract String getColumnCommentStatement(DbColumn column);
    protected abstract String getConstraintAddStatement(Constraint constraint);
    protected abstract String getIndexAddStatement(Index index);

    /**
     * Partitions are opt-in. By default there is no statement and no tree, so the partition button
     * handlers end up doing nothing.
     */
    public String getPartitionAddStatement(TreeItem<Partition> partitionItem) {
        return "";
    }

    public TreeTableView<Partition> getTvPartitions() {
        return null;
    }

    /**
     * Builds spreadsheet-style text. Cells are grouped by row index in ascending order through the
     * TreeMap, and values inside a row keep selection order, not column order. Values are
     * tab-separated and rows are newline-separated. For example, cells (0,name)=id, (0,type)=int
     * and (2,name)=x give "id\tint\nx". Null cell data becomes an empty string.
     */
    protected static void copyToClipboard(ObservableList<TablePosition> selectedCells) {
        // Group by row
        TreeMap<Integer, List<String>> selected = new TreeMap<>();
        for (TablePosition pos : selectedCells) {
            int row = pos.getRow();
            TableColumn col = pos.getTableColumn();
            String value = Optional.ofNullable(col.getCellData(row)).orElse("").toString();
            selected.computeIfAbsent(row, r -> new ArrayList<>()).add(value);
        }

        // Convert to tab-delimited structure
        List<List<String>> filteredRows = selected.values().stream().toList();
        StringBuilder sb = new StringBuilder();
        for (List<String> row : filteredRows) {
            int size = row.size();
            IntStream.range(0, size).forEach(j -> {
                sb.append(row.get(j));
                if (j < size - 1) {
                    sb.append("\t");
                }
            });
            sb.append("\n");
        }
        // With no selected cells the builder is empty, and deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1); // remove last newline

        // Set clipboard content
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);
    }

    /**
     * Same format as copyToClipboard, but each value is read through the position's TreeItem, as
     * TreeTableColumn requires. Row numbers are visible rows, so collapsed children are not
     * counted.
     */
    protected static void copyToClipboardForTreeCell(ObservableList<TreeTablePosition<Partition, ?>> selectedCells) {
        // Group by row
        TreeMap<Integer, List<String>> selected = new TreeMap<>();
        for (TreeTablePosition<Partition, ?> pos : selectedCells) {
            int row = pos.getRow();
            TreeTableColumn col = pos.getTableColumn();
            String value = Optional.ofNullable(col.getCellData(pos.getTreeItem())).orElse("").toString();
            selected.computeIfAbsent(row, r -> new ArrayList<>()).add(value);
        }

        // Convert to tab-delimited structure
        List<List<String>> filteredRows = selected.values().stream().toList();
        StringBuilder sb = new StringBuilder();
        for (List<String> row : filteredRows) {
            int size = row.size();
            IntStream.range(0, size).forEach(j -> {
                sb.append(row.get(j));
                if (j < size - 1) {
                    sb.append("\t");
                }
            });
            sb.append("\n");
        }
        sb.deleteCharAt(sb.length() - 1); // remove last newline

        // Set clipboard content
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);
    }

    /**
     * The only place DDL is regenerated. Without both the working and baseline tables the editor
     * is cleared. Otherwise the dialect diffs working against baseline and the normalized SQL
     * replaces the editor text, which in turn drives savedProperty and the unsaved/reload events
     * through the text listener.
     */
    public void updateSql() {
        if (dbTable == null || originalDbTable == null) {
            sqlArea.clear();
            return;
        }

        String sql = database.getDialect().updateSql(dbTable, originalDbTable);
        sqlArea.setText(JdbcAdapter.normalizeSql(sql));
    }

    protected abstract void loadData();

    /**
     * Creates an empty column tied to this table's schema and name, and adds it both to the
     * visible list and to dbTable's columns. The visible-list add triggers the list listener's
     * updateSql.
     */
    @FXML
    protected void onBtnAddColumnClick(ActionEvent actionEvent) {
        DbColumn dbColumn = new DbColumn();
        dbColumn.setSchemaName(dbTable.getSchemaName());
        dbColumn.setTableName(dbTable.getName());

        tvColumns.getItems().add(dbColumn);
        dbTable.getColumns().add(dbColumn);

        // Scrolling is deferred until after the current event has been handled, so it targets the
        // row just added.
        Platform.runLater(() -> {
            tvColumns.scrollTo(tvColumns.getItems().size() - 1);
        });
    }

    /**
     * Removes only getSelectedItem from both lists, so with multiple cell selection one column is
     * dropped per click. Nothing happens when no row is selected.
     */
    @FXML
    protected void onBtnDropColumnClick(ActionEvent actionEvent) {
        DbColumn selectedItem = tvColumns.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            dbTable.getColumns().remove(selectedItem);
            tvColumns.getItems().remove(selectedItem);
        }
    }

    /**
     * Case-insensitive substring match on the column name: "ID" keeps both "user_id" and "Id".
     * Blank text restores every column, and unnamed columns are hidden while a filter is active.
     * setAll replaces only the visible items, which triggers updateSql, while dbTable's columns
     * stay untouched.
     */
    protected void applyColumnFilter(String newValue) {
        if (dbTable == null || dbTable.getColumns() == null) {
            return;
        }

        if (newValue == null || newValue.isBlank()) {
            tvColumns.getItems().setAll(dbTable.getColumns());
            return;
        }

        String filterText = newValue.toLowerCase();
        var filtered = dbTable.getColumns().stream()
                .filter(column -> column.getName() != null
                        && column.getName().toLowerCase().contains(filterText))
                .collect(Collectors.toList());
        tvColumns.getItems().setAll(filtered);
    }

    @FXML
    protected void onBtnAddConstraintClick(ActionEvent actionEvent) {
        Constraint constraint = new Constraint();
        constraint.setSchemaName(dbTable.getSchemaName());
        constraint.setTableName(dbTable.getName());
        // The new constraint's type defaults to the first value of the dialect's constraint map in
        // its iteration order. An empty map makes the [0] lookup throw
        // ArrayIndexOutOfBoundsException.
        constraint.setType(database.getDialect().getTableConstraintMap().values().toArray(new String[0])[0]);

        // The model is updated before the view, so the updateSql fired by the list listener
        // already includes the new constraint.
        dbTable.getConstraints().add(constraint);
        tvCons.getItems().add(constraint);
    }

    @FXML
    protected void onBtnDropConstraintClick(ActionEvent actionEvent) {
        Constraint selectedItem = tvCons.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            dbTable.getConstraints().remove(selectedItem);
            tvCons.getItems().remove(selectedItem);
        }
    }

    @FXML
    protected void onBtnAddIndexClick(ActionEvent actionEvent) {
        Index index = new Index();
        index.setSchemaName(dbTable.getSchemaName());
        index.setTableName(dbTable.getName());
        // Defaults to the dialect's first index type. The model is updated before the view, for
        // the same reason as constraints.
        index.setType(database.getDialect().getIndexTypes()[0]);

        dbTable.getIndices().add(index);
        tvIndices.getItems().add(index);
    }

    @FXML
    protected void onBtnDropIndexClick(ActionEvent actionEvent) {
        Index selectedItem = tvIndices.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            dbTable.getIndices().remove(selectedItem);
            tvIndices.getItems().remove(selectedItem);
        }
    }

    /**
     * Acts on the current selection of the subclass's partition tree. With no tree, the selection
     * is null.
     */
    @FXML
    protected void onBtnAddPartitionClick(ActionEvent event) {
        TreeItem<Partition> partitionItem = getSelectedPartitionItem();
        addPartition(partitionItem);
    }

    @FXML
    protected void onBtnDropPartitionClick(ActionEvent event) {
        TreeItem<Partition> partitionItem = getSelectedPartitionItem();
        dropPartition(partitionItem);
    }

    /**
     * Adds a sibling of the selected partition under its parent, or a top-level partition under
     * the root when nothing is selected. Settings come from the target's first child, or else from
     * the target's own child-partition settings, and the add is refused with a warning if no type
     * results. The partition is appended to both the model and the tree, selected, and the DDL is
     * rebuilt.
     */
    public void addPartition(TreeItem<Partition> partitionItem) {
        TreeTableView<Partition> treeTableView = getTvPartitions();
        if (treeTableView == null || treeTableView.getRoot() == null) {
            return;
        }

        // default to root if nothing selected
        TreeItem<Partition> target = (partitionItem != null) ? partitionItem.getParent() : treeTableView.getRoot();
        if (target == null) {
            target = treeTableView.getRoot();
        }

        // create new partition object
        Partition newPart = new Partition();
        newPart.setName("");

        // inherit from siblings if they exist, otherwise fallback to parent metadata
        if (!target.getChildren().isEmpty()) {
            Partition sibling = target.getChildren().getFirst().getValue();
            newPart.setType(sibling.getType());
            newPart.setPartitionColumns(sibling.getPartitionColumns());
            newPart.setChildPartitionType(sibling.getChildPartitionType());
            newPart.setChildPartitionColumns(sibling.getChildPartitionColumns());
            newPart.setLogging(sibling.isLogging());
            newPart.setTablespace(sibling.getTablespace());
        } else if (target.getValue() != null) {
            // inherit from parent
            newPart.setType(target.getValue().getChildPartitionType());
            newPart.setPartitionColumns(target.getValue().getChildPartitionColumns());
            newPart.setLogging(target.getValue().isLogging());
            newPart.setTablespace(target.getValue().getTablespace());
        }

        // A childless target whose value is null, or whose value has no child type, produces no
        // type, so nothing is added and the later getValue call is never reached.
        if (newPart.getType() == null || newPart.getType().isBlank()) {
            log.warn("Cannot add partition under {}", target.getValue());
            return;
        }

        // add to model
        target.getValue().getSubPartitions().add(newPart);

        // add to UI
        TreeItem<Partition> newItem = new TreeItem<>(newPart);
        target.getChildren().add(newItem);

        // refresh UI + select new
        target.setExpanded(true);
        treeTableView.getSelectionModel().select(newItem);

        updateSql();
    }

    /**
     * Adds a child beneath the given partition, using its child type and columns plus its logging
     * and tablespace. Partitions with a blank child type cannot take children.
     */
    public void addChildPartition(TreeItem<Partition> partitionItem) {
        TreeTableView<Partition> treeTableView = getTvPartitions();
        if (treeTableView == null || partitionItem == null || partitionItem.getValue() == null) {
            return;
        }

        Partition parent = partitionItem.getValue();
        if (parent.getChildPartitionType() == null || parent.getChildPartitionType().isBlank()) {
            log.warn("Partition {} does not support child partitions", parent);
            return;
        }

        Partition newPart = new Partition();
        newPart.setName("");
        newPart.setType(parent.getChildPartitionType());
        newPart.setPartitionColumns(parent.getChildPartitionColumns());
        newPart.setLogging(parent.isLogging());
        newPart.setTablespace(parent.getTablespace());

        // add to model
        parent.getSubPartitions().add(newPart);

        // add to UI
        TreeItem<Partition> newItem = new TreeItem<>(newPart);
        partitionItem.getChildren().add(newItem);

        // refresh UI + select new
        partitionItem.setExpanded(true);
        treeTableView.getSelectionModel().select(newItem);

        updateSql();
    }

    /**
     * Drops a non-root partition only after OK in a modal confirmation. It detaches the partition
     * from its parent's subPartitions and from the tree, then rebuilds the DDL.
     */
    public void dropPartition(TreeItem<Partition> partitionItem) {
        // --- Only drop if it’s a child (not root) ---
        if (partitionItem == null || partitionItem.getValue() == null || partitionItem.getParent() == null) {
            return; // nothing selected or root selected → do nothing
        }

        // --- Ask confirmation ---
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(tr("Table.Partitions"));
        alert.setHeaderText(null);
        alert.setContentText(tr("DropPartitionConfirm").formatted(partitionItem.getValue().getName()));
        alert.initModality(Modality.APPLICATION_MODAL);
        // The owner is set only when the pane is attached to a window, so the dialog can still be
        // shown before that.
        if (getScene() != null && getScene().getWindow() != null) {
            alert.initOwner(getScene().getWindow());
        }

        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog gives an empty result. That, or any button other than OK, leaves the
        // partition in place.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        TreeItem<Partition> parentItem = partitionItem.getParent();
        Partition partition = partitionItem.getValue();

        // --- Remove from model ---
        parentItem.getValue().getSubPartitions().remove(partition);

        // --- Remove from UI ---
        parentItem.getChildren().remove(partitionItem);

        updateSql();
    }

    @FXML
    protected void onBtnAddTriggerClick(ActionEvent event) {
        // Triggers are added to dbTable and the view. The trigger list has no listener, so the DDL
        // changes only when something else calls updateSql.
        DbTrigger trigger = new DbTrigger();
        dbTable.getTriggers().add(trigger);
        tvTriggers.getItems().add(trigger);
    }

    @FXML
    protected void onBtnDropTriggerClick(ActionEvent event) {
        DbTrigger selectedItem = tvTriggers.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            dbTable.getTriggers().remove(selectedItem);
            tvTriggers.getItems().remove(selectedItem);
        }
    }

    protected TreeItem<Partition> getSelectedPartitionItem() {
        TreeTableView<Partition> treeTableView = getTvPartitions();
        if (treeTableView == null) {
            return null;
        }
        return treeTableView.getSelectionModel().getSelectedItem();
    }

    @FXML
    protected void onBtnSaveClick(ActionEvent actionEvent) {
        saveTable();
    }

    @FXML
    protected void onBtnRefreshClick(ActionEvent actionEvent) {
        // Asks for confirmation only when there is pending DDL, because reloading replaces both
        // tables and clears the editor.
        if (!sqlArea.getText().isBlank()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(tr("Table.refresh"));
            alert.setHeaderText(null);
            alert.setContentText(tr("AskBeforeRefresh"));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }
        }

        // reloadData returns at once, so the event below is built from the dbTable held before the
        // fetch finishes.
        reloadData();

        DbObject dbObject = new DbObject();
        dbObject.setObjectId(dbTable.getObjectId());
        dbObject.setSchemaName(dbTable.getSchemaName());
        dbObject.setObjectName(dbTable.getName());
        dbObject.setComment(dbTable.getComment());
        dbObject.setObjectType(ObjectType.TABLE);
        fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_RELOAD, new DbObject[]{dbObject}));
    }

    /**
     * Requests data editing for the schema and table given to the constructor, not for the
     * possibly renamed working copy.
     */
    @FXML
    private void onBtnEditClick(ActionEvent event) {
        DbObject dbObject = new DbObject();
        dbObject.setSchemaName(schemaName);
        dbObject.setObjectName(tableName);
        fireEvent(new DbObjectEvent(DbObjectEvent.EDIT_DATA, new DbObject[]{dbObject}));
    }

    /**
     * Runs the fetch on the shared executor. A non-200 response is logged and thrown, reaching
     * whenComplete as ex. A non-table payload only reports an error and keeps the previous tables.
     * The baseline is a JSON round trip of the fetched table, which gives a separate copy for
     * diffing.
     */
    protected void reloadData() {
        busyProperty.set(true);

        CompletableFuture.runAsync(() -> {
            Result response = DesktopApp.client.getTableAndView(sessionId, schemaName, tableName);
            if (response.getCode() != 200) {
                log.error("Failed to get table: {}", response.getMsg());
                throw new ValidationException(response.getMsg());
            }

            if (response.getData() instanceof DbTable data) {
                dbTable = data;
                originalDbTable = JsonUtils.toObject(JsonUtils.toString(dbTable), DbTable.class);
            } else {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR,
                        tr("NotValidTable").formatted(tableName))));
            }
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            // Busy is cleared on the FX thread on every outcome, before success or failure is
            // handled.
            Platform.runLater(() -> busyProperty.set(false));

            if (ex != null) {
                // runAsync wraps the thrown exception in a CompletionException, so the cause
                // carries the server message.
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, msg)));
                return;
            }

            // Runs whenever no exception occurred, including after a non-table payload. The editor
            // is cleared first so it starts blank for the freshly loaded data.
            Platform.runLater(() -> {
                sqlArea.clear();
                loadData();
            });
        });
    }

    /**
     * Returns whether the pane may close. With pending DDL the user chooses save, discard or
     * cancel, and dismissing the dialog counts as cancel. Both save and discard go on to
     * disconnect the session and return true.
     */
    public boolean close() {
        // check if there is any pending SQL
        if (!savedProperty.get()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(tr("Menu.closeTable"));
            alert.setHeaderText(null);
            alert.setContentText(tr("AskBeforeClose"));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());

            ButtonType saveBt = new ButtonType(tr("Table.save"));
            ButtonType discardBt = new ButtonType(tr("BtnDiscard"));
            ButtonType cancelBt = new ButtonType(tr("BtnCancel"));
            alert.getButtonTypes().setAll(saveBt, discardBt, cancelBt);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isEmpty()) {
                return false;
            }

            // here is save
            if (result.get() == saveBt) {
                // saveTable is called and disconnect follows directly after it returns; no result
                // from the save is checked here.
                saveTable();
            } else if (result.get() == cancelBt) {
                return false;
            }
        }

        disconnect();

        return true;
    }

    /**
     * Mirrors the partition hierarchy as TreeItems, recursing into non-empty subPartitions and
     * expanding every item that has children. For example, p1 with sub-partitions s1 and s2
     * becomes an expanded p1 over leaf items s1 and s2. Each item wraps the Partition object
     * itself, so changes made through a tree item's value reach the original lists. The returned
     * list comes from Stream.toList and cannot be modified.
     */
    protected List<TreeItem<Partition>> getTreeItemRecursive(List<Partition> partitions) {
        return partitions.stream().map(partition -> {
            TreeItem<Partition> treeItem = new TreeItem<>(partition);
            if (partition.getSubPartitions() != null && !partition.getSubPartitions().isEmpty()) {
                List<TreeItem<Partition>> treeItemRecursive = getTreeItemRecursive(partition.getSubPartitions());
                treeItem.getChildren().setAll(treeItemRecursive);
                treeItem.setExpanded(true);
            }
            return treeItem;
        }).toList();
    }

    protected abstract void saveTable();

    /**
     * Closes the server session on the executor, and a failing result is only logged. Afterwards
     * busy is cleared and savedProperty is forced to true, so the pane reports nothing pending.
     */
    private void disconnect() {
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.disconnect(sessionId, true, null);
            if (result.getCode() != 200) {
                log.error("Failed to disconnect: {}", result.getMsg());
            }
        }, ThreadPoolUtil.EXECUTOR).thenAccept(v -> {
            busyProperty.set(false);
            savedProperty.set(true);
        });
    }

    /**
     * Captures only the concrete class name, schema and table name. Edits and pending DDL are not
     * part of the state.
     */
    @Override
    public State getState() {
        TablePropertyState state = new TablePropertyState();
        state.setTypeName(getClass().getSimpleName());
        state.setSchemaName(schemaName);
        state.setTableName(tableName);
        return state;
    }

    /**
     * Restoring does nothing here; the table identity is fixed by the constructor.
     */
    @Override
    public void setState(State state) {
    }

}
