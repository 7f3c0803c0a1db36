/*
 * A JavaFX panel that loads its layout from FXML, lists the schemas of one database connection and
 * lets the user pick an SQL file and run options, then hands the run off as a task. During
 * construction, initialize opens a short-lived session on a worker thread to fetch schemas, closes
 * it, and then fills the schema box and restores any saved state on the FX thread. The execute
 * button copies the path, schema and checkbox values into an SqlTask, adds it to the main window's
 * task view and starts it. A private execute method parameterizes and runs a single statement on
 * the sessionId field, writing failures to a writer. commit, rollback and close act on that same
 * field, while getState and setState carry the control values across sessions.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.dto.SqlTask;
import com.evdero.sqlife.event.MessageEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

import org.controlsfx.control.SearchableComboBox;

/**
 * 读取Sql文件执行，并且可以：
 * 1. 忽略错误。
 * 2. 支持Lob。
 * 3. 记住文件。
 */
@Slf4j
public class SqlExecutor extends VBox implements Recoverable {
    /**
     * Connection settings taken from the database in the constructor; used both for the
     * schema-listing connection and for every SqlTask built here.
     */
    private final DbCfg dbCfg;
    private final Database database;
    /**
     * 会话ID。
     */
    private String sessionId;
    /**
     * 是否有未提交的操作。
     */
    private final SimpleBooleanProperty unCommittedProperty = new SimpleBooleanProperty(false);
    /**
     * Created and reused by getState; when given through setState, it is applied by restoreState
     * only at the end of the schema load.
     */
    private Recoverable.SqlExecutorState sqlExecutorState;

    /**
     * Controls injected by FXMLLoader from sql-executor.fxml; they are set before initialize runs
     * inside load().
     */
    @FXML
    private Button btnSqlExecutor;
    @FXML
    private TextField tfFile;
    @FXML
    private SqlArea codeSql;
    @FXML
    private TextArea taLog;
    @FXML
    private CheckBox cbRemember;
    @FXML
    private CheckBox cbIgnoreError;
    @FXML
    private CheckBox cbSupportLob;
    @FXML
    private CheckBox cbUnescapeLineBreak;
    @FXML
    private CheckBox cbDisableForeignKey;
    /**
     * 预选择的Schema名称。
     */
    @Setter
    private String preSelectedSchema;
    /**
     * Filled from a worker thread in initialize; the combo box only receives the sorted view
     * later, on the FX thread, after the addition is done.
     */
    private final ObservableList<DBSchema> dbSchemas = FXCollections.observableArrayList();
    /**
     * Created without a comparator, so the items keep the order in which the server returned them.
     */
    private final SortedList<DBSchema> sortedItems = new SortedList<>(dbSchemas);
    @FXML
    private SearchableComboBox<DBSchema> cbSchema;
    /**
     * 父会话ID。
     */
    @Setter
    private String dbSessionId;
    /**
     * 表示此执行器对应的数据库连接是否忙碌。
     */
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);
    /**
     * Observers can follow this flag; initialize binds the disabling of every option control to
     * it.
     */
    public SimpleBooleanProperty busyProperty() {
        return busyProperty;
    }
    /**
     * Cancelled with interruption when the execute button is pressed while busy, or when closing
     * while busy is confirmed.
     */
    private BreakableFuture<Void> future;

    /**
     * Loads the FXML with this object as both root and controller, so initialize runs inside
     * load(); an IOException is only logged, leaving the panel without its controls.
     */
    public SqlExecutor(Database database) {
        this.database = database;
        this.dbCfg = database.getDbCfg();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("sql-executor.fxml"),
                ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // The schema box, file field and all checkboxes stay disabled while busy is true, which
        // includes the schema fetch below.
        cbSchema.disableProperty().bind(busyProperty);
        tfFile.disableProperty().bind(busyProperty);
        cbSupportLob.disableProperty().bind(busyProperty);
        cbUnescapeLineBreak.disableProperty().bind(busyProperty);
        cbIgnoreError.disableProperty().bind(busyProperty);
        cbRemember.disableProperty().bind(busyProperty);
        cbDisableForeignKey.disableProperty().bind(busyProperty);

        // A missing or non-numeric font size makes parseInt throw, which falls back to 14pt
        // Monospace and leaves wrapping at its default.
        try {
            String family = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int size = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            String weight = DesktopApp.prefs.getProperty("prefs.editor.font-weight");
            Font font = Font.font(family, FontWeight.findByName(weight), size);
            taLog.setFont(font);
            codeSql.setFont(font);
            boolean wrapText = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap"));
            taLog.setWrapText(wrapText);
            codeSql.setWrapText(wrapText);
        } catch (Exception e) {
            Font font = Font.font("Monospace", FontWeight.NORMAL, 14);
            taLog.setFont(font);
            codeSql.setFont(font);
        }

        // Clicking the file field opens the chooser rather than relying on typing.
        tfFile.setOnMouseClicked(event -> {
            selectPath();
        });

        // Shows the schema name; fromString returns the first item whose name matches exactly, or
        // null.
        cbSchema.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema dbSchema) {
                if (dbSchema == null) {
                    return "";
                }
                return dbSchema.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                return cbSchema.getItems().stream().filter(ac -> ac.getSchemaName().equals(string)).findFirst().orElse(null);
            }
        });

        // Warns every time remember becomes selected, including when restoreState selects it; the
        // alert's owner is this panel's window, so the panel must already be in a scene.
        cbRemember.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setHeaderText(null);
                alert.setContentText(ResourceBundleHolder.tr("RememberHistoryWarning"));
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.initOwner(this.getScene().getRoot().getScene().getWindow());
                alert.show();
            }
        });

        // Busy is raised before the async chain so the controls stay locked until whenComplete
        // clears it.
        busyProperty.set(true);
        // A non-200 connect result posts an error on the FX thread and yields null, and the later
        // stages then pass over that null.
        CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return (String) result.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(session -> {
            if (session == null) {
                return null;
            }
            // A failed schema fetch still returns the session so that it is disconnected in the
            // next stage.
            Result result = DesktopApp.client.getSchemaList(session);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return session;
            }
            List<DBSchema> data = (List<DBSchema>) result.getData();
            dbSchemas.addAll(data);
            return session;
        }).thenAccept(session -> {
            if (session == null) {
                return;
            }
            DesktopApp.client.disconnect(session, true, null);
        }).whenComplete((unused, throwable) -> {
            Platform.runLater(() -> {
                busyProperty.set(false);
                cbSchema.setItems(sortedItems);
                // Case-insensitive match against the name given through setPreSelectedSchema;
                // restoreState is queued after this and may replace the selection.
                cbSchema.getItems().stream().filter(dbSchema -> dbSchema.getSchemaName().equalsIgnoreCase(preSelectedSchema))
                                .findFirst().ifPresent(dbSchema -> cbSchema.getSelectionModel().select(dbSchema));
                restoreState();
            });
        });
    }

    /**
     * Shows the chosen path and previews the file in the SQL area; the execute button uses the
     * path and does not use the previewed text.
     */
    private void selectPath() {
        FileDialog fileChooser = new FileDialog();
        fileChooser.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.sql"), "*.sql"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*")
        );
        File f = fileChooser.showOpenDialog(this.getScene().getWindow());
        if (f == null) {
            return;
        }
        tfFile.setText(f.getAbsolutePath());
        // FileReader decodes with the platform default charset.
        try (Reader reader = new FileReader(f)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            int loops = 0;
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
                loops++;
                // The marker is appended after the 101st read, so at most 101 × 1024 = 103,424
                // characters are shown; a file ending exactly on that read is still marked as too
                // long.
                if (loops > 100) {
                    sb.append("\n\n").append("--...").append(ResourceBundleHolder.tr("FileContentTooLong"));
                    break;
                }
            }
            codeSql.setText(sb.toString());
        } catch (IOException e) {
            log.error("Error reading file", e);
            taLog.appendText(ResourceBundleHolder.tr("FailedToReadFile") + "\n");
        }
    }

    /**
     * Runs an optional foreign-key statement on sessionId, where null means nothing to run and
     * counts as success. A non-200 result posts an error event built from the messageKey template
     * with the server message and returns false; when notified is false the error is also logged.
     */
    private boolean executeForeignKeySQL(SqlWrapper sqlWrapper, String messageKey, boolean notified) {
        if (sqlWrapper == null) {
            return true;
        }
        Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
        if (result.getCode() != 200) {
            if (notified) {
                Platform.runLater(() ->
                        fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr(messageKey).formatted(result.getMsg())))
                );
            } else {
                log.error("{}: {}", ResourceBundleHolder.tr(messageKey), result.getMsg());
                Platform.runLater(() ->
                        fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr(messageKey).formatted(result.getMsg())))
                );
            }
            return false;
        }
        return true;
    }

    @FXML
    private void onBtnExecuteClick(ActionEvent event) {
        // An empty path first opens the chooser; the second check catches a chooser that was
        // cancelled.
        if (tfFile.getText().isEmpty()) {
            selectPath();
        }
        if (tfFile.getText().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Sql.Executor"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("NeedFile"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(this.getScene().getWindow());
            alert.showAndWait();
            return;
        }
        // While busy, the button acts as a stop: it cancels the future with interruption and
        // returns without starting anything.
        if (busyProperty.get()) {
            //中断处理
            try {
                future.cancel(true);
            } catch (Exception e) {
                log.error("Error canceling future", e);
            }
            return;
        }

        String path = tfFile.getText();
        // Nothing is run if no schema is selected, for example when schema loading failed.
        DBSchema selectedSchema = cbSchema.getSelectionModel().getSelectedItem();
        if (selectedSchema == null) {
            return;
        }
        String defaultSchema = selectedSchema.getSchemaName();
        boolean ignoreError = cbIgnoreError.isSelected();
        boolean supportLob = cbSupportLob.isSelected();
        boolean disableForeignKey = cbDisableForeignKey.isSelected();
        boolean unescapeLineBreak = cbUnescapeLineBreak.isSelected();
        boolean remember = cbRemember.isSelected();
        // The checkbox values are copied as booleans now, so changing them later does not affect a
        // task that has started.
        SqlTask sqlTask = new SqlTask(dbCfg, path, defaultSchema, ignoreError, supportLob,
                disableForeignKey, unescapeLineBreak, remember, dbSessionId, database);
        //加入到TaskView并启动。
        DesktopApp.mainWindow.getTaskView().addTask(sqlTask);
        // The task is added to the task view before it starts, so the view tracks it from the
        // beginning.
        sqlTask.start();
        //跳转到运行窗口。
        Platform.runLater(DesktopApp.mainWindow::switchToTaskView);
    }

    /**
     * Runs one statement on sessionId, counts each success that returns data, and writes failure
     * details to bw. With ignore-error selected, every check below and any failed execution falls
     * through instead of throwing.
     */
    private void execute(SqlWrapper sqlWrapper, BufferedWriter bw,
                         AtomicLong successExecuteCount) throws IOException {
        // 支持LOB时，先按表的列参数化Update/Insert语句再执行。
        String sql = sqlWrapper.getSql();
        if (cbSupportLob.isSelected()) {
            if (sqlWrapper.isUpdate() || sqlWrapper.isInsert()) {
                Table defaultTable = sqlWrapper.getDefaultTable();
                // Without a single target table the statement cannot be matched to columns; it
                // runs unchanged only when errors are ignored.
                if (defaultTable == null) {
                    if (cbIgnoreError.isSelected()) {
                        //仍然执行
                    } else {
                        throw new ValidationException(ResourceBundleHolder.tr("NotSimpleSql").formatted(sql));
                    }
                } else {
                    // An unqualified table is looked up in the schema named after the connection
                    // user, as regularized by the dialect.
                    if (defaultTable.getSchemaName() == null) {
                        defaultTable.setSchemaName(database.getDialect().regularize(dbCfg.getDbUser(), true));
                    }
                    String tableName = database.getDialect().regularize(defaultTable.getName(), true);
                    // Column metadata comes from the cache keyed by dbSessionId, schema and table
                    // name; a miss means the columns are unknown.
                    DbTableOrView tableOrView = CacheUtil.getTableAndView(dbSessionId, defaultTable.getSchemaName(), tableName);
                    if (tableOrView == null) {
                        if (cbIgnoreError.isSelected()) {
                            //仍然执行
                        } else {
                            throw new ValidationException(ResourceBundleHolder.tr("NotSimpleSql").formatted(sql));
                        }
                    } else {
                        // A view is rejected unless errors are ignored; a view that passes is
                        // still parameterized with its columns.
                        if (!(tableOrView instanceof DbTable) && !cbIgnoreError.isSelected()) {
                            throw new ValidationException(
                                    ResourceBundleHolder.tr("NotSimpleSql").formatted(sql)
                            );
                        }
                        // A false result means the statement's values could not be mapped onto the
                        // table's columns.
                        if (!sqlWrapper.parameterize(tableOrView.getColumns())) {
                            if (cbIgnoreError.isSelected()) {
                                //仍然执行
                            } else {
                                throw new ValidationException(ResourceBundleHolder.tr("NotSimpleSql").formatted(sql));
                            }
                        }
                    }
                }
            }
        }

        Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
        // The data is read before the status check because a failed result may carry the error
        // position, SQLState and error code.
        DbData dbData = (DbData) result.getData();
        if (result.getCode() != 200) {
            // The error block is a timestamp, the failed statement, the server message and any
            // database details, each on its own line; it goes to bw and replaces the log area
            // text.
            StringBuilder error = new StringBuilder(new Timestamp(System.currentTimeMillis()).toString());
            error.append("\n").append(ResourceBundleHolder.tr("FailedToExecuteSql").formatted(sql));
            error.append("\n").append(result.getMsg());
            if (dbData != null) {
                if (dbData.getErrorPosition() != null) {
                    error.append("\n").append("ErrorPosition: ").append(dbData.getErrorPosition());
                }
                error.append("\n").append("SQLState: ").append(dbData.getSqlState());
                error.append("\n").append("ErrorCode: ").append(dbData.getErrorCode());
            }
            error.append("\n");
            bw.write(error.toString());
            Platform.runLater(() -> taLog.setText(error.toString()));
            // With ignore-error the failure is only recorded; otherwise the ValidationException
            // stops the whole run.
            if (cbIgnoreError.isSelected()) {
                return;
            }
            throw new ValidationException(result.getMsg());
        }
        // 执行Sql成功
        if (dbData == null) {
            return;
        }
        successExecuteCount.incrementAndGet();
        // The uncommitted flag is set to true unless this statement was itself a commit.
        if (dbData.isUncommitted()) {
            Platform.runLater(() -> unCommittedProperty.set(!sqlWrapper.isCommit()));
        }
    }

    public BooleanProperty unCommittedProperty() {
        return unCommittedProperty;
    }

    /**
     * Does nothing without a session; otherwise it commits, ends the session and clears the flag,
     * without checking either call's result.
     */
    public void commit() {
        if (sessionId == null) {
            return;
        }
        DesktopApp.client.commit(sessionId);
        DesktopApp.client.disconnect(sessionId, true, null);
        unCommittedProperty.set(false);
    }

    /**
     * Mirrors commit: rolls back, ends the session and clears the uncommitted flag, without
     * checking the results.
     */
    public void rollback() {
        if (sessionId == null) {
            return;
        }
        DesktopApp.client.rollback(sessionId);
        DesktopApp.client.disconnect(sessionId, true, null);
        unCommittedProperty.set(false);
    }

    /**
     * Returns whether the panel may close. While busy it asks for confirmation: a dismissed dialog
     * or any button other than OK keeps the panel open, and OK cancels the future if one exists.
     */
    public boolean close() {
        if (busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Sql.Executor"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Sql.busy"));
            alert.initOwner(this.getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isEmpty()) {
                return false;
            }
            if (result.get() == ButtonType.OK) {
                if (future != null) {
                    future.cancel(true);
                }
            } else {
                return false;
            }
        }
        if (sessionId != null) {
            DesktopApp.client.disconnect(sessionId, true, null);
        }
        return true;
    }

    @Override
    public Recoverable.State getState() {
        if (sqlExecutorState == null) {
            sqlExecutorState = new SqlExecutorState();
            sqlExecutorState.setTypeName(this.getClass().getSimpleName());
        }
        sqlExecutorState.setFilePath(tfFile.getText());
        if (cbSchema.getSelectionModel().getSelectedItem() != null) {
            sqlExecutorState.setSelectedSchema(cbSchema.getSelectionModel().getSelectedItem().getSchemaName());
        }
        sqlExecutorState.setRemember(cbRemember.isSelected());
        sqlExecutorState.setIgnoreError(cbIgnoreError.isSelected());
        sqlExecutorState.setSupportLob(cbSupportLob.isSelected());
        sqlExecutorState.setUnescapeLineBreak(cbUnescapeLineBreak.isSelected());
        sqlExecutorState.setDisableForeignKey(cbDisableForeignKey.isSelected());

        return sqlExecutorState;
    }

    @Override
    public void setState(State state) {
        // The cast makes any other State type throw ClassCastException; the values take effect
        // only through restoreState.
        this.sqlExecutorState = (SqlExecutorState) state;
    }

    /**
     * 异步设置选中状态。
     */
    private void restoreState() {
        // Queues another runLater, so it runs after the preselection step and overrides that step
        // whenever the saved schema name matches an item.
        if (sqlExecutorState == null) {
            return;
        }
        Platform.runLater(() -> {
            if (sqlExecutorState.getFilePath() != null) {
                tfFile.setText(sqlExecutorState.getFilePath());
            }
            if (sqlExecutorState.getSelectedSchema() != null) {
                cbSchema.getItems().stream().filter(dbSchema -> dbSchema.getSchemaName().equalsIgnoreCase(sqlExecutorState.getSelectedSchema()))
                        .findFirst().ifPresent(dbSchema -> cbSchema.getSelectionModel().select(dbSchema));
            }

            // Restoring remember as true shows the warning from the listener in initialize.
            cbRemember.setSelected(sqlExecutorState.isRemember());
            cbIgnoreError.setSelected(sqlExecutorState.isIgnoreError());
            cbSupportLob.setSelected(sqlExecutorState.isSupportLob());
            cbUnescapeLineBreak.setSelected(sqlExecutorState.isUnescapeLineBreak());
            cbDisableForeignKey.setSelected(sqlExecutorState.isDisableForeignKey());
        });
    }
}
