/*
 * Builds an SFTP panel from FXML: a split pane with local and remote file browsers above a table
 * of file transfer tasks. The inner pane connects the two browsers. Local uploads go to the remote
 * view only while it is connected, and remote downloads are written under the local current
 * directory after a containment check. Tasks the remote view creates reach addTask and the
 * observable task list the table shows. Each task's volatile state and attempt counter let
 * transfer code notice a pause or cancel, and a shared row context menu and close() drive those
 * changes.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SftpView extends VBox {

    @FXML
    private SplitPane mainSplit;
    @FXML
    private VBox browserHost;

    @FXML
    private TitledPane tpTasks;
    @FXML
    private TableView<TransferTask> tvTasks;
    @FXML
    private TableColumn<TransferTask, String> tcTaskName;
    @FXML
    private TableColumn<TransferTask, String> tcTaskDir;
    @FXML
    private TableColumn<TransferTask, String> tcTaskSource;
    @FXML
    private TableColumn<TransferTask, String> tcTaskDest;
    @FXML
    private TableColumn<TransferTask, Double> tcTaskProgress;
    @FXML
    private TableColumn<TransferTask, String> tcTaskStatus;

    @Getter
    private final ObservableList<TransferTask> tasks = FXCollections.observableArrayList();
    /**
     * Built during field initialization, before FXML injection; its handlers read tvTasks only
     * when they fire, so the early creation is harmless.
     */
    private final ContextMenu taskCtxMenu = createTaskContextMenu();

    private ChannelSftp channel;
    /**
     * Kept so it can be applied again to the remote view each time a new channel is set.
     */
    private Supplier<ChannelSftp> reconnectHandler;
    private SessionPane sessionPane;

    public SftpView() {
        // The view is both root and controller, so FXMLLoader injects the @FXML fields and then
        // calls initialize() during load().
        FXMLLoader loader = new FXMLLoader(getClass().getResource("sftp-view.fxml"), ResourceBundleHolder.bundle);
        loader.setController(this);
        loader.setRoot(this);
        try {
            loader.load();
        } catch (Exception e) {
            // A load failure is only logged, so initialize() may not have run and sessionPane
            // stays null, which the null checks in the setters and getters handle.
            log.error("Load SftpView FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        tcTaskName.setCellValueFactory(c -> c.getValue().fileNameProperty());
        tcTaskDir.setCellValueFactory(c -> c.getValue().directionProperty());
        tcTaskSource.setCellValueFactory(c -> c.getValue().sourceProperty());
        tcTaskDest.setCellValueFactory(c -> c.getValue().destProperty());
        // asObject() adapts the DoubleProperty to the ObjectProperty<Double> that a Double column
        // needs; ProgressBarTableCell then draws it as a bar.
        tcTaskProgress.setCellValueFactory(c -> c.getValue().progressProperty().asObject());
        tcTaskProgress.setCellFactory(ProgressBarTableCell.forTableColumn());
        tcTaskStatus.setCellValueFactory(c -> c.getValue().statusProperty());
        tvTasks.setItems(tasks);
        tvTasks.setPlaceholder(new Label(ResourceBundleHolder.tr("Sftp.tasksEmpty")));
        // Every row shares one context menu, and its actions work on the table's selected item
        // rather than on the row they were opened from.
        tvTasks.setRowFactory(tv -> {
            TableRow<TransferTask> row = new TableRow<>();
            row.setContextMenu(taskCtxMenu);
            return row;
        });

        // Created here rather than in the constructor so browserHost has already been injected.
        sessionPane = new SessionPane();
        browserHost.getChildren().add(sessionPane);
        VBox.setVgrow(sessionPane, Priority.ALWAYS);
    }

    public boolean close() {
        // Paused tasks count as unfinished here, because isActive() covers only PENDING and
        // TRANSFERRING.
        boolean active = tasks.stream().anyMatch(task -> task.isActive() || task.isPaused());
        if (active) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Sftp.disconnect"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Sftp.confirmDisconnectWithTransfer"));
            alert.initModality(Modality.WINDOW_MODAL);
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            Optional<ButtonType> result = alert.showAndWait();
            // Dismissing the dialog without a button gives an empty result, which counts as a
            // refusal and leaves everything running.
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return false;
            }
        }
        // Walks a snapshot, so changes to tasks made while cancel handlers run cannot disturb the
        // loop.
        for (TransferTask task : List.copyOf(tasks)) {
            if (task.isActive() || task.isPaused()) {
                task.markCancelled();
            }
        }
        tasks.clear();
        channel = null;
        return true;
    }

    /**
     * Sets the remote view's reconnect handler before passing it the channel, so a reconnect
     * started by the new channel uses the current handler.
     */
    public void setChannel(ChannelSftp channel) {
        this.channel = channel;
        if (sessionPane != null) {
            sessionPane.remoteView.setReconnectHandler(reconnectHandler);
            sessionPane.setChannel(channel);
        }
    }

    public void setReconnectHandler(Supplier<ChannelSftp> reconnectHandler) {
        this.reconnectHandler = reconnectHandler;
        if (sessionPane != null) {
            sessionPane.remoteView.setReconnectHandler(reconnectHandler);
        }
    }

    /**
     * Returns null when the session pane was never built.
     */
    public LocalFileView getLocalView() {
        return sessionPane != null ? sessionPane.localView : null;
    }

    public RemoteFileView getRemoteView() {
        return sessionPane != null ? sessionPane.remoteView : null;
    }

    public void addTask(TransferTask task) {
        // The list backs a TableView and must change on the FX thread, so calls from other threads
        // re-enter through runLater.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> addTask(task));
            return;
        }
        this.tasks.add(task);
        if (!this.tpTasks.isExpanded()) {
            Platform.runLater(() -> this.tpTasks.setExpanded(true));
        }
    }

    private ContextMenu createTaskContextMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem cancelItem = new MenuItem(ResourceBundleHolder.tr("Sftp.taskCancel"), Icons.of("mdi2s-stop"));
        MenuItem pauseItem = new MenuItem(ResourceBundleHolder.tr("Sftp.taskPause"), Icons.of("mdi2p-pause"));
        MenuItem resumeItem = new MenuItem(ResourceBundleHolder.tr("Sftp.taskResume"), Icons.of("mdi2p-play"));
        MenuItem deleteItem = new MenuItem(ResourceBundleHolder.tr("Sftp.taskDelete"), Icons.of("mdi2d-delete"));
        MenuItem deleteAllItem = new MenuItem(ResourceBundleHolder.tr("Sftp.taskDeleteAll"), Icons.of("mdi2d-delete-empty"));
        menu.getItems().addAll(
                cancelItem,
                pauseItem,
                resumeItem,
                new SeparatorMenuItem(),
                deleteItem,
                deleteAllItem
        );

        // Visibility follows the selected task, for example: PENDING shows Cancel and Pause;
        // PAUSED shows Resume and Delete; COMPLETED shows only Delete; with no selection only
        // Delete all remains.
        menu.setOnShowing(e -> {
            TransferTask task = tvTasks.getSelectionModel().getSelectedItem();
            boolean paused = task != null && task.isPaused();
            boolean active = task != null && task.isActive();
            cancelItem.setVisible(active);
            pauseItem.setVisible(active);
            resumeItem.setVisible(paused);
            deleteItem.setVisible(task != null && !active);
        });
        cancelItem.setOnAction(e -> {
            TransferTask task = tvTasks.getSelectionModel().getSelectedItem();
            if (task != null) {
                task.markCancelled();
            }
        });
        pauseItem.setOnAction(e -> {
            TransferTask task = tvTasks.getSelectionModel().getSelectedItem();
            if (task != null) {
                task.markPaused();
            }
        });
        resumeItem.setOnAction(e -> {
            TransferTask task = tvTasks.getSelectionModel().getSelectedItem();
            if (task != null) {
                task.resume();
            }
        });
        deleteItem.setOnAction(e -> {
            TransferTask task = tvTasks.getSelectionModel().getSelectedItem();
            if (task != null) {
                // An unfinished task is cancelled before removal so its cancel handler can stop
                // the transfer.
                if (task.isActive() || task.isPaused()) {
                    task.markCancelled();
                }
                tasks.remove(task);
            }
        });
        deleteAllItem.setOnAction(e -> {
            for (TransferTask task : List.copyOf(tasks)) {
                if (task.isActive() || task.isPaused()) {
                    task.markCancelled();
                }
            }
            tasks.clear();
        });
        return menu;
    }

    /**
     * String and double properties feed the table columns. The volatile fields are read and
     * written across threads, so each thread sees the latest state, attempt and future.
     */
    public static class TransferTask {
        private final SimpleStringProperty fileName;
        private final SimpleStringProperty direction;
        private final SimpleStringProperty source;
        private final SimpleStringProperty dest;
        private final SimpleDoubleProperty progress;
        private final SimpleStringProperty status;
        /**
         * Every task starts PENDING, which counts as active.
         */
        private volatile TaskState state = TaskState.PENDING;
        /**
         * A transfer takes its number from beginAttempt() and checks isCurrentAttempt() later. For
         * example, beginAttempt() returns 1, a pause raises the counter to 2, and
         * isCurrentAttempt(1) is then false, so that transfer knows it is stale.
         */
        private volatile int attempt = 0;
        /**
         * The future of the most recent attempt, which awaitPreviousAttempt() waits on.
         */
        private volatile CompletableFuture<?> running;
        /**
         * Run by markPaused() and markCancelled() after the state changes, so the handler already
         * sees the new state.
         */
        private Runnable cancelHandler;
        /**
         * Only resume() runs it; without one a paused task cannot be resumed.
         */
        private Runnable resumeHandler;

        public TransferTask(String fileName, String direction) {
            this.fileName = new SimpleStringProperty(fileName);
            this.direction = new SimpleStringProperty(direction);
            this.source = new SimpleStringProperty("");
            this.dest = new SimpleStringProperty("");
            this.progress = new SimpleDoubleProperty(0);
            // Source and destination start empty until setSource and setDest are called.
            this.status = new SimpleStringProperty(ResourceBundleHolder.tr("Sftp.taskPending"));
        }

        public String getFileName() {
            return fileName.get();
        }

        public SimpleStringProperty fileNameProperty() {
            return fileName;
        }

        public String getDirection() {
            return direction.get();
        }

        public SimpleStringProperty directionProperty() {
            return direction;
        }

        public String getSource() {
            return source.get();
        }

        public SimpleStringProperty sourceProperty() {
            return source;
        }

        public void setSource(String source) {
            this.source.set(source);
        }

        public String getDest() {
            return dest.get();
        }

        public SimpleStringProperty destProperty() {
            return dest;
        }

        public void setDest(String dest) {
            this.dest.set(dest);
        }

        public double getProgress() {
            return progress.get();
        }

        public SimpleDoubleProperty progressProperty() {
            return progress;
        }

        public String getStatus() {
            return status.get();
        }

        public SimpleStringProperty statusProperty() {
            return status;
        }

        public void setProgress(double value) {
            progress.set(value);
        }

        public void setStatus(String value) {
            status.set(value);
        }

        public TaskState getState() {
            return state;
        }

        public boolean isPaused() {
            return state == TaskState.PAUSED;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isActive() {
            return state == TaskState.PENDING || state == TaskState.TRANSFERRING;
        }

        /**
         * No method leaves these states: markTransferring, markCompleted, markFailed and
         * markCancelled all refuse them, and markPaused needs an active task.
         */
        public boolean isTerminal() {
            return state == TaskState.COMPLETED || state == TaskState.FAILED || state == TaskState.CANCELLED;
        }

        public int getAttempt() {
            return attempt;
        }

        /**
         * Returns the new value, so the first call gives 1.
         */
        public int beginAttempt() {
            return ++attempt;
        }

        public boolean isCurrentAttempt(int attempt) {
            return attempt == this.attempt;
        }

        public CompletableFuture<?> getRunning() {
            return running;
        }

        public void setRunning(CompletableFuture<?> running) {
            this.running = running;
        }

        /**
         * Blocks the calling thread until the last attempt's future ends. The field is read once,
         * so a concurrent setRunning cannot change which future is tested.
         */
        public void awaitPreviousAttempt() {
            CompletableFuture<?> future = running;
            if (future != null && !future.isDone()) {
                try {
                    // Exceptions from join() are swallowed because only the end of the previous
                    // attempt matters, not its outcome.
                    future.join();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Allowed from PENDING, TRANSFERRING and PAUSED; resume() depends on leaving PAUSED here.
         */
        public void markTransferring() {
            if (state == TaskState.CANCELLED || state == TaskState.COMPLETED || state == TaskState.FAILED) {
                return;
            }
            state = TaskState.TRANSFERRING;
            status.set(ResourceBundleHolder.tr("Sftp.taskTransferring"));
        }

        public void markCompleted() {
            // A completion reported after a pause or cancel is ignored, so it cannot overwrite
            // PAUSED or CANCELLED.
            if (state != TaskState.PENDING && state != TaskState.TRANSFERRING) {
                return;
            }
            state = TaskState.COMPLETED;
            // Progress is forced to 1.0 so the bar is full even if the last update fell short.
            progress.set(1.0);
            status.set(ResourceBundleHolder.tr("Sftp.taskCompleted"));
        }

        public void markFailed() {
            markFailed(null);
        }

        public void markFailed(String message) {
            // Same guard as markCompleted, so a late error does not replace PAUSED or a terminal
            // state.
            if (state != TaskState.PENDING && state != TaskState.TRANSFERRING) {
                return;
            }
            state = TaskState.FAILED;
            // A null or blank message gives the plain failed text; otherwise it follows a colon,
            // as in "failed text: message".
            if (message != null && !message.isBlank()) {
                status.set(ResourceBundleHolder.tr("Sftp.taskFailed") + ": " + message);
            } else {
                status.set(ResourceBundleHolder.tr("Sftp.taskFailed"));
            }
        }

        public void markPaused() {
            // Only PENDING or TRANSFERRING tasks can pause, so pausing twice does nothing.
            if (!isActive()) {
                return;
            }
            state = TaskState.PAUSED;
            // bumping the attempt invalidates the running transfer attempt
            attempt++;
            status.set(ResourceBundleHolder.tr("Sftp.taskPaused"));
            if (cancelHandler != null) {
                cancelHandler.run();
            }
        }

        public void markCancelled() {
            // Allowed from PENDING, TRANSFERRING and PAUSED; the counter bump also invalidates any
            // attempt still running.
            if (isTerminal()) {
                return;
            }
            state = TaskState.CANCELLED;
            attempt++;
            status.set(ResourceBundleHolder.tr("Sftp.taskCancelled"));
            if (cancelHandler != null) {
                cancelHandler.run();
            }
        }

        public void setCancelHandler(Runnable cancelHandler) {
            this.cancelHandler = cancelHandler;
        }

        public void setResumeHandler(Runnable resumeHandler) {
            this.resumeHandler = resumeHandler;
        }

        public void resume() {
            // Returns without change unless the task is PAUSED and has a resume handler.
            if (state != TaskState.PAUSED || resumeHandler == null) {
                return;
            }
            // The state leaves PAUSED before the handler runs, so the work it starts is not
            // treated as paused.
            markTransferring();
            resumeHandler.run();
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." parts are resolved first. With dir
     * /data/dl, "../x" resolves to /data/x and gives false. Path.startsWith compares whole name
     * elements, so /data/dl2 also fails. A path that cannot be converted gives false.
     */
    private static boolean isWithinDir(File dir, File target) {
        try {
            Path base = dir.toPath().toAbsolutePath().normalize();
            Path resolved = target.toPath().toAbsolutePath().normalize();
            return resolved.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Tasks move from PENDING to TRANSFERRING; active and paused tasks can switch between pause
     * and transfer. CANCELLED, COMPLETED and FAILED are final.
     */
    public enum TaskState {
        PENDING,
        TRANSFERRING,
        PAUSED,
        CANCELLED,
        COMPLETED,
        FAILED
    }

    /**
     * An inner class, so it can read reconnectHandler and hand addTask to the remote view.
     */
    private class SessionPane extends SplitPane {
        private final LocalFileView localView = new LocalFileView();
        private final RemoteFileView remoteView = new RemoteFileView();

        SessionPane() {
            this.setDividerPositions(0.5);
            UIUtil.expand(localView);
            UIUtil.expand(remoteView);
            VBox.setVgrow(localView, Priority.ALWAYS);
            VBox.setVgrow(remoteView, Priority.ALWAYS);
            this.getItems().addAll(localView, remoteView);
            // Tasks the remote view creates appear in this view's table.
            remoteView.setTaskCallback(SftpView.this::addTask);
            // The local listing reloads on the FX thread so downloaded files show up.
            remoteView.setOnTransferComplete(() -> Platform.runLater(localView::refresh));
            localView.setUploadHandler(files -> {
                // Uploads are dropped, not queued, while the remote side is disconnected.
                if (remoteView.isConnected()) {
                    remoteView.uploadFiles(files);
                }
            });
            remoteView.setDownloadHandler((remotePath, meta) -> {
                File currentDir = localView.getCurrentDir();
                // Without a local directory or a remote path there is nowhere to download to, so
                // the request is ignored.
                if (currentDir == null || remotePath == null) {
                    return;
                }
                // The remote path is resolved under the local current directory and must stay
                // inside it after normalization.
                File target = new File(currentDir, remotePath);
                if (!isWithinDir(currentDir, target)) {
                    log.warn("Skip download outside local directory: {}", remotePath);
                    return;
                }
                remoteView.downloadPath(remotePath, target);
            });
        }

        void setChannel(ChannelSftp channel) {
            // The current remote path is read before the channel is replaced, so after a reconnect
            // the view returns to the same location.
            String path = remoteView.getCurrentPath();
            remoteView.setReconnectHandler(reconnectHandler);
            remoteView.setChannel(channel);
            remoteView.navigateTo(path);
        }
    }
}
