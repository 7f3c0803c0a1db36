/*
 * Shows background tasks as a searchable list of cards and keeps them across runs by serializing
 * them to a file under the user's home directory. The master list `tasks` holds every task in
 * insertion order. filterTasks copies the matching subset into filteredTasks and pushes it to the
 * ListView on the FX thread, and every add, remove or clear ends with that call. A daemon Timer
 * saves the TaskItem entries every 500 ms, while loadTasks restores them once during FXML
 * initialization. Each TaskCell builds a card for its task and rewires itself whenever the cell is
 * reused for another task.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.base.TaskItem;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.dto.DataExportTask;
import com.evdero.sqlife.dto.ImportTask;
import com.evdero.sqlife.dto.ObjectExportTask;
import com.evdero.sqlife.dto.SqlTask;
import com.evdero.sqlife.utils.Rust;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

/**
 * Task view component.
 * Displays the list of background tasks and allows users to monitor progress.
 */
@Slf4j
public class TaskView extends VBox {

    /**
     * Injected by FXMLLoader from task-view.fxml. It shows only the filtered subset, never the
     * master list directly.
     */
    @FXML
    private ListView<Task<?>> taskListView;
    @FXML
    private TextField tfSearch;
    @FXML
    private Button btnClear;

    /**
     * Master list in insertion order. Indexes used by getTaskSummaries, stopTask and
     * restartTaskByIndex are positions in this list, not in the filtered view. Mutations made on
     * the FX thread lock on it so the save timer thread can copy it consistently.
     */
    private final List<Task<?>> tasks = new ArrayList<>();
    /**
     * Scratch list rebuilt on every filterTasks call and then copied into the ListView items.
     */
    private final List<Task<?>> filteredTasks = new ArrayList<>();
    /**
     * Runs saveTasks periodically on its own thread; shutdown cancels it before the final save.
     */
    private Timer saveTimer;
    private static final String TASKS_FILE = ".sqlife/tasks/tasks.dat";
    /**
     * Upper bound for one read in appendFromLog: 64 * 1024 = 65,536 bytes per call.
     */
    private static final int MAX_LOG_CHUNK_BYTES = 64 * 1024;

    /**
     * Creates a new TaskView.
     */
    public TaskView() {
        // The resource bundle lets the FXML resolve its localized texts.
        var loader = new FXMLLoader(
                getClass().getResource("task-view.fxml"),
                ResourceBundleHolder.bundle
        );
        // Root and controller are both this view, so the FXML's nodes become children of this VBox
        // and its @FXML fields and handlers bind here; load then calls initialize.
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // A load failure is only logged; the @FXML fields stay null and initialize is not
            // called.
            log.error("Failed to load task-view.fxml", e);
        }
    }

    @FXML
    private void initialize() {
        getStyleClass().add("task-view");
        setAlignment(Pos.CENTER);

        // Setup list view
        taskListView.setCellFactory(lv -> new TaskCell());

        // Setup search
        tfSearch.textProperty().addListener((obs, oldVal, newVal) -> {
            // Every change of the search text re-filters the whole master list.
            filterTasks(newVal);
        });

        // Load saved tasks
        loadTasks();

        // Setup auto-save every 500ms
        saveTimer = new Timer(true);
        // Tasks are loaded before saving is scheduled, so a save cannot replace the file with an
        // empty list before it was read. Saves start after 500 ms and repeat every 500 ms; the
        // daemon timer does not keep the JVM alive.
        saveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // saveTasks catches its own exceptions, so one failed save does not end the
                // timer's schedule.
                saveTasks();
            }
        }, 500, 500);
    }

    /**
     * Matching is a case-insensitive substring test on the untrimmed query; a null or blank query
     * keeps every task. Example: query "Exp" becomes "exp" and keeps a TaskItem whose digest
     * contains "export", while " exp" with a leading space only matches text containing " exp".
     */
    private void filterTasks(String query) {
        filteredTasks.clear();

        if (query == null || query.trim().isEmpty()) {
            // Show all if no query
            filteredTasks.addAll(tasks);
        } else {
            // Filter by digest, title, or message
            String lowerQuery = query.toLowerCase();
            filteredTasks.addAll(tasks.stream()
                    .filter(task -> {
                        // A null title or message becomes an empty string, so it simply fails to
                        // match.
                        String title = task.getTitle() != null ? task.getTitle().toLowerCase() : "";
                        String message = task.getMessage() != null ? task.getMessage().toLowerCase() : "";

                        // Try to get digest if it's a TaskItem
                        String digest = "";
                        // Only a TaskItem supplies a digest; other tasks match on title and
                        // message alone.
                        if (task instanceof TaskItem taskItem) {
                            digest = taskItem.digest().toLowerCase();
                        }

                        return title.contains(lowerQuery) ||
                               message.contains(lowerQuery) ||
                               digest.contains(lowerQuery);
                    })
                    .collect(Collectors.toList()));
        }

        // The ListView is changed on the FX thread. The runnable reads filteredTasks when it
        // executes, so it shows whatever the latest filter left there.
        Platform.runLater(() -> {
            taskListView.getItems().clear();
            taskListView.getItems().addAll(filteredTasks);
        });
    }

    /**
     * Collects tasks that are not running, shows an information dialog when there are none,
     * otherwise asks for confirmation with their count before removing them.
     */
    @FXML
    private void onBtnClearClick(ActionEvent event) {
        // Get list of finished tasks
        List<Task<?>> finishedTasks = tasks.stream()
                .filter(task -> {
                    var state = task.getState();
                    // Only RUNNING and SCHEDULED tasks are kept; READY counts as clearable along
                    // with the three terminal states.
                    return state == Worker.State.READY
                        || state == Worker.State.SUCCEEDED
                        || state == Worker.State.FAILED
                        || state == Worker.State.CANCELLED;
                })
                .collect(Collectors.toList());

        if (finishedTasks.isEmpty()) {
            Alert nothingAlert = new Alert(Alert.AlertType.INFORMATION);
            nothingAlert.setHeaderText(null);
            nothingAlert.setContentText(ResourceBundleHolder.tr("Task.noFinishedTasks"));
            // The dialogs are owned by this view's window, so the view must be in a scene when the
            // button is clicked.
            nothingAlert.initOwner(this.getScene().getWindow());
            nothingAlert.initModality(Modality.WINDOW_MODAL);
            nothingAlert.showAndWait();
            return;
        }

        // Show confirmation
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setHeaderText(null);
        // The localized message is a format string that receives the count, e.g. three finished
        // tasks fill its placeholder with 3.
        alert.setContentText(ResourceBundleHolder.tr("Task.clearFinishedMessage").formatted(finishedTasks.size()));
        alert.initOwner(this.getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        var result = alert.showAndWait();

        // Closing the dialog without choosing gives an empty result and keeps every task.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            Platform.runLater(() -> {
                // Removes the snapshot taken before the dialog, so a task that finished while the
                // dialog was open stays until the next clear.
                synchronized (tasks) { tasks.removeAll(finishedTasks); }
                filterTasks(tfSearch.getText());
            });
        }
    }

    /**
     * Adds a task to the view.
     *
     * @param task the task to add
     */
    public void addTask(Task<?> task) {
        // A null task is ignored.
        if (task == null) {
            return;
        }

        // The change happens on the FX thread, so callers on any thread can use this; the task
        // appears once the runnable runs, not when addTask returns.
        Platform.runLater(() -> {
            synchronized (tasks) { tasks.add(task); }
            filterTasks(tfSearch.getText()); // Apply current filter
        });
    }

    /**
     * Removes a task from the view.
     *
     * @param task the task to remove
     */
    public void removeTask(Task<?> task) {
        // Removes the first equal entry; an unknown task leaves the list unchanged apart from
        // re-filtering.
        Platform.runLater(() -> {
            synchronized (tasks) { tasks.remove(task); }
            filterTasks(tfSearch.getText()); // Apply current filter
        });
    }

    /**
     * Returns a list of all tasks.
     *
     * @return list of tasks
     */
    public List<Task<?>> getTasks() {
        // A copy, so callers cannot change the master list; the task objects themselves are
        // shared.
        return new ArrayList<>(tasks);
    }

    /**
     * Returns a list of task summaries.
     *
     * @return list of task summaries
     */
    public List<Map<String, Object>> getTaskSummaries() {
        // One insertion-ordered map per task. "id" is the task's position in the master list, the
        // index stopTask and restartTaskByIndex expect.
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            Task<?> task = tasks.get(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", i);
            entry.put("title", task.getTitle());
            // The state is given as the enum name, e.g. "RUNNING".
            entry.put("state", task.getState().name());
            entry.put("message", task.getMessage());
            entry.put("progress", task.getProgress());
            // TaskItem supplies its own progress value; other tasks repeat the Worker progress
            // here.
            entry.put("taskProgress", task instanceof TaskItem taskItem ? taskItem.progress() : task.getProgress());
            // Non-TaskItem tasks report an empty digest.
            entry.put("digest", task instanceof TaskItem taskItem ? taskItem.digest() : "");
            list.add(entry);
        }
        return list;
    }

    /**
     * Stops a task by index.
     *
     * @param index the task index
     * @return true if stopped
     */
    public boolean stopTask(int index) {
        // An out-of-range index returns false without side effects; a valid index returns true
        // even if the task had already ended.
        if (index < 0 || index >= tasks.size()) {
            return false;
        }
        Task<?> task = tasks.get(index);
        if (task instanceof TaskItem taskItem) {
            // A TaskItem stops through its own stop method; other tasks are cancelled with
            // interruption allowed.
            taskItem.stop();
        } else {
            task.cancel(true);
        }
        return true;
    }

    /**
     * Restarts a task by index if it is a restartable TaskItem.
     *
     * @param index the task index
     * @return true when a restart was triggered
     */
    public boolean restartTaskByIndex(int index) {
        // Both checks return false before any dialog. True only means restartTask was entered;
        // validation or the user can still prevent the restart.
        if (index < 0 || index >= tasks.size()) {
            return false;
        }

        if (!(tasks.get(index) instanceof TaskItem)) {
            return false;
        }

        // restartTask shows modal dialogs owned by this view's window, so this must run on the FX
        // thread with the view in a scene.
        restartTask(tasks.get(index));
        return true;
    }

    /**
     * Stops all tasks.
     */
    public void stopAllTasks() {
        // Every task is asked to stop, whatever its state.
        tasks.forEach(task -> {
            if (task instanceof TaskItem) {
                ((TaskItem) task).stop();
            } else {
                task.cancel();
            }
        });
    }

    /**
     * Runs on the timer thread and from shutdown. It creates ~/.sqlife/tasks when missing and
     * replaces tasks.dat on each run with a Java-serialized list.
     */
    private void saveTasks() {
        try {
            Path userHome = Paths.get(System.getProperty("user.home"));
            Path tasksDir = userHome.resolve(".sqlife").resolve("tasks");
            Files.createDirectories(tasksDir);

            Path tasksFile = tasksDir.resolve("tasks.dat");

            // Extract only TaskItem instances from tasks list
            List<TaskItem> taskItems = new ArrayList<>();
            // The copy is taken under the lock that FX-thread mutations use; writing happens after
            // the lock is released.
            synchronized (tasks) {
                for (Task<?> task : tasks) {
                    // Only TaskItem instances are persisted; other tasks are gone after a restart.
                    if (task instanceof TaskItem) {
                        taskItems.add((TaskItem) task);
                    }
                }
            }

            // Save serialized objects
            try (var oos = new ObjectOutputStream(new FileOutputStream(tasksFile.toFile()))) {
                // The list is written as one object and loadTasks reads it back with a single
                // readObject. Every TaskItem and everything it references must be serializable,
                // otherwise the save throws and is logged.
                oos.writeObject(taskItems);
            }
        } catch (Exception e) {
            log.error("Failed to save tasks", e);
        }
    }

    /**
     * Called once from initialize on the FX thread, before the save timer exists; a missing file
     * means there is nothing to restore.
     */
    private void loadTasks() {
        try {
            Path userHome = Paths.get(System.getProperty("user.home"));
            Path tasksFile = userHome.resolve(".sqlife").resolve("tasks").resolve("tasks.dat");

            if (!Files.exists(tasksFile)) {
                return;
            }

            // Load serialized objects
            try (var ois = new ObjectInputStream(new FileInputStream(tasksFile.toFile()))) {
                // The cast is unchecked; element types are only tested inside the loop.
                @SuppressWarnings("unchecked")
                List<TaskItem> taskItems = (List<TaskItem>) ois.readObject();

                // Extract Task objects from TaskItem instances
                for (TaskItem taskItem : taskItems) {
                    // Only entries that are also Tasks join the master list.
                    if (taskItem instanceof Task) {
                        tasks.add((Task<?>) taskItem);
                    }
                }
                // Guards against an uninjected search field; the filter then shows the restored
                // tasks.
                filterTasks(tfSearch != null ? tfSearch.getText() : "");
            }
        } catch (Exception e) {
            // Any read or cast failure is logged, and the view starts with whichever tasks were
            // added before it.
            log.error("Failed to load tasks", e);
        }
    }

    /**
     * Closes the task view, stopping running tasks after confirmation.
     *
     * @return true if closed, false if cancelled by user
     */
    public boolean close() {
        // The user is asked only when a task is RUNNING or SCHEDULED; otherwise this returns true
        // at once. The save timer is left running; shutdown cancels it.
        if (tasks.stream().anyMatch(task -> task.getState() == Worker.State.RUNNING || task.getState() == Worker.State.SCHEDULED)) {
            // Warn that tasks are still running
            var alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Menu.tasks"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Task.busy"));
            alert.initOwner(this.getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            var result = alert.showAndWait();

            // Dismissing the dialog or choosing anything but OK leaves every task untouched and
            // returns false.
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return false;
            }
            // After OK every task is stopped or cancelled before returning true.
            tasks.forEach(task ->
            {
                if (task instanceof TaskItem) {
                    ((TaskItem) task).stop();
                } else {
                    task.cancel();
                }
            });
        }
        return true;
    }

    /**
     * Picks an icon by task type and falls back to a generic application icon.
     */
    private FontIcon resolveTaskIcon(Task<?> task) {
        if (task instanceof DataExportTask) {
            return Icons.of(MaterialDesignF.FILE_DOWNLOAD_OUTLINE);
        }
        if (task instanceof ImportTask) {
            return Icons.of(MaterialDesignF.FILE_UPLOAD_OUTLINE);
        }
        if (task instanceof SqlTask) {
            return Icons.of(MaterialDesignF.FILE_CODE_OUTLINE);
        }
        if (task instanceof ObjectExportTask) {
            return Icons.of(MaterialDesignF.FILE_EXPORT);
        }
        return Icons.of(MaterialDesignA.APPLICATION_OUTLINE);
    }

    /**
     * Running means RUNNING or SCHEDULED. This decides between the stop and remove buttons and
     * whether the progress bar shows.
     */
    private boolean isTaskRunning(Worker.State state) {
        return state == Worker.State.RUNNING || state == Worker.State.SCHEDULED;
    }

    /**
     * Returns the file a known task type reads or writes, or null for other tasks; null hides the
     * reveal button and the title link.
     */
    private String resolveTaskPath(Task<?> task) {
        if (task instanceof DataExportTask exportTask) {
            return exportTask.getFilePath();
        }
        if (task instanceof ImportTask importTask) {
            return importTask.getFilePath();
        }
        if (task instanceof SqlTask sqlTask) {
            return sqlTask.getSqlFilePath();
        }
        if (task instanceof ObjectExportTask objectExportTask) {
            return objectExportTask.getFilePath();
        }
        return null;
    }

    /**
     * Returns the log file of a known task type, or null for other tasks.
     */
    private String resolveTaskLogPath(Task<?> task) {
        if (task instanceof DataExportTask exportTask) {
            return exportTask.getLogFilePath();
        }
        if (task instanceof ImportTask importTask) {
            return importTask.getLogFilePath();
        }
        if (task instanceof SqlTask sqlTask) {
            return sqlTask.getLogFilePath();
        }
        if (task instanceof ObjectExportTask objectExportTask) {
            return objectExportTask.getLogFilePath();
        }
        return null;
    }

    /**
     * Produces "<started>: time  |  <ended>: time" with times given as epoch milliseconds. Each
     * half is omitted when its time is null, and the separator appears only when both halves
     * exist, so the result is empty when neither time is known.
     */
    private String buildDatetimeInfo(Task<?> task) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder info = new StringBuilder();
        Long startTime = resolveTaskStartTime(task);
        Long endTime = resolveTaskEndTime(task);

        if (startTime != null) {
            info.append(ResourceBundleHolder.tr("Task.started"))
                .append(": ")
                .append(sdf.format(new Date(startTime)));
        }

        if (endTime != null) {
            if (info.length() > 0) {
                info.append("  |  ");
            }
            info.append(ResourceBundleHolder.tr("Task.ended"))
                .append(": ")
                .append(sdf.format(new Date(endTime)));
        }

        return info.toString();
    }

    /**
     * Start time as epoch milliseconds for the four known task types, null for any other task.
     */
    private Long resolveTaskStartTime(Task<?> task) {
        if (task instanceof DataExportTask exportTask) {
            return exportTask.getStartDateTime();
        }
        if (task instanceof ImportTask importTask) {
            return importTask.getStartDateTime();
        }
        if (task instanceof SqlTask sqlTask) {
            return sqlTask.getStartDateTime();
        }
        if (task instanceof ObjectExportTask objectExportTask) {
            return objectExportTask.getStartDateTime();
        }
        return null;
    }

    /**
     * End time as epoch milliseconds for the four known task types, null for any other task.
     */
    private Long resolveTaskEndTime(Task<?> task) {
        if (task instanceof DataExportTask exportTask) {
            return exportTask.getEndDateTime();
        }
        if (task instanceof ImportTask importTask) {
            return importTask.getEndDateTime();
        }
        if (task instanceof SqlTask sqlTask) {
            return sqlTask.getEndDateTime();
        }
        if (task instanceof ObjectExportTask objectExportTask) {
            return objectExportTask.getEndDateTime();
        }
        return null;
    }

    /**
     * Turns the path into an absolute one and then takes the same route as openFile, so the reveal
     * button and the title link end in the same call.
     */
    private void revealInExplorer(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            return;
        }
        openFile(new File(filePath).getAbsolutePath());
    }

    /**
     * Blank or nonexistent paths are silently ignored; for an existing file the call to
     * Rust.revealFolder is made, and any exception is logged.
     */
    private void openFile(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            return;
        }
        try {
            var file = new File(filePath);
            if (file.exists()) {
                Rust.revealFolder(file);
            }
        } catch (Exception e) {
            log.error("Failed to open file: {}", filePath, e);
        }
    }

    /**
     * Restart flow: validate, confirm, for exports resolve a clash with an existing output file,
     * then start the same TaskItem again.
     */
    private void restartTask(Task<?> task) {
        if (!(task instanceof TaskItem)) {
            return;
        }
        var taskItem = (TaskItem) task;
        var validationMessage = taskItem.validate();
        // A non-blank validation message blocks the restart and is shown as an error.
        if (StringUtils.isNotBlank(validationMessage)) {
            var alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText(null);
            alert.setContentText(validationMessage);
            alert.initOwner(this.getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            alert.showAndWait();
            return;
        }
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(task.getTitle());
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("AskBeforeRestart"));
        alert.initOwner(this.getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        var result = alert.showAndWait().orElse(null);
        // Any result other than OK, including closing the dialog, aborts.
        if (result != ButtonType.OK) {
            return;
        }
        // Only data and object exports check for an existing output file; import and SQL tasks
        // restart right after confirmation.
        if (task instanceof DataExportTask || task instanceof ObjectExportTask) {
            var currentPath = resolveTaskPath(task);
            if (currentPath != null && !currentPath.isBlank() && Files.exists(Paths.get(currentPath))) {
                var overrideButton = new ButtonType(ResourceBundleHolder.tr("Task.override"));
                var changePathButton = new ButtonType(ResourceBundleHolder.tr("Task.changeLocation"));
                var cancelButton = ButtonType.CANCEL;
                var overrideAlert = new Alert(Alert.AlertType.CONFIRMATION);
                overrideAlert.setHeaderText(null);
                overrideAlert.setContentText(ResourceBundleHolder.tr("Task.fileExists") + ": " + currentPath);
                overrideAlert.getButtonTypes().setAll(overrideButton, changePathButton, cancelButton);
                overrideAlert.initOwner(this.getScene().getWindow());
                overrideAlert.initModality(Modality.WINDOW_MODAL);
                var overrideResult = overrideAlert.showAndWait();
                // Dismissing the dialog or choosing Cancel aborts; Override falls through and
                // starts with the same path.
                if (overrideResult.isEmpty() || overrideResult.get() == cancelButton) {
                    return;
                }
                if (overrideResult.get() == changePathButton) {
                    var fileChooser = new FileDialog();
                    var currentFile = new File(currentPath);
                    // The save dialog opens in the existing file's folder with its name prefilled.
                    fileChooser.setInitialDirectory(currentFile.getParentFile());
                    fileChooser.setInitialFileName(currentFile.getName());
                    var selectedFile = fileChooser.showSaveDialog(this.getScene() == null ? null : this.getScene().getWindow());
                    if (selectedFile == null) {
                        return;
                    }
                    // If setting the field fails, the error is only logged and the task starts
                    // with its old path.
                    setTaskPath(task, selectedFile.getAbsolutePath());
                }
            }
        }
        // Starts only after every dialog passed; the refresh makes cells rebuild for the new
        // state.
        taskItem.start();
        Platform.runLater(() -> taskListView.refresh());
    }

    private void setTaskPath(Task<?> task, String filePath) {
        try {
            // getDeclaredField searches the runtime class only, not its superclasses; if no field
            // named filePath is declared there, the exception is caught and logged and the path
            // stays unchanged.
            var field = task.getClass().getDeclaredField("filePath");
            field.setAccessible(true);
            field.set(task, filePath);
        } catch (Exception e) {
            log.error("Failed to update task file path", e);
        }
    }

    /**
     * Stops auto-saving, saves the tasks and stops all tasks.
     */
    public void shutdown() {
        // The timer is cancelled first so no periodic save runs alongside or after the final one.
        // Saving happens before stopping, so the file holds the task states from before the stop.
        if (saveTimer != null) {
            saveTimer.cancel();
        }
        saveTasks();
        stopAllTasks();
    }

    /**
     * Custom list cell for displaying tasks with actions.
     */
    private class TaskCell extends ListCell<Task<?>> {
        /**
         * Polls the tracked log every 500 ms while the log area is open; null when not tracking.
         */
        private Timeline logTrackingTimeline;
        /**
         * Null means nothing is tracked; updateActionButton compares it with the current log path.
         */
        private String trackedLogPath;
        /**
         * Byte offset in the log file where the next incremental read starts.
         */
        private long lastKnownLogPosition;
        /**
         * The task whose state property currently holds this cell's listeners, kept so they can be
         * detached on reuse.
         */
        private Task<?> observedTask;
        private final List<ChangeListener<Worker.State>> stateListeners = new ArrayList<>();

        @Override
        protected void updateItem(Task<?> task, boolean empty) {
            // Cells are reused for different tasks, so log polling and the listeners of the
            // previous item are removed first; otherwise the old task would keep updating this
            // cell.
            super.updateItem(task, empty);
            stopLogTracking();
            if (observedTask != null) {
                stateListeners.forEach(observedTask.stateProperty()::removeListener);
                stateListeners.clear();
                observedTask = null;
            }

            // An empty cell shows nothing and keeps no listeners.
            if (empty || task == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            var typeIcon = new Label();
            typeIcon.setGraphic(resolveTaskIcon(task));
            typeIcon.getStyleClass().add("task-type-icon");

            // A TaskItem shows its digest as the title; other tasks show a fixed label.
            String titleText = task instanceof TaskItem taskItem ? taskItem.digest() : "Background Task";
            final String filePath = resolveTaskPath(task);
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            Button revealButton = new Button();
            revealButton.setGraphic(Icons.of(MaterialDesignF.FOLDER_OPEN_OUTLINE));
            revealButton.getStyleClass().add("task-icon-button");
            revealButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Task.reveal")));
            revealButton.setAccessibleText(ResourceBundleHolder.tr("Task.reveal"));
            // Without a file path the reveal button is hidden and takes no layout space.
            revealButton.setVisible(filePath != null && !filePath.isBlank());
            revealButton.setManaged(filePath != null && !filePath.isBlank());
            revealButton.setOnAction(event -> revealInExplorer(filePath));

            var logPathValue = resolveTaskLogPath(task);
            Button logButton = new Button();
            logButton.setGraphic(Icons.of(MaterialDesignS.SCRIPT_OUTLINE));
            logButton.getStyleClass().add("task-icon-button");
            logButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Task.log")));
            logButton.setAccessibleText(ResourceBundleHolder.tr("Task.log"));
            // Checked when the cell is built; updateActionButton checks again on every state
            // change.
            boolean hasLog = logPathValue != null && !logPathValue.isBlank() && Files.exists(Paths.get(logPathValue));
            logButton.setVisible(hasLog);
            logButton.setManaged(hasLog);
            logButton.setOnAction(event -> openFile(logPathValue));

            Button toggleLogButton = new Button();
            toggleLogButton.getStyleClass().add("task-icon-button");
            toggleLogButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Task.log")));
            toggleLogButton.setAccessibleText(ResourceBundleHolder.tr("Task.log"));
            toggleLogButton.setGraphic(Icons.of(MaterialDesignC.CHEVRON_DOUBLE_RIGHT));
            toggleLogButton.setVisible(hasLog);
            toggleLogButton.setManaged(hasLog);

            TextArea logArea = new TextArea();
            logArea.getStyleClass().add("task-log-textarea");
            logArea.setEditable(false);
            logArea.setWrapText(true);
            logArea.setVisible(false);
            logArea.setManaged(false);

            var autoScrollCheck = new CheckBox(ResourceBundleHolder.tr("Task.autoScroll"));
            autoScrollCheck.getStyleClass().add("task-log-autoscroll");
            autoScrollCheck.setSelected(true);
            autoScrollCheck.setVisible(false);
            autoScrollCheck.setManaged(false);
            var logControls = new HBox(8, toggleLogButton, autoScrollCheck);
            logControls.setAlignment(Pos.CENTER_LEFT);

            // Opening resolves the log path again and restarts tracking from the beginning of the
            // file; closing stops the polling.
            toggleLogButton.setOnAction(event -> {
                boolean show = !logArea.isVisible();
                logArea.setVisible(show);
                logArea.setManaged(show);
                autoScrollCheck.setVisible(show);
                autoScrollCheck.setManaged(show);
                toggleLogButton.setGraphic(Icons.of(show ? MaterialDesignC.CHEVRON_DOUBLE_DOWN : MaterialDesignC.CHEVRON_DOUBLE_RIGHT));
                if (show) {
                    var showLogPath = resolveTaskLogPath(task);
                    if (showLogPath != null && !showLogPath.isBlank() && Files.exists(Paths.get(showLogPath))) {
                        startLogTracking(showLogPath, logArea, autoScrollCheck);
                    }
                } else {
                    stopLogTracking();
                }
            });

            final Button actionButton = new Button();
            actionButton.getStyleClass().add("task-icon-button");

            final Button restartButton = new Button();
            restartButton.getStyleClass().add("task-icon-button");
            restartButton.setGraphic(Icons.of(MaterialDesignS.SYNC));
            restartButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Task.restart")));
            restartButton.setAccessibleText(ResourceBundleHolder.tr("Task.restart"));
            restartButton.setOnAction(event -> restartTask(task));

            // Switches the action button between stop for running tasks and remove for others,
            // shows restart only for idle TaskItems, and syncs the log controls.
            Runnable updateActionButton = () -> {
                var state = task.getState();
                if (isTaskRunning(state)) {
                    actionButton.setGraphic(Icons.of(MaterialDesignS.STOP));
                    actionButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Task.cancel")));
                    actionButton.setAccessibleText(ResourceBundleHolder.tr("Task.cancel"));
                    restartButton.setVisible(false);
                    restartButton.setManaged(false);
                    actionButton.setOnAction(event -> {
                        if (task instanceof TaskItem taskItem) {
                            taskItem.stop();
                        } else {
                            task.cancel();
                        }
                    });
                } else {
                    actionButton.setGraphic(Icons.of(MaterialDesignT.TRASH_CAN_OUTLINE));
                    actionButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Task.remove")));
                    actionButton.setAccessibleText(ResourceBundleHolder.tr("Task.remove"));
                    actionButton.setOnAction(event -> removeTask(task));
                    restartButton.setVisible(task instanceof TaskItem);
                    restartButton.setManaged(task instanceof TaskItem);
                }
                // Re-checked on every state change, so a log file created after the cell was built
                // shows the log buttons on the next change.
                var updatedLogPath = resolveTaskLogPath(task);
                boolean updatedHasLog = updatedLogPath != null && !updatedLogPath.isBlank() && Files.exists(Paths.get(updatedLogPath));
                logButton.setVisible(updatedHasLog);
                logButton.setManaged(updatedHasLog);
                toggleLogButton.setVisible(updatedHasLog);
                toggleLogButton.setManaged(updatedHasLog);
                // Without a log the whole log section collapses and polling stops.
                if (!updatedHasLog) {
                    logArea.setVisible(false);
                    logArea.setManaged(false);
                    autoScrollCheck.setVisible(false);
                    autoScrollCheck.setManaged(false);
                    toggleLogButton.setGraphic(Icons.of(MaterialDesignC.CHEVRON_DOUBLE_RIGHT));
                    stopLogTracking();
                } else if (logArea.isVisible() && (trackedLogPath == null || !trackedLogPath.equals(updatedLogPath))) {
                    startLogTracking(updatedLogPath, logArea, autoScrollCheck);
                }
            };

            // Applies the current state once before any listener fires.
            updateActionButton.run();
            // The state listeners added here are removed when the cell is given another item.
            observedTask = task;
            // State changes are handled on the FX thread. The getItem check skips the update if
            // the cell was given another task before the runnable ran.
            ChangeListener<Worker.State> actionListener = (obs, oldState, newState) ->
                    Platform.runLater(() -> { if (getItem() == task) updateActionButton.run(); });
            task.stateProperty().addListener(actionListener);
            stateListeners.add(actionListener);

            var header = new HBox(8);
            header.setAlignment(Pos.CENTER_LEFT);
            if (filePath != null && !filePath.isBlank()) {
                var titleLink = new Hyperlink(titleText);
                titleLink.getStyleClass().add("task-title-link");
                titleLink.setOnAction(event -> openFile(filePath));
                header.getChildren().addAll(typeIcon, titleLink, spacer, revealButton, logButton, restartButton, actionButton);
            } else {
                var titleLabel = new Label(titleText);
                titleLabel.getStyleClass().add("task-title-label");
                header.getChildren().addAll(typeIcon, titleLabel, spacer, revealButton, logButton, restartButton, actionButton);
            }

            // The binding on the next lines replaces this initial text and keeps the label in step
            // with the task's message.
            final Label messageLabel = new Label(task.getMessage() == null ? "" : task.getMessage());
            messageLabel.getStyleClass().add("task-message-label");
            messageLabel.setWrapText(true);
            messageLabel.setMaxWidth(Double.MAX_VALUE);
            messageLabel.textProperty().bind(task.messageProperty());

            // Computed once when the cell is built; the state listeners do not update it.
            String datetimeInfo = buildDatetimeInfo(task);
            final Label datetimeLabel = new Label(datetimeInfo);
            datetimeLabel.getStyleClass().add("task-datetime-label");
            datetimeLabel.setMaxWidth(Double.MAX_VALUE);

            final ProgressBar progressBar = new ProgressBar();
            progressBar.setMaxWidth(Double.MAX_VALUE);
            progressBar.progressProperty().bind(task.progressProperty());

            // The progress bar is visible and takes layout space only while the task is running.
            Runnable updateProgress = () -> {
                boolean running = isTaskRunning(task.getState());
                progressBar.setVisible(running);
                progressBar.setManaged(running);
            };
            updateProgress.run();
            ChangeListener<Worker.State> progressListener = (obs, oldState, newState) ->
                    Platform.runLater(updateProgress);
            task.stateProperty().addListener(progressListener);
            stateListeners.add(progressListener);

            VBox container = new VBox(6, header, messageLabel, datetimeLabel, progressBar, logControls, logArea);
            container.getStyleClass().add("task-card");
            // The card's preferred width follows the list width minus 20 pixels.
            container.prefWidthProperty().bind(getListView().widthProperty().subtract(20));

            setGraphic(container);
        }

        /**
         * Resets offset and text, loads the first chunk with scrolling to the end, then polls
         * every 500 ms on the FX thread, scrolling only while the checkbox is selected.
         */
        private void startLogTracking(String logPath, TextArea logArea, CheckBox autoScrollCheck) {
            stopLogTracking();
            trackedLogPath = logPath;
            lastKnownLogPosition = 0;
            logArea.clear();
            // The first read returns at most 65,536 bytes; later ticks continue from that offset
            // one chunk at a time.
            appendFromLog(logArea, true, true);
            logTrackingTimeline = new Timeline(new KeyFrame(Duration.millis(500), event -> {
                appendFromLog(logArea, false, autoScrollCheck.isSelected());
            }));
            logTrackingTimeline.setCycleCount(Timeline.INDEFINITE);
            logTrackingTimeline.play();
        }

        /**
         * Reads at most one chunk from the tracked log, starting at byte 0 when replaceContent is
         * set, otherwise at lastKnownLogPosition, and advances the offset by the bytes read.
         */
        private void appendFromLog(TextArea logArea, boolean replaceContent, boolean scrollToEnd) {
            if (trackedLogPath == null || trackedLogPath.isBlank()) {
                return;
            }
            File file = new File(trackedLogPath);
            if (!file.exists()) {
                return;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                long fileLength = raf.length();
                // A file shorter than the saved offset starts over from byte 0 with an empty area.
                if (fileLength < lastKnownLogPosition) {
                    lastKnownLogPosition = 0;
                    logArea.clear();
                }
                long start = replaceContent ? 0 : lastKnownLogPosition;
                // No new bytes: the offset is set to the current length and nothing is appended.
                if (fileLength <= start) {
                    lastKnownLogPosition = fileLength;
                    return;
                }
                raf.seek(start);
                // Example: a 100,000-byte file read from 0 gives len 65,536 and offset 65,536; the
                // next tick reads the remaining 34,464 bytes and the offset reaches 100,000.
                int len = (int) Math.min(fileLength - start, MAX_LOG_CHUNK_BYTES);
                byte[] bytes = new byte[len];
                raf.readFully(bytes);
                lastKnownLogPosition = start + len;
                // Each chunk is decoded as UTF-8 on its own.
                String text = new String(bytes, StandardCharsets.UTF_8);
                if (!text.isEmpty()) {
                    if (replaceContent) {
                        logArea.setText(text);
                    } else {
                        logArea.appendText(text);
                    }
                    if (scrollToEnd) {
                        // Moving the caret to the end scrolls the area to the newest text.
                        logArea.positionCaret(logArea.getLength());
                    }
                }
            } catch (IOException e) {
                // Read failures are logged at debug level; the next tick tries again from the same
                // offset.
                log.debug("Failed to read task log file: {}", trackedLogPath, e);
            }
        }

        /**
         * Clearing the path and offset makes the next startLogTracking read from the beginning,
         * and a null path makes updateActionButton treat the log as untracked.
         */
        private void stopLogTracking() {
            if (logTrackingTimeline != null) {
                logTrackingTimeline.stop();
                logTrackingTimeline = null;
            }
            trackedLogPath = null;
            lastKnownLogPosition = 0;
        }
    }
}
