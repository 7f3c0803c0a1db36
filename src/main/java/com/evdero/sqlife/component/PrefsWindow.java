/*
 * Builds the preferences pane from prefs-window.fxml, with this HBox acting as both the FXML root
 * and its controller, and keeps the controls in step with the shared DesktopApp.prefs property
 * set. initialize first loads most controls from their stored properties and only then attaches
 * change listeners, so most later edits are written back at once without a separate save step.
 * Some listeners also set JVM system properties, start or stop the local MCP server, or fire a
 * PrefsEvent so that ancestor nodes can react. Other handlers manage workspaces (Git and
 * indexing), key mappings (edit, restore, XML export and import), skills, and external MCP server
 * entries, which are re-encoded into one property after each change.
 */
package com.evdero.sqlife.component;

import com.evdero.ai.api.ProviderInfo;
import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.enums.ShareDuration;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.ai.ExternalMcpServerConfig;
import com.evdero.sqlife.ai.LlmPreferences;
import com.evdero.sqlife.ai.SkillManager;
import com.evdero.sqlife.autostart.AutoStartManager;
import com.evdero.sqlife.control.DirectoryDialog;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.dto.ActionKey;
import com.evdero.sqlife.event.PrefsEvent;
import com.evdero.sqlife.indexer.WorkspaceIndexer;
import com.evdero.sqlife.utils.AppStoreDetector;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.utils.GitUtils;
import com.evdero.sqlife.utils.LocalServer;
import com.evdero.sqlife.utils.Rust;
import com.evdero.sqlife.xterm.TerminalHistory;
import com.evdero.sqlife.xterm.TerminalHistoryPreferences;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.w3c.dom.Element;

/**
 * The FXML injects the annotated fields and calls initialize during construction, so none of the
 * handlers below can run before every control has been loaded.
 */
@Slf4j
public class PrefsWindow extends HBox {

    /**
     * Path of the java.util.prefs node that holds the per-provider LLM API keys, kept apart from
     * the DesktopApp.prefs property set.
     */
    private static final String PREFS_NODE = "com/evdero/sqlife";

    /**
     * Read and written only through LlmPreferences.getApiKey and setApiKey, keyed by provider
     * name; this class never writes the API key into DesktopApp.prefs.
     */
    private final Preferences securePrefs = Preferences.userRoot().node(PREFS_NODE);

    /**
     * Re-entrancy guard for the auto-start checkbox. It is true only while the listener puts the
     * checkbox back to its old state after AutoStartManager.setAutoStart fails, so the change
     * caused by that revert returns early instead of calling setAutoStart a second time.
     */
    private boolean updatingAutoStart;

    /**
     * Section index for the pane. Each item is a copy of an .h1 heading Label, and its userData
     * holds the original heading node, which is used to work out the scroll offset for that
     * section.
     */
    @FXML
    private ListView<Label> lvPrefs;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private ChoiceBox<String> cbLang;

    @FXML
    private CheckBox cbRecentFiles;

    @FXML
    private Spinner<Integer> spinRecentFilesLimit;

    @FXML
    private CheckBox cbSavePwd;

    @FXML
    private Spinner<Integer> spinSqlHistoryLimit;

    @FXML
    private CheckBox cbCheckUpdate;

    @FXML
    private Spinner<Integer> spinCheckUpdateInterval;

    @FXML
    private ChoiceBox<String> cbTheme;

    @FXML
    private CheckBox cbSubmitErrors;
    @FXML
    private CheckBox cbAutoStart;

    @FXML
    private CheckBox cbMinimizeOnStartup;

    @FXML
    private CheckBox cbCloseToSystemTray;

    @FXML
    private CheckBox cbShowTipsOnStartup;

    @FXML
    private CheckBox cbShowTipsInStatusBar;

    @FXML
    private CheckBox cbShowComment;

    @FXML
    private CheckBox cbColumnFrequency;

    @FXML
    private ListView<String> lvWorkspaces;

    @FXML
    private ListView<String> lvScriptFilters;

    @FXML
    private TextField tfDateFormat;

    @FXML
    private ListView<String> lvDateFormat;

    @FXML
    private TextField tfTsFormat;

    @FXML
    private ListView<String> lvTsFormat;

    @FXML
    private Spinner<Integer> spinDigits;

    @FXML
    private TextField tfNumberFormat;

    @FXML
    private ListView<String> lvNumberFormat;

    @FXML
    private CheckBox cbUseLastSchema;

    @FXML
    private TextField tfDocLocation;

    @FXML
    private TableView<ActionKey> tvKeyMapping;

    @FXML
    private TableColumn<ActionKey, String> tcAction;

    @FXML
    private TableColumn<ActionKey, String> tcKey;

    @FXML
    private ChoiceBox<String> cbFontFamily;

    @FXML
    private Spinner<Integer> spinFontSize;

    @FXML
    private ChoiceBox<String> cbFontWeight;

    @FXML
    private CheckBox cbLineNumber;

    @FXML
    private CheckBox cbLineWrap;

    @FXML
    private CheckBox cbAutoIndent;

    @FXML
    private Spinner<Integer> spinTabSize;

    @FXML
    private CheckBox cbUseSpace;

    @FXML
    private Spinner<Integer> spinRowLimit;

    @FXML
    private TextField tfCsvQuote;

    @FXML
    private TextField tfCsvDelimiter;

    @FXML
    private Spinner<Integer> spinSnowflakeDataCenterId;

    @FXML
    private Spinner<Integer> spinSnowflakeMachineId;

    @FXML
    private Spinner<Integer> spinTerminalGlobalDiskLimit;

    @FXML
    private Spinner<Integer> spinTerminalViewRowLimit;

    @FXML
    private Label lblTerminalDiskEstimate;

    @FXML
    private TextField tfShareFolder;

    @FXML
    private Spinner<Integer> spinSharePort;

    @FXML
    private ComboBox<ShareDuration> cbShareDuration;

    @FXML
    private ComboBox<String> cbShareFormat;

    @FXML
    private PasswordField tfSharePassword;

    @FXML
    private Label lblMcpLink;

    @FXML
    private CheckBox cbMcpEnabled;

    @FXML
    private Spinner<Integer> spinMcpPort;

    @FXML
    private CheckBox cbMcpAllowModify;

    @FXML
    private ComboBox<String> cbLlmProvider;

    @FXML
    private TextField tfLlmBaseUrl;

    @FXML
    private PasswordField tfLlmApiKey;

    @FXML
    private Spinner<Double> spinLlmTemperature;

    @FXML
    private CheckBox cbAskBeforeExecutingUpdate;

    @FXML
    private CheckBox cbAskBeforeExecutingDelete;

    @FXML
    private CheckBox cbAskBeforeExecutingDdl;

    @FXML
    private CheckBox cbAskBeforeExecutingOther;

    @FXML
    private TableView<ExternalMcpServerConfig> tvExternalMcpServers;

    @FXML
    private TableColumn<ExternalMcpServerConfig, String> tcExternalMcpEnabled;

    @FXML
    private TableColumn<ExternalMcpServerConfig, String> tcExternalMcpNamespace;

    @FXML
    private TableColumn<ExternalMcpServerConfig, String> tcExternalMcpType;

    @FXML
    private TableColumn<ExternalMcpServerConfig, String> tcExternalMcpEndpoint;

    @FXML
    private ListView<String> lvSkills;

    @FXML
    private CheckBox cbInternetAccess;

    /**
     * Parallel to lvSkills by index: lvSkills shows "name - description" text, from which the name
     * can't be reliably recovered, so this list keeps the bare names in the same order.
     * refreshSkills refills both lists together, and the remove and rename handlers rely on this
     * to turn a selected index into a skill name.
     */
    private final List<String> skillNames = new ArrayList<>();

    @FXML
    private TextField tfProxyHttp;

    @FXML
    private TextField tfProxyHttps;

    @FXML
    private TextField tfProxySocks;

    @FXML
    private TextArea tfNonProxyHosts;

    /**
     * Its row constraints are looked up by row number in initialize: row 12 gets a fixed minimum
     * and preferred height, and rows 6 and 7 may be collapsed.
     */
    @FXML
    private GridPane gpPrefs;

    public PrefsWindow() {
        final var loader = new FXMLLoader(getClass().getResource("prefs-window.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // A load failure is only logged, so the pane stays empty and every injected field
            // stays null.
            log.error("Load FXML failed", e);
        }
    }

    /**
     * fireEvent dispatches along this node's event chain, so a PrefsEvent handler registered on an
     * ancestor receives it; with no such handler, the event has no effect.
     */
    private void firePrefsEvent(EventType<PrefsEvent> type) {
        fireEvent(new PrefsEvent(type));
    }

    /**
     * The disk-limit spinner accepts values from 1 to 1048576, and the seven-digit text filter in
     * setupTerminalLimitSpinner is wide enough for that upper bound.
     */
    static void setupTerminalDiskLimitSpinner(Spinner<Integer> spinner, int initial) {
        setupTerminalLimitSpinner(spinner, initial, 1048576);
    }

    /**
     * The row-limit spinner is capped at TerminalHistoryPreferences.MAX_VIEW_ROWS and shares the
     * same typing and clamping rules as the disk-limit spinner.
     */
    static void setupTerminalRowLimitSpinner(Spinner<Integer> spinner, int initial) {
        setupTerminalLimitSpinner(spinner, initial, TerminalHistoryPreferences.MAX_VIEW_ROWS);
    }

    /**
     * Sets up an integer spinner whose editor accepts only digits and whose typed text is clamped
     * into [1, maximum]. The value factory, its converter and a TextFormatter are wired together
     * so that the arrows and typed text drive the same value.
     */
    private static void setupTerminalLimitSpinner(Spinner<Integer> spinner, int initial, int maximum) {
        final var factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, maximum, initial);
        // The converter turns typed text back into a number. It clamps into range, and on text
        // that isn't a number it returns the factory's current value, so bad input snaps back to
        // the value last shown.
        factory.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value.toString();
            }

            @Override
            public Integer fromString(String text) {
                try {
                    // strip() removes surrounding spaces before parsing. For example, with maximum
                    // 1048576, "2000000" becomes 1048576 and " 0 " becomes 1. Math.clamp requires
                    // Java 21 or later.
                    return Math.clamp(Integer.parseInt(text.strip()), 1, maximum);
                } catch (NumberFormatException ignored) {
                    // Empty text also ends up here, because Integer.parseInt("") throws
                    // NumberFormatException.
                    return factory.getValue();
                }
            }
        });
        spinner.setValueFactory(factory);
        // The filter checks the whole text after each edit and rejects it (returns null) unless
        // that text is zero to seven ASCII digits. A rejected edit leaves the text as it was.
        // Empty text is allowed while typing, and values above the maximum, such as 9999999, pass
        // the filter and are then clamped by the converter.
        final var formatter = new TextFormatter<>(factory.getConverter(), initial, change ->
                change.getControlNewText().matches("[0-9]{0,7}") ? change : null);
        // The bidirectional binding keeps the factory value and the formatter value equal. A
        // committed edit updates the spinner, and an arrow step updates the editor text.
        factory.valueProperty().bindBidirectional(formatter.valueProperty());
        spinner.getEditor().setTextFormatter(formatter);
    }

    /**
     * Only the row-limit spinner affects the estimate text. The method is called once during setup
     * and again from the listeners of both terminal spinners.
     */
    private void updateTerminalDiskEstimate() {
        lblTerminalDiskEstimate.setText(terminalDiskEstimateText(spinTerminalViewRowLimit.getValue()));
    }

    /**
     * Asks TerminalHistory for an estimate at the given row limit and picks the "sampled" or
     * "reference" message key from the estimate's sampled flag. The byte count is converted to MiB
     * and formatted with exactly one fraction digit in the default locale. For example, 3670016
     * bytes gives 3670016 / 1048576 = 3.5, shown as "3.5", or "3,5" in locales that use a decimal
     * comma.
     */
    static String terminalDiskEstimateText(int rowLimit) {
        final var estimate = TerminalHistory.estimateDiskUsage(rowLimit);
        final var size = NumberFormat.getNumberInstance();
        size.setMinimumFractionDigits(1);
        size.setMaximumFractionDigits(1);
        // The formatted size is passed to MessageFormat as argument 0 of the translated message.
        return MessageFormat.format(
                ResourceBundleHolder.tr(estimate.sampled()
                        ? "prefs.terminal.disk-estimate.sampled"
                        : "prefs.terminal.disk-estimate.reference"),
                size.format(estimate.bytes() / (1024D * 1024D)));
    }

    /**
     * Called by FXMLLoader after injection. All values are loaded first and every change listener
     * is attached afterwards, so the setValue and setSelected calls used for loading neither write
     * preferences back nor fire PrefsEvents. Many loads use Integer.parseInt or a switch on the
     * stored string, so those properties must exist and be well formed, or initialization throws.
     */
    @FXML
    private void initialize() {
        // Row 12 of the preferences grid is given a fixed minimum and preferred height of 76.
        gpPrefs.getRowConstraints().get(12).setMinHeight(76.);
        gpPrefs.getRowConstraints().get(12).setPrefHeight(76.);

        lvPrefs.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Choosing a section label reads the heading node from the label's userData and scrolls
        // the pane so that UIUtil.scrollOffset's vertical value brings the heading into view. A
        // null selection, such as after the list is cleared, is ignored.
        lvPrefs.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (val != null) {
                final var parent = (Node) val.getUserData();
                final var offset = UIUtil.scrollOffset(scrollPane, parent);
                scrollPane.setVvalue(offset);
            }
        });
        // The section list is built on a later pulse. applyCss and layout are forced first so that
        // the headings are styled and laid out before they are collected. Each node with the .h1
        // style class is cast to Label, so a non-Label with that class would throw
        // ClassCastException. The headings are listed in lookupAll's order.
        Platform.runLater(() -> {
            applyCss();
            layout();
            for (Node node : lookupAll(".h1")) {
                final var label = (Label) node;
                final var copy = new Label(label.getText());
                copy.setFont(new Font(14));
                copy.setUserData(node);
                lvPrefs.getItems().add(copy);
            }
        });

        // initialize generic page
        cbLang.setValue(toFullName(DesktopApp.prefs.getProperty("prefs.generic.lang")));
        cbRecentFiles.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.recent-files.saved")));
        // The recent-files limit ranges from 0 to 30. The stored value must parse as an integer.
        spinRecentFilesLimit.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 30, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.recent-files.limit"))));
        // The binding keeps the limit spinner disabled for as long as the recent-files checkbox is
        // unchecked.
        spinRecentFilesLimit.disableProperty().bind(cbRecentFiles.selectedProperty().not());
        cbSavePwd.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.save-pwd")));
        spinSqlHistoryLimit.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 90, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.sql-history-limit"))));
        cbCheckUpdate.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.check-update")));
        spinCheckUpdateInterval.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 30, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.check-update-interval"))));
        spinCheckUpdateInterval.disableProperty().bind(cbCheckUpdate.selectedProperty().not());
        // The distribution system property is compared with "msix" using a null-safe equals, so an
        // unset property is simply treated as not equal.
        final String dist = System.getProperty("bitify.distribution");
        // In a sandboxed build or when the distribution property is "msix", everything in grid
        // rows 6 and 7 is hidden and unmanaged, so it takes no space, and the preferred height of
        // both rows is set to 0.
        if (AppStoreDetector.isSandboxed() || "msix".equals(dist)) {
            gpPrefs.getChildren().forEach(child -> {
                // GridPane.getRowIndex returns null for children with no explicit row. Those
                // children are skipped here, and the check also stops the int comparison below
                // from unboxing a null.
                if (null == GridPane.getRowIndex(child)) {
                    return;
                }
                if (GridPane.getRowIndex(child) != 6 && GridPane.getRowIndex(child) != 7) {
                    return;
                }

                child.setVisible(false);
                child.setManaged(false);
            });
            gpPrefs.getRowConstraints().get(6).setPrefHeight(0);
            gpPrefs.getRowConstraints().get(7).setPrefHeight(0);
        }

        // If no theme is stored, the default "Light" is used.
        final var theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        cbTheme.setValue(theme);
        cbSubmitErrors.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.submit-errors")));
        // The auto-start checkbox reflects the operating-system state reported by
        // AutoStartManager, not a stored property, and it is disabled where auto-start isn't
        // supported.
        cbAutoStart.setDisable(!AutoStartManager.isSupported());
        cbAutoStart.setSelected(AutoStartManager.isEnabled());
        cbMinimizeOnStartup.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.minimize-on-startup", "true")));
        // Minimize-on-startup can be edited only while auto-start is both checked and enabled.
        cbMinimizeOnStartup.disableProperty().bind(cbAutoStart.selectedProperty().not().or(cbAutoStart.disableProperty()));
        cbCloseToSystemTray.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.close-to-system-tray", "false")));
        // Close-to-tray can be edited only if the system tray was started.
        cbCloseToSystemTray.setDisable(!Rust.isSystemTrayStarted());

        // initialize tips page
        cbShowTipsOnStartup.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.tips.show-on-startup", "true")));
        // Tips default to enabled when their properties are absent, while object comments default
        // to off because Boolean.parseBoolean(null) is false.
        cbShowTipsInStatusBar.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.tips.show-in-status-bar", "true")));
        cbShowComment.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.objects.show-comments")));
        cbColumnFrequency.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.objects.column-frequency", "true")));
        // Workspaces are stored as one ';'-joined string. A null or blank value gives an empty
        // list, and blank segments are dropped, so "a;;b" gives the two items "a" and "b".
        final String workspace = DesktopApp.prefs.getProperty("prefs.scripts.workspace");
        if (workspace != null && !workspace.isBlank()) {
            for (final String ws : workspace.split(";")) {
                if (!ws.isBlank()) {
                    lvWorkspaces.getItems().add(ws);
                }
            }
        }
        // Each cell reuses one HBox that holds the path label, an index button and a Git button,
        // and each cell builds its own icons, because one icon node can appear in only one place
        // in the scene graph.
        lvWorkspaces.setCellFactory(param -> new ListCell<>() {

            private final HBox hbox = new HBox(5);
            private final Label text = new Label();
            private final Button btnGit = new Button();
            private final Button btnIndex = new Button();
            private final FontIcon iconGitAdd = Icons.of("mdi2g-git");
            private final FontIcon iconGitDel = Icons.of("mdi2d-delete-outline");
            private final FontIcon iconIdxOff = Icons.of("mdi2f-file-find-outline");
            private final FontIcon iconIdxOn = Icons.of("mdi2f-file-find");

            {
                hbox.getChildren().addAll(text, btnIndex, btnGit);
                hbox.setAlignment(Pos.BASELINE_LEFT);
                HBox.setHgrow(text, Priority.ALWAYS);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or recycled cells drop the graphic and both button handlers, so no hidden
                // button keeps a handler bound to a path the cell no longer shows.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    btnGit.setOnAction(null);
                    btnIndex.setOnAction(null);
                } else {
                    text.setText(item);
                    updateGitBtn(item);
                    updateIndexBtn(item);
                    setGraphic(hbox);
                }
            }

            private void updateGitBtn(String path) {
                // The Git state is read from disk each time the cell updates: the workspace counts
                // as initialized only if it has a .git directory.
                final boolean gitInitialized = Files.isDirectory(Path.of(path, ".git"));
                btnGit.setGraphic(gitInitialized ? iconGitDel : iconGitAdd);
                btnGit.setTooltip(new Tooltip(ResourceBundleHolder.tr(gitInitialized ? "BtnRemoveGit" : "BtnInitGit")));
                // The handler captures gitInitialized as it was when the cell last rendered. After
                // the action, param.refresh() re-runs updateItem on all cells, so the icon,
                // tooltip and captured state are read again.
                btnGit.setOnAction(e -> {
                    // popup a dialog to confirm the action
                    final var alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(ResourceBundleHolder.bundle.getString("prefs.scripts.workspace"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr(gitInitialized ? "ConfirmDeleteGit" : "ConfirmInitGit"));
                    alert.initOwner(getScene().getWindow());
                    alert.initModality(Modality.WINDOW_MODAL);
                    final var result = alert.showAndWait();
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        try {
                            if (gitInitialized) {
                                // The .git tree is walked and sorted in reverse path order, so
                                // each entry is deleted before its parent directory. Without this,
                                // File.delete could not remove directories that still contain
                                // files. The walk stream is closed by try-with-resources.
                                try (final var files = Files.walk(Path.of(path, ".git"))) {
                                    files.sorted(Comparator.reverseOrder())
                                            .map(Path::toFile)
                                            .forEach(File::delete);
                                }
                            } else {
                                new GitUtils().init(path);
                            }
                            param.refresh();
                        } catch (Exception e1) {
                            // A failure in either branch is only logged; the list is not refreshed
                            // and no alert is shown.
                            log.error("Failed to {} git", gitInitialized ? "remove" : "init", e1);
                        }
                    }
                });
            }

            private void updateIndexBtn(String ws) {
                // A new WorkspaceIndexer is made for each render, and its isIndexing and isIndexed
                // flags decide the button state. While indexing runs, the button is disabled and
                // has no handler.
                final var indexer = new WorkspaceIndexer(Path.of(ws));
                if (indexer.isIndexing()) {
                    btnIndex.setGraphic(iconIdxOff);
                    btnIndex.setDisable(true);
                    btnIndex.setTooltip(new Tooltip(ResourceBundleHolder.tr("Indexing")));
                    btnIndex.setOnAction(null);
                } else {
                    final boolean indexed = indexer.isIndexed();
                    btnIndex.setDisable(false);
                    btnIndex.setGraphic(indexed ? iconIdxOn : iconIdxOff);
                    btnIndex.setTooltip(new Tooltip(ResourceBundleHolder.tr(indexed ? "BtnRemoveIndex" : "BtnIndexWorkspace")));
                    // The handler captures the indexed flag from this render. If true, it offers
                    // to delete the index; otherwise it offers to build one.
                    btnIndex.setOnAction(e -> {
                        if (indexed) {
                            final var alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.bundle.getString("prefs.scripts.workspace"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("ConfirmDeleteIndex"));
                            alert.initOwner(getScene().getWindow());
                            alert.initModality(Modality.WINDOW_MODAL);
                            final var result = alert.showAndWait();
                            if (result.isPresent() && result.get() == ButtonType.OK) {
                                try {
                                    indexer.deleteIndex();
                                    param.refresh();
                                } catch (IOException ex) {
                                    log.error("Failed to delete index", ex);
                                }
                            }
                        } else {
                            final var alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.bundle.getString("prefs.scripts.workspace"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("ConfirmIndexWorkspace"));
                            alert.initOwner(getScene().getWindow());
                            alert.initModality(Modality.WINDOW_MODAL);
                            final var result = alert.showAndWait();
                            if (result.isPresent() && result.get() == ButtonType.OK) {
                                // The button is disabled and its tooltip is switched to the
                                // indexing text right away, before the background work starts, so
                                // it can't be clicked again while indexing.
                                btnIndex.setDisable(true);
                                btnIndex.setTooltip(new Tooltip(ResourceBundleHolder.tr("Indexing")));
                                // Indexing runs on a virtual thread so the FX thread stays
                                // responsive. The finally block always posts param.refresh() back
                                // to the FX thread, whether indexing succeeded or failed, so the
                                // cell reads the indexer's state again and leaves the indexing
                                // look.
                                Thread.startVirtualThread(() -> {
                                    try {
                                        indexer.index();
                                    } catch (IOException ex) {
                                        log.error("Failed to index workspace", ex);
                                    } finally {
                                        Platform.runLater(() -> param.refresh());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        // Script filters are stored as one comma-joined string. The property must exist, because
        // split on null throws. An empty stored string yields one empty item, since "".split(",")
        // returns a single empty string.
        lvScriptFilters.getItems().addAll(DesktopApp.prefs.getProperty("prefs.scripts.script-filters").split(","));
        final var contextMenu = new ContextMenu();
        final var deleteFilter = new MenuItem(ResourceBundleHolder.tr("Menu.deleteFilter"));
        // Removes the selected filter. With nothing selected, remove(null) changes nothing. A real
        // removal triggers the filter-list listener, which saves the list again.
        deleteFilter.setOnAction(e -> lvScriptFilters.getItems().remove(lvScriptFilters.getSelectionModel().getSelectedItem()));
        contextMenu.getItems().add(deleteFilter);
        lvScriptFilters.setContextMenu(contextMenu);

        // initialize date & number format page
        tfDateFormat.setText(DesktopApp.prefs.getProperty("prefs.database.date-format"));
        // The preset lists lvDateFormat, lvTsFormat and lvNumberFormat are not filled here.
        tfTsFormat.setText(DesktopApp.prefs.getProperty("prefs.database.timestamp-format"));
        // Fraction digits for timestamps range from 0 to 9, and the stored value must parse as an
        // integer.
        spinDigits.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 9, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"))));
        tfNumberFormat.setText(DesktopApp.prefs.getProperty("prefs.database.number-format"));

        // initialize history page
        cbUseLastSchema.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.database.use-last-schema")));

        // initialize documentation page
        tfDocLocation.setText(DesktopApp.prefs.getProperty("prefs.database.doc-location"));

        // initialize key mapping page
        tcAction.setCellValueFactory(features -> new ReadOnlyStringWrapper(ResourceBundleHolder.tr(features.getValue().getAction())));
        // The action column shows the translated action name, and the key column shows the raw key
        // string as stored, for example "Shortcut+S".
        tcKey.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getKey()));
        // The OS name is read and lowercased once. It is used only to decide whether a separate
        // "Ctrl+" part is added on macOS.
        final String os = System.getProperty("os.name").toLowerCase();
        // A double-click on a non-empty row opens a dialog whose editor can't be typed into. Key
        // presses are caught by an event filter and shown as a combination string, and the user
        // confirms that string.
        tvKeyMapping.setRowFactory(t -> {
            final var row = new TableRow<ActionKey>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    final var item = row.getItem();
                    final var dialog = new TextInputDialog(item.getKey());
                    dialog.setTitle(ResourceBundleHolder.tr(item.getAction()));
                    dialog.setHeaderText(null);
                    dialog.setContentText(ResourceBundleHolder.tr("prefs.key-mapping.input-new").formatted(ResourceBundleHolder.tr(item.getAction())));
                    dialog.initModality(Modality.WINDOW_MODAL);
                    dialog.initOwner(getScene().getWindow());
                    dialog.getEditor().setText(item.getKey());
                    dialog.getEditor().setEditable(false);
                    // Enter and Escape pass through unchanged, so the dialog's default and cancel
                    // buttons still work. The order of the parts is always Shortcut, Ctrl, Shift,
                    // Alt, then the key. On macOS, Command+Shift+S gives "Shortcut+Shift+S" and
                    // Control+K gives "Ctrl+K". On other systems the shortcut modifier is Ctrl, so
                    // Ctrl+K gives "Shortcut+K".
                    dialog.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, ev -> {
                        final var key = ev.getCode().getName();
                        if (key == null || key.isBlank()) {
                            return;
                        }
                        if (key.equals(KeyCode.ENTER.getName()) || key.equals(KeyCode.ESCAPE.getName())) {
                            return;
                        }
                        final var sb = new StringBuilder();
                        if (ev.isShortcutDown()) {
                            sb.append("Shortcut+");
                        }
                        if (os.contains("mac") && ev.isControlDown()) {
                            sb.append("Ctrl+");
                        }
                        if (ev.isShiftDown()) {
                            sb.append("Shift+");
                        }
                        if (ev.isAltDown()) {
                            sb.append("Alt+");
                        }
                        sb.append(key);
                        dialog.getEditor().setText(sb.toString());
                        // Consuming the event keeps the read-only editor from handling the key in
                        // any other way after its text has been replaced.
                        ev.consume();
                    });
                    // Cancel gives an empty result and changes nothing, and a blank result is
                    // ignored. Otherwise the table row is updated and redrawn,
                    // "prefs.key-mapping.<action>" is stored, and KEY_MAPPING is fired so
                    // listeners can rebind shortcuts.
                    dialog.showAndWait().ifPresent(key -> {
                        if (key.isBlank()) {
                            return;
                        }
                        item.setKey(key);
                        t.refresh();
                        DesktopApp.prefs.setProperty("prefs.key-mapping." + item.getAction(), key);
                        firePrefsEvent(PrefsEvent.KEY_MAPPING);
                    });
                }
            });
            return row;
        });

        // The list of actions comes from the bundled config.properties file: each line starting
        // with the key-mapping prefix adds one row, in file order. The assert is checked only when
        // assertions are enabled.
        final var cfg = DesktopApp.class.getResourceAsStream("/config.properties");
        assert cfg != null;
        try (final var reader = new BufferedReader(new InputStreamReader(cfg))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("prefs.key-mapping.")) {
                    continue;
                }
                // Only the part before the first '=' is used, to get the action name. The key
                // shown is read from DesktopApp.prefs, so the user's own mappings appear instead
                // of the bundled defaults. For example, "prefs.key-mapping.save=..." adds the
                // action "save" with whatever key is stored for it.
                final var kv = line.split("=");
                final var action = kv[0].substring("prefs.key-mapping.".length());
                final var key = DesktopApp.prefs.getProperty(kv[0]);
                final var actionKey = new ActionKey(action, key);
                tvKeyMapping.getItems().add(actionKey);
            }
        } catch (IOException e) {
            log.error("Failed to load key mappings from config file", e);
        }

        // initialize editor page
        cbFontFamily.getItems().add("Monospaced");
        // The logical "Monospaced" family is always the first choice. After it come the installed
        // families that UIUtil.isMonospaced accepts, skipping a second "Monospaced".
        for (final String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            if (family.equals("Monospaced")) {
                continue;
            }
            if (UIUtil.isMonospaced(family)) {
                cbFontFamily.getItems().add(family);
            }
        }
        cbFontFamily.setValue(DesktopApp.prefs.getProperty("prefs.editor.font-family"));
        cbLineNumber.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-number")));
        cbLineWrap.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap")));
        cbAutoIndent.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.auto-indent")));
        // Font size ranges from 0 to 48 and tab size from 2 to 8, and both stored values must
        // parse as integers.
        spinFontSize.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"))));
        cbFontWeight.setValue(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
        spinTabSize.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 8, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"))));
        cbUseSpace.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.use-space")));

        // initialize data view page
        spinRowLimit.getValueFactory().setValue(Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.row-limit")));
        tfCsvQuote.setText(DesktopApp.prefs.getProperty("prefs.data-view.csv-quote"));
        tfCsvDelimiter.setText(DesktopApp.prefs.getProperty("prefs.data-view.csv-delimiter"));
        // Both Snowflake IDs range from 0 to 31.
        spinSnowflakeDataCenterId.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 31, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.snowflake.data-center-id"))));
        spinSnowflakeMachineId.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 31, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.snowflake.machine-id"))));
        // The starting values of both terminal spinners come from the TerminalHistoryPreferences
        // helpers, which read DesktopApp.prefs.
        setupTerminalDiskLimitSpinner(spinTerminalGlobalDiskLimit,
                TerminalHistoryPreferences.globalDiskLimitMiB(DesktopApp.prefs));
        setupTerminalRowLimitSpinner(spinTerminalViewRowLimit,
                TerminalHistoryPreferences.viewRowLimit(DesktopApp.prefs));
        // The first estimate is computed only after the row-limit spinner has its value factory,
        // because the estimate reads that spinner's value.
        updateTerminalDiskEstimate();

        // intialize share page
        tfShareFolder.setText(DesktopApp.prefs.getProperty("prefs.share.default-folder"));
        // The share port ranges from 0 to 65535 and defaults to 0 when unset.
        spinSharePort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.share.default-port", "0"))));
        cbShareDuration.getItems().addAll(ShareDuration.values());
        // toString shows the translated duration name and shows null as an empty string.
        // fromString always returns null, so text is never turned back into a duration.
        cbShareDuration.setConverter(new StringConverter<>() {
            @Override
            public String toString(ShareDuration duration) {
                if (duration == null) {
                    return "";
                }
                return ResourceBundleHolder.tr("Share.duration." + duration.getI18n());
            }

            @Override
            public ShareDuration fromString(String s) {
                return null;
            }
        });
        // The drop-down cells use the same translation key as the converter, so the open list and
        // the closed box show the same names.
        cbShareDuration.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(ShareDuration item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(ResourceBundleHolder.tr("Share.duration." + item.getI18n()));
                }
            }
        });
        // The stored duration name must match an enum constant, or valueOf throws
        // IllegalArgumentException. It defaults to ONCE, and its listener saves name(), which
        // valueOf reads back here.
        cbShareDuration.setValue(ShareDuration.valueOf(DesktopApp.prefs.getProperty("prefs.share.default-duration", "ONCE")));
        cbShareFormat.setValue(DesktopApp.prefs.getProperty("prefs.share.default-format", "HTML"));
        tfSharePassword.setText(DesktopApp.prefs.getProperty("prefs.share.default-password", ""));

        // initialize MCP page
        cbMcpEnabled.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.enabled", "false")));
        cbMcpAllowModify.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.allow-modify", "false")));
        // The MCP port falls back to the share port and then to 0. For example, if no MCP port is
        // stored and the share port is "8080", the spinner starts at 8080.
        spinMcpPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.mcp.port", DesktopApp.prefs.getProperty("prefs.share.default-port", "0")))));
        // The link text is built from the spinner, so it must be set after the port factory
        // exists. The label is shown and laid out only while MCP is enabled.
        updateMcpLinkText();
        lblMcpLink.setVisible(cbMcpEnabled.isSelected());
        lblMcpLink.setManaged(cbMcpEnabled.isSelected());
        final var mcpMenu = new ContextMenu();
        final var copyLink = new MenuItem(ResourceBundleHolder.tr("prefs.mcp.link.copy"));
        // Copies the link label's current text, which tracks the port, to the system clipboard as
        // plain text.
        copyLink.setOnAction(e -> {
            final var clip = Clipboard.getSystemClipboard();
            final var content = new ClipboardContent();
            content.putString(lblMcpLink.getText());
            clip.setContent(content);
        });
        final var openLink = new MenuItem(ResourceBundleHolder.tr("prefs.mcp.link.open"));
        // Opens the link in the default browser through AWT Desktop. Any failure, such as an
        // unsupported desktop or a malformed URI, is logged as a warning and nothing else happens.
        openLink.setOnAction(e -> {
            try {
                Desktop.getDesktop().browse(new URI(lblMcpLink.getText()));
            } catch (Exception ex) {
                log.warn("Failed to open MCP link", ex);
            }
        });
        mcpMenu.getItems().addAll(copyLink, openLink);
        lblMcpLink.setContextMenu(mcpMenu);
        // A double-click on the label does the same as the Open menu item.
        lblMcpLink.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                try {
                    Desktop.getDesktop().browse(new URI(lblMcpLink.getText()));
                } catch (Exception ex) {
                    log.warn("Failed to open MCP link on double click", ex);
                }
            }
        });

        // initialize LLM settings
        cbLlmProvider.getItems().addAll(ProviderInfo.DEFAULT_BASE_URLS.keySet());
        // The provider choices are the keys of ProviderInfo.DEFAULT_BASE_URLS, and a fixed default
        // provider is used when none is stored.
        final String provider = DesktopApp.prefs.getProperty("prefs.llm.provider", "OpenAI");
        cbLlmProvider.setValue(provider);
        // The stored base URL takes priority. The provider's default URL is used only when no base
        // URL is stored.
        tfLlmBaseUrl.setText(DesktopApp.prefs.getProperty("prefs.llm.base-url",
                ProviderInfo.getDefaultBaseUrl(provider)));
        // The API key is loaded from the separate Preferences node for the selected provider, so
        // each provider keeps its own key.
        tfLlmApiKey.setText(LlmPreferences.getApiKey(securePrefs, provider));
        // The temperature ranges from 0 to 2 in steps of 0.1. The stored text is cleaned by
        // parseLlmTemperature, so "3.5" starts at 2.0 and "abc" starts at 0.7.
        spinLlmTemperature.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0,
                2.0, parseLlmTemperature(DesktopApp.prefs.getProperty(
                        "prefs.llm.temperature",
                        "0.7")), 0.1));
        // Typing is allowed, and typed text is committed by commitTemperatureSpinner when focus
        // leaves the spinner or Enter is pressed.
        spinLlmTemperature.setEditable(true);

        // initialize AI settings
        cbAskBeforeExecutingUpdate.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.update", "true")));
        // Confirmation before running update, delete and DDL statements defaults to on, while
        // "other" statements default to off.
        cbAskBeforeExecutingDelete.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.delete", "true")));
        cbAskBeforeExecutingDdl.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.ddl", "true")));
        cbAskBeforeExecutingOther.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.other", "false")));
        cbInternetAccess.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty(
                "prefs.ai.internet-access",
                "false")));
        // Fills lvSkills and skillNames from the skill folder before the skill buttons can be
        // used.
        refreshSkills();
        // The external MCP columns show translated Yes or No, the namespace, the translated type,
        // and the target string the config reports.
        tcExternalMcpEnabled.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                features.getValue().enabled()
                        ? ResourceBundleHolder.tr("Yes")
                        : ResourceBundleHolder.tr("No")));
        tcExternalMcpNamespace.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                features.getValue().namespace()));
        tcExternalMcpType.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                mcpTypeText(features.getValue().type())));
        tcExternalMcpEndpoint.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                features.getValue().target()));
        // The stored JSON-style list defaults to "[]". If decoding fails, a warning is logged and
        // the table stays empty, and nothing is written back until the user edits the list.
        try {
            tvExternalMcpServers.getItems().setAll(ExternalMcpServerConfig.decode(
                    DesktopApp.prefs.getProperty("prefs.mcp.external-servers", "[]")));
        } catch (Exception ex) {
            log.warn("Failed to load external MCP server settings", ex);
        }

        // initialize proxy page
        tfProxyHttp.setText(DesktopApp.prefs.getProperty("prefs.proxy.http"));
        // Proxy text is loaded before the listeners exist, so loading does not set any system
        // property. The JVM proxy properties change here only when a field is edited.
        tfProxyHttps.setText(DesktopApp.prefs.getProperty("prefs.proxy.https"));
        tfProxySocks.setText(DesktopApp.prefs.getProperty("prefs.proxy.socks"));
        tfNonProxyHosts.setText(DesktopApp.prefs.getProperty("prefs.proxy.non-proxy-hosts"));

        // Start of the write-back listeners. The language is stored as its abbreviation, and a
        // display name that toAbbreviatedName doesn't know is stored as an empty string.
        cbLang.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.generic.lang", toAbbreviatedName(val)));
        // Turning off saving of recent files also fires CLEAR_RECENT_FILES before the flag is
        // stored, so the list can be emptied.
        cbRecentFiles.selectedProperty().addListener((obs, old, val) -> {
            // if recent files are not saved, clear the recent files
            if (!val) {
                firePrefsEvent(PrefsEvent.CLEAR_RECENT_FILES);
            }
            DesktopApp.prefs.setProperty("prefs.generic.recent-files.saved", val.toString());
        });
        spinRecentFilesLimit.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.generic.recent-files.limit", val.toString()));
        cbSavePwd.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.generic.save-pwd", val.toString()));
        spinSqlHistoryLimit.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.generic.sql-history-limit", val.toString()));
        cbCheckUpdate.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.generic.check-update", val.toString()));
        spinCheckUpdateInterval.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.generic.check-update-interval", val.toString()));
        cbTheme.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.generic.theme", val);
            firePrefsEvent(PrefsEvent.THEME_CHANGE);
        });
        // The flag is also copied into the "sqlife.submit-errors" system property, so code that
        // reads system properties sees the change right away.
        cbSubmitErrors.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.generic.submit-errors", val.toString());
            System.setProperty("sqlife.submit-errors", val.toString());
        });
        // The change is applied to the operating system first. If setAutoStart returns false, the
        // checkbox is put back to its old value under the updatingAutoStart guard, so the revert
        // does not call setAutoStart again and the box keeps matching the real state.
        cbAutoStart.selectedProperty().addListener((obs, old, val) -> {
            if (updatingAutoStart) {
                return;
            }
            if (AutoStartManager.setAutoStart(val)) {
                return;
            }

            log.warn("Failed to set auto-start to {}", val);
            updatingAutoStart = true;
            try {
                cbAutoStart.setSelected(old);
            } finally {
                updatingAutoStart = false;
            }
        });
        cbMinimizeOnStartup.selectedProperty().addListener((obs, old, val) ->
                DesktopApp.prefs.setProperty("prefs.generic.minimize-on-startup", val.toString()));
        cbCloseToSystemTray.selectedProperty().addListener((obs, old, val) ->
                DesktopApp.prefs.setProperty("prefs.generic.close-to-system-tray", val.toString()));
        // Enabling MCP saves the flag, refreshes and shows the link, saves the current port and
        // starts the local server on it. Disabling it hides the link and stops the server.
        cbMcpEnabled.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.mcp.enabled", val.toString());
            updateMcpLinkText();
            lblMcpLink.setVisible(val);
            lblMcpLink.setManaged(val);
            if (val) {
                final int port = spinMcpPort.getValue();
                DesktopApp.prefs.setProperty("prefs.mcp.port", Integer.toString(port));
                LocalServer.start(port);
            } else {
                LocalServer.stop();
            }
        });
        cbMcpAllowModify.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.mcp.allow-modify", val.toString()));
        // Every port change is saved and the link is updated. While MCP is enabled, the server is
        // stopped and started again on the new port, so stepping from 3000 to 3001 restarts it
        // once for that step.
        spinMcpPort.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.mcp.port", val.toString());
            updateMcpLinkText();
            if (cbMcpEnabled.isSelected()) {
                LocalServer.stop();
                LocalServer.start(val);
            }
        });
        // On a provider change the base URL is reset to the new provider's default, and the
        // base-url listener then stores that URL, replacing any custom one. The key field is then
        // filled with the new provider's key. Because the provider value is already the new one
        // when the key listener runs, that reload saves the key under the new provider and never
        // overwrites the old provider's key.
        cbLlmProvider.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.llm.provider", val);
            // update default base URL
            final String baseUrl = ProviderInfo.getDefaultBaseUrl(val);
            tfLlmBaseUrl.setText(baseUrl);
            tfLlmApiKey.setText(LlmPreferences.getApiKey(securePrefs, val));
            firePrefsEvent(PrefsEvent.PROVIDER_CHANGE);
        });
        tfLlmBaseUrl.textProperty().addListener((obs, old, val) ->
                DesktopApp.prefs.setProperty("prefs.llm.base-url", val));
        // The key is saved on every text change, under whatever provider is selected at that
        // moment.
        tfLlmApiKey.textProperty().addListener((obs, old, val) ->
                LlmPreferences.setApiKey(securePrefs, cbLlmProvider.getValue(), val));
        // The null check skips a value of null, which would otherwise fail in Double.toString.
        spinLlmTemperature.valueProperty().addListener((obs, old, val) -> {
            if (val != null) {
                DesktopApp.prefs.setProperty("prefs.llm.temperature", Double.toString(val));
            }
        });
        // Losing focus commits whatever text was typed, so leaving the spinner by mouse or Tab
        // still saves it.
        spinLlmTemperature.focusedProperty().addListener((obs, old, val) -> {
            if (!val) {
                commitTemperatureSpinner();
            }
        });
        // Pressing Enter in the editor commits the typed text in the same way.
        spinLlmTemperature.getEditor().setOnAction(e -> commitTemperatureSpinner());

        cbAskBeforeExecutingUpdate.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.update", val.toString()));
        cbAskBeforeExecutingDelete.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.delete", val.toString()));
        cbAskBeforeExecutingDdl.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.ddl", val.toString()));
        cbAskBeforeExecutingOther.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.other", val.toString()));
        // Turning internet access off also sets "prefs.ai.internet-access-approved" to false,
        // clearing any approval that was stored earlier.
        cbInternetAccess.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.ai.internet-access", val.toString());
            if (!val) {
                DesktopApp.prefs.setProperty("prefs.ai.internet-access-approved", "false");
            }
        });
        cbShowTipsOnStartup.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.tips.show-on-startup", val.toString()));
        cbShowTipsInStatusBar.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.tips.show-in-status-bar", val.toString()));
        cbShowComment.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.objects.show-comments", val.toString());
            firePrefsEvent(PrefsEvent.SHOW_COMMENT);
        });
        cbColumnFrequency.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.objects.column-frequency", val.toString()));
        // On any change to the list, the items are de-duplicated, keeping the first of each, and
        // saved as a ';'-joined string, and then WORKSPACE_CHANGE is fired. For example, [a, b, a]
        // is stored as "a;b", although the list itself still shows all three.
        lvWorkspaces.getItems().addListener((ListChangeListener<String>) c -> {
            final var list = lvWorkspaces.getItems().stream().distinct().toList();
            DesktopApp.prefs.setProperty("prefs.scripts.workspace", String.join(";", list));
            firePrefsEvent(PrefsEvent.WORKSPACE_CHANGE);
        });
        // Filters are de-duplicated and saved comma-joined, but no event is fired for them.
        lvScriptFilters.getItems().addListener((ListChangeListener<String>) c -> {
            final var list = lvScriptFilters.getItems().stream().distinct().toList();
            DesktopApp.prefs.setProperty("prefs.scripts.script-filters", String.join(",", list));
        });
        // When the field loses focus its text is checked with SimpleDateFormat. An invalid pattern
        // shows an error and returns without saving. When the field gains focus, no check is done
        // and the current text is saved and the cached formatters are reset.
        tfDateFormat.focusedProperty().addListener((obs, old, val) -> {
            if (!val) {
                // validate the date format
                try {
                    //noinspection ResultOfMethodCallIgnored
                    new SimpleDateFormat(tfDateFormat.getText());
                } catch (final Exception e) {
                    final var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("InvalidDateFormat").formatted(tfDateFormat.getText()));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
            }
            DesktopApp.prefs.setProperty("prefs.database.date-format", tfDateFormat.getText());
            FormatUtil.resetFormatters();
        });
        // Choosing a preset copies it into the text field, stores it and resets the formatters,
        // without the check used for typed text.
        lvDateFormat.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            tfDateFormat.setText(val);
            DesktopApp.prefs.setProperty("prefs.database.date-format", val);
            FormatUtil.resetFormatters();
        });
        // Works the same way as the date-format listener, but for the timestamp pattern, and
        // reuses the same invalid-date message.
        tfTsFormat.focusedProperty().addListener((obs, old, val) -> {
            if (!val) {
                // validate the date format
                try {
                    //noinspection ResultOfMethodCallIgnored
                    new SimpleDateFormat(tfTsFormat.getText());
                } catch (final Exception e) {
                    final var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("InvalidDateFormat").formatted(tfTsFormat.getText()));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
            }
            DesktopApp.prefs.setProperty("prefs.database.timestamp-format", tfTsFormat.getText());
            FormatUtil.resetFormatters();
        });
        lvTsFormat.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            tfTsFormat.setText(val);
            DesktopApp.prefs.setProperty("prefs.database.timestamp-format", val);
            FormatUtil.resetFormatters();
        });
        // A change in fraction digits resets the cached formatters so the new precision is used.
        spinDigits.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.database.timestamp-max-fraction-digits", val.toString());
            FormatUtil.resetFormatters();
        });
        // The number pattern is checked with DecimalFormat when the field loses focus. An invalid
        // pattern shows an error and is not saved, while gaining focus saves the text without a
        // check.
        tfNumberFormat.focusedProperty().addListener((obs, old, val) -> {
            if (!val) {
                // validate the number format
                try {
                    //noinspection ResultOfMethodCallIgnored
                    new DecimalFormat(tfNumberFormat.getText());
                } catch (final Exception e) {
                    final var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("InvalidNumberFormat").formatted(tfNumberFormat.getText()));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
            }
            DesktopApp.prefs.setProperty("prefs.database.number-format", tfNumberFormat.getText());
            FormatUtil.resetFormatters();
        });
        // Unlike the date presets, a number preset is checked before use. An invalid preset shows
        // an error and leaves the text field and stored value unchanged.
        lvNumberFormat.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            try {
                //noinspection ResultOfMethodCallIgnored
                new DecimalFormat(val);
            } catch (final Exception e) {
                final var alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
                alert.setHeaderText(null);
                alert.setContentText(ResourceBundleHolder.tr("InvalidNumberFormat").formatted(val));
                alert.initModality(Modality.WINDOW_MODAL);
                alert.initOwner(getScene().getWindow());
                alert.showAndWait();
                return;
            }
            tfNumberFormat.setText(val);
            DesktopApp.prefs.setProperty("prefs.database.number-format", val);
            FormatUtil.resetFormatters();
        });
        cbUseLastSchema.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.database.use-last-schema", val.toString()));
        // The documentation path is saved on every text change, including the change made by the
        // folder chooser button.
        tfDocLocation.textProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.database.doc-location", val));
        // Changes to font family, size and weight each fire FONT_CHANGE, so listeners can restyle
        // editors.
        cbFontFamily.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.font-family", val);
            firePrefsEvent(PrefsEvent.FONT_CHANGE);
        });
        spinFontSize.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.font-size", val.toString());
            firePrefsEvent(PrefsEvent.FONT_CHANGE);
        });
        cbFontWeight.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.font-weight", val);
            firePrefsEvent(PrefsEvent.FONT_CHANGE);
        });
        // The line-number setting is only stored and fires no event, unlike line wrap and
        // auto-indent.
        cbLineNumber.selectedProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.editor.line-number", val.toString()));
        cbLineWrap.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.line-wrap", val.toString());
            firePrefsEvent(PrefsEvent.LINE_WRAP);
        });
        cbAutoIndent.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.auto-indent", val.toString());
            firePrefsEvent(PrefsEvent.AUTO_INDENT);
        });
        spinTabSize.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.tab-size", val.toString());
            firePrefsEvent(PrefsEvent.TAB_SIZE_CHANGE);
        });
        cbUseSpace.selectedProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.editor.use-space", val.toString());
            firePrefsEvent(PrefsEvent.USE_SPACE);
        });
        spinRowLimit.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.data-view.row-limit", val.toString()));
        tfCsvQuote.textProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.data-view.csv-quote", val));
        tfCsvDelimiter.textProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.data-view.csv-delimiter", val));
        spinSnowflakeDataCenterId.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.data-view.snowflake.data-center-id", val.toString()));
        spinSnowflakeMachineId.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.data-view.snowflake.machine-id", val.toString()));
        // Both terminal limits are saved and the disk estimate is refreshed, although the estimate
        // text depends only on the row limit.
        spinTerminalGlobalDiskLimit.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.terminal.global-disk-limit", val.toString());
            updateTerminalDiskEstimate();
        });
        spinTerminalViewRowLimit.valueProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.terminal.view-row-limit", val.toString());
            updateTerminalDiskEstimate();
        });
        tfShareFolder.textProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.share.default-folder", val));
        spinSharePort.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.share.default-port", val.toString()));
        // The enum name() is stored so that ShareDuration.valueOf can read it back at the next
        // load.
        cbShareDuration.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.share.default-duration", val.name()));
        cbShareFormat.valueProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.share.default-format", val));
        tfSharePassword.textProperty().addListener((obs, old, val) -> DesktopApp.prefs.setProperty("prefs.share.default-password", val));
        tfProxyHttp.textProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.http", val);
            if (!val.isBlank()) {
                final String[] arr = val.split(":");
                if (arr.length == 2) {
                    System.setProperty("http.proxyHost", arr[0]);
                    System.setProperty("http.proxyPort", arr[1]);
                }
            } else {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
        });
        // Works the same way as the HTTP field, but sets https.proxyHost and https.proxyPort.
        tfProxyHttps.textProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.https", val);
            if (!val.isBlank()) {
                final String[] arr = val.split(":");
                if (arr.length == 2) {
                    System.setProperty("https.proxyHost", arr[0]);
                    System.setProperty("https.proxyPort", arr[1]);
                }
            } else {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
        });
        // Works the same way, but sets socksProxyHost and socksProxyPort.
        tfProxySocks.textProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.socks", val);
            if (!val.isBlank()) {
                final String[] arr = val.split(":");
                if (arr.length == 2) {
                    System.setProperty("socksProxyHost", arr[0]);
                    System.setProperty("socksProxyPort", arr[1]);
                }
            } else {
                System.clearProperty("socksProxyHost");
                System.clearProperty("socksProxyPort");
            }
        });
        // One exclusion list is applied to the HTTP, HTTPS and SOCKS non-proxy properties, and
        // blank text clears all three.
        tfNonProxyHosts.textProperty().addListener((obs, old, val) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.non-proxy-hosts", val);
            if (!val.isBlank()) {
                System.setProperty("http.nonProxyHosts", val);
                System.setProperty("https.nonProxyHosts", val);
                System.setProperty("socks.nonProxyHosts", val);
            } else {
                System.clearProperty("http.nonProxyHosts");
                System.clearProperty("https.nonProxyHosts");
                System.clearProperty("socks.nonProxyHosts");
            }
        });
    }

    /**
     * Returns at once if lvSkills wasn't injected. Otherwise it lists the user-managed skills once
     * and fills skillNames and lvSkills from that same list, so index i in the view matches
     * skillNames.get(i).
     */
    private void refreshSkills() {
        if (lvSkills == null) {
            return;
        }
        final var skills = new SkillManager(SkillManager.defaultRoot()).userManagedSkills();
        skillNames.clear();
        skillNames.addAll(skills.stream().map(SkillManager.Skill::name).toList());
        lvSkills.getItems().setAll(skills.stream()
                .map(skill -> skill.name() + " - " + skill.description())
                .toList());
    }

    /**
     * A cancelled chooser does nothing. On success the skills are listed again. An IOException is
     * only logged, so the user sees no error.
     */
    @FXML
    private void onImportSkillFolderClick() {
        final var directory = new DirectoryChooser().showDialog(getScene().getWindow());
        if (directory == null) {
            return;
        }
        try {
            new SkillManager(SkillManager.defaultRoot()).importFolder(directory.toPath());
            refreshSkills();
        } catch (IOException ex) {
            log.warn("Failed to import skill folder", ex);
        }
    }

    /**
     * Only .zip files are offered. A cancelled chooser does nothing, and import failures are only
     * logged.
     */
    @FXML
    private void onImportSkillZipClick() {
        final var chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP", "*.zip"));
        final var archive = chooser.showOpenDialog(getScene().getWindow());
        if (archive == null) {
            return;
        }
        try {
            new SkillManager(SkillManager.defaultRoot()).importZip(archive.toPath());
            refreshSkills();
        } catch (IOException ex) {
            log.warn("Failed to import skill ZIP", ex);
        }
    }

    @FXML
    private void onRemoveSkillClick() {
        // A selected index of -1 means nothing is selected. Otherwise the name comes from
        // skillNames at the same index, because the view shows "name - description" text.
        final int selected = lvSkills.getSelectionModel().getSelectedIndex();
        if (selected < 0) {
            return;
        }
        final var skillName = skillNames.get(selected);
        try {
            new SkillManager(SkillManager.defaultRoot()).remove(skillName);
            refreshSkills();
        } catch (IOException ex) {
            log.warn("Failed to remove skill", ex);
        }
    }

    /**
     * The new name is trimmed, and cancelling or entering a blank name does nothing. The rename is
     * done by name, and the list is reloaded afterwards.
     */
    @FXML
    private void onRenameSkillClick() {
        final int selected = lvSkills.getSelectionModel().getSelectedIndex();
        if (selected < 0) {
            return;
        }
        final var current = skillNames.get(selected);
        final var dialog = new TextInputDialog(current);
        dialog.setTitle(ResourceBundleHolder.tr("prefs.ai.skills.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("prefs.ai.skills.rename.prompt"));
        dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().map(String::trim).filter(name -> !name.isBlank()).ifPresent(name -> {
            try {
                new SkillManager(SkillManager.defaultRoot()).rename(current, name);
                refreshSkills();
            } catch (IOException ex) {
                log.warn("Failed to rename skill", ex);
            }
        });
    }

    @FXML
    private void onAddExternalMcpServerClick() {
        // Passing null makes editExternalMcpServer create a new entry instead of replacing one.
        editExternalMcpServer(null);
    }

    @FXML
    private void onEditExternalMcpServerClick() {
        final ExternalMcpServerConfig selected = tvExternalMcpServers.getSelectionModel().getSelectedItem();
        if (selected != null) {
            editExternalMcpServer(selected);
        }
    }

    /**
     * The entry is removed and the list is saved and announced immediately, without any
     * confirmation.
     */
    @FXML
    private void onRemoveExternalMcpServerClick() {
        final ExternalMcpServerConfig selected = tvExternalMcpServers.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        tvExternalMcpServers.getItems().remove(selected);
        saveExternalMcpServers();
    }

    /**
     * Opens a modal dialog for one external MCP server. A null argument means a new entry, which
     * starts enabled, with type HTTP and empty fields. The fields shown switch between URL and
     * headers for HTTP and command and arguments for LOCAL. The result either replaces the edited
     * entry or is appended, and then the whole list is saved.
     */
    private void editExternalMcpServer(ExternalMcpServerConfig current) {
        final var dialog = new Dialog<ExternalMcpServerConfig>();
        dialog.setTitle(ResourceBundleHolder.tr("prefs.mcp.external.dialog"));
        dialog.initOwner(getScene().getWindow());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        final var enabled = new CheckBox(ResourceBundleHolder.tr("prefs.mcp.external.enabled"));
        enabled.setSelected(current == null || current.enabled());
        final var namespace = new TextField(current == null ? "" : current.namespace());
        final var type = new ComboBox<ExternalMcpServerConfig.Type>();
        type.getItems().setAll(ExternalMcpServerConfig.Type.values());
        type.setCellFactory(list -> createMcpTypeCell());
        type.setButtonCell(createMcpTypeCell());
        type.setValue(current == null ? ExternalMcpServerConfig.Type.HTTP : current.type());
        // A missing endpoint is shown as an empty field instead of the text "null".
        final var url = new TextField(current == null || current.endpoint() == null ? "" : current.endpoint().toString());
        // Headers are edited as one "name: value" pair per line, and arguments as one argument per
        // line.
        final var headers = new TextArea(current == null ? "" : formatHeaders(current.headers()));
        headers.setPromptText(ResourceBundleHolder.tr("prefs.mcp.external.headers.prompt"));
        headers.setPrefRowCount(4);
        final var command = new TextField(current == null ? "" : current.command());
        final var arguments = new TextArea(current == null ? "" : String.join("\n", current.arguments()));
        arguments.setPromptText(ResourceBundleHolder.tr("prefs.mcp.external.arguments.prompt"));
        arguments.setPrefRowCount(4);

        final var urlLabel = new Label(ResourceBundleHolder.tr("prefs.mcp.external.endpoint"));
        final var headersLabel = new Label(ResourceBundleHolder.tr("prefs.mcp.external.headers"));
        final var commandLabel = new Label(ResourceBundleHolder.tr("prefs.mcp.external.command"));
        final var argumentsLabel = new Label(ResourceBundleHolder.tr("prefs.mcp.external.arguments"));

        final var grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.add(enabled, 1, 0);
        grid.add(new Label(ResourceBundleHolder.tr("prefs.mcp.external.namespace")), 0, 1);
        grid.add(namespace, 1, 1);
        grid.add(new Label(ResourceBundleHolder.tr("prefs.mcp.external.type")), 0, 2);
        grid.add(type, 1, 2);
        grid.add(urlLabel, 0, 3);
        grid.add(url, 1, 3);
        grid.add(headersLabel, 0, 4);
        grid.add(headers, 1, 4);
        grid.add(commandLabel, 0, 5);
        grid.add(command, 1, 5);
        grid.add(argumentsLabel, 0, 6);
        grid.add(arguments, 1, 6);
        GridPane.setHgrow(namespace, Priority.ALWAYS);
        GridPane.setHgrow(url, Priority.ALWAYS);
        GridPane.setHgrow(headers, Priority.ALWAYS);
        GridPane.setHgrow(command, Priority.ALWAYS);
        GridPane.setHgrow(arguments, Priority.ALWAYS);
        // LOCAL shows only the command and arguments; every other type shows only the URL and
        // headers. Labels and fields are switched together, and hidden nodes are unmanaged so they
        // leave no gaps in the grid.
        final Runnable refreshFields = () -> {
            final boolean local = type.getValue() == ExternalMcpServerConfig.Type.LOCAL;
            setVisibleManaged(urlLabel, !local);
            setVisibleManaged(url, !local);
            setVisibleManaged(headersLabel, !local);
            setVisibleManaged(headers, !local);
            setVisibleManaged(commandLabel, local);
            setVisibleManaged(command, local);
            setVisibleManaged(argumentsLabel, local);
            setVisibleManaged(arguments, local);
        };
        type.valueProperty().addListener((obs, old, val) -> refreshFields.run());
        refreshFields.run();
        dialog.getDialogPane().setContent(grid);
        // The OK button's ACTION event is checked before the dialog closes. A config is built to
        // validate the fields, and the namespace is compared case-insensitively with every other
        // entry, skipping the one being edited by identity, so "Docs" rejects a new "docs". Any
        // exception consumes the event, which keeps the dialog open, and shows its message.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            try {
                final var result = createExternalMcpConfig(enabled.isSelected(), namespace.getText(), type.getValue(),
                        url.getText(), headers.getText(), command.getText(), arguments.getText());
                final boolean duplicate = tvExternalMcpServers.getItems().stream()
                        .anyMatch(server -> server != current && server.namespace().equalsIgnoreCase(result.namespace()));
                if (duplicate) {
                    throw new IllegalArgumentException(ResourceBundleHolder.tr("prefs.mcp.external.namespace.duplicate"));
                }
            } catch (Exception ex) {
                event.consume();
                final var alert = new Alert(Alert.AlertType.ERROR, ex.getMessage(), ButtonType.OK);
                alert.initOwner(getScene().getWindow());
                alert.showAndWait();
            }
        });
        // Runs only after the filter has accepted the fields, so building the config again here
        // succeeds. Cancel gives null, and showAndWait then returns an empty Optional.
        dialog.setResultConverter(button -> button == ButtonType.OK
                ? createExternalMcpConfig(enabled.isSelected(), namespace.getText(), type.getValue(), url.getText(),
                headers.getText(), command.getText(), arguments.getText())
                : null);
        dialog.showAndWait().ifPresent(server -> {
            if (current == null) {
                tvExternalMcpServers.getItems().add(server);
            } else {
                // The edited entry is replaced at its own index, so the row order is kept.
                final int index = tvExternalMcpServers.getItems().indexOf(current);
                tvExternalMcpServers.getItems().set(index, server);
            }
            saveExternalMcpServers();
        });
    }

    private ExternalMcpServerConfig createExternalMcpConfig(boolean enabled, String namespace,
            ExternalMcpServerConfig.Type type, String endpoint, String headers,
            String command, String arguments) {
        if (namespace == null || namespace.isBlank()) {
            throw new IllegalArgumentException(ResourceBundleHolder.tr("prefs.mcp.external.namespace.required"));
        }
        if (type == ExternalMcpServerConfig.Type.LOCAL) {
            if (command == null || command.isBlank()) {
                throw new IllegalArgumentException(ResourceBundleHolder.tr("prefs.mcp.external.command.required"));
            }
            return ExternalMcpServerConfig.local(enabled, namespace, command, parseArguments(arguments));
        }
        final URI uri;
        try {
            // An empty endpoint gives a URI with no scheme, which the check below rejects. Syntax
            // errors from URI.create are replaced with the same "endpoint invalid" message.
            uri = URI.create(endpoint.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(ResourceBundleHolder.tr("prefs.mcp.external.endpoint.invalid"));
        }
        if (uri.getScheme() == null
                || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
            throw new IllegalArgumentException(ResourceBundleHolder.tr("prefs.mcp.external.endpoint.invalid"));
        }
        return new ExternalMcpServerConfig(enabled, namespace, uri, parseHeaders(headers));
    }

    /**
     * Splits on line breaks, trims each line and drops empty ones. For example, "  --port\n\n 9000
     * " gives ["--port", "9000"]. Null or blank text gives an empty list.
     */
    private List<String> parseArguments(String arguments) {
        if (arguments == null || arguments.isBlank()) {
            return List.of();
        }
        return arguments.lines().map(String::trim).filter(arg -> !arg.isEmpty()).toList();
    }

    /**
     * Used for both the drop-down list cells and the button cell, so the chosen type is shown with
     * the same translated text as the list.
     */
    private ListCell<ExternalMcpServerConfig.Type> createMcpTypeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(ExternalMcpServerConfig.Type item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : mcpTypeText(item));
            }
        };
    }

    /**
     * LOCAL maps to the local label, and every other type, including null, maps to the HTTP label.
     */
    private String mcpTypeText(ExternalMcpServerConfig.Type type) {
        return ResourceBundleHolder.tr(type == ExternalMcpServerConfig.Type.LOCAL
                ? "prefs.mcp.external.type.local"
                : "prefs.mcp.external.type.http");
    }

    /**
     * Sets visible and managed together, so a hidden node also gives up its layout space.
     */
    private void setVisibleManaged(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Reads one header per line, splitting on any line break; blank lines are skipped. Only the
     * first ':' separates name from value, and both are trimmed, so "Authorization: Bearer a:b"
     * gives the value "Bearer a:b". A line with no colon, or one starting with a colon, throws.
     * Later duplicates overwrite earlier ones, and insertion order is kept.
     */
    private Map<String, String> parseHeaders(String text) {
        final var headers = new LinkedHashMap<String, String>();
        if (text == null || text.isBlank()) {
            return headers;
        }
        for (final var line : text.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            final int separator = line.indexOf(':');
            if (separator <= 0) {
                throw new IllegalArgumentException(ResourceBundleHolder.tr("prefs.mcp.external.headers.invalid"));
            }
            headers.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return headers;
    }

    /**
     * The reverse of parseHeaders: writes "name: value" lines that parseHeaders reads back as the
     * same map.
     */
    private String formatHeaders(Map<String, String> headers) {
        return headers.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("\n"));
    }

    private void saveExternalMcpServers() {
        // Encodes an immutable snapshot of the table rows into one property, then fires
        // MCP_CLIENTS_CHANGE so listeners can reconnect to the servers.
        DesktopApp.prefs.setProperty("prefs.mcp.external-servers", ExternalMcpServerConfig.encode(List.copyOf(tvExternalMcpServers.getItems())));
        firePrefsEvent(PrefsEvent.MCP_CLIENTS_CHANGE);
    }

    private void updateMcpLinkText() {
        final int port = spinMcpPort.getValue();
        final String link = "http://127.0.0.1:" + port + "/mcp";
        lblMcpLink.setText(link);
    }

    /**
     * Maps a language display name to the code that is stored, for example "Deutsch" to "de". An
     * unknown name is logged and gives an empty string, and that empty string is what the language
     * listener then stores.
     */
    private String toAbbreviatedName(final String fullName) {
        switch (fullName) {
            case "English":
                return "en_US";
            case "Русский":
                return "ru";
            case "Italiano":
                return "it";
            case "日本語":
                return "ja";
            case "한국어":
                return "ko";
            case "Español":
                return "sp";
            case "Deutsch":
                return "de";
            case "Français":
                return "fr";
            case "Português":
                return "pt";
            case "اللغة العربية":
                return "ar";
            case "Türkçe":
                return "tr";
            case "简体中文":
                return "zh-CN";
            case "繁體中文":
                return "zh-TW";
        }

        log.warn("Unknown language: {}", fullName);
        return "";
    }

    /**
     * Maps a stored language code back to the display name shown in the choice box. A switch on a
     * null string throws NullPointerException, so the language property must be present. An
     * unknown code is logged and gives an empty string.
     */
    private String toFullName(final String abbrName) {
        switch (abbrName) {
            case "en_US":
                return "English";
            case "ru":
                return "Русский";
            case "it":
                return "Italiano";
            case "ja":
                return "日本語";
            case "ko":
                return "한국어";
            case "sp":
                return "Español";
            case "de":
                return "Deutsch";
            case "fr":
                return "Français";
            case "pt":
                return "Português";
            case "mn":
                return "Монгол";
            case "zh-CN":
                return "简体中文";
            case "zh-TW":
                return "繁體中文";
            case "ug":
                return "ئۇيغۇرچە";
            case "bo":
                return "བོད་ཡིག";
        }

        log.warn("Unknown language: {}", abbrName);
        return "";
    }

    /**
     * Parses a temperature and clamps it into [0, 2]. Unparseable text, NaN and infinity all give
     * 0.7. For example, "-1" gives 0.0, "1.25" gives 1.25 and "Infinity" gives 0.7.
     */
    private double parseLlmTemperature(String temperature) {
        try {
            final double value = Double.parseDouble(temperature);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return 0.7;
            }
            return Math.max(0.0, Math.min(2.0, value));
        } catch (NumberFormatException ignored) {
            return 0.7;
        }
    }

    /**
     * Commits the editor text by hand, parsing and clamping it. For example, "5" becomes 2.0,
     * while "x" becomes 0.7, not the previous value. The value is also saved directly, because the
     * value listener runs only when the value actually changes. Returns without doing anything
     * while no factory is set.
     */
    private void commitTemperatureSpinner() {
        final var factory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spinLlmTemperature.getValueFactory();
        if (factory == null) {
            return;
        }
        final double value = parseLlmTemperature(spinLlmTemperature.getEditor().getText());
        factory.setValue(value);
        DesktopApp.prefs.setProperty("prefs.llm.temperature", Double.toString(value));
    }

    /**
     * Starts the chooser at the last listed workspace, or at the user's home when the list is
     * empty. Cancelling, or choosing a path already in the list, does nothing.
     */
    @FXML
    private void onBtnAddWorkspaceClick(ActionEvent ignored) {
        final var dialog = new DirectoryDialog();
        dialog.setTitle(ResourceBundleHolder.bundle.getString("prefs.scripts.workspace"));
        final String initialDir = lvWorkspaces.getItems().isEmpty()
                ? System.getProperty("user.home")
                : lvWorkspaces.getItems().getLast();
        dialog.setInitialDirectory(new File(initialDir));
        final var directory = dialog.showDialog(getScene().getWindow());
        if (directory == null) {
            return;
        }

        final String workDir = directory.getAbsolutePath();
        if (lvWorkspaces.getItems().contains(workDir)) {
            return;
        }

        // The workspace is added before the Git prompt, so the list listener saves it even if the
        // user later declines Git or Git init fails.
        lvWorkspaces.getItems().add(workDir);
        // If a .git entry already exists in the folder, the Git prompt is skipped.
        if (Files.exists(Path.of(workDir).resolve(".git"))) {
            return;
        }

        // popup a dialog to confirm the action
        final var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.bundle.getString("prefs.scripts.workspace"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("ConfirmInitGit"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        final var result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        // init a git repo in the workspace
        try {
            // On failure the error is logged and shown in an alert whose title and content both
            // use the same translated message with the path.
            new GitUtils().init(workDir);
        } catch (Exception e) {
            log.error("Init git failed", e);
            final var error = new Alert(Alert.AlertType.ERROR);
            error.setTitle(ResourceBundleHolder.tr("InitGitFailed").formatted(workDir));
            error.setHeaderText(null);
            error.setContentText(ResourceBundleHolder.tr("InitGitFailed").formatted(workDir));
            error.initOwner(getScene().getWindow());
            error.showAndWait();
        }
    }

    @FXML
    private void onBtnRemoveWorkspaceClick(ActionEvent ignored) {
        // The list listener saves the change and fires WORKSPACE_CHANGE; nothing happens when no
        // row is selected.
        final int selected = lvWorkspaces.getSelectionModel().getSelectedIndex();
        if (selected >= 0) {
            lvWorkspaces.getItems().remove(selected);
        }
    }

    @FXML
    private void onBtnNewFilterClick(ActionEvent ignored) {
        final var dialog = new TextInputDialog();
        dialog.setTitle(ResourceBundleHolder.tr("prefs.scripts.script-filters"));
        dialog.setGraphic(null);
        dialog.setHeaderText(null);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getScene().getWindow());

        // Any confirmed text is added, including empty text and duplicates, and the list listener
        // stores it de-duplicated.
        dialog.showAndWait().ifPresent(lvScriptFilters.getItems()::add);
    }

    @FXML
    private void onBtnDocLocationClick(ActionEvent ignored) {
        // Starts the chooser at the stored documentation folder, or at the user's home when none
        // is stored. Setting the text field triggers its listener, which saves the path.
        String currentDir = DesktopApp.prefs.getProperty("prefs.database.doc-location");
        if (null == currentDir || currentDir.isEmpty()) {
            currentDir = System.getProperty("user.home");
        }
        final var dialog = new DirectoryDialog();
        dialog.setTitle(ResourceBundleHolder.bundle.getString("prefs.database.doc-location"));
        dialog.setInitialDirectory(new File(currentDir));
        final var directory = dialog.showDialog(getScene().getWindow());
        if (directory != null) {
            tfDocLocation.setText(directory.getAbsolutePath());
        }
    }

    @FXML
    public void onBtnShareFolderClick(ActionEvent ignored) {
        // Works the same way as the documentation-folder button, but for the default share folder.
        String currentDir = DesktopApp.prefs.getProperty("prefs.share.default-folder");
        if (null == currentDir || currentDir.isEmpty()) {
            currentDir = System.getProperty("user.home");
        }
        final var dialog = new DirectoryDialog();
        dialog.setTitle(ResourceBundleHolder.bundle.getString("prefs.share.default-folder"));
        dialog.setInitialDirectory(new File(currentDir));
        final var directory = dialog.showDialog(getScene().getWindow());
        if (null != directory) {
            tfShareFolder.setText(directory.getAbsolutePath());
        }
    }

    /**
     * After confirmation, the table is rebuilt from the bundled config.properties. Every
     * "prefs.key-mapping." line that splits into exactly two parts on '=' is written back into
     * DesktopApp.prefs and added as a row, and other lines are skipped. For example,
     * "prefs.key-mapping.save=Shortcut+S" stores "Shortcut+S" for action "save". KEY_MAPPING is
     * fired once after the whole file has been read.
     */
    @FXML
    private void onBtnKeyMapRestoreClick(final ActionEvent ignored) {
        final var dialog = new Alert(Alert.AlertType.CONFIRMATION);
        dialog.setTitle(ResourceBundleHolder.tr("Prefs.title"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("ConfirmBtnKeyMapRestore"));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getScene().getWindow());
        final var result = dialog.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        final var cfg = DesktopApp.class.getResourceAsStream("/config.properties");
        assert cfg != null;
        try (final var reader = new BufferedReader(new InputStreamReader(cfg))) {
            tvKeyMapping.getItems().clear();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("prefs.key-mapping.")) {
                    continue;
                }
                final var kv = line.split("=");
                if (kv.length == 2) {
                    final var action = kv[0].substring("prefs.key-mapping.".length());
                    final var key = kv[1];
                    DesktopApp.prefs.setProperty("prefs.key-mapping." + action, key);
                    final var actionKey = new ActionKey(action, key);
                    tvKeyMapping.getItems().add(actionKey);
                }
            }
            firePrefsEvent(PrefsEvent.KEY_MAPPING);
        } catch (IOException e) {
            log.error("Failed to load key mappings from config file", e);
        }
    }

    /**
     * Asks for a target file, defaulting to keymapping.xml. It then writes every table row as a
     * mapping element holding action and key elements under a single keyMappings root, indented by
     * two spaces. Success shows the file path, and any failure is logged and shown with the
     * exception message.
     */
    @FXML
    private void onBtnKeyMapExportClick(final ActionEvent ignored) {
        final var fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("BtnKeyMapExport"));
        fileDialog.setInitialFileName("keymapping.xml");
        fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "*.xml"));
        final var file = fileDialog.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }

        try {
            final var docFactory = DocumentBuilderFactory.newInstance();
            final var docBuilder = docFactory.newDocumentBuilder();
            final var doc = docBuilder.newDocument();

            final var root = doc.createElement("keyMappings");
            doc.appendChild(root);

            for (final ActionKey actionKey : tvKeyMapping.getItems()) {
                final var mappingElement = doc.createElement("mapping");
                root.appendChild(mappingElement);

                final var actionElement = doc.createElement("action");
                actionElement.setTextContent(actionKey.getAction());
                mappingElement.appendChild(actionElement);

                final var keyElement = doc.createElement("key");
                keyElement.setTextContent(actionKey.getKey());
                mappingElement.appendChild(keyElement);
            }

            final var transformerFactory = TransformerFactory.newInstance();
            final var transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent-amount output property is read by the JDK's built-in XSLT transformer,
            // and OutputKeys.INDENT alone does not set the width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final var source = new DOMSource(doc);
            final var result = new StreamResult(file);
            transformer.transform(source, result);

            final var alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("KeyMapExportSuccess").formatted(file.getAbsolutePath()));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        } catch (Exception e) {
            log.error("Failed to export key mappings", e);

            final var alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("KeyMapExportFailed").formatted(e.getMessage()));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }
    }

    /**
     * Asks for confirmation before showing the file chooser; declining or cancelling the chooser
     * changes nothing. The file must follow the layout written by the export handler.
     */
    @FXML
    private void onBtnKeyMapImportClick(final ActionEvent ignored) {
        final var dialog = new Alert(Alert.AlertType.CONFIRMATION);
        dialog.setTitle(ResourceBundleHolder.tr("Prefs.title"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("ConfirmBtnKeyMapImport"));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getScene().getWindow());
        final var result = dialog.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        final var fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("BtnKeyMapImport"));
        fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "*.xml"));
        final var file = fileDialog.showOpenDialog(getScene().getWindow());
        if (null == file) {
            return;
        }

        try {
            final var docFactory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so external entities are never resolved
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docFactory.setExpandEntityReferences(false);
            final var docBuilder = docFactory.newDocumentBuilder();
            final var document = docBuilder.parse(file);

            // normalize merges adjacent text nodes, so getTextContent returns each action and key
            // as one string.
            document.getDocumentElement().normalize();
            final var mappings = document.getElementsByTagName("mapping");

            // The table is cleared before the mappings are read. Each mapping found is stored in
            // DesktopApp.prefs as it is read, and stored actions not named in the file keep their
            // values in prefs.
            tvKeyMapping.getItems().clear();

            for (int i = 0; i < mappings.getLength(); i++) {
                org.w3c.dom.Node node = mappings.item(i);
                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    final var element = (Element) node;
                    // Only the first action and key child of each mapping are used. A mapping
                    // without one of them makes item(0) return null, which throws and falls into
                    // the error alert below.
                    final var action = element.getElementsByTagName("action").item(0).getTextContent();
                    final var key = element.getElementsByTagName("key").item(0).getTextContent();

                    DesktopApp.prefs.setProperty("prefs.key-mapping." + action, key);
                    final var actionKey = new ActionKey(action, key);
                    tvKeyMapping.getItems().add(actionKey);
                }
            }

            // KEY_MAPPING is fired once after every mapping has been applied.
            firePrefsEvent(PrefsEvent.KEY_MAPPING);

            final var successAlert = new Alert(Alert.AlertType.INFORMATION);
            successAlert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
            successAlert.setHeaderText(null);
            successAlert.setContentText(ResourceBundleHolder.tr("KeyMapImportSuccess").formatted(file.getAbsolutePath()));
            successAlert.initModality(Modality.WINDOW_MODAL);
            successAlert.initOwner(getScene().getWindow());
            successAlert.showAndWait();
        } catch (final Exception e) {
            log.error("Failed to import key mappings", e);
            final var alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Prefs.title"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("KeyMapImportFailed").formatted(e.getMessage()));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }
    }
}
