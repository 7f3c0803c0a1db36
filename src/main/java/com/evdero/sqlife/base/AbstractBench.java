/*
 * Provides the base SQL editor bench that ties a code area to a database session and offers a
 * completion popup anchored at the caret. The constructor opens a session on the shared executor
 * and may switch schema. It then maps the session id to a Script, hops once through the FX thread
 * and attaches the file, after which it clears the busy flag and may run the script. Key releases
 * and committed input-method text call processSuggestion, which parses the statement around the
 * caret and hands a debounced background lookup the job of filling the list view on the FX thread.
 * inputDbObject then writes the chosen name over the typed fragment, using the suggestion,
 * prefetchFuture and suggestion schema and table fields shared between these steps.
 */
package com.evdero.sqlife.base;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.Script;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.control.SearchQuery;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.dto.Suggestion;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.sqlife.utils.EditorFilePolicy;
import com.evdero.sqlife.utils.EditorText;
import com.evdero.sqlife.utils.Rust;
import com.evdero.sqlife.utils.SqlTools;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.utils.StringGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.IndexRange;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.Duration;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;
import org.kordamp.ikonli.materialdesign2.MaterialDesignW;

/**
 * Subclasses supply getDialect, disconnect and stop. The type parameter is only passed through to
 * FileBench.
 */
@Slf4j
public abstract class AbstractBench<T> extends FileBench<T> {

  /**
   * Supplies the connection config, the db session id used for cache lookups, and the object view
   * that lists schemas.
   */
  protected final Database database;
  @Getter
  @Setter
  protected String identityCase = "AsIs";
  @Getter
  @FXML
  protected SqlArea sqlArea;
  /**
   * Hosts lvDbObject and is positioned by moveListViewToCaret.
   */
  protected Popup popup;
  protected ListView<DbObject> lvDbObject;
  /**
   * An unmanaged, invisible Text in the editor font, used only to measure one line's height for
   * popup placement.
   */
  protected Text textHelper;
  @Setter
  @Getter
  protected String currentSchema;
  /**
   * Rewritten by every parse. The debounced task and inputDbObject read the latest value, not the
   * one seen when the lookup was scheduled.
   */
  private Suggestion suggestion;
  @Getter
  @Setter
  protected String dbSessionId;
  @Setter
  protected String sessionId;
  /**
   * Holds the running lookup so that a newer lookup can cancel it with interruption.
   */
  protected CompletableFuture<Void> prefetchFuture;
  /**
   * Set by column lookups and cleared by object lookups. saveFrequentColumn therefore records a
   * pick only when the list came from a known table.
   */
  private String suggestionSchemaName;
  private String suggestionTableName;
  /**
   * Lookups are handed to this debounce with a half-second window instead of running on every
   * keystroke.
   */
  Debounce debounce = new Debounce(Duration.seconds(0.5));

  /**
   * Returns at once. The session, the optional schema switch, the script mapping and the file
   * attach all run afterwards as one async chain while busyProperty is true.
   */
  public AbstractBench(Database database, Function<String, Script> wrapMapper,
      boolean execute, Recoverable.BenchState benchState) {
    this.database = database;
    setDbSessionId(database.getSessionId());
    boolean needSessionAndSchemaChange;

    // Switches only when the saved state names a schema other than the dialect default. With a
    // default "public" and a saved "sales", currentSchema becomes "sales" and changeSchema runs
    // after connecting.
    if (benchState != null && benchState.getSchema() != null
        && !benchState.getSchema().equals(getDialect().getDefaultSchema())) {
      setCurrentSchema(benchState.getSchema());
      needSessionAndSchemaChange = true;
    } else {
      setCurrentSchema(getDialect().getDefaultSchema());
      needSessionAndSchemaChange = false;
    }

    // async创建session
    busyProperty.set(true);
    // A non-200 reply is thrown as ValidationException, so the later stages are skipped and
    // whenComplete receives the failure.
    CompletableFuture.supplyAsync(() -> {
          Result<String> result = DesktopApp.client.connect(database.getDbCfg());
          if (result.getCode() != 200) {
            throw new ValidationException(result.getMsg());
          }
          sessionId = result.getData();

          // Runs after sessionId is assigned, because changeSchema executes nothing while
          // sessionId is null or empty.
          if (needSessionAndSchemaChange) {
            changeSchema(currentSchema);
          }
          return sessionId;
        }, ThreadPoolUtil.EXECUTOR).thenApply(sid -> wrapMapper == null ? null : wrapMapper.apply(sid))
        .thenCompose(this::afterBenchInitialization)
        .thenAccept(this::attachFileToEditor)
        .whenComplete((r, ex) -> {
          // The busy flag is cleared whether the chain succeeds or fails. Auto-execution happens
          // only when execute was requested and no stage failed.
          Platform.runLater(() -> {
            busyProperty.set(false);
            if (execute && ex == null) {
              execute(false, null);
            }
          });
          if (ex != null) {
            log.error("Failed to create session", ex);
            // A failure seen by whenComplete on a dependent stage usually arrives wrapped, so the
            // cause's message is preferred for display.
            String errorMsg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            Platform.runLater(() -> {
              // EditorFilePolicy.isOpenDenied decides whether the failure is reported as a warning
              // or as an error.
              this.fireEvent(new MessageEvent(
                  EditorFilePolicy.isOpenDenied(ex) ? MessageEvent.WARN : MessageEvent.ERROR,
                  errorMsg));
            });
          }
        });
  }

  /**
   * Completes the future on the FX thread, so it waits behind already queued UI work. It then
   * moves back to the executor, so attachFileToEditor runs off the FX thread. A null script, from
   * a null wrapMapper, passes through unchanged.
   */
  private CompletableFuture<Script> afterBenchInitialization(Script script) {
    CompletableFuture<Script> completableFuture = new CompletableFuture<>();
    Platform.runLater(() -> completableFuture.complete(script));
    return completableFuture.thenApplyAsync(fileId -> fileId, ThreadPoolUtil.EXECUTOR);
  }

  @Override
  protected void initialize() {
    super.initialize();
    getStyleClass().add("abstract-bench");
    sqlArea.setBench(this);

    // A single character is enough because only its line height is measured.
    textHelper = new Text("1");
    textHelper.setManaged(false);
    textHelper.setVisible(false);

    lvDbObject = new ListView<>();
    // Each cell shows an icon for the object type, the name, a column's type name if present and,
    // when enabled, the object's comment.
    lvDbObject.setCellFactory(new Callback<ListView<DbObject>, ListCell<DbObject>>() {
      @Override
      public ListCell<DbObject> call(ListView<DbObject> param) {
        return new ListCell<>() {
          @Override
          protected void updateItem(DbObject item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so empty ones must drop graphic and text left over from an earlier
            // item.
            if (empty || item == null) {
              setGraphic(null);
              setText(null);
              return;
            }

            HBox hbox = new HBox();
            hbox.setSpacing(5);
            hbox.setAlignment(Pos.CENTER_LEFT);
            FontIcon icon = null;

            if (item.getObjectType() != null) {
              switch (item.getObjectType()) {
                case SCHEMA:
                  icon = Icons.of(MaterialDesignD.DATABASE);
                  break;
                case TABLE:
                  icon = Icons.of(MaterialDesignT.TABLE);
                  break;
                case VIEW:
                  icon = Icons.of(MaterialDesignE.EYE);
                  break;
                case PACKAGE:
                  icon = Icons.of(MaterialDesignC.CUBE);
                  break;
                case COLUMN:
                  icon = Icons.of(MaterialDesignF.FORM_TEXTBOX);
                  break;
                case FUNCTION:
                  icon = Icons.of(MaterialDesignF.FUNCTION);
                  break;
                case PROCEDURE:
                  icon = Icons.of(MaterialDesignC.CODE_BRACES);
                  break;
                case SYNONYM:
                  icon = Icons.of(MaterialDesignD.DOMINO_MASK);
                  break;
                case MATERIALIZED_VIEW:
                  icon = Icons.of(MaterialDesignW.WINDOW_RESTORE);
                  break;
                // Object types without a case get no icon, and only the name is shown.
                default:
                  break;
              }
            }
            if (icon != null) {
              hbox.getChildren().add(icon);
            }

            Text text1 = new Text(item.getObjectName());
            text1.getStyleClass().add("object-name");
            hbox.getChildren().add(text1);

            // 显示字段类型
            if (item instanceof DbColumn column && column.getTypeName() != null) {
              Text typeName = new Text(" " + column.getTypeName() + " ");
              typeName.getStyleClass().add("comment");
              // Type names are drawn two points smaller than the name, in the same family.
              typeName.setFont(Font.font(text1.getFont().getFamily(), text1.getFont().getSize() - 2));
              hbox.getChildren().add(typeName);
            }

            // The preference is read on every cell update, so toggling it takes effect on the next
            // redraw. A missing value parses as false.
            if (Boolean.parseBoolean(
                DesktopApp.prefs.getProperty("prefs.objects.show-comments"))
                && item.getComment() != null) {
              // "\r\n" is replaced first so that a Windows line break becomes one space rather
              // than two.
              String comment = item.getComment().replace("\r\n", " ")
                  .replace("\n", " ").replace("\r", " ");
              Text text2 = new Text(comment);
              text2.getStyleClass().add("comment");
              text2.setFont(
                  Font.font(text1.getFont().getFamily(), text1.getFont().getSize() - 2));
              hbox.getChildren().add(text2);
            }
            setGraphic(hbox);
          }
        };
      }
    });
    // A click inserts the selected item, the same as Enter in handleKeyPress.
    lvDbObject.setOnMouseClicked(event -> inputDbObject());
    // A value of -1 is Region.USE_COMPUTED_SIZE, so the list sizes itself to its content.
    lvDbObject.setPrefHeight(-1);
    lvDbObject.setPrefWidth(-1);
    lvDbObject.setMaxHeight(-1);

    popup = new Popup();
    // Auto-fix stays off so that the screen anchors computed in moveListViewToCaret are used as
    // set. Auto-hide closes the popup on an outside click.
    popup.setAutoFix(false);
    popup.getContent().add(lvDbObject);
    popup.setAutoHide(true);

    // ------------------------------ sqlEditor
    sqlArea.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
      // Shortcut chords never reparse, so commands such as copy or save do not open the popup.
      if (event.isAltDown() || event.isControlDown() || event.isMetaDown()
          || event.isShortcutDown()) {
        return;
      }
      // A bare Shift release carries no text and would only repeat the previous parse.
      if (event.getCode() == KeyCode.SHIFT && event.getText().isEmpty()) {
        return;
      }

      // Arrow keys move the caret or the list selection and are not treated as edits.
      if (event.getCode() == KeyCode.COMMAND || event.getCode() == KeyCode.UP
          || event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.LEFT
          || event.getCode() == KeyCode.RIGHT) {
        return;
      }

      // The filter listens to KEY_RELEASED, so the typed character is already in the text when the
      // statement is parsed.
      handleKeyPress(event.getCode(), event.getText());
    });
    sqlArea.addEventFilter(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, event -> {
      // Committed input-method text reaches the area without usable key text. Deferring lets the
      // commit land before parsing.
      if (!event.getCommitted().isEmpty()) {
        Platform.runLater(this::processSuggestion);
      }
    });

    sqlArea.fontProperty().addListener(new ChangeListener<>() {
      @Override
      public void changed(ObservableValue<? extends Font> observable,
          Font oldValue, Font newValue) {
        // Keeps the measuring text's line height in step with the editor font.
        textHelper.setFont(newValue);
      }
    });

  }

  @Override
  public CodeArea getEditorArea() {
    return sqlArea;
  }

  protected abstract void disconnect();

  @Override
  public abstract void stop();

  @Override
  public void updateFont() {
    try {
      String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
      // A missing or non-numeric preference throws. The catch logs it and leaves the current font
      // in place.
      int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
      Font font = Font.font(fontFamily, FontWeight.findByName(
          DesktopApp.prefs.getProperty("prefs.editor.font-weight")), fontSize);
      sqlArea.setFont(font);
    } catch (Exception ex) {
      log.error("Failed to update font", ex);
    }
  }

  @Override
  public void updateLineWrap() {
    boolean wrap = Boolean.parseBoolean(
        DesktopApp.prefs.getProperty("prefs.editor.line-wrap"));
    sqlArea.setWrapText(wrap);
  }

  @Override
  public void updateAutoIndent() {
    boolean autoIndent = Boolean.parseBoolean(
        DesktopApp.prefs.getProperty("prefs.editor.auto-indent"));
    sqlArea.setAutoIndent(autoIndent);
  }

  @Override
  public void updateTabSize() {
    // Throws NumberFormatException if the tab-size preference is missing or not numeric.
    int newValue = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
    sqlArea.setTabSize(newValue);
  }

  @Override
  public void updateTabSpaces() {
    int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
    boolean useSpaces = Boolean.parseBoolean(
        DesktopApp.prefs.getProperty("prefs.editor.use-space"));
    try {
      EditorText.replaceAll(sqlArea,
          SearchQuery.literal(useSpaces ? "\t" : " ".repeat(tabSize)),
          useSpaces ? " ".repeat(tabSize) : "\t");
    } catch (IOException e) {
      log.error("Failed to convert indentation", e);
    }
  }

  /**
   * Builds the insertion text from the selected item and the last suggestion, applies
   * identityCase, and replaces the typed fragment.
   */
  protected void inputDbObject() {
    DbObject selectedItem = lvDbObject.getSelectionModel().getSelectedItem();
    if (selectedItem == null) {
      return;
    }
    if (suggestion == null) {
      return;
    }

    String word = suggestion.getAliasOwnerName();
    int start;
    // Offsets in the suggestion are relative to the statement, so sqlStart is added. With a
    // qualifier the start also moves back over it and its dot. For sqlStart 100, fieldStart 9 and
    // qualifier "t", the start is 100 + 9 - 1 - 1 = 107, so "t.na" is replaced as a whole by
    // "t.name".
    if (word.isEmpty()) {
      start = suggestion.getSqlStart() + suggestion.getFieldStart();
    } else {
      start = suggestion.getSqlStart() + suggestion.getFieldStart() -
          suggestion.getAliasOwnerName().length() - 1;
    }
    String objectName;
    // The "<ALL>" entry expands to every column in the list, joined by commas and each given the
    // qualifier. With qualifier "t" and columns id and name, this inserts "t.id, t.name".
    if ("<ALL>".equals(selectedItem.getObjectName())) {
      objectName = lvDbObject.getItems().stream().filter(DbColumn.class::isInstance)
          .map(DbObject::getObjectName)
          .filter(name -> !"<ALL>".equals(name))
          .map(name -> {
            name = getDialect().regularize(name, true);
            if (word.isEmpty()) {
              return name;
            } else {
              return word + "." + name;
            }
          }).collect(Collectors.joining(", "));
    } else if (selectedItem instanceof DbPackage.DbRoutine routine && routine.isFromCache()) {
      objectName = selectedItem.getObjectName();
    } else {
      if (word.isEmpty()) {
        objectName = getDialect().regularize(selectedItem.getObjectName(), true);
      } else {
        objectName = word + "." + getDialect()
            .regularize(selectedItem.getObjectName(), true);
      }
    }
    int end = suggestion.getSqlStart() + suggestion.getFieldEnd();
    // The case rule applies to the whole insertion, including the qualifier and any expanded
    // column list.
    if ("LowerCase".equalsIgnoreCase(identityCase)) {
      objectName = objectName.toLowerCase(Locale.ROOT);
    } else if ("UpperCase".equalsIgnoreCase(identityCase)) {
      objectName = objectName.toUpperCase(Locale.ROOT);
    } else if ("CamelCase".equalsIgnoreCase(identityCase)) {
      // Each piece returned by splitWords is given an upper-case first letter and a lower-case
      // rest, and the pieces are joined with no separator. Pieces "user" and "name" give
      // "UserName".
      objectName = Stream.of(Rust._self.splitWords(objectName))
          .map(s -> s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase())
          .collect(Collectors.joining(""));
    }
    sqlArea.replaceText(start, end, objectName);
    sqlArea.requestFocus();
    popup.hide();
    // Records the pick only after the text is inserted and the popup is closed.
    saveFrequentColumn(selectedItem);
  }

  private void handleKeyPress(KeyCode keyCode, String keyText) {
    // While text is selected, typing does not trigger suggestions.
    if (sqlArea.getSelection().getLength() > 0) {
      return;
    }
    if (popup.isShowing()) {
      // While the popup is open, Escape closes it and Enter inserts the selection. Up and Down are
      // left to the list's own navigation. Any other key falls through and reparses.
      switch (keyCode) {
        case ESCAPE -> {
          popup.hide();
          return;
        }
        case ENTER -> {
          inputDbObject();
          return;
        }
        case UP, DOWN -> {
          return;
        }
        default -> {
        } // 其他情况继续处理
      }
    }
    processSuggestion();
  }

  /**
   * Manual entry point. Unlike key-driven parsing, it can fall back to an empty-field suggestion.
   */
  public void triggerSuggestion() {
    if (sqlArea.getSelection().getLength() > 0) {
      return;
    }
    processSuggestion(true);
  }

  private void processSuggestion() {
    processSuggestion(false);
  }

  /**
   * Parses only the statement containing the caret. The parse happens right away, while the object
   * lookup waits for the debounce.
   */
  private void processSuggestion(boolean manual) {
    int totalCaret = sqlArea.getCaretPosition();
    IndexRange range = EditorText.statementRange(sqlArea, totalCaret);
    int sqlStart = range.getStart();
    int sqlEnd = range.getEnd();
    // An empty range means no statement at the caret, so any open popup is closed.
    if (sqlStart == sqlEnd) {
      popup.hide();
      return;
    }
    String sql = sqlArea.getText(sqlStart, sqlEnd);
    int caretOffset = totalCaret - sqlStart; // 计算当前SQL语句中的光标位置
    suggestion = SqlTools.getSuggestion2(sql, caretOffset, sqlStart);
    // Only a manual trigger may suggest at a position where nothing has been typed yet.
    if (suggestion == null && manual) {
      suggestion = SqlTools.getEmptyFieldSuggestion(sql, caretOffset, sqlStart);
    }
    if (suggestion == null) {
      popup.hide();
      return;
    }

    Runnable runnable = () -> {
      // Reads the field at run time, since a later parse may have cleared or replaced it during
      // the debounce wait.
      if (suggestion == null) {
        return;
      }

      // A newer lookup makes the pending result useless, so the old one is interrupted.
      if (prefetchFuture != null && !prefetchFuture.isDone()) {
        prefetchFuture.cancel(true); // 不需要继续使用结果
      }

      String word = suggestion.getAliasOwnerName();
      String field = getDialect().removeQuotes(suggestion.getFieldName());
      String aliasOwnerName = word;
      // True when a qualifier such as "t." precedes the field. Column lookups are then not widened
      // with schema objects.
      boolean established = !StringUtils.isBlank(word);

      // A resolved table means the user is typing a column of that table. Otherwise an object or
      // schema name is expected.
      if (suggestion.getTableName() != null) {
        // 如果是表或视图列建议
        prefetchFuture = BreakableFuture.runInterruptibleAsync(() -> {
          String schemaName = getDialect().regularize(suggestion.getSchemaName(), true);
          String tableName = getDialect().regularize(suggestion.getTableName(), true);
          // A table typed without a schema is looked up in currentSchema.
          if (StringUtils.isBlank(schemaName)) {
            schemaName = this.currentSchema;
          }
          // Stored so that saveFrequentColumn knows which table the picked column belongs to.
          suggestionSchemaName = schemaName;
          suggestionTableName = tableName;
          String uppercaseField = field.toUpperCase(Locale.ROOT);
          String dbType = this.database.getDbCfg().getDbType();
          log.info("schemaName: {}, tableName: {}", schemaName, tableName);

          List<DbColumn> columns = CacheUtil.getColumns(this.dbSessionId, schemaName,
              tableName);
          Map<String, Integer> freqColumns = getFreqColumns(schemaName, tableName);

          // Hidden and virtual columns are dropped before ranking. With an empty field, ranking is
          // by pick frequency, highest first, then by object id. Otherwise the position of the
          // typed text in the name decides first, so for "id" the column "id" (at 0) comes before
          // "user_id" (at 5). Frequency comes next, then edit distance.
          List<DbObject> unitedObjects = columns.stream()
              .filter(column -> !column.isHidden())
              .filter(column -> !column.isVirtual())
              .filter(object -> SuggestionQuery.matches(object, uppercaseField))
              .sorted((o1, o2) -> {
                // The arguments are swapped so that higher counts sort first. A column never
                // picked counts as 0.
                int freq = Integer.compare(freqColumns.getOrDefault(o2.getObjectName(), 0),
                    freqColumns.getOrDefault(o1.getObjectName(), 0));
                if (field.isEmpty()) {
                  if (freq != 0) {
                    return freq;
                  }
                  return o1.getObjectId().compareTo(o2.getObjectId());
                }

                int indexCompare =
                    o1.getObjectName().indexOf(field) - o2.getObjectName().indexOf(field);
                if (indexCompare != 0) {
                  return indexCompare;
                }

                if (freq != 0) {
                  return freq;
                }

                return Integer.compare(
                    StringUtils.levenshteinDistance(field, o1.getName()),
                    StringUtils.levenshteinDistance(field, o2.getName())
                );
              }).collect(Collectors.toCollection(ArrayList::new));

          // An unqualified field outside a column list may also be a table or a function, so
          // schema objects and cached routines are appended after the columns.
          if (!established && !suggestion.isColumnList()) {
            List<DbObject> objects = CacheUtil.getObjects(this.dbSessionId, schemaName);
            // 在表名中找所有匹配的对象
            objects.stream()
                .filter(object -> SuggestionQuery.matches(object, uppercaseField))
                .forEach(unitedObjects::add);
            unitedObjects.addAll(CacheUtil.getRoutines(dbType, uppercaseField));
          }
          // The list view may only be touched on the FX thread.
          Platform.runLater(() -> {
            if (unitedObjects.isEmpty()) {
              popup.hide();
              return;
            }
            // If the only candidate is what is already typed, there is nothing to complete.
            if (unitedObjects.size() == 1
                && SuggestionQuery.isSameField(unitedObjects.getFirst(), field,
                getDialect())) {
              popup.hide();
              return;
            }
            // With nothing typed, an "<ALL>" pseudo-column is placed first so that inputDbObject
            // can insert every column at once.
            if (field.isBlank()) {
              DbColumn blank = new DbColumn();
              blank.setName("<ALL>");
              unitedObjects.addFirst(blank);
            }
            lvDbObject.getItems().setAll(unitedObjects);
            lvDbObject.scrollTo(0);
            moveListViewToCaret();
          });
        }, ThreadPoolUtil.EXECUTOR);
      } else {
        // 如果是表名
        suggestionSchemaName = null;
        suggestionTableName = null;
        // With no qualifier, objects are looked up in currentSchema. A qualifier is taken as the
        // owner name.
        boolean noAlias = StringUtils.isBlank(aliasOwnerName);
        if (noAlias) {
          aliasOwnerName = this.currentSchema;
        }

        // An explicit schema in the parsed SQL overrides both the qualifier and currentSchema.
        String ownerName = StringUtils.isBlank(suggestion.getSchemaName()) ? aliasOwnerName
            : suggestion.getSchemaName();
        ownerName = getDialect().regularize(ownerName, false);
        String uppercaseField = field.toUpperCase(Locale.ROOT);
        String dbType = this.database.getDbCfg().getDbType();
        // An effectively final copy is needed so the lambda can capture the regularized owner.
        String finalOwnerName = ownerName;
        prefetchFuture = BreakableFuture.runInterruptibleAsync(() -> {
          List<DbObject> objects = CacheUtil.getObjects(this.dbSessionId, finalOwnerName);
          // With an empty field, objects sort alphabetically. Otherwise they sort by match
          // position, then by object type declaration order, then by edit distance from the typed
          // text.
          List<DbObject> unitedObjects = objects.stream()
              .filter(object -> SuggestionQuery.matches(object, uppercaseField))
              .sorted((o1, o2) -> {
                if (field.isEmpty()) {
                  return o1.getObjectName().compareTo(o2.getObjectName());
                }
                int indexCompare =
                    o1.getObjectName().indexOf(field) - o2.getObjectName().indexOf(field);
                if (indexCompare != 0) {
                  return indexCompare;
                }
                if (o1.getObjectType() != o2.getObjectType()) {
                  return o1.getObjectType().ordinal() - o2.getObjectType().ordinal();
                }
                return Integer.compare(
                    StringUtils.levenshteinDistance(field, o1.getObjectName()),
                    StringUtils.levenshteinDistance(field, o2.getObjectName())
                );
              }).collect(Collectors.toCollection(ArrayList::new));

          // A qualifier equal to a package name, ignoring case, means the user is typing a package
          // member.
          DbObject matchPack = noAlias ? null : objects.stream()
              .filter(object -> object.getObjectType() == ObjectType.PACKAGE)
              .filter(object -> object.getObjectName().equalsIgnoreCase(word))
              .findFirst().orElse(null);

          // The package's routines replace the object list. A failed or empty reply leaves the
          // list empty, which closes the popup.
          if (matchPack != null) {
            unitedObjects.clear();
            Result<DbPackage> packResult = DesktopApp.client.getPackage(this.dbSessionId,
                finalOwnerName, matchPack.getObjectName());
            if (packResult.getCode() == 200 && packResult.getData() != null
                && packResult.getData().getRoutines() != null) {
              packResult.getData().getRoutines().stream()
                  .filter(routine -> routine.getObjectName() != null)
                  .filter(routine -> SuggestionQuery.matches(routine, uppercaseField))
                  .forEach(unitedObjects::add);
            }
          } else if (noAlias) {
            // An unqualified name may also be a schema or a routine, so matching schemas and
            // cached routines are added after the objects. A qualifier that is neither a package
            // nor absent yields only that owner's objects.
            database.getObjectView().getSchemaItems().stream()
                .filter(schema -> schema.getSchemaName().toUpperCase(Locale.ROOT)
                    .contains(uppercaseField))
                .forEach(unitedObjects::add);
            for (DbPackage.DbRoutine routine : CacheUtil.getRoutines(dbType, uppercaseField)) {
              if (routine.getObjectName().toUpperCase(Locale.ROOT).contains(uppercaseField)) {
                unitedObjects.add(routine);
              }
            }
          }
          Platform.runLater(() -> {
            if (unitedObjects.isEmpty()) {
              popup.hide();
              return;
            }
            if (unitedObjects.size() == 1
                && SuggestionQuery.isSameField(unitedObjects.getFirst(), field,
                getDialect())) {
              popup.hide();
              return;
            }
            lvDbObject.getItems().setAll(unitedObjects);
            lvDbObject.scrollTo(0);
            moveListViewToCaret();
          });
        }, ThreadPoolUtil.EXECUTOR);
      }
    };

    debounce.call(runnable);
  }

  /**
   * Returns an empty map when frequency tracking is off or the call fails. Sorting then falls
   * through to the other criteria.
   */
  private Map<String, Integer> getFreqColumns(String schemaName, String tableName) {
    if (!isColumnFrequencyEnabled()) {
      return Map.of();
    }
    Result<Map<String, Integer>> result = DesktopApp.client.getFreqColumns(sessionId, schemaName,
        tableName);
    if (result.getCode() != 200 || result.getData() == null) {
      return Map.of();
    }
    return result.getData();
  }

  /**
   * Records only real columns picked from a column lookup. "<ALL>", objects and routines are
   * ignored.
   */
  private void saveFrequentColumn(DbObject selectedItem) {
    if (!(selectedItem instanceof DbColumn)
        || "<ALL>".equals(selectedItem.getObjectName())) {
      return;
    }
    if (!isColumnFrequencyEnabled()) {
      return;
    }
    if (suggestionSchemaName == null || suggestionTableName == null) {
      return;
    }
    String columnName = getDialect().regularize(selectedItem.getObjectName(), true);
    // A fire-and-forget call on the executor. A non-200 reply is logged at debug level and
    // otherwise ignored.
    CompletableFuture.runAsync(() -> {
      Result<Void> result = DesktopApp.client.saveFreqColumn(this.sessionId,
          suggestionSchemaName, suggestionTableName, columnName);
      if (result.getCode() != 200) {
        log.debug("Failed to save frequent column: {}", result.getMsg());
      }
    }, ThreadPoolUtil.EXECUTOR);
  }

  private boolean isColumnFrequencyEnabled() {
    // Tracking is on unless the preference is explicitly set to something other than "true".
    return Boolean.parseBoolean(
        DesktopApp.prefs.getProperty("prefs.objects.column-frequency", "true"));
  }

  /**
   * Shows the popup first so the list has a laid-out size, then on the next pulse moves it below
   * the caret, flipping left or up near the scene edges.
   */
  private void moveListViewToCaret() {
    if (getScene() == null) {
      return;
    }
    popup.show(getScene().getWindow());

    // 显示popup后，更新popup坐标
    Platform.runLater(() -> {
      try {
        textHelper.setFont(sqlArea.getFont());

        // 坐标
        Node content = sqlArea.lookup(".content");
        // The screen origin of the text content. The caret point is relative to it.
        double contentPaddingX = content.localToScreen(content.getBoundsInLocal()).getMinX();
        double contentPaddingY = content.localToScreen(content.getBoundsInLocal()).getMinY();
        Point2D caretPos = sqlArea.caretPointProperty().get();
        double caretOffsetY = textHelper.getLayoutBounds().getHeight(); // 修正光标偏移量
        double caretX = contentPaddingX + caretPos.getX();
        double caretY = contentPaddingY + caretPos.getY() + caretOffsetY;
        log.debug("caretX: {}, caretY: {}", caretX, caretY);
        // Horizontal scrolling shifts text left, so the scroll offset is subtracted to reach the
        // on-screen caret.
        double listViewX = caretX - sqlArea.getScrollLeft();
        double listViewY = caretY + 3;

        // 边界检测和调整
        // X轴
        double maxX = sqlArea.getScene().getRoot().getScene().getWidth();
        // If the list would pass the right edge, it is placed to the left of the caret instead.
        if (listViewX + lvDbObject.getWidth() > maxX) {
          listViewX -= lvDbObject.getWidth();
        }

        // Y轴
        double maxY = sqlArea.getScene().getHeight();
        // If the list would pass the bottom, it is placed above the caret line. With caretY 500, a
        // 16-pixel line and a 200-pixel list in a 600-pixel scene, 503 + 200 > 600, so Y becomes
        // 500 + 3 - 200 - 16 = 287.
        if (listViewY + lvDbObject.getHeight() > maxY) {
          listViewY = caretY + 3 - lvDbObject.getHeight() - caretOffsetY;
        }

        log.debug("listViewX: {}, listViewY: {}", listViewX, listViewY);
        popup.setAnchorX(listViewX);
        popup.setAnchorY(listViewY);
      } catch (Exception e) {
        // Any layout-time failure, such as the content node not being found, is logged and the
        // popup stays where it was shown.
        log.error("Failed to move listView", e);
      }
    });
  }

  @Override
  public void activate() {
    Platform.runLater(() -> {
      sqlArea.requestFocus();
    });
    // A lastModified of 0 means no timestamp is tracked. The stamp is updated before prompting, so
    // declining does not prompt again until the next change on disk.
    if (file != null && lastModified != 0 && lastModified != file.lastModified()) {
      lastModified = file.lastModified();
      Platform.runLater(() -> {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(tr("FileModified"));
        alert.setHeaderText(null);
        alert.setContentText(tr("FileModifiedPrompt").formatted(file.getName()));
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(getScene().getWindow());
        Optional<ButtonType> optional = alert.showAndWait();
        if (optional.isPresent() && optional.get() == ButtonType.OK) {
          busyProperty.set(true);
          // The reload runs on the common fork-join pool, not the shared executor. Any failure is
          // shown as an error message.
          CompletableFuture.runAsync(() -> loadFile(file, getCharset()))
              .whenComplete((r, ex) -> {
                Platform.runLater(() -> busyProperty.set(false));
                if (ex != null) {
                  log.error("Failed to create session", ex);
                  String errorMsg = ex.getCause() != null ? ex.getCause().getMessage()
                      : ex.getMessage();
                  Platform.runLater(() -> {
                    this.fireEvent(new MessageEvent(MessageEvent.ERROR, errorMsg));
                  });
                }
              });
        }
      });
    }
  }

  @Override
  public void showFinder(boolean replace) {
    // 此处打开搜索框
    boolean wasManaged = finder.isManaged();
    finder.setManaged(true);
    if (replace && wasManaged) {
      finder.toggleReplace();
    } else {
      finder.showReplace(replace);
    }
    String selection = sqlArea.getSelectedText();
    if (!selection.isEmpty()) {
      finder.setFindText(selection);
    }
  }

  public abstract JdbcAdapter getDialect();

  public String getDbType() {
    return this.database.getDbCfg().getDbType();
  }

  /**
   * Always returns true here, so reconnect proceeds without prompting unless a subclass overrides
   * this.
   */
  public boolean checkConnectivity() {
    return true;
  }

  /**
   * Called only after the user confirms the reconnect prompt.
   */
  public void resetConnectivity() {

  }

  /**
   * Must run on the FX thread because it may show a modal alert. Cancelling the prompt aborts
   * without touching the session.
   */
  public void reconnect() {
    boolean proceed = checkConnectivity();
    if (!proceed) {
      Alert alert = new Alert(AlertType.CONFIRMATION);
      alert.setTitle(tr("Reconnect"));
      alert.setHeaderText(null);
      alert.setContentText(tr("ReconnectPrompt"));
      alert.initModality(Modality.WINDOW_MODAL);
      alert.initOwner(getScene().getWindow());
      Optional<ButtonType> optional = alert.showAndWait();
      if (optional.isPresent() && optional.get() == ButtonType.OK) {
        proceed = true;
        resetConnectivity();
      }
    }
    if (!proceed) {
      return;
    }
    busyProperty.set(true);
    CompletableFuture.runAsync(() -> {
          // The old session id is sent along, and the id returned by the server replaces it.
          Result<String> result = DesktopApp.client.reconnect(database.getDbCfg(), sessionId);
          if (result.getCode() != 200) {
            throw new ValidationException(result.getMsg());
          }
          this.sessionId = result.getData();
        }, ThreadPoolUtil.EXECUTOR)
        .whenComplete((r, ex) -> {
          Platform.runLater(() -> {
            busyProperty.set(false);
          });
          if (ex != null) {
            log.error("Failed to create session", ex);
            String errorMsg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            Platform.runLater(() -> {
              this.fireEvent(new MessageEvent(MessageEvent.ERROR, errorMsg));
            });
          }
        });
  }

  /**
   * Runs the dialect's schema-change SQL on the executor. A dialect with no such SQL fails with a
   * not-supported message.
   */
  public void changeSchema(String schemaName) {
    busyProperty.set(true);
    CompletableFuture.runAsync(() -> {
          String changeSchemaSQL = getDialect().getChangeSchemaSQL(schemaName);
          if (changeSchemaSQL != null && !changeSchemaSQL.isEmpty()) {
            SqlWrapper wrapper = new SqlWrapper(changeSchemaSQL, Collections.emptyList());
            // Without a session nothing is executed, yet the stage completes normally and the
            // success tip is still shown.
            if (sessionId != null && !sessionId.isEmpty()) {
              Result<?> result = DesktopApp.client.execute(this.sessionId, wrapper);
              if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
              }
            }
          } else {
            throw new ValidationException(tr("SchemaChangeNotSupported"));
          }
        }, ThreadPoolUtil.EXECUTOR)
        .whenComplete((r, ex) -> {
          Platform.runLater(() -> busyProperty.set(false));
          if (ex != null) {
            log.error("Failed to change schema", ex);
            String errorMsg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            Platform.runLater(() -> {
              this.fireEvent(new MessageEvent(MessageEvent.ERROR, errorMsg));
            });
          } else {
            Platform.runLater(() -> {
              this.fireEvent(new MessageEvent(MessageEvent.TIP,
                  tr("SchemaChanged").formatted(schemaName)));
            });
          }
        });
  }

  @Override
  public IntegerProperty tabSizeProperty() {
    return sqlArea.tabSizeProperty();
  }

  private static final class StringGeneratorHolder {

    private static final StringGenerator INSTANCE = new StringGenerator();
  }
}
