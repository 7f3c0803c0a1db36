/*
 * Previews database connection settings about to be imported, in a checkable table beside an
 * editable catalog combo box. setConnections builds one ImportRow per DbCfg and seeds the combo
 * with the distinct catalogs found in them; setExistingCatalogs then adds more catalogs without
 * duplicates. getSelectedConnections returns the checked rows' DbCfg objects and applies the typed
 * catalog to each when it is not blank. The select-all and deselect-all handlers set every row's
 * check state.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DbCfg;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.VBox;

public class ImportPreview extends VBox {

    @FXML
    private TableView<ImportRow> tvPreview;
    @FXML
    private TableColumn<ImportRow, Boolean> tcSelected;
    @FXML
    private TableColumn<ImportRow, String> tcName;
    @FXML
    private TableColumn<ImportRow, String> tcHost;
    @FXML
    private TableColumn<ImportRow, String> tcPort;
    @FXML
    private TableColumn<ImportRow, String> tcDatabase;
    @FXML
    private TableColumn<ImportRow, String> tcUser;
    @FXML
    private TableColumn<ImportRow, String> tcType;
    @FXML
    private TableColumn<ImportRow, String> tcCatalog;
    @FXML
    private ComboBox<String> tfCatalog;

    /**
     * View model for a single import row.
     */
    public static class ImportRow {
        /**
         * The source DbCfg is kept, so getSelectedConnections returns this same object rather than
         * rebuilding one from the display strings.
         */
        private final DbCfg dbCfg;
        /**
         * Every row starts checked, so an import without touching the table takes all connections.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(true);
        /**
         * Display values are copied once at construction; a missing host, port, database, user or
         * catalog shows as an empty string.
         */
        private final StringProperty name;
        private final StringProperty host;
        private final StringProperty port;
        private final StringProperty database;
        private final StringProperty user;
        private final StringProperty type;
        private final StringProperty catalog;

        public ImportRow(DbCfg dbCfg) {
            this.dbCfg = dbCfg;
            this.name = new SimpleStringProperty(dbCfg.getDbName());
            this.host = new SimpleStringProperty(
                    dbCfg.getDbHost() != null ? dbCfg.getDbHost() : "");
            this.port = new SimpleStringProperty(
                    dbCfg.getDbPort() != null ? dbCfg.getDbPort().toString() : "");
            this.database = new SimpleStringProperty(
                    dbCfg.getDbSid() != null ? dbCfg.getDbSid() : "");
            this.user = new SimpleStringProperty(
                    dbCfg.getDbUser() != null ? dbCfg.getDbUser() : "");
            this.type = new SimpleStringProperty(getTypeName(dbCfg.getDbType()));
            this.catalog = new SimpleStringProperty(
                    dbCfg.getDbCatalog() != null ? dbCfg.getDbCatalog() : "");
        }

        private static String getTypeName(String dbType) {
            // A null type shows as empty, and the raw type code is used when DbTypeEnum gives an
            // empty display name.
            if (dbType == null) {
                return "";
            }
            String displayName = DbTypeEnum.getDbName(dbType);
            return displayName.isEmpty() ? dbType : displayName;
        }

        public DbCfg getDbCfg() { return dbCfg; }
        public boolean isSelected() { return selected.get(); }
        public void setSelected(boolean value) { selected.set(value); }
        public BooleanProperty selectedProperty() { return selected; }
        public StringProperty nameProperty() { return name; }
        public StringProperty hostProperty() { return host; }
        public StringProperty portProperty() { return port; }
        public StringProperty databaseProperty() { return database; }
        public StringProperty userProperty() { return user; }
        public StringProperty typeProperty() { return type; }
        public StringProperty catalogProperty() { return catalog; }
    }

    public ImportPreview() {
        FXMLLoader loader = new FXMLLoader(getClass()
                .getResource("import-preview.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // The failure is rethrown unchecked, so the constructor fails rather than returning a
            // view with unset fields.
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        // The checkbox is bound to the row's selected property, so a click changes the value that
        // getSelectedConnections filters on.
        tcSelected.setCellValueFactory(cellData ->
                cellData.getValue().selectedProperty());
        tcSelected.setCellFactory(CheckBoxTableCell.forTableColumn(tcSelected));

        tcName.setCellValueFactory(cellData ->
                cellData.getValue().nameProperty());
        tcHost.setCellValueFactory(cellData ->
                cellData.getValue().hostProperty());
        tcPort.setCellValueFactory(cellData ->
                cellData.getValue().portProperty());
        tcDatabase.setCellValueFactory(cellData ->
                cellData.getValue().databaseProperty());
        tcUser.setCellValueFactory(cellData ->
                cellData.getValue().userProperty());
        tcType.setCellValueFactory(cellData ->
                cellData.getValue().typeProperty());
        tcCatalog.setCellValueFactory(cellData ->
                cellData.getValue().catalogProperty());

        // CheckBoxTableCell lets the user toggle boxes only when the table is editable.
        tvPreview.setEditable(true);
    }

    /**
     * Populates the table with parsed DbCfg items and collects unique catalogs.
     */
    public void setConnections(List<DbCfg> connections) {
        // Clearing first makes each call replace the previous preview rather than add to it.
        tvPreview.getItems().clear();
        for (DbCfg dbCfg : connections) {
            tvPreview.getItems().add(new ImportRow(dbCfg));
        }

        // Collect unique catalogs from imported data
        tfCatalog.getItems().clear();
        // LinkedHashSet drops duplicates and keeps first-seen order: catalogs "A", "B", "A", null
        // give the entries "A", "B".
        java.util.Set<String> catalogs = connections.stream()
                .map(DbCfg::getDbCatalog)
                .filter(c -> c != null && !c.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        tfCatalog.getItems().addAll(catalogs);
    }

    /**
     * Adds existing catalogs to the dropdown.
     */
    public void setExistingCatalogs(List<String> catalogs) {
        for (String c : catalogs) {
            // Null, empty and already listed names are skipped; setConnections clears the combo,
            // so this must run after it or its entries are lost.
            if (c != null && !c.isEmpty() && !tfCatalog.getItems().contains(c)) {
                tfCatalog.getItems().add(c);
            }
        }
    }

    /**
     * Returns only the selected DbCfg items, with catalog override applied.
     */
    public List<DbCfg> getSelectedConnections() {
        // The editor's text is read, so a typed catalog counts even if it was never committed as
        // the combo's value; null becomes empty.
        String catalog = tfCatalog.getEditor().getText();
        if (catalog != null) {
            catalog = catalog.trim();
        } else {
            catalog = "";
        }
        final String cat = catalog;
        return tvPreview.getItems().stream()
                .filter(ImportRow::isSelected)
                .map(row -> {
                    DbCfg cfg = row.getDbCfg();
                    // A blank catalog keeps each DbCfg's own catalog; for input "  Prod ", every
                    // selected DbCfg gets "Prod", written into the object the row holds.
                    if (!cat.isEmpty()) {
                        cfg.setDbCatalog(cat);
                    }
                    return cfg;
                })
                .toList();
    }

    @FXML
    private void onSelectAll() {
        // The checkbox cells follow through their binding to the selected property.
        tvPreview.getItems().forEach(row -> row.setSelected(true));
    }

    @FXML
    private void onDeselectAll() {
        tvPreview.getItems().forEach(row -> row.setSelected(false));
    }
}
