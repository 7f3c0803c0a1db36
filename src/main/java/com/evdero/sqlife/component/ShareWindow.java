/*
 * Builds a pane that turns the content of an attached data view into a shareable link. The
 * constructor loads the FXML layout with this object as root and controller. That injects the
 * controls and runs initialize(). It also checks in the background whether valid links exist and
 * starts the local server if so. A click on the generate button reads the chosen duration, format,
 * password and range. It then runs a cancellable background task that exports the view to a file,
 * uploads it for internet shares, registers a SharedLink with the client and makes sure the local
 * server runs for intranet shares. While the task runs, busyProperty disables the inputs and the
 * button becomes a cancel button; on completion that state is restored on the FX thread and the
 * list is filled with the resulting URLs.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.SharedLink;
import com.evdero.common.enums.ShareDuration;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.RandomString;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.base.AbstractDataView;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.EvderoUtils;
import com.evdero.sqlife.utils.LocalServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

/**
 * The UI component of share
 */
@Slf4j
public class ShareWindow extends GridPane {

    /** Limit the file size to 1 MiB */
    public static final int MAX_FILE_SIZE = 1 << 20;

    /**
     * Source of the exported content, the database identifier, the session id and the SQL. It must
     * be set before generating, otherwise a click shows an error alert instead.
     */
    @Setter
    private AbstractDataView dataView;

    /**
     * Groups the intranet and internet radio buttons so at most one is selected. The selected
     * toggle decides where the file is written, whether it is uploaded and how the URLs are built.
     */
    private final ToggleGroup rangeGroup = new ToggleGroup();
    @Getter
    @FXML
    private ComboBox<ShareDuration> cbDuration;
    @Getter
    @FXML
    private ComboBox<String> cbFormat;
    @Getter
    @FXML
    private PasswordField tfPassword;
    @FXML
    private RadioButton rbIntranet;
    @Getter
    @FXML
    private RadioButton rbInternet;
    @FXML
    private Button btnGenerate;
    @FXML
    private ListView<String> lvUrl;
    /**
     * Shows the remarks for the selected range; the rangeGroup listener updates it.
     */
    @FXML
    private Label tfComments;

    /**
     * True while a generation task runs. It is bound to disable the inputs, and the click handler
     * checks it to choose between starting and cancelling.
     */
    @Getter
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);
    /**
     * The most recent generation task, kept so that a second click while busy can cancel it. It is
     * not cleared on completion, so the click handler also checks the busy flag.
     */
    private BreakableFuture<SharedLink> future;
    /**
     * Produces the eight-character random base name of each exported file; the format's extension
     * is appended to it.
     */
    private final RandomString randomString = new RandomString(8);

    public ShareWindow() {
        getShareFolder();

        // Loading with this pane as both root and controller injects the @FXML fields and calls
        // initialize() before load() returns. A load failure is only logged, which leaves those
        // fields null.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("share-window.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }

        // Runs off the FX thread and asks the client how many shared links are still valid. When
        // that count is positive, it starts the local server if its settings enable it.
        CompletableFuture.runAsync(() -> {
            Result shareCnt = DesktopApp.client.getValidShareCnt();
            if (shareCnt.getCode() != 200) {
                log.error("Query shared links failed: {}", shareCnt.getMsg());
                return;
            }

            // A null, zero or negative count skips the server start; so does a non-200 reply
            // above.
            Integer cnt = (Integer) shareCnt.getData();
            if (cnt == null || cnt <= 0) {
                return;
            }

            try {
                // Any error during the start, including non-Exception throwables, is only logged
                // so the background check never propagates a failure.
                LocalServer.startIfEnabled();
            } catch (Throwable e) {
                log.error("Failed to start MCP server for sharing", e);
            }
        });
    }

    /**
     * Get the share folder, firstly try by the property {@code prefs.share.default-folder}, secondly try by
     * the working folder, finally try by the temp folder
     *
     * @return the share folder
     */
    private static String getShareFolder() {
        // Resolution order is: the preference when it is not empty, else a "share" subfolder of
        // the working directory, else the temp directory. For example, with an empty preference,
        // working directory /opt/app and separator "/", the result is /opt/app/share. The folder
        // is not created here; the generate task creates it together with the date subfolder.
        String shareFolder = DesktopApp.prefs.getProperty("prefs.share.default-folder", "");
        if (shareFolder.isEmpty()) {
            String workingFolder = System.getProperty("user.dir");
            if (workingFolder != null && !workingFolder.isEmpty()) {
                shareFolder = workingFolder + FileSystems.getDefault().getSeparator() + "share";
            } else {
                shareFolder = System.getProperty("java.io.tmpdir");
            }
        }
        return shareFolder;
    }

    /**
     * Called by FXMLLoader once the controls are injected; wires the bindings, converters and cell
     * factories and selects the defaults.
     */
    @FXML
    public void initialize() {
        // disable all controls when the sharing is running
        cbDuration.disableProperty().bind(busyProperty);
        cbFormat.disableProperty().bind(busyProperty);
        tfPassword.disableProperty().bind(busyProperty);
        rbIntranet.disableProperty().bind(busyProperty);
        rbInternet.disableProperty().bind(busyProperty);
        btnGenerate.disableProperty().bind(busyProperty);

        cbDuration.getItems().addAll(ShareDuration.values());
        // The converter renders the chosen duration in the closed combo box, while the cell
        // factory below renders the entries of the open list. Both use the same translation key
        // built from the duration's i18n value, so the two views match.
        cbDuration.setConverter(new StringConverter<ShareDuration>() {
            @Override
            public String toString(ShareDuration object) {
                if (object == null) {
                    return "";
                }
                return ResourceBundleHolder.tr("Share.duration." + object.getI18n());
            }

            @Override
            public ShareDuration fromString(String s) { return null; }
        });
        cbDuration.setCellFactory(listView -> new ListCell<ShareDuration>() {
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
        // A default selection matters because the click handler dereferences the selected duration
        // and format without a null check.
        cbDuration.getSelectionModel().selectFirst();

        cbFormat.getSelectionModel().selectFirst();

        rbIntranet.setToggleGroup(rangeGroup);
        rbInternet.setToggleGroup(rangeGroup);
        // The listener is registered before rbIntranet is selected, so the remarks label is also
        // filled for the initial range. A null new value, meaning no selection, leaves the label
        // unchanged.
        rangeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }

            if (newValue == rbIntranet) {
                tfComments.setText(ResourceBundleHolder.tr("Share.intranet-remarks"));
            } else if (newValue == rbInternet) {
                tfComments.setText(ResourceBundleHolder.tr("Share.internet-remarks")
                        .formatted("https://vendor.example"));
            }
        });
        rbIntranet.setSelected(true);

        // Each URL row shows a copy button followed by a hyperlink that grows to fill the width.
        // Text is cleared so only the graphic shows, and empty cells drop the graphic because
        // cells are reused.
        lvUrl.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String url, boolean empty) {
                super.updateItem(url, empty);
                setText(null);
                if (empty || url == null) {
                    setGraphic(null);
                } else {
                    HBox hBox = new HBox();

                    Hyperlink urlLink = new Hyperlink(url);
                    urlLink.setWrapText(true);

                    Button btnCopy = new Button(ResourceBundleHolder.tr("Menu.copy"));
                    // Puts the URL on the system clipboard as plain text and fires a tip message
                    // on the main window.
                    btnCopy.setOnAction(event -> {
                        Clipboard clipboard = Clipboard.getSystemClipboard();
                        ClipboardContent content = new ClipboardContent();
                        content.putString(url);
                        clipboard.setContent(content);

                        DesktopApp.mainWindow.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Share.link-copied")));
                    });

                    hBox.setSpacing(10);
                    hBox.getChildren().addAll(btnCopy, urlLink);
                    HBox.setHgrow(urlLink, Priority.ALWAYS);

                    setGraphic(hBox);
                }
            }
        });
        lvUrl.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Shown while the list has no items, for example before the first successful generation.
        lvUrl.setPlaceholder(new Label(ResourceBundleHolder.bundle.getString("Share.no-url")));
    }

    @FXML
    private void onBtnGenerateClick(ActionEvent event) {
        // cancel the generation of sharing data
        if (future != null && busyProperty.get()) {
            // cancel(true) asks for the running task to be interrupted. The completion handler
            // then sees a CancellationException, directly or as the cause, and restores the
            // button.
            future.cancel(true);
            return;
        }

        // Both checks run on the FX thread and show a modal error alert owned by this pane's
        // window. They return before the busy state is touched.
        if (dataView == null) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Share.no-data-view"));
            alert.showAndWait();
            return;
        }

        final Toggle selectedToggle = rangeGroup.getSelectedToggle();
        if (selectedToggle == null) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Share.no-range-selected"));
            alert.showAndWait();
            return;
        }

        // These values are read on the FX thread before the task starts, and the task only uses
        // these copies. The extension is ".html" for HTML and ".png" for any other format string.
        final String duration = cbDuration.getSelectionModel().getSelectedItem().name();
        final String format = cbFormat.getSelectionModel().getSelectedItem();
        final String extensionName = format.equals("HTML") ? ".html" : ".png";
        final String password = tfPassword.getText().trim();

        // The button is unbound from busyProperty before busy is set, so it stays enabled and can
        // act as the cancel button; the completion handler binds it again.
        btnGenerate.disableProperty().unbind();
        busyProperty.set(true);
        btnGenerate.setText(ResourceBundleHolder.tr("BtnCancel"));
        btnGenerate.setGraphic(Icons.of(MaterialDesignS.STOP));

        // Runs on the shared executor and can be interrupted by cancellation. Any exception thrown
        // inside, such as a ValidationException, completes the future exceptionally and reaches
        // the error branch of the completion handler.
        future = BreakableFuture.applyInterruptibleAsync(() -> {
            final long now = System.currentTimeMillis();
            // example: "20250107"
            String nowFolder = DateUtils.dateToString(new Date(now), "yyyyMMdd");
            // example: "zkenmLAk.html"
            String fileName = randomString.nextString() + extensionName;
            // example: "20250107/zkenmLAk.html"
            String sharedPath = nowFolder + "/" + fileName;

            final Path path;
            // Intranet files go under the share folder and internet files under the temp
            // directory; both use the same date folder and file name.
            if (selectedToggle == rbIntranet) {
                // example: ${share-folder}/20250107/zkenmLAk.html
                path = Paths.get(getShareFolder(), nowFolder, fileName);
            } else if (selectedToggle == rbInternet) {
                // example: /tmp/20250107/zkenmLAk.html
                path = Paths.get(System.getProperty("java.io.tmpdir"), nowFolder, fileName);
            } else {
                throw new ValidationException(ResourceBundleHolder.tr("Share.no-range-selected"));
            }

            try {
                // Creates the date folder and any missing parents; a folder that already exists is
                // not an error.
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                log.error("Create share folder failed: " + path.getParent(), e);
                throw new ValidationException(e.getMessage());
            }

            // output warnings if any
            StringBuilder warnings = new StringBuilder();

            File file = path.toFile();
            // The export writes to the file and appends any warnings to the builder. Warnings are
            // only logged and do not stop the share.
            switch (format) {
            case "HTML":
                dataView.exportHtml(file, warnings);
                break;
            case "PNG":
                dataView.exportPng(file, warnings);
                break;
            default:
                throw new ValidationException("Unknown format: " + format);
            }
            if (!warnings.isEmpty()) {
                log.warn("Export with warnings: {}", warnings);
            }

            // Stops the task when the export returned without producing the file, before a link
            // pointing at it is registered.
            if (!Files.exists(path)) {
                throw new ValidationException("Export file not found: " + path);
            }

            SharedLink sharedLink = new SharedLink();
            sharedLink.setId(UUIDUtil.randomString());
            sharedLink.setSharedPath(sharedPath);
            sharedLink.setSharedPassword(password);
            sharedLink.setSharedFormat(format);
            // The range is stored as "0" for intranet and "1" for internet; the earlier branch has
            // already rejected any other toggle.
            sharedLink.setSharedRange(selectedToggle == rbIntranet ? "0" : "1");
            sharedLink.setSharedDuration(duration);
            sharedLink.setDbIdentifier(dataView.getDatabase().getDbCfg().getDbIdentifier());
            sharedLink.setSessionId(dataView.getSessionId());
            sharedLink.setSharedSql(dataView.getSqlWrapper().getSql());
            sharedLink.setShareTime(new Timestamp(now));

            // Expiry is the share time plus the duration in milliseconds. For example, ONE_HOUR
            // with now = 1,000 gives 1,000 + 3,600,000 = 3,601,000, while ONCE stores no expiry
            // time. A duration name not listed here fails the task.
            switch (duration) {
            case "ONCE":
                sharedLink.setExpireTime(null);
                break;
            case "ONE_HOUR":
                sharedLink.setExpireTime(new Timestamp(now + 3600_000));
                break;
            case "TWO_HOURS":
                sharedLink.setExpireTime(new Timestamp(now + 7200_000));
                break;
            case "SIX_HOURS":
                sharedLink.setExpireTime(new Timestamp(now + 21600_000));
                break;
            case "TWELVE_HOURS":
                sharedLink.setExpireTime(new Timestamp(now + 43200_000));
                break;
            case "TWENTY_FOUR_HOURS":
                sharedLink.setExpireTime(new Timestamp(now + 86400_000));
                break;
            default:
                throw new ValidationException("Unknown duration: " + duration);
            }

            // Internet shares are checked against MAX_FILE_SIZE, which is 1 << 20 = 1,048,576
            // bytes, so a 1,048,577-byte file fails before any upload. A non-200 upload reply
            // fails the task with the service's message.
            if (selectedToggle == rbInternet) {
                // limit the file size to avoid large file upload
                if (file.length() > MAX_FILE_SIZE) {
                    throw new ValidationException(ResourceBundleHolder.tr("Share.file-too-large"));
                }

                // upload file to cloud
                Result uploadResult = EvderoUtils.uploadSharedLinkFile(duration, fileName, password, format, file);
                if (uploadResult.getCode() != 200) {
                    log.error("Upload shared link file failed: {}", uploadResult.getMsg());
                    throw new ValidationException(uploadResult.getMsg());
                }
                // use the path on the cloud to replace the local path
                sharedLink.setSharedPath((String) uploadResult.getData());
            }

            // The link is registered only after the file exists and, for internet shares, has been
            // uploaded. A non-200 reply fails the task with the returned message.
            Result shareResult = DesktopApp.client.addSharedLink(sharedLink);
            if (shareResult.getCode() != 200) {
                log.error("Add shared link failed: {}", shareResult.getMsg());
                throw new ValidationException(shareResult.getMsg());
            }

            // if the local server is not running, start it
            if (selectedToggle == rbIntranet) {
                // The port comes from prefs.mcp.port, falling back to prefs.share.default-port and
                // then "0"; a non-numeric value throws NumberFormatException, which fails the task
                // like any other error. The server is started only when none is running, and an
                // app that is still missing after the start fails the task.
                int port = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.mcp.port",
                        DesktopApp.prefs.getProperty("prefs.share.default-port", "0")));
                if (LocalServer.getApp() == null) {
                    LocalServer.start(port);
                    if (LocalServer.getApp() == null) {
                        log.error("Failed to start MCP server on port {}", port);
                        throw new ValidationException("Failed to start MCP server on port " + port);
                    }
                }
            }
            return sharedLink;
        }, ThreadPoolUtil.EXECUTOR);
        // whenComplete runs on whichever thread completes the future, so every UI update is posted
        // with Platform.runLater. The busy state and button are reset first, so the reset happens
        // on success, failure and cancellation alike.
        future.whenComplete((r, ex) -> {
            Platform.runLater(() -> {
                busyProperty.set(false);
                btnGenerate.setText(ResourceBundleHolder.tr("BtnGenerate"));
                btnGenerate.setGraphic(null);
                btnGenerate.disableProperty().bind(busyProperty);
            });

            if (ex != null) {
                // Cancellation may arrive directly or wrapped as the cause, depending on how the
                // future was completed. Both forms are reported as a tip rather than an error.
                if (ex instanceof CancellationException || ex.getCause() instanceof CancellationException) {
                    log.info("Cancel sharing data");
                    Platform.runLater(() -> DesktopApp.mainWindow.fireEvent(new MessageEvent(MessageEvent.TIP,
                        ResourceBundleHolder.tr("CancelSharingData"))));
                } else {
                    log.error("Generate shared link failed", ex);
                    Platform.runLater(() -> DesktopApp.mainWindow.fireEvent(new MessageEvent(MessageEvent.ERROR,
                        ex.getMessage())));
                }
                return;
            }

            Platform.runLater(() -> {
                // The list is cleared first so it shows only the URLs of the latest link.
                lvUrl.getItems().clear();
                if (selectedToggle == rbIntranet) {
                    try {
                        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                        for (NetworkInterface net : Collections.list(nets)) {
                            Enumeration<InetAddress> addrs = net.getInetAddresses();
                            for (InetAddress addr : Collections.list(addrs)) {
                                // localhost and link-local address are ignored
                                if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                                    continue;
                                }
                                String url = "http://" + addr.getHostAddress() + ":"
                                    + LocalServer.getApp().port()
                                    + "/share/" + r.getSharedPath();
                                lvUrl.getItems().add(url);
                            }
                        }

                        // the host name is added last
                        String url = "http://" + InetAddress.getLocalHost().getHostName() + ":"
                            + LocalServer.getApp().port()
                            + "/share/" + r.getSharedPath();
                        lvUrl.getItems().add(url);
                    } catch (SocketException | UnknownHostException e) {
                        log.error("Get network interfaces failed", e);
                        DesktopApp.mainWindow.fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage()));
                    }
                } else if (selectedToggle == rbInternet) {
                    // Internet links join the fixed public base with the shared path returned by
                    // the upload.
                    String sharedUrl = "https://vendor.example/sqlife/share/" + r.getSharedPath();
                    lvUrl.getItems().add(sharedUrl);
                } else {
                    log.error("No range selected");
                    DesktopApp.mainWindow.fireEvent(new MessageEvent(MessageEvent.ERROR,
                        ResourceBundleHolder.tr("Share.no-range-selected")));
                }
            });
        });
    }
}
