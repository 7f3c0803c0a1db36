/*
 * Shows database documentation for one schema at a time: a JavaFX list of schemas next to a Swing
 * HTML pane hosted in a SwingNode. Loading the list and loading a schema each open a client
 * session, make their requests and then disconnect. A schema's HTML is either reused from a file
 * whose path is kept in docs.properties under the user's home directory, or rebuilt from table and
 * column requests and written to disk before being shown. A shared busy flag disables the list and
 * the save button while either load runs. The selected schema is kept through Recoverable state
 * and reselected once the list has loaded.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.response.Result;
import com.evdero.common.utils.DateUtils;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.SmoothJEditorPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

@Slf4j
public class DocViewer extends HBox implements Recoverable {

    /**
     * Written as an HTML comment into every generated page; a cached file lacking this text is
     * rebuilt rather than reused.
     */
    private static final String DOC_HTML_MARKER = "SQLIFE_DOCVIEWER_COMPATIBLE_HTML_V2";

    @FXML
    private ListView<DBSchema> lvSchemas;

    @FXML
    private SwingNode swingNode;

    @FXML
    private Button btnSave;

    private final DbCfg dbCfg;
    /**
     * Overwritten by every connect on background threads; the pipeline steps work with their own
     * local copy of the id.
     */
    private String sessionId;

    /**
     * Bound to the disabled state of the schema list and the save button, so both stay locked
     * while it is true.
     */
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);

    /**
     * Null until the first schema load picks or writes a file; it is then read both by the pane
     * refresh and by the save handler.
     */
    private File htmlFile;

    /**
     * Maps "dbIdentifier:schemaName" keys to the absolute path of the HTML file last built for
     * that schema.
     */
    private final Properties docProps;
    private final Path docPropsPath;

    private DocViewerState docViewerState;

    /**
     * Created on the Swing thread in initialize, so it is null until that task runs; every other
     * access also goes through SwingUtilities.invokeLater.
     */
    private JEditorPane editorPane;

    public DocViewer(DbCfg dbCfg) {
        this.dbCfg = dbCfg;

        // load docs.properties
        docPropsPath = Paths.get(System.getProperty("user.home"), ".sqlife", "docs.properties");
        File propsFile = docPropsPath.toFile();
        docProps = new Properties();
        // A missing file just leaves the cache empty, and a failed read is only logged, so the
        // viewer still builds.
        if (propsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propsFile)) {
                docProps.load(fis);
            } catch (Exception ex) {
                log.warn("Failed to load docs.properties", ex);
            }
        }

        // Setting this object as both root and controller injects the @FXML fields here and runs
        // initialize during load(); a load failure is only logged, leaving those fields null.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("doc-viewer.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    private void initialize() {
        this.lvSchemas.disableProperty().bind(busyProperty);
        this.btnSave.disableProperty().bind(busyProperty);

        // Swing components must be created and configured on the event dispatch thread, so the
        // pane is built there and only then placed into the SwingNode.
        SwingUtilities.invokeLater(() -> {
            editorPane = new SmoothJEditorPane();
            editorPane.setEditable(false);
            editorPane.addHyperlinkListener(e -> {
                // Only in-page links of the form "#anchor" are handled; the scroll is queued so it
                // runs after the current hyperlink event has been handled.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    String ref = e.getDescription();
                    if (ref != null && ref.startsWith("#")) {
                        String anchor = ref.substring(1);
                        SwingUtilities.invokeLater(() -> editorPane.scrollToReference(anchor));
                    }
                }
            });
            HTMLEditorKit kit = new HTMLEditorKit();
            kit.getStyleSheet().addRule("body { background: #ffebcd; font-size: 1.5em; }");
            editorPane.setEditorKit(kit);
            editorPane.setContentType("text/html");
            ((HTMLDocument)editorPane.getDocument()).setAsynchronousLoadPriority(5);
            swingNode.setContent(new JScrollPane(editorPane));
        });

        // Both tasks are queued on the FX thread. restoreState can only select among items already
        // in the list, so the call made after the schema list arrives is the one that finds a
        // schema loaded by the request.
        Platform.runLater(this::loadSchemas);
        Platform.runLater(this::restoreState);
        // A selection change loads with rebuild false, so a compatible cached file is reused when
        // present.
        lvSchemas.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                // async update html
                loadTablesAndRenderHtml(newVal.getSchemaName(), false);
            }
        });
    }

    /**
     * progress updating
     */
    private void showLoading(int current, int total) {
        // Integer percentage, e.g. current 3 of total 8 gives 300 / 8 = 37; a zero total shows 0
        // instead of dividing by zero.
        int pct = total > 0 ? (current * 100 / total) : 0;
        String msg = "<html><body bgcolor='#ffebcd'><center><h2>Loading... " + pct + "% (" + current + "/" + total + ")</h2></center></body></html>";
        // Touches the Swing pane, so callers must run this on the event dispatch thread, as every
        // caller here does through invokeLater.
        editorPane.setText(msg);
    }

    private void loadSchemas() {
        busyProperty.set(true);
        // Runs on the common pool; any non-200 answer throws, which skips the later steps and
        // lands in exceptionally.
        CompletableFuture.supplyAsync(() -> {
            Result<String> result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() == 200) {
                sessionId = result.getData();
                return sessionId;
            }
            throw new ValidationException(result.getMsg());
        }).thenApply(res -> {
            // A null id is passed straight through so the final step skips disconnecting.
            if (res == null) return null;
            String sessionId = res;
            Result<List<DBSchema>> result = DesktopApp.client.getSchemaList(sessionId);
            if (result.getCode() == 200) {
                List<DBSchema> schemaList = result.getData();
                // Items and the cell factory are changed on the FX thread, since this step runs on
                // a background thread.
                Platform.runLater(() -> {
                    ObservableList<DBSchema> items = FXCollections.observableArrayList(schemaList);
                    lvSchemas.setItems(items);
                    lvSchemas.setCellFactory(listView -> new ListCell<>() {
                        private final Label label = new Label();
                        private final FontIcon refreshIcon = Icons.of(MaterialDesignS.SYNC);
                        private final HBox hbox;

                        {
                            hbox = new HBox();
                            hbox.setSpacing(8);
                            hbox.setAlignment(Pos.BASELINE_LEFT);
                            // The icon only shows in cells holding an item, so getItem is set
                            // here; rebuild true ignores the cached file and regenerates the page.
                            refreshIcon.setOnMouseClicked(event -> {
                                DBSchema schema = getItem();
                                loadTablesAndRenderHtml(schema.getSchemaName(), true);
                            });
                            label.setMaxWidth(Double.MAX_VALUE);
                            hbox.getChildren().addAll(refreshIcon, label);
                            HBox.setHgrow(label, Priority.ALWAYS);
                        }

                        @Override
                        protected void updateItem(DBSchema item, boolean empty) {
                            super.updateItem(item, empty);
                            // Cells are reused, so empty ones must drop the graphic or they would
                            // keep showing an earlier schema.
                            if (empty || item == null) {
                                setGraphic(null);
                            } else {
                                label.setText(item.getSchemaName());
                                setGraphic(hbox);
                            }
                        }
                    });
                });

                return sessionId;
            }
            throw new ValidationException(result.getMsg());
        }).thenAccept(sessionId -> {
            if (sessionId != null) {
                // The session is only held for the list request and closed once the list is on its
                // way to the UI.
                DesktopApp.client.disconnect(sessionId, true, null);
            }
            // The saved schema is restored once the list is in and busy is cleared, so the load
            // that its selection starts keeps the view busy.
            Platform.runLater(() -> {
                busyProperty.set(false);
                restoreState();
            });
        }).exceptionally(ex -> {
            Platform.runLater(() -> {
                busyProperty.set(false);
                fireEvent(new MessageEvent(MessageEvent.ERROR, ex.getMessage()));
            });
            return null;
        });
    }

    /**
     * Connects, fetches the schema's tables, then either reuses the cached page or builds and
     * saves a new one, disconnects and shows the file in the pane.
     */
    private void loadTablesAndRenderHtml(String schemaName, boolean rebuild) {
        busyProperty.set(true);

        // Shows 0% at once, before the connect, so the old page is replaced while the work runs.
        SwingUtilities.invokeLater(() -> showLoading(0, 1));

        CompletableFuture.supplyAsync(() -> {
            Result<String> result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() == 200) {
                sessionId = result.getData();
                return sessionId;
            }
            throw new ValidationException(result.getMsg());
        }).thenApply(res -> {
            if (res == null) return null;
            String sessionId = res;

            Result<List<DbTable>> tablesResult = DesktopApp.client.getTables(sessionId, schemaName);
            if (tablesResult.getCode() != 200) {
                throw new ValidationException(tablesResult.getMsg());
            }

            List<DbTable> tables = tablesResult.getData();
            // Sorts the returned list in place, so it must be mutable; a fixed order by name keeps
            // index-based anchors the same between builds.
            tables.sort(Comparator.comparing(DbTableOrView::getName));
            int total = tables.size();

            // For an identifier "pg1" and schema "public" the key is "pg1:public".
            String key = dbCfg.getDbIdentifier() + ":" + schemaName;
            String cachedPath = docProps.getProperty(key);
            File cachedFile = cachedPath != null ? new File(cachedPath) : null;

            // Reuse needs all of: no rebuild request, a recorded path, an existing file and the
            // marker inside it.
            if (!rebuild && cachedFile != null && cachedFile.exists() && isCompatibleCacheFile(cachedFile)) {
                htmlFile = cachedFile;
            } else {
                // With no doc-location preference the page goes to a new temporary file each time,
                // and its path is still recorded.
                String docDir = DesktopApp.prefs.getProperty("prefs.database.doc-location");
                try {
                    if (docDir != null && !docDir.isEmpty()) {
                        Path dirPath = Paths.get(docDir);
                        if (!Files.exists(dirPath)) {
                            Files.createDirectories(dirPath);
                        }
                        // Characters outside letters, digits, dot, underscore and hyphen become
                        // "_", e.g. schema "my data" gives "my_data".
                        String safeDbIdentifier = dbCfg.getDbIdentifier().replaceAll("[^a-zA-Z0-9._-]", "_");
                        String safeSchemaName = schemaName.replaceAll("[^a-zA-Z0-9._-]", "_");
                        String fileName = safeDbIdentifier + "_" + safeSchemaName + ".html";
                        htmlFile = dirPath.resolve(fileName).toFile();
                    } else {
                        htmlFile = File.createTempFile("doclet_", ".html");
                    }

                    // The page is built here, which also makes one column request per table on
                    // this same session before it is closed.
                    try (FileWriter fw = new FileWriter(htmlFile, StandardCharsets.UTF_8)) {
                        fw.write(buildCompatibleHtml(schemaName, tables, sessionId, total));
                    }

                    // update docs.properties
                    docProps.setProperty(key, htmlFile.getAbsolutePath());

                    // The whole cache is rewritten after every rebuild; a failed write is only
                    // logged, so the mapping still holds in memory for this run.
                    try (FileOutputStream fos = new FileOutputStream(docPropsPath.toFile())) {
                        docProps.store(fos, "SQLife DocViewer cache");
                    } catch (Exception ex) {
                        log.warn("Failed to save docs.properties", ex);
                    }
                } catch (IOException e) {
                    // Turns a failed directory or file write into the error path handled by
                    // exceptionally.
                    throw new ValidationException("Failed to write temp HTML: " + e.getMessage());
                }

            }
            return sessionId;
        }).thenAccept(sessionId -> {
            if (sessionId != null) {
                DesktopApp.client.disconnect(sessionId, true, null);
            }
            Platform.runLater(() -> busyProperty.set(false));

            // Reads the htmlFile field when the task runs and replaces the loading message with
            // the page text.
            SwingUtilities.invokeLater(() -> {
                try {
                    String content = Files.readString(htmlFile.toPath());
                    editorPane.setText(content);
                } catch (Exception ex) {
                    log.error("Failed to load generated HTML file", ex);
                }
            });
        }).exceptionally(ex -> {
            Platform.runLater(() -> {
                busyProperty.set(false);
                fireEvent(new MessageEvent(MessageEvent.ERROR, ex.getMessage()));
            });
            return null;
        });
    }

    /**
     * Builds the page in two passes over the sorted tables: an index of links, then one section
     * per table with its column grid. The second pass also fetches columns and queues progress
     * updates.
     */
    private String buildCompatibleHtml(String schemaName, List<DbTable> tables, String sessionId, int total) {
        StringBuilder sb = new StringBuilder(16384);
        String generatedAt = DateUtils.dateToString(new Date(System.currentTimeMillis()), "yyyy-MM-dd hh:mm");

        // The marker comment is what isCompatibleCacheFile later looks for.
        sb.append("<html>\n")
            .append("    <!--").append(DOC_HTML_MARKER).append("-->\n")
            .append("<head>\n")
            .append("    <meta charset=\"UTF-8\">\n")
            .append("    <title>").append(escapeHtml(schemaName)).append("         Tables</title>\n")
            .append("        <style>\n")
            .append("            body { background-color: #ffebcd; font-family: Arial, sans-serif; }\n")
            .append("            a { color: #003366; }\n")
            .append("            table { border-collapse: collapse; }\n")
            .append("            th, td { border: 1px solid #666666; padding: 4px; text-align: left; vertical-align: top; }\n")
            .append("            th { background-color: #f5deb3; }\n")
            .append("        </style>\n")
            .append("    </head>\n")
            .append("    <body bgcolor=\"#ffebcd\">\n");

        // Target of every "Back to top" link below.
        sb.append("<a name='top'></a>");
        sb.append("<h2>").append(escapeHtml(schemaName)).append("</h2>");
        sb.append("<p><font color='#666666'>").append(escapeHtml(generatedAt)).append("</font></p>");
        sb.append("<table border='0' cellpadding='6' cellspacing='0' width='100%'>");
        sb.append("<tr><td bgcolor='#f5deb3'>");
        sb.append("<b>").append(escapeHtml(schemaName)).append(" tables</b>");
        sb.append("<ul>");
        for (int i = 0; i < tables.size(); i++) {
            DbTable tb = tables.get(i);
            String comment = tb.getComment();
            // Uses the same index and name as the section loop, so each link matches its section's
            // anchor.
            String anchor = buildTableAnchor(i, tb.getName());
            sb.append("<li><a href='#").append(anchor).append("'>")
                .append(escapeHtml(tb.getName())).append("</a>");
            if (comment != null && !comment.isBlank()) {
                sb.append(" - <font color='#666666'>")
                    .append(escapeHtml(comment))
                    .append("</font>");
            }
            sb.append("</li>");
        }
        sb.append("</ul>");
        sb.append("</td></tr></table>");

        for (int i = 0; i < tables.size(); i++) {
            int finalI = i;
            // Progress shows tables already done, e.g. index 3 of 8 shows 37%; the final page
            // replaces it before 100% would appear.
            SwingUtilities.invokeLater(() -> showLoading(finalI, total));

            DbTable tb = tables.get(i);
            String tblName = tb.getName();

            Result<List<DbColumn>> colRes = DesktopApp.client.getColumnsFast(sessionId, schemaName, tblName);
            List<DbColumn> columns = null;
            // A failed or empty column request leaves columns null, and that table gets only its
            // header row.
            if (colRes.getCode() == 200 && colRes.getData() != null) {
                columns = colRes.getData();
            }

            String comment = tb.getComment();
            String anchor = buildTableAnchor(i, tblName);

            sb.append("<hr>");
            sb.append("<a name='").append(anchor).append("'></a>");
            sb.append("<h3>").append(escapeHtml(tblName)).append("</h3>");
            if (comment != null && !comment.isBlank()) {
                sb.append("<p><font color='#666666'>").append(escapeHtml(comment)).append("</font></p>");
            }

            sb.append("<table border='1' cellpadding='4' cellspacing='0' width='100%'>");
            sb.append("<tr>");
            // Header labels come from the resource bundle, so they follow the UI language.
            sb.append("<th>").append(escapeHtml(ResourceBundleHolder.tr("Doc.column.name"))).append("</th>");
            sb.append("<th>").append(escapeHtml(ResourceBundleHolder.tr("Doc.column.type"))).append("</th>");
            sb.append("<th>").append(escapeHtml(ResourceBundleHolder.tr("Doc.column.nullable"))).append("</th>");
            sb.append("<th>").append(escapeHtml(ResourceBundleHolder.tr("Doc.column.default"))).append("</th>");
            sb.append("<th>").append(escapeHtml(ResourceBundleHolder.tr("Doc.column.comment"))).append("</th>");
            sb.append("</tr>");

            if (columns != null) {
                for (DbColumn col : columns) {
                    sb.append("<tr>");
                    sb.append("<td>").append(escapeHtml(col.getName())).append("</td>");
                    sb.append("<td>").append(escapeHtml(col.getTypeName())).append("</td>");
                    sb.append("<td>").append(col.isNullable() ? "YES" : "NO").append("</td>");
                    sb.append("<td>").append(escapeHtml(col.getDefaultValue())).append("</td>");
                    sb.append("<td>").append(escapeHtml(col.getComment())).append("</td>");
                    sb.append("</tr>");
                }
            }
            sb.append("</table>");
            sb.append("<p align='right'><a href='#top'>Back to top</a></p>");
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Reads the whole file to look for the marker; a read failure counts as incompatible and leads
     * to a rebuild.
     */
    private boolean isCompatibleCacheFile(File htmlFile) {
        try {
            String content = Files.readString(htmlFile.toPath());
            return content.contains(DOC_HTML_MARKER);
        } catch (IOException e) {
            log.warn("Failed to read cached DocViewer HTML {}", htmlFile, e);
            return false;
        }
    }

    private String buildTableAnchor(int index, String tableName) {
        // Index 2 with name "order items" gives "table_2_order_items"; the index keeps "a b" and
        // "a_b" from sharing an anchor.
        return "table_" + index + "_" + tableName.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private String escapeHtml(String str) {
        if (str == null) return "";
        // "&" is replaced first so the entities added by later steps are not escaped again, e.g.
        // "a<b & c" becomes "a&lt;b &amp; c"; null becomes an empty string.
        return str.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @FXML
    private void onBtnSaveClick(ActionEvent ae) {
        // Suggests "<schema>.html" as the name, then copies the current page file over the chosen
        // target. Nothing is written if the dialog is cancelled or no page exists yet.
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("Menu.saveFileAs"));
        DBSchema selected = lvSchemas.getSelectionModel().getSelectedItem();
        if (selected != null) {
            fileDialog.setInitialFileName(selected.getSchemaName() + ".html");
        }
        fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("HTML Files", "*.html"));
        File file = fileDialog.showSaveDialog(this.getScene().getWindow());
        if (file != null && htmlFile != null && htmlFile.exists()) {
            try {
                Files.copy(htmlFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, "Failed to save file: " + e.getMessage(), e));
            }
        }
    }

    @Override
    public State getState() {
        // Created on first use and then reused; if nothing is selected the previously stored
        // schema name is kept.
        if (this.docViewerState == null) {
            this.docViewerState = new DocViewerState();
            this.docViewerState.setTypeName(this.getClass().getSimpleName());
        }

        DBSchema selectedSchema = lvSchemas.getSelectionModel().getSelectedItem();
        if (selectedSchema != null) {
            this.docViewerState.setSelectedSchema(selectedSchema.getSchemaName());
        }

        return this.docViewerState;
    }

    @Override
    public void setState(State state) {
        // Only stored here; the selection is applied later by restoreState once schemas are in the
        // list.
        this.docViewerState = (DocViewerState) state;
    }

    private void restoreState() {
        // Nothing to do when no state was set or it has no schema.
        if (this.docViewerState == null || this.docViewerState.getSelectedSchema() == null) {
            return;
        }

        // Matches names ignoring case and selects the first match, which in turn starts a cached
        // page load through the selection listener.
        Platform.runLater(() -> lvSchemas.getItems().stream()
            .filter(schema -> schema.getSchemaName().equalsIgnoreCase(this.docViewerState.getSelectedSchema()))
            .findFirst()
            .ifPresent(schema -> lvSchemas.getSelectionModel().select(schema)));
    }

}
