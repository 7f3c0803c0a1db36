/*
 * Runs one SQL sheet against a server session and shows each statement's outcome as a tab in
 * resultPane. The editor text is split into statements, and each one is chained onto a single
 * CompletableFuture held in future, so they run in order on ThreadPoolUtil.EXECUTOR. Each finished
 * statement adds an error text tab, an affected-count text tab, or a FastDataView tab, always
 * built on the FX thread. busyProperty is both the running indicator and the stop signal that each
 * stage checks. unCommittedProperty and commitEventList record uncommitted work: commit fires the
 * deferred events, rollback drops them, and both close and checkConnectivity consult the flag.
 * getState saves the sheet to a temp file, and restoreState compares the linked file by timestamp,
 * then by SHA-256 checksum.
 */
package com.evdero.sqlife.component;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.Script;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ContextUtils;
import com.evdero.common.utils.FileUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractBench;
import com.evdero.sqlife.base.AbstractDataView;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.ExplainEvent;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.menu.DataTabMenu;
import com.evdero.sqlife.utils.EditorFiles;
import com.evdero.sqlife.utils.FileDropSupport;
import com.evdero.sqlife.utils.Rust;
import com.evdero.web.base.JdbcAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.materialdesign2.MaterialDesignF;

/**
 * A custom component for sql sheet
 */
@Slf4j
public class WorkBench extends AbstractBench<DbData> implements Recoverable {

  // whether there are uncommitted changes
  private final SimpleBooleanProperty unCommittedProperty = new SimpleBooleanProperty(false);
  // commit events
  private final List<Event> commitEventList = new ArrayList<>();
  // hidden column names
  private final Set<String> hiddenHeaders = new HashSet<>();
  // current sql
  private volatile SqlWrapper currentSqlWrapper;
  /**
   * Saved tab state. It is taken from the constructor and may be null. getState creates it lazily
   * and refreshes it on every call. restoreState reads it once after initialize.
   */
  private BenchState benchState;

  /**
   * Create a SQL workbench
   *
   * @param database       JDBC database information
   * @param scriptProvider get sql script for a specific object type
   * @param readOnly       if the sql sheet is open in read-only mode
   * @param state          saved state if any, it may be null
   */
  public WorkBench(Database database, Function<String, Script> scriptProvider, boolean readOnly, BenchState state) {
    super(database, scriptProvider, readOnly, state);
    // The state is stored before the FXML load, because loading calls initialize, which schedules
    // restoreState to read benchState. setState casts, so the state passed in must be a BenchState
    // or null.
    setState(state);

    /* load FXML */
    FXMLLoader loader = new FXMLLoader(getClass().getResource("work-bench.fxml"), ResourceBundleHolder.bundle);
    // This component is both the root and the controller, so the loaded layout becomes its
    // children and the @FXML fields and initialize are bound to this same instance.
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      // A load failure is only logged. The constructor still returns, and the component is left
      // without its FXML content.
      log.error("Load FXML failed", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @FXML
  @Override
  public void initialize() {
    // The base setup runs before the handlers below are registered on this node.
    super.initialize();

    // register drag and drop events
    FileDropSupport.install(this, sqlArea, files ->
        files.forEach(file ->
            fireEvent(new FileEvent(FileEvent.OPEN, file))));

    // listen uncommitted events on workbench
    addEventHandler(DataEvent.UNCOMMITTED, e -> unCommittedProperty.set(true));

    // get hidden headers from additional options
    final var hiddens = ((Map<String, Object>) database.getDbCfg().getDbOpt().getOrDefault("Client", Collections.emptyMap()))
        .getOrDefault("Data.Header.Hidden", "")
        .toString();
    // The option is split on a comma or on the two-character text backslash-n. For example,
    // "id,name\nage" gives id, name and age. Entries are not trimmed, so "a, b" yields " b" with a
    // leading space.
    if (!hiddens.isBlank()) {
      hiddenHeaders.addAll(Arrays.asList(hiddens.split(",|\\\\n")));
    }

    // listen column hidden events on workbench
    addEventHandler(DataEvent.COLUMN_HIDDEN, e -> {
      // A null column list is ignored. The set drops duplicate names.
      final var hiddenColumnName = e.getColumnNames();
      if (hiddenColumnName != null) {
        hiddenHeaders.addAll(hiddenColumnName);
      }
    });

    // Every FastDataView created later is built with this same set, so clearing it affects the
    // views made after this point.
    addEventHandler(DataEvent.CLEAR_HIDDEN_COLUMNS, e -> hiddenHeaders.clear());

    // restore state
    Platform.runLater(this::restoreState);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean close() {
    // prompt un-committed record
    if (unCommittedProperty.get()) {
      // This first prompt appears only while uncommitted work exists. Discard falls through
      // without a rollback, and the session is ended later by disconnect.
      final var alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.setTitle(tr("Menu.closeTab"));
      alert.setHeaderText(null);
      alert.setContentText(tr("AskBeforeUncommitted"));
      alert.initModality(Modality.APPLICATION_MODAL);
      alert.initOwner(getScene().getWindow());
      final var commit = new ButtonType(tr("Menu.commit"));
      final var discard = new ButtonType(tr("BtnDiscard"));
      final var cancel = new ButtonType(tr("BtnCancel"));
      alert.getButtonTypes().setAll(commit, discard, cancel);

      final var res = alert.showAndWait();
      // Closing the dialog without a choice counts as cancel, and the tab stays open.
      if (res.isEmpty()) {
        return false;
      } else if (res.get() == commit) {
        commit();
        // commit leaves the flag true when the server rejects the commit, so a failed commit keeps
        // the tab open.
        if (unCommittedProperty.get()) {
          return false;
        }
      } else if (res.get() == cancel) {
        return false;
      }
    }

    // close all opened resultSets
    final var it = resultPane.getTabs().iterator();
    // Each result tab's result set is closed before the tab is removed through the iterator. If
    // one view refuses, closing stops at that tab: tabs before it are already gone, and the tab
    // itself stays.
    while (it.hasNext()) {
      final var tab = it.next();
      if (tab.getContent() instanceof AbstractDataView view) {
        if (!view.closeResultSet()) {
          return false;
        }
      }
      it.remove();
    }
    // automatically expand sqlArea
    if (resultPane.getTabs().isEmpty()) {
      // With no result tabs left, the divider at 1.0 gives the whole height to the editor.
      setDividerPositions(1D);
    }

    // prompt saving file
    final var force = ContextUtils.isClosing() && !database.getClosableProperty().get();
    // The save prompt is skipped only when the application is closing and the database's closable
    // property is false. In that case, unsaved text is dropped without asking.
    if (!savedProperty.get() && !force) {
      final var alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.setTitle(tr("Menu.closeTab"));
      alert.setHeaderText(null);
      alert.setContentText(tr("AskBeforeClose"));
      alert.initModality(Modality.WINDOW_MODAL);
      alert.initOwner(getScene().getWindow());
      final var save = new ButtonType(tr("BtnSaveFile"));
      final var discard = new ButtonType(tr("BtnDiscard"));
      final var cancel = new ButtonType(tr("BtnCancel"));
      alert.getButtonTypes().setAll(save, discard, cancel);

      final var r = alert.showAndWait();
      if (r.isEmpty()) {
        return false;
      } else if (r.get() == save) {
        // If saving fails or is abandoned, the tab stays open.
        if (!saveFile()) {
          return false;
        }
      } else if (r.get() == cancel) {
        return false;
      }
    }

    // Disconnecting runs asynchronously, so close returns true before the server call finishes.
    disconnect();
    return true;
  }

  /**
   * get current data view for management record on table
   *
   * @return current data view
   */
  public Optional<AbstractDataView> getCurrentDataView() {
    // The result is empty when no tab is selected, and also for error and DML tabs, whose content
    // is a TextArea rather than a data view.
    final var tab = resultPane.getSelectionModel().getSelectedItem();
    if (tab == null) {
      return Optional.empty();
    }

    if (tab.getContent() instanceof AbstractDataView dv) {
      return Optional.of(dv);
    }
    return Optional.empty();
  }

  /**
   * With updateLimit false, all previous result tabs are closed first, and execution does not
   * start if any of them refuses to close. With updateLimit true, existing tabs are kept and new
   * ones are appended. futureRef receives every Result collected, failures included, once the
   * chain ends.
   */
  @Override
  public void execute(final boolean updateLimit, final CompletableFuture<List<Result<DbData>>> futureRef) {
    clearErrorLog();
    if (!updateLimit) {
      final var iterator = resultPane.getTabs().iterator();
      while (iterator.hasNext()) {
        final var tab = iterator.next();
        if (tab.getContent() instanceof AbstractDataView dv) {
          if (!dv.closeResultSet()) {
            return;
          }
        }
        iterator.remove();
      }
      // automatically expand sqlArea
      setDividerPositions(1D);
    }

    // A non-blank selection runs alone. Otherwise the whole editor text runs.
    var sql = sqlArea.getSelectedText().isBlank() ? sqlArea.getText() : sqlArea.getSelectedText();
    if (sql.isBlank()) {
      return;
    }
    // select starts at the selection's offset in the editor, or 0 for the whole text, and advances
    // by each piece's length. For example, with a selection starting at 120 and a first piece of 9
    // characters, that piece spans 120 to 129 and the next one starts at 129. The running sum
    // treats the pieces as contiguous.
    var select = 0;
    var selection = sqlArea.getSelection();
    if (selection.getLength() > 0) {
      select = selection.getStart();
    }

    final var params = Collections.<Object>emptyList();
    // Any one-way binding from an earlier run is removed before busy is set, because busyProperty
    // is written directly from here on and serves as the cancel flag.
    busyProperty.unbind();
    busyProperty.set(true);
    // execute sql in sequence
    future = CompletableFuture.completedFuture(null);
    // Filled from worker threads. Because the stages run one after another, no two adds happen at
    // once.
    final var resultList = new ArrayList<Result<DbData>>();
    // Numbers the default "ResultSet" titles across this run. It advances for every result tab,
    // even when a table name replaces the number.
    final var counter = new AtomicInteger(0);
    // Set by the ignore-all button. After that, failed statements no longer prompt, and the worker
    // no longer waits for the dialog.
    final var ignoreErrorFlag = new AtomicBoolean(false);
    final var sqlArray = Rust._self.split(sql);
    for (var i = 0; i < sqlArray.length; i++) {
      sql = sqlArray[i];
      var offset = select;
      select += sql.length();
      // Blank and comment-only pieces are skipped, but their length has already been added to
      // select, so later offsets stay aligned.
      if (sql.trim().isBlank() || database.getDialect().isComment(sql)) {
        continue;
      }
      // No more statements are queued once busyProperty is false.
      if (!busyProperty.get()) {
        break;
      }

      // verify sql has dangers
      var sqlWrapper = new SqlWrapper(sql, params);
      // Statements that SqlWrapper flags as lacking a WHERE clause need explicit OK. Any other
      // answer clears busy and returns. Queued stages that have not started see busy false and do
      // nothing, and whenComplete is not registered on this path.
      if (sqlWrapper.hasNoWhere()) {
        final var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Execution"));
        alert.setHeaderText(null);
        alert.setContentText(tr("AskBeforeExecute"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        final var r = alert.showAndWait();
        if (r.isEmpty() || r.get() != ButtonType.OK) {
          busyProperty.set(false);
          return;
        }
      } else if (sqlWrapper.isTruncate()) {
        final var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Execution"));
        alert.setHeaderText(null);
        alert.setContentText(tr("AskBeforeTruncate"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        final var r = alert.showAndWait();
        if (r.isEmpty() || r.get() != ButtonType.OK) {
          busyProperty.set(false);
          return;
        }
      }
      // The database session id is attached to each statement before it is queued.
      sqlWrapper.setDbSessionId(dbSessionId);

      // execute sql
      final var k = i;
      final var statementText = sql;
      // thenCompose starts this statement only after the previous stage completes. A stage that
      // fails, for example with the CancellationException thrown for a user cancel, makes every
      // later stage skip.
      future = future.thenCompose(v -> {
        // busy is checked twice: once before the task is submitted, and again on the worker, since
        // stop or a dialog answer may clear it in between.
        if (!busyProperty.get()) {
          return CompletableFuture.<Void>completedFuture(null);
        }
        return BreakableFuture.runInterruptibleAsync(() -> {
          if (!busyProperty.get()) {
            return;
          }
          // This is published through the volatile field so that stop on the FX thread can ask the
          // server to stop this very statement. It is cleared in finally.
          currentSqlWrapper = sqlWrapper;
          try {
            // This is a blocking server call on the worker thread.
            Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
            resultList.add(result);
            CountDownLatch latch = null;
            final var nextExecute = new AtomicBoolean(true);
            final var sb = new StringBuilder();
            // Any code other than 200 is treated as a failure. The latch lets the worker wait for
            // the user's answer from the FX thread.
            if (result.getCode() != 200) {
              latch = new CountDownLatch(1);
              sb.append(result.getMsg());
              final var dbData = result.getData();
              if (dbData != null) {
                if (dbData.getErrorPosition() != null) {
                  sb.append("\n").append("ErrorPosition: ").append(dbData.getErrorPosition());
                  // The server's error position is relative to the statement, so offset turns it
                  // into an editor position. For example, offset 129 plus position 7 marks
                  // position 136.
                  sqlArea.addErrorPos(offset + dbData.getErrorPosition());
                }
                sb.append("\n").append("SQLState: ").append(dbData.getSqlState());
                sb.append("\n").append("ErrorCode: ").append(dbData.getErrorCode());
              }

              // abort execute and alert error
              final var latch2 = latch;
              final var errMsg = sb.toString();
              // The error tab is built on the FX thread. It captures only final copies of the
              // worker's values.
              Platform.runLater(() -> {
                // action for tab title
                final var tabTitle = tr("ResultSet").formatted(counter.incrementAndGet());
                final var tab = new Tab();
                final var title = new Label(tabTitle, Icons.of(MaterialDesignF.FILE));
                tab.setGraphic(title);
                tab.setClosable(true);

                // enable to modify tab title by double-clicking
                title.setOnMouseClicked(event -> {
                  if (event.getClickCount() != 2) {
                    return;
                  }
                  final var text = new TextField(title.getText());
                  text.onKeyPressedProperty().set(h -> {
                    if ("Enter".equals(h.getCode().getName())) {
                      if (!text.getText().isBlank()) {
                        title.setText(text.getText().trim());
                      }
                      tab.setGraphic(title);
                    }
                  });
                  text.focusedProperty().addListener((o, w, newValue) -> {
                    if (!newValue) {
                      if (!text.getText().isBlank()) {
                        title.setText(text.getText().trim());
                      }
                      tab.setGraphic(title);
                    }
                  });
                  tab.setGraphic(text);
                  text.requestFocus();
                });

                // The tab text holds the error details, a blank line, then the trimmed statement.
                var s = errMsg + "\n\n" + statementText.trim();
                // append DBMS_OUTPUT message
                if (dbData != null && dbData.getDbmsOutput() != null && !dbData.getDbmsOutput().isEmpty()) {
                  final var output = String.join("\n", dbData.getDbmsOutput());
                  s += "\n\n" + "========== DBMS_OUTPUT ==========" + "\n" + output + "\n" + "=================================";
                }
                // The same text is added to the error log as well as to the tab.
                appendErrorLog(s);
                // show execution result on text area
                final var textArea = new TextArea(s);
                textArea.setWrapText(true);
                textArea.setEditable(false);
                textArea.setWrapText(true);
                // Any exception here, such as a missing or non-numeric font size, falls back to
                // Monospace at 14.
                try {
                  final var editorFont = DesktopApp.prefs.getProperty("prefs.editor.font-family");
                  final var fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
                  final var fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
                  textArea.setFont(Font.font(editorFont, fontWeight, fontSize));
                } catch (Exception e) {
                  textArea.setFont(Font.font("Monospace", FontWeight.NORMAL, 14));
                }
                final var dataTabMenu = DataTabMenu.getInstance();
                // The context menu is wired only when the bench is attached to a scene.
                if (getScene() != null) {
                  final var window = getScene().getWindow();
                  title.setOnContextMenuRequested(e -> {
                    dataTabMenu.setupMenu(tab, this);
                    dataTabMenu.show(window, e.getScreenX(), e.getScreenY());
                  });
                }
                tab.setContent(textArea);
                // The tab records its statement's range in the editor. For example, offset 129 and
                // a 9-character statement give the range 129 to 138.
                tab.setUserData(new IndexRange(offset, offset + statementText.length()));
                // Closing the last result tab gives the space back to the editor.
                tab.setOnClosed(e -> {
                  if (resultPane.getTabs().isEmpty()) {
                    setDividerPositions(1D);
                  }
                });
                UIUtil.expand(textArea);
                resultPane.getTabs().add(tab);
                resultPane.getSelectionModel().select(tab);
                // automatically set divider position
                setDividerPositions(0.4D);

                // After the last statement there is nothing left to ask, so the worker is released
                // at once.
                if (k == sqlArray.length - 1) {
                  latch2.countDown();
                }
                // For each failure before the last statement, the user chooses. Cancel stops the
                // rest of the run. OK continues. Ignore-all continues and suppresses later
                // prompts.
                if (!ignoreErrorFlag.get() && k < sqlArray.length - 1) {
                  // ask when executes the next statement
                  final var alert = new Alert(Alert.AlertType.CONFIRMATION);
                  alert.setTitle(tr("Execution"));
                  alert.setHeaderText(null);
                  alert.setContentText(tr("AskAfterError").formatted(errMsg));
                  final var ignoreAll = new ButtonType(tr("BtnIgnoreAllErrors"));
                  final var ok = ButtonType.OK;
                  final var cancel = ButtonType.CANCEL;
                  alert.getButtonTypes().setAll(ignoreAll, ok, cancel);
                  alert.initOwner(getScene().getWindow());
                  alert.initModality(Modality.WINDOW_MODAL);
                  alert.showAndWait().ifPresent(type -> {
                    if (type == cancel) {
                      nextExecute.set(false);
                    } else if (type.getButtonData() == ButtonBar.ButtonData.OTHER) {
                      // set ignore error flag
                      ignoreErrorFlag.set(true);
                    }
                    latch2.countDown();
                  });
                }
              });
            }

            // wait for the result from UI thread to complete
            if (latch != null && latch.getCount() > 0) {
              // The worker waits only while ignore-all has not been chosen. Otherwise it returns
              // at once, and the next stage runs.
              if (!ignoreErrorFlag.get()) {
                try {
                  // If the wait is interrupted, the interrupt flag is restored and the code falls
                  // through to the nextExecute check.
                  latch.await();
                } catch (InterruptedException ignored) {
                  Thread.currentThread().interrupt();  // restore interrupted state
                }
                if (!nextExecute.get()) {
                  // This fails the stage, so the remaining stages skip and whenComplete reports a
                  // cancel tip instead of an error.
                  throw new CancellationException(sb.toString());
                }
              }
              // The error path ends here. No data or DML tab is built for a failed statement.
              return;
            }

            //  handle ResultSet
            final var queryResult = result.getData();
            // For a CREATE statement, the object and schema names are unquoted by the dialect. A
            // missing or blank schema becomes currentSchema.
            final var createObject = sqlWrapper.getCreateObject();
            if (createObject != null) {
              // normalize the  Object name
              createObject.setObjectName(getDialect().removeQuotes(createObject.getObjectName()));
              if (createObject.getSchemaName() == null || createObject.getSchemaName().isBlank()) {
                createObject.setSchemaName(currentSchema);
              } else {
                createObject.setSchemaName(getDialect().removeQuotes(createObject.getSchemaName()));
              }

              // Uncommitted creations are held until commit fires them or rollback drops them.
              // Committed ones are announced right away on the FX thread.
              if (queryResult.isUncommitted()) {
                commitEventList.add(new DbObjectEvent(DbObjectEvent.CREATE_OBJECT, createObject));
              } else {
                Platform.runLater(() -> fireEvent(new DbObjectEvent(DbObjectEvent.CREATE_OBJECT, createObject)));
              }
            }

            if (queryResult.isUncommitted()) {
              // The flag is set on the FX thread because UI code listens to this property.
              Platform.runLater(() -> unCommittedProperty.set(true));
            }

            if (!queryResult.isResultSet()) {
              // action for text area
              Platform.runLater(() -> {
                // A table name replaces the numbered title. For example, an UPDATE on a named
                // table uses that name and takes number 1, so a following unnamed result is titled
                // with 2.
                var name = tr("ResultSet").formatted(counter.incrementAndGet());
                if (sqlWrapper.getTableName() != null) {
                  name = sqlWrapper.getTableName();
                }

                // define tab title and enable renaming
                final var tab = new Tab();
                final var title = new Label(name, Icons.of(MaterialDesignF.FILE));
                tab.setGraphic(title);
                tab.setClosable(true);
                // This is the same double-click rename as on error tabs.
                title.setOnMouseClicked(event -> {
                  if (event.getClickCount() != 2) {
                    return;
                  }
                  final var text = new TextField(title.getText());
                  text.onKeyPressedProperty().set(h -> {
                    if ("Enter".equals(h.getCode().getName())) {
                      if (!text.getText().isBlank()) {
                        title.setText(text.getText().trim());
                      }
                      tab.setGraphic(title);
                    }
                  });
                  text.focusedProperty().addListener((o, w, newValue) -> {
                    if (!newValue) {
                      if (!text.getText().isBlank()) {
                        title.setText(text.getText().trim());
                      }
                      tab.setGraphic(title);
                    }
                  });
                  tab.setGraphic(text);
                  text.requestFocus();
                });

                // show dml execution result on text area
                var text = " " + tr("AffectedCount").formatted(queryResult.getUpdateCount()) + "\n Time Elapsed: " + queryResult.getDuration() + " ms"
                    + statementText.lines().reduce("", (t, u) -> t + "\n " + u.trim());

                // append DBMS_OUTPUT message
                if (queryResult.getDbmsOutput() != null && !queryResult.getDbmsOutput().isEmpty()) {
                  final var output = String.join("\n", queryResult.getDbmsOutput());
                  text += "\n\n" + "========== DBMS_OUTPUT ==========" + "\n" + output + "\n" + "=================================";
                }

                // The text shows the affected count, the elapsed milliseconds, then each line of
                // the statement, trimmed, on its own indented line, plus any DBMS_OUTPUT block.
                final var textArea = new TextArea(text);
                textArea.setWrapText(true);
                textArea.setEditable(false);
                // Any exception reading the preferred editor font falls back to Monospace at 14.
                try {
                  final var editorFont = DesktopApp.prefs.getProperty("prefs.editor.font-family");
                  final var fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
                  final var fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
                  textArea.setFont(Font.font(editorFont, fontWeight, fontSize));
                } catch (Exception e) {
                  textArea.setFont(Font.font("Monospace", FontWeight.NORMAL, 14));
                }
                final var dataTabMenu = DataTabMenu.getInstance();
                final var window = getScene().getWindow();
                title.setOnContextMenuRequested(e -> {
                  dataTabMenu.setupMenu(tab, this);
                  dataTabMenu.show(window, e.getScreenX(), e.getScreenY());
                });
                tab.setContent(textArea);
                // bind range for select sqlArea
                tab.setUserData(new IndexRange(offset, offset + statementText.length()));
                tab.setOnClosed(e -> {
                  if (resultPane.getTabs().isEmpty()) {
                    setDividerPositions(1D);
                  }
                });
                UIUtil.expand(textArea);

                // add new tab
                resultPane.getTabs().add(tab);
                resultPane.getSelectionModel().select(tab);
                setDividerPositions(0.4D);
              });
            } else {
              // update tab contents
              Platform.runLater(() -> {
                var name = tr("ResultSet").formatted(counter.incrementAndGet());
                if (sqlWrapper.getTableName() != null) {
                  name = sqlWrapper.getTableName();
                }

                // define tab title and enable renaming
                final var tab = new Tab();
                final var title = new Label(name, Icons.of(MaterialDesignF.FILE));
                tab.setGraphic(title);
                tab.setClosable(true);
                // This is the same double-click rename as on the other tabs.
                title.setOnMouseClicked(event -> {
                  if (event.getClickCount() != 2) {
                    return;
                  }
                  final var text = new TextField(title.getText());
                  text.onKeyPressedProperty().set(h -> {
                    if ("Enter".equals(h.getCode().getName())) {
                      if (!text.getText().isBlank()) {
                        title.setText(text.getText().trim());
                      }
                      tab.setGraphic(title);
                    }
                  });
                  text.focusedProperty().addListener((o, w, newValue) -> {
                    if (!newValue) {
                      if (!text.getText().isBlank()) {
                        title.setText(text.getText().trim());
                      }
                      tab.setGraphic(title);
                    }
                  });
                  tab.setGraphic(text);
                  text.requestFocus();
                });

                // define and bind data to views
                final var dataView = new FastDataView(database, sessionId, sqlWrapper, hiddenHeaders);
                dataView.loadTableData(queryResult);

                // append DBMS_OUTPUT message
                if (queryResult.getDbmsOutput() != null && !queryResult.getDbmsOutput().isEmpty()) {
                  dataView.setDbmsOutput(queryResult.getDbmsOutput());
                }

                final var dataTabMenu = DataTabMenu.getInstance();
                final var window = getScene().getWindow();
                title.setOnContextMenuRequested(e -> {
                  dataTabMenu.setupMenu(tab, this);
                  dataTabMenu.show(window, e.getScreenX(), e.getScreenY());
                });
                tab.setContent(dataView);
                // The tab close is vetoed if the view cannot close its result set.
                tab.setOnCloseRequest(event -> {
                  if (!dataView.closeResultSet()) {
                    event.consume();
                  }
                });
                tab.setUserData(new IndexRange(offset, offset + statementText.length()));
                tab.setOnClosed(e -> {
                  if (resultPane.getTabs().isEmpty()) {
                    setDividerPositions(1D);
                  }
                });
                UIUtil.expand(dataView);

                // add new tab
                resultPane.getTabs().add(tab);
                resultPane.getSelectionModel().select(tab);
                setDividerPositions(0.4D);
              });
            }
          } finally {
            // The field is cleared even when the call throws, so a later stop does not target a
            // finished statement.
            currentSqlWrapper = null;
          }
        }, ThreadPoolUtil.EXECUTOR);
      });
    }

    // This runs once after the last queued stage, whether it completed, failed or was cancelled.
    this.future.whenComplete((a, b) -> {
      log.trace("Executing completed with results: {}", resultList);
      // futureRef gets every Result gathered so far, including failed ones. Statements skipped
      // after a cancel add nothing.
      if (futureRef != null) {
        futureRef.complete(resultList);
      }
      Platform.runLater(() -> {
        // busy is reset on the FX thread before being tied to the result views.
        busyProperty.set(false);

        // Selecting a data view tab later binds busyProperty both ways to that view's busy state.
        // Each listener stays attached for the tab's lifetime.
        for (final var tab : resultPane.getTabs()) {
          if (tab.getContent() instanceof AbstractDataView view) {
            tab.selectedProperty().addListener((o, w, newValue) -> {
              if (newValue) {
                busyProperty.bindBidirectional(view.busyProperty());
              }
            });
          }
        }
        // bind busy property on View
        final var tab = resultPane.getSelectionModel().getSelectedItem();
        // The tab selected now is bound immediately, since its selection listener would not fire
        // until the selection changes.
        if (tab != null && tab.getContent() instanceof AbstractDataView view) {
          busyProperty.bindBidirectional(view.busyProperty());
        }
      });

      // catch error if failed
      if (b != null) {
        // A cancel can arrive directly from future.cancel, or wrapped as the cause when thrown
        // inside a stage. Both are reported as a tip. Any other failure is logged and shown with
        // the cause's message when there is one.
        if (!(b instanceof CancellationException) && !(b.getCause() instanceof CancellationException)) {
          log.error("Failed to execute", b);
          final var err = b.getCause() != null ? b.getCause().getMessage() : b.getMessage();
          Platform.runLater(() ->
              this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("FailedToLoadData").formatted(err)))
          );
        } else {
          log.info("Cancel executing sql");
          Platform.runLater(() ->
              this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("CancelExecuting")))
          );
        }
      }
    });
  }

  public SimpleBooleanProperty unCommittedProperty() {
    return unCommittedProperty;
  }

  /**
   * This is a blocking server call on the calling thread. On failure the flag stays true, which
   * close relies on to keep the tab open. On success, the deferred create events are fired in
   * order and cleared, and every data view's uncommitted flag is reset.
   */
  public void commit() {
    final var result = DesktopApp.client.commit(sessionId);
    if (result.getCode() != 200) {
      this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("CommitFailed").formatted(result.getMsg())));
      return;
    }

    this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("CommitSuccess")));
    unCommittedProperty.set(false);
    if (!commitEventList.isEmpty()) {
      for (final var event : commitEventList) {
        this.fireEvent(event);
      }
      commitEventList.clear();
    }
    for (final var tab : resultPane.getTabs()) {
      if (tab.getContent() instanceof AbstractDataView view) {
        view.unCommittedProperty().set(false);
      }
    }
  }

  /**
   * On success, deferred create events are discarded without firing, and every data view's
   * uncommitted flag is reset. On failure, nothing is changed.
   */
  public void rollback() {
    final var result = DesktopApp.client.rollback(sessionId);
    if (result.getCode() != 200) {
      this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("FailedToRollback").formatted(result.getMsg())));
      return;
    }

    this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("RollbackSuccess")));
    unCommittedProperty.set(false);
    commitEventList.clear();
    // update un-committed flag on all tabs
    for (final var tab : resultPane.getTabs()) {
      if (tab.getContent() instanceof AbstractDataView view) {
        view.unCommittedProperty().set(false);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void disconnect() {
    // Without a session there is nothing to end. Otherwise busy stays true until the server call
    // returns. Then, on the FX thread, the flags are reset and sessionId is set to null, even when
    // the server reported a failure.
    if (sessionId == null) return;
    busyProperty.set(true);
    CompletableFuture.runAsync(() -> {
      var result = DesktopApp.client.disconnect(sessionId, true, null);
      if (result.getCode() != 200) {
        log.error("Failed to disconnect: {}", result.getMsg());
      }
    }, ThreadPoolUtil.EXECUTOR).thenAcceptAsync(unused -> Platform.runLater(() -> {
      busyProperty.set(false);
      unCommittedProperty.set(false);
      sessionId = null;
    }), ThreadPoolUtil.EXECUTOR);
  }

  /**
   * First the server is asked to stop the statement in flight, then the chain is cancelled. Only
   * when no run is active does the stop go to the selected data view.
   */
  @Override
  public void stop() {
    // Cancel the current SQL execution if one is running
    if (currentSqlWrapper != null) {
      log.info("Cancelling current SQL execution");
      DesktopApp.client.stop(sessionId, currentSqlWrapper);
      currentSqlWrapper = null;
    }

    // Cancel the future if it is still running
    if (future != null && !future.isDone()) {
      // Cancelling the last stage completes it with a CancellationException, so whenComplete
      // reports a cancel tip rather than an error.
      future.cancel(true);
    } else {
      // Otherwise, try stopping the current data view
      getCurrentDataView().ifPresent(AbstractDataView::stop);
    }
  }

  /**
   * handle events for displaying execute plan of a SELECT statement
   */
  public void explain() {
    // The selection is used if it is not blank, otherwise the whole text. Only text that
    // SqlWrapper recognises as a SELECT passes. Anything else gets a non-blocking error alert. A
    // valid query is fired as an ExplainEvent, which bubbles up from this node to its handlers.
    var selectText = sqlArea.getSelectedText();
    if (selectText.isBlank()) {
      selectText = sqlArea.getText();
    }
    if (selectText.isBlank()) {
      return;
    }

    // verify it is a SELECT statement
    final var select = new SqlWrapper(selectText);
    if (!select.isSelect()) {
      final var alert = new Alert(Alert.AlertType.ERROR);
      alert.setTitle(tr("Execution"));
      alert.setHeaderText(null);
      alert.setContentText(tr("SelectOnly"));
      alert.initOwner(getScene().getWindow());
      alert.initModality(Modality.WINDOW_MODAL);
      alert.initStyle(StageStyle.UTILITY);
      alert.show();
      return;
    }
    fireEvent(new ExplainEvent(ExplainEvent.EXPLAIN, selectText));
  }

  @Override
  public JdbcAdapter getDialect() {
    return database.getDialect();
  }

  @Override
  public State getState() {
    // The state is created on first use and tagged with this class's simple name. Saved, file and
    // editor details are refreshed on every call.
    if (benchState == null) {
      benchState = new BenchState();
      benchState.setTypeName(getClass().getSimpleName());
    }
    benchState.setSaved(savedProperty.get());
    // File details are written only while a file is linked.
    if (file != null) {
      benchState.setFilePath(file.getAbsolutePath());
      benchState.setLastModified(file.lastModified());
    }

    // one tmp file per tab
    if (tempFile == null) {
      try {
        tempFile = File.createTempFile("sqlife-", ".sql");
      } catch (IOException e) {
        log.error("Failed to create temp file", e);
        // If the temp file cannot be created or written, this returns null rather than a partial
        // state.
        return null;
      }
    }
    try {
      // The whole editor content is rewritten as UTF-8 on each call.
      EditorFiles.save(sqlArea, tempFile.toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      log.error("Failed to save temp file", e);
      return null;
    }

    benchState.setTempFilePath(tempFile.getAbsolutePath());
    // The caret, scroll offsets and current schema are stored so that restoreState can put the
    // view back.
    benchState.setCaretPos(sqlArea.getCaretPosition());
    benchState.setScrollTop(sqlArea.getScrollTop());
    benchState.setScrollLeft(sqlArea.getScrollLeft());
    benchState.setSchema(currentSchema);
    return benchState;
  }

  @Override
  public void setState(final State s) {
    // This must be a BenchState or null, because the cast rejects any other State.
    this.benchState = (BenchState) s;
  }

  /**
   * Runs once, via runLater after initialize. With no saved state it does nothing.
   */
  private void restoreState() {
    if (benchState == null) {
      return;
    }

    // restore file path
    if (benchState.getFilePath() != null) {
      // A linked file that no longer exists is unlinked, and the sheet is marked unsaved.
      file = new File(benchState.getFilePath());
      if (!file.exists()) {
        log.warn("File not found during state restore: {}", benchState.getFilePath());
        file = null;
        savedProperty.set(false);
      } else {
        // The file's current timestamp is kept for later change checks.
        lastModified = file.lastModified();
      }
    }
    // A state saved as unsaved stays unsaved, whatever the file holds.
    if (!benchState.isSaved()) {
      savedProperty.set(false);
    }

    // compare current file with the associated file
    if (savedProperty.get() && file != null) {
      // An unchanged timestamp counts as saved. If the timestamp differs, the SHA-256 of the
      // editor content is compared with the file's, so a file that was touched but has the same
      // content still counts as saved.
      if (Objects.equals(benchState.getLastModified(), file.lastModified())) {
        savedProperty.set(true);
      } else {
        try {
          // compare contents if modified time is different
          var checksum = EditorFiles.checksum(sqlArea);
          var actual = FileUtils.getFileChecksum("SHA-256", file.getAbsolutePath());
          // The sheet counts as saved only when both checksums are equal.
          savedProperty.set(Objects.equals(actual, checksum));
        } catch (NoSuchAlgorithmException | IOException e) {
          log.error("Failed to compare file", e);
          // If a checksum cannot be computed, the sheet is marked unsaved.
          savedProperty.set(false);
        }
      }
    }
    // An UNSAVED event is fired, with a null file when none is linked, so listeners can mark the
    // tab.
    if (!savedProperty.get()) {
      this.fireEvent(new FileEvent(FileEvent.UNSAVED, file));
    }

    // caret position and scroll position
    sqlArea.positionCaret(benchState.getCaretPos());
    // The caret and scroll positions are restored last, after the saved state has been settled.
    sqlArea.setScrollTop(benchState.getScrollTop());
    sqlArea.setScrollLeft(benchState.getScrollLeft());
  }

  @Override
  public boolean checkConnectivity() {
    // Auto-reconnect should never happen when there are uncommitted changes
    if (unCommittedProperty.get()) {
      return false;
    }

    // Don't reconnect if a SQL statement is currently executing
    if (busyProperty.get()) {
      return false;
    }

    // If no uncommitted changes and not busy, allow reconnect
    return true;
  }

  @Override
  public void resetConnectivity() {
    // stop runs first, so any running statement is stopped and the chain cancelled before the
    // uncommitted flag is cleared and the base reset runs.
    stop();
    unCommittedProperty.set(false);  // Clear uncommitted flag for reconnection
    super.resetConnectivity();
  }
}
