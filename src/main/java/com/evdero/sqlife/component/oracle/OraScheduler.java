/*
 * Builds a JavaFX tab pane for browsing and editing Oracle DBMS_SCHEDULER jobs, programs,
 * schedules, windows, window groups and chains, and for paging through job run logs. FXMLLoader
 * injects the controls and calls initialize, which binds control states to one busy flag, installs
 * selection listeners that copy the chosen object into its form, and starts a background load.
 * Save, add-step and drop actions build PL/SQL blocks with bound values and run them off the FX
 * thread through the desktop client. On success they call getScheduler, which rebuilds every list
 * and tree on the FX thread and can reselect the saved item.
 */
package com.evdero.sqlife.component.oracle;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.RepeatInterval;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.control.DateTimePicker;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.stage.Modality;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignG;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignV;

/**
 * Extends TabPane so the FXML root is this object itself, and implements Recoverable so its state
 * can be captured through getState. The Lombok-generated logger is static, so the nested
 * SchedulerMenu class logs its refresh and drop failures through the same logger.
 */
@Slf4j
public class OraScheduler extends TabPane implements Recoverable {

    /**
     * Page size passed to the client with every job log search, together with a 1-based page
     * number. The pagination control's page count comes back from the server's PageInfo, not from
     * this constant.
     */
    public static final int SIZE = 50;

    /**
     * Identifies the database session for every DesktopApp.client call made here, including the
     * calls SchedulerMenu makes through its parent reference.
     */
    private final String sessionId;
    /**
     * Default owner shown in the job, program, schedule and chain forms whenever nothing is
     * selected, and the value recorded by getState.
     */
    private final String sessionSchemaName;
    /**
     * Schemas fetched once during the initial load for the log filter. The combo box shows them
     * through sortedItems, a SortedList built without a comparator, which therefore keeps this
     * list's order.
     */
    private final ObservableList<DBSchema> dbSchemas = FXCollections.observableArrayList();
    private final SortedList<DBSchema> sortedItems = new SortedList<>(dbSchemas);

    /**
     * Object lists refilled by getScheduler on the FX thread. Several serve as the item sources of
     * combo boxes and list views, and the combo box converters search them by name, so replacing
     * their contents with setAll updates those controls and lookups at once.
     */
    private final ObservableList<Scheduler.Schedule> scheduleList = FXCollections.observableArrayList();
    private final ObservableList<Scheduler.Program> programList = FXCollections.observableArrayList();
    private final ObservableList<Scheduler.Window> windowList = FXCollections.observableArrayList();
    private final ObservableList<Scheduler.WindowGroup> windowGroupList = FXCollections.observableArrayList();
    private final ObservableList<Scheduler.JobClass> jobClassList = FXCollections.observableArrayList();
    private final ObservableList<Scheduler.ResourcePlan> planList = FXCollections.observableArrayList();
    private final ObservableList<Scheduler.Chain>        chainList        = FXCollections.observableArrayList();
    /**
     * Steps of the chain selected in tvChains. The chain selection listener replaces or clears it,
     * and tvChainSteps displays it directly.
     */
    private final ObservableList<Scheduler.ChainStep> chainStepList = FXCollections.observableArrayList();

    /**
     * One context menu reused by every object tree and list. Each request hides it, sets the
     * clicked object as its item and shows it again, so the drop action acts on the object the
     * menu was last opened for.
     */
    private final SchedulerMenu schedulerMenu;

    /**
     * Injected by FXMLLoader from matching fx:id values in ora-scheduler.fxml; these fields are
     * null until load() has run, and renaming one breaks that link.
     */
    @FXML
    private SearchableComboBox<DBSchema> cbSchema;
    @FXML
    private Button btnSearch;
    @FXML
    private Pagination pageJobLogs;
    @FXML
    private TableView<JobLog> tvJobLogs;
    @FXML
    private TextField tfSearch;
    @FXML
    private DatePicker dpDatetime;
    @FXML
    private ComboBox<String> cbStatus;

    /**
     * Two-level tree: the root's children are owner folders whose values are bare Job objects with
     * only the owner set, and their children are the real jobs. The cell factory, context menu,
     * selection listener and save handler all tell a folder from a job by a null job name.
     */
    @FXML
    private TreeView<Scheduler.Job> tvJobs;
    @FXML
    private TextField tfJobOwner;
    @FXML
    private TextField tfJobName;
    @FXML
    private ComboBox<Scheduler.JobClass> cbJobClass;
    @FXML
    private ComboBox<Scheduler.Program> cbJobProgram;
    @FXML
    private ComboBox<String> cbJobType;
    @FXML
    private TextArea taJobAction;
    @FXML
    private ComboBox<Scheduler.Schedule> cbJobSchedule;
    @FXML
    private DateTimePicker dpJobStartDate;
    @FXML
    private DateTimePicker dpJobEndDate;
    @FXML
    private ComboBox<String> cbJobFrequency;
    @FXML
    private TextField tfJobByMonth;
    @FXML
    private TextField tfJobByWeek;
    @FXML
    private TextField tfJobByYearDay;
    @FXML
    private TextField tfJobByMonthDay;
    @FXML
    private TextField tfJobByWeekDay;
    @FXML
    private TextField tfJobByHour;
    @FXML
    private TextField tfJobByMinute;
    @FXML
    private TextField tfJobBySecond;
    @FXML
    private TextField tfJobByDate;
    @FXML
    private Spinner<Integer> spJobInterval;
    @FXML
    private CheckBox cbJobEnabled;
    @FXML
    private TextField tfJobState;
    @FXML
    private DateTimePicker dpJobLastStartDate;
    @FXML
    private TextField tfLastRunDuration;
    @FXML
    private DateTimePicker dpNextRunDate;
    @FXML
    private TextArea taJobComments;

    @FXML
    private TreeView<Scheduler.Program> tvPrograms;
    @FXML
    private TextField tfProgramOwner;
    @FXML
    private TextField tfProgramName;
    @FXML
    private ComboBox<String> cbProgramType;
    @FXML
    private TextArea taProgramAction;
    @FXML
    private CheckBox cbProgramEnabled;
    @FXML
    private TextArea taProgramComments;

    @FXML
    private TreeView<Scheduler.Schedule> tvSchedules;
    @FXML
    private TextField tfScheduleOwner;
    @FXML
    private TextField tfScheduleName;
    @FXML
    private ComboBox<String> cbScheduleType;
    @FXML
    private DateTimePicker dpScheduleStartDate;
    @FXML
    private ComboBox<String> cbScheduleFrequency;
    @FXML
    private Spinner<Integer> spScheduleInterval;
    @FXML
    private TextField tfScheduleByMonth;
    @FXML
    private TextField tfScheduleByWeek;
    @FXML
    private TextField tfScheduleByYearDay;
    @FXML
    private TextField tfScheduleByMonthDay;
    @FXML
    private TextField tfScheduleByWeekDay;
    @FXML
    private TextField tfScheduleByHour;
    @FXML
    private TextField tfScheduleByMinute;
    @FXML
    private TextField tfScheduleBySecond;
    @FXML
    private TextField tfScheduleByDate;
    @FXML
    private DateTimePicker dpScheduleEndDate;
    @FXML
    private TextArea taScheduleComments;

    @FXML
    private ListView<Scheduler.Window> lvWindows;
    @FXML
    private TextField tfWindowName;
    @FXML
    private ComboBox<Scheduler.ResourcePlan> cbWindowPlan;
    @FXML
    private TextField tfWindowDuration;
    @FXML
    private ComboBox<Scheduler.Schedule> cbWindowSchedule;
    @FXML
    private ComboBox<String> cbWindowScheduleType;
    @FXML
    private DateTimePicker dpWindowStartDate;
    @FXML
    private DateTimePicker dpWindowEndDate;
    @FXML
    private ComboBox<String> cbWindowFrequency;
    @FXML
    private Spinner<Integer> spWindowInterval;
    @FXML
    private TextField tfWindowByMonth;
    @FXML
    private TextField tfWindowByWeek;
    @FXML
    private TextField tfWindowByYearDay;
    @FXML
    private TextField tfWindowByMonthDay;
    @FXML
    private TextField tfWindowByWeekDay;
    @FXML
    private TextField tfWindowByHour;
    @FXML
    private TextField tfWindowByMinute;
    @FXML
    private TextField tfWindowBySecond;
    @FXML
    private TextField tfWindowByDate;
    @FXML
    private CheckBox cbWindowEnabled;
    @FXML
    private DateTimePicker dpWindowLastStartDate;
    @FXML
    private DateTimePicker dpWindowNextStartDate;
    @FXML
    private TextArea taWindowComments;

    @FXML
    private ListView<Scheduler.WindowGroup> lvWindowGroups;
    @FXML
    private TextField tfWindowGroupName;
    @FXML
    private CheckBox cbWindowGroupEnabled;
    @FXML
    private TextArea taWindowGroupComments;
    @FXML
    private ListView<Scheduler.Window> lvWindowGroupMembers;

    /**
     * Add buttons only clear the matching selection so the listener resets the form; save buttons
     * are additionally disabled while their name field is empty (see initialize).
     */
    @FXML
    private Button btnAddJob;
    @FXML
    private Button btnAddProgram;
    @FXML
    private Button btnAddSchedule;
    @FXML
    private Button btnAddWindow;
    @FXML
    private Button btnAddWindowGroup;
    @FXML
    private Button btnAddChain;
    @FXML
    private Button btnSaveJob;
    @FXML
    private Button btnSaveProgram;
    @FXML
    private Button btnSaveSchedule;
    @FXML
    private Button btnSaveWindow;
    @FXML
    private Button btnSaveWindowGroup;
    @FXML
    private Button btnSaveChain;
    @FXML
    private Button btnAddChainStep;

    @FXML
    private TreeView<Scheduler.Chain> tvChains;
    @FXML
    private TextField    tfChainOwner;
    @FXML
    private TextField    tfChainName;
    @FXML
    private CheckBox     cbChainEnabled;
    @FXML
    private TextArea     taChainComments;
    @FXML
    private TableView<Scheduler.ChainStep> tvChainSteps;
    @FXML
    private TextField                             tfChainStepName;
    @FXML
    private ComboBox<Scheduler.Program>     cbChainStepProgram;

    /**
     * Single busy flag for the whole pane. Many controls bind their disable state to it, so it
     * must change on the FX thread; handlers set it directly, and background completions clear it
     * through Platform.runLater.
     */
    private final BooleanProperty busyProperty = new SimpleBooleanProperty(false);

    /**
     * Future of the running job log search, kept so that a request made while busy cancels this
     * search instead of starting another.
     */
    private CompletableFuture<Void> logFuture;
    /**
     * Programs from the latest getScheduler call; the same call reads it when building the program
     * tree.
     */
    private List<Scheduler.Program> programs;
    /**
     * Window group selected in lvWindowGroups, or null. The member list's check box callback uses
     * it to seed each row, and the group save falls back on it for rows that have no stored
     * property.
     */
    private Scheduler.WindowGroup currentWindowGroup;
    /**
     * Chain whose details and steps are shown. Only the tvChains selection listener sets or clears
     * it; the step add and step drop actions read it and do nothing useful while it is null.
     */
    private Scheduler.Chain              currentChain;
    /**
     * Procedure names from the last getScheduler call. The window group create, member update and
     * drop actions test it for names such as CREATE_GROUP to choose between the group and
     * window-group procedure families.
     */
    private final List<String>           procedureList = new ArrayList<>();
    // Checked state of each window in the group member list, keyed by window name
    private final Map<String, BooleanProperty> memberships = new HashMap<>();

    /**
     * Creates the context menu, then loads the FXML with this object as both root and controller,
     * so the injected controls live inside this TabPane and FXMLLoader calls initialize before the
     * constructor returns. A failed load is only logged, which leaves the injected fields null.
     */
    public OraScheduler(
            String sessionId, String sessionSchemaName
    ) {
        this.sessionId = sessionId;
        this.sessionSchemaName = sessionSchemaName;
        this.schedulerMenu = new SchedulerMenu(this);
        // The FXML file is resolved relative to this class's package, and the shared resource
        // bundle supplies the localized texts the FXML refers to.
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("ora-scheduler.fxml"),
                ResourceBundleHolder.bundle
        );
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Runs once after injection. It binds control states, installs cell factories, converters and
     * selection listeners for each tab, then starts the first load: schemas, then scheduler
     * objects, then page 1 of the logs. The selection listeners are what fill the forms, and the
     * save handlers compare form fields with the selected object, so both depend on those
     * listeners having run.
     */
    @FXML
    public void initialize() {

        // Log filter controls are locked while any background task runs. btnSearch's binding is
        // removed and restored by searchJobLog, so the button can act as a cancel button during a
        // search.
        cbSchema.disableProperty().bind(busyProperty);
        btnSearch.disableProperty().bind(busyProperty);
        tfSearch.disableProperty().bind(busyProperty);
        pageJobLogs.disableProperty().bind(busyProperty);
        cbStatus.disableProperty().bind(busyProperty);
        dpDatetime.disableProperty().bind(busyProperty);

        btnAddJob.disableProperty().bind(busyProperty);
        btnAddProgram.disableProperty().bind(busyProperty);
        btnAddSchedule.disableProperty().bind(busyProperty);
        btnAddWindow.disableProperty().bind(busyProperty);
        btnAddWindowGroup.disableProperty().bind(busyProperty);
        // A save button is usable only when not busy and its name field holds text, so the save
        // handlers never build a full name from an empty field; a name of spaces alone still
        // passes this binding.
        btnSaveJob.disableProperty().bind(busyProperty.or(tfJobName.textProperty().isEmpty()));
        btnSaveProgram.disableProperty().bind(busyProperty.or(tfProgramName.textProperty().isEmpty()));
        btnSaveSchedule.disableProperty().bind(busyProperty.or(tfScheduleName.textProperty().isEmpty()));
        btnSaveWindow.disableProperty().bind(busyProperty.or(tfWindowName.textProperty().isEmpty()));
        btnSaveWindowGroup.disableProperty().bind(busyProperty.or(
                tfWindowGroupName.textProperty().isEmpty()
        ));
        btnAddChain.disableProperty().bind(busyProperty);
        btnSaveChain.disableProperty().bind(busyProperty.or(tfChainName.textProperty().isEmpty()));
        btnAddChainStep.disableProperty().bind(busyProperty.or(tfChainStepName.textProperty().isEmpty()));

        tvJobs.disableProperty().bind(busyProperty);
        tvPrograms.disableProperty().bind(busyProperty);
        tvSchedules.disableProperty().bind(busyProperty);
        lvWindows.disableProperty().bind(busyProperty);
        lvWindowGroups.disableProperty().bind(busyProperty);
        tvChains.disableProperty().bind(busyProperty);

        // Pressing Enter in the search field or choosing a date restarts the search at page 1,
        // because the filter has changed and the old page number no longer applies.
        tfSearch.setOnAction(event -> {
            searchJobLog(1);
        });

        // The log filter starts on the current date, so the first search sends that date to the
        // server.
        dpDatetime.setValue(LocalDate.now());
        dpDatetime.setOnAction(event -> {
            searchJobLog(1);
        });

        // Typing does not search directly on each keystroke: every text change calls this
        // Debounce, built with a one-second duration, which runs searchJobLog(1). Enter still
        // searches at once through the action handler above.
        Debounce debounce = new Debounce(Duration.seconds(1), () -> {
            searchJobLog(1);
        });
        tfSearch.textProperty().addListener((observable, oldValue, newValue) -> {
            debounce.call();
        });

        // Folder items (null job name) show the owner and a folder icon; job items show the job
        // name and a job icon. Empty cells clear both text and graphic, which matters because
        // cells are reused as the tree scrolls or changes.
        tvJobs.setCellFactory(param -> new TreeCell<>() {
            @Override
            protected void updateItem(Scheduler.Job job, boolean empty) {
                super.updateItem(job, empty);

                if (empty || job == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (job.getJobName() == null) {
                        setText(job.getOwner());
                        setGraphic(Icons.of(MaterialDesignF.FOLDER));
                    } else {
                        setText(job.getJobName());
                        setGraphic(Icons.of(MaterialDesignC.CHECKBOX_MULTIPLE_MARKED_OUTLINE));
                    }
                }
            }
        });
        // The menu opens only for a real job, not for an owner folder or an empty area, and it is
        // hidden first so a menu opened for another object does not stay on screen.
        tvJobs.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Job> selectedItem = tvJobs.getSelectionModel().getSelectedItem();
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getJobName() != null) {
                schedulerMenu.setItem(selectedItem.getValue());
                schedulerMenu.show(tvJobs, event.getScreenX(), event.getScreenY());
            }
        });

        tfJobOwner.setText(sessionSchemaName);
        dpJobStartDate.setValue(null);
        dpJobEndDate.setValue(null);
        // Job name and program are fixed once any tree item is selected, owner folders included,
        // because updating an existing job addresses it by the name in this field.
        tfJobName.disableProperty().bind(busyProperty.or(tvJobs.getSelectionModel().selectedItemProperty().isNotNull()));
        cbJobProgram.disableProperty().bind(busyProperty.or(tvJobs.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        // While a program is chosen the program supplies the job's type and action, so these two
        // fields are disabled; the save handler also skips them in that case, on both create and
        // update.
        cbJobType.disableProperty().bind(busyProperty.or(cbJobProgram.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        taJobAction.disableProperty().bind(busyProperty.or(cbJobProgram.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        // When a named schedule is chosen it supplies the timing, so the start and end dates,
        // frequency, interval and every BY field are disabled; the save handler then sends the
        // schedule name and no repeat interval.
        dpJobStartDate.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        dpJobEndDate.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        cbJobFrequency.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        spJobInterval.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByMonth.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByWeek.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByYearDay.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByMonthDay.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByWeekDay.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByHour.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByMinute.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobBySecond.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        tfJobByDate.disableProperty().bind(busyProperty.or(cbJobSchedule.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        cbJobEnabled.disableProperty().bind(busyProperty);
        taJobComments.disableProperty().bind(busyProperty);

        tfProgramOwner.setText(sessionSchemaName);
        tfProgramName.disableProperty().bind(busyProperty.or(tvPrograms.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        cbProgramType.disableProperty().bind(busyProperty);
        taProgramAction.disableProperty().bind(busyProperty);
        cbProgramEnabled.disableProperty().bind(busyProperty);
        taProgramComments.disableProperty().bind(busyProperty);

        tfScheduleOwner.setText(sessionSchemaName);
        tfScheduleName.disableProperty().bind(busyProperty.or(tvSchedules.getSelectionModel()
                .selectedItemProperty().isNotNull()));
        dpScheduleStartDate.disableProperty().bind(busyProperty);
        dpScheduleEndDate.disableProperty().bind(busyProperty);
        cbScheduleFrequency.disableProperty().bind(busyProperty);
        spScheduleInterval.disableProperty().bind(busyProperty);
        tfScheduleByMonth.disableProperty().bind(busyProperty);
        tfScheduleByWeek.disableProperty().bind(busyProperty);
        tfScheduleByYearDay.disableProperty().bind(busyProperty);
        tfScheduleByMonthDay.disableProperty().bind(busyProperty);
        tfScheduleByWeekDay.disableProperty().bind(busyProperty);
        tfScheduleByHour.disableProperty().bind(busyProperty);
        tfScheduleByMinute.disableProperty().bind(busyProperty);
        tfScheduleBySecond.disableProperty().bind(busyProperty);
        tfScheduleByDate.disableProperty().bind(busyProperty);
        taScheduleComments.disableProperty().bind(busyProperty);

        // Converters show each item by name. fromString returns the first entry in the backing
        // list whose name equals the text, or null when none matches.
        cbJobClass.setConverter(new StringConverter<>() {
            @Override
            public String toString(Scheduler.JobClass object) {
                if (null == object) {
                    return "";
                }
                return object.getJobClassName();
            }

            @Override
            public Scheduler.JobClass fromString(String string) {
                return jobClassList.stream()
                        .filter(jobClass -> jobClass.getJobClassName()
                                .equals(string)).findFirst().orElse(null);
            }
        });
        cbJobClass.setItems(jobClassList);
        cbJobSchedule.setConverter(new StringConverter<>() {
            @Override
            public String toString(Scheduler.Schedule object) {
                if (null == object) {
                    return "";
                }
                return object.getScheduleName();
            }

            @Override
            public Scheduler.Schedule fromString(String string) {
                return scheduleList.stream()
                        .filter(scheduler -> scheduler.getScheduleName()
                                .equals(string)).findFirst().orElse(null);
            }
        });
        cbJobSchedule.setItems(scheduleList);
        cbJobProgram.setConverter(new StringConverter<>() {
            @Override
            public String toString(Scheduler.Program object) {
                if (null == object) {
                    return "";
                }
                return object.getProgramName();
            }

            @Override
            public Scheduler.Program fromString(String string) {
                return programList.stream()
                        .filter(program -> program.getProgramName()
                                .equals(string)).findFirst().orElse(null);
            }
        });
        cbJobProgram.setItems(programList);
        // Copies the selected job into the form. Owner folders and a cleared selection go to the
        // else branch, which restores new-job defaults; the add button and a tree rebuild both
        // rely on this reset.
        tvJobs.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Job> selectedItem = newValue;
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getJobName() != null) {
                Scheduler.Job job = selectedItem.getValue();
                tfJobOwner.setText(job.getOwner());
                tfJobName.setText(job.getJobName());
                // Class, program and schedule are matched by name against the current lists. A job
                // whose value is null or absent from the list leaves that combo box cleared rather
                // than showing the previous job's choice.
                jobClassList.stream().filter(jobClass -> jobClass.getJobClassName().equals(job.getJobClass()))
                        .findFirst()
                        .ifPresentOrElse(cbJobClass::setValue, () -> cbJobClass.getSelectionModel().clearSelection());
                programList.stream().filter(program -> program.getProgramName().equals(job.getProgramName())).findFirst()
                        .ifPresentOrElse(cbJobProgram::setValue, () -> cbJobProgram.getSelectionModel().clearSelection());
                cbJobType.setValue(job.getJobType());
                taJobAction.setText(job.getJobAction());

                scheduleList.stream().filter(schedule -> schedule.getScheduleName().equals(job.getScheduleName())).findFirst()
                        .ifPresentOrElse(cbJobSchedule::setValue, () -> cbJobSchedule.getSelectionModel().clearSelection());
                // Stored Timestamps are shown as LocalDateTime values; a null date leaves the
                // picker empty.
                dpJobStartDate.setValue(
                        job.getStartDate() != null ?
                                job.getStartDate().toLocalDateTime() : null
                );
                dpJobEndDate.setValue(
                        job.getEndDate() != null ?
                                job.getEndDate().toLocalDateTime() : null
                );
                // With no repeat interval the frequency and BY fields are reset to their defaults.
                RepeatInterval ri = job.getRepeatInterval() != null
                        ? new RepeatInterval(job.getRepeatInterval()) : new RepeatInterval();
                cbJobFrequency.setValue(ri.getFreq());
                // A repeat interval without an interval part shows 1, the same value the reset
                // branch uses.
                spJobInterval.getValueFactory().setValue(
                        ri.getInterval() != null ? ri.getInterval() : 1
                );
                tfJobByMonth.setText(ri.getByMonth());
                tfJobByWeek.setText(ri.getByWeek());
                tfJobByYearDay.setText(ri.getByYearDay());
                tfJobByMonthDay.setText(ri.getByMonthDay());
                tfJobByWeekDay.setText(ri.getByDay());
                tfJobByHour.setText(ri.getByHour());
                tfJobByMinute.setText(ri.getByMinute());
                tfJobBySecond.setText(ri.getBySecond());
                tfJobByDate.setText(ri.getByDate());
                cbJobEnabled.setSelected(job.isEnabled());
                tfJobState.setText(job.getState());
                dpJobLastStartDate.setValue(
                        job.getLastStartDate() != null ?
                                job.getLastStartDate().toLocalDateTime() : null
                );
                tfLastRunDuration.setText(job.getLastRunDuration());
                dpNextRunDate.setValue(
                        job.getNextRunDate() != null ?
                                job.getNextRunDate().toLocalDateTime() : null
                );
                taJobComments.setText(job.getComments());
            } else {
                // New-job defaults: the session schema as owner, enabled ticked, interval 1, and
                // every other field empty.
                tfJobOwner.setText(sessionSchemaName);
                tfJobName.clear();
                cbJobClass.getSelectionModel().clearSelection();
                cbJobProgram.getSelectionModel().clearSelection();
                cbJobType.getSelectionModel().clearSelection();
                taJobAction.clear();
                cbJobSchedule.getSelectionModel().clearSelection();
                dpJobStartDate.setValue(null);
                dpJobEndDate.setValue(null);
                cbJobFrequency.setValue(null);
                spJobInterval.getValueFactory().setValue(1);
                tfJobByMonth.clear();
                tfJobByWeek.clear();
                tfJobByYearDay.clear();
                tfJobByMonthDay.clear();
                tfJobByWeekDay.clear();
                tfJobByHour.clear();
                tfJobByMinute.clear();
                tfJobBySecond.clear();
                tfJobByDate.clear();
                cbJobEnabled.setSelected(true);
                tfJobState.clear();
                dpJobLastStartDate.setValue(null);
                tfLastRunDuration.clear();
                dpNextRunDate.setValue(null);
                taJobComments.clear();
            }
        });

        // Schedule date pickers start empty, so a new schedule has no start or end date until one
        // is picked.
        dpScheduleStartDate.setValue(null);
        dpScheduleEndDate.setValue(null);
        tvSchedules.setCellFactory(param -> new TreeCell<>() {
            @Override
            protected void updateItem(Scheduler.Schedule schedule, boolean empty) {
                super.updateItem(schedule, empty);

                if (empty || schedule == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (schedule.getScheduleName() == null) {
                        setText(schedule.getOwner());
                        setGraphic(Icons.of(MaterialDesignF.FOLDER));
                    } else {
                        setText(schedule.getScheduleName());
                        setGraphic(Icons.of(MaterialDesignC.CALENDAR));
                    }
                }
            }
        });
        tvSchedules.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Schedule> selectedItem = tvSchedules.getSelectionModel().getSelectedItem();
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getScheduleName() != null) {
                schedulerMenu.setItem(selectedItem.getValue());
                schedulerMenu.show(tvSchedules, event.getScreenX(), event.getScreenY());
            }
        });
        // Same pattern as the job listener: a named schedule fills the form, while a folder or no
        // selection resets it with the session schema as owner and interval 1.
        tvSchedules.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Schedule> selectedItem = newValue;
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getScheduleName() != null) {
                Scheduler.Schedule schedule = selectedItem.getValue();
                tfScheduleOwner.setText(schedule.getOwner());
                tfScheduleName.setText(schedule.getScheduleName());
                cbScheduleType.setValue(schedule.getScheduleType());
                dpScheduleStartDate.setValue(
                        schedule.getStartDate() != null ?
                                schedule.getStartDate().toLocalDateTime() : null
                );
                dpScheduleEndDate.setValue(
                        schedule.getEndDate() != null ?
                                schedule.getEndDate().toLocalDateTime() : null
                );
                // As for jobs, a schedule without a repeat interval resets the frequency and BY
                // fields to their defaults.
                RepeatInterval ri = schedule.getRepeatInterval() != null
                        ? new RepeatInterval(schedule.getRepeatInterval()) : new RepeatInterval();
                cbScheduleFrequency.setValue(ri.getFreq());
                spScheduleInterval.getValueFactory().setValue(
                        ri.getInterval() != null ? ri.getInterval() : 1
                );
                tfScheduleByMonth.setText(ri.getByMonth());
                tfScheduleByWeek.setText(ri.getByWeek());
                tfScheduleByYearDay.setText(ri.getByYearDay());
                tfScheduleByMonthDay.setText(ri.getByMonthDay());
                tfScheduleByWeekDay.setText(ri.getByDay());
                tfScheduleByHour.setText(ri.getByHour());
                tfScheduleByMinute.setText(ri.getByMinute());
                tfScheduleBySecond.setText(ri.getBySecond());
                tfScheduleByDate.setText(ri.getByDate());
                taScheduleComments.setText(schedule.getComments());

            } else {
                tfScheduleOwner.setText(sessionSchemaName);
                tfScheduleName.clear();
                cbScheduleType.getSelectionModel().clearSelection();
                dpScheduleStartDate.setValue(null);
                cbScheduleFrequency.setValue(null);
                spScheduleInterval.getValueFactory().setValue(1);
                tfScheduleByMonth.clear();
                tfScheduleByWeek.clear();
                tfScheduleByYearDay.clear();
                tfScheduleByMonthDay.clear();
                tfScheduleByWeekDay.clear();
                tfScheduleByHour.clear();
                tfScheduleByMinute.clear();
                tfScheduleBySecond.clear();
                tfScheduleByDate.clear();
                dpScheduleEndDate.setValue(null);
                taScheduleComments.clear();
            }
        });

        // Opens the shared menu only for named programs; folder items and empty space show
        // nothing.
        tvPrograms.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Program> selectedItem = tvPrograms.getSelectionModel().getSelectedItem();
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getProgramName() != null) {
                schedulerMenu.setItem(selectedItem.getValue());
                schedulerMenu.show(tvPrograms, event.getScreenX(), event.getScreenY());
            }
        });
        tvPrograms.setCellFactory(param -> new TreeCell<>() {
            @Override
            protected void updateItem(Scheduler.Program program, boolean empty) {
                super.updateItem(program, empty);

                if (empty || program == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (program.getProgramName() == null) {
                        setText(program.getOwner());
                        setGraphic(Icons.of(MaterialDesignF.FOLDER));
                    } else {
                        setText(program.getProgramName());
                        setGraphic(Icons.of(MaterialDesignC.CODE_BRACES));
                    }
                }
            }
        });

        // Copies the selected program into its form; otherwise resets to an empty, enabled program
        // owned by the session schema.
        tvPrograms.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Program> selectedItem = newValue;
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getProgramName() != null) {
                Scheduler.Program program = selectedItem.getValue();
                tfProgramOwner.setText(program.getOwner());
                tfProgramName.setText(program.getProgramName());
                cbProgramType.setValue(program.getProgramType());
                taProgramAction.setText(program.getProgramAction());
                cbProgramEnabled.setSelected(program.isEnabled());
                taProgramComments.setText(program.getComments());
            } else {
                tfProgramOwner.setText(sessionSchemaName);
                tfProgramName.clear();
                cbProgramType.getSelectionModel().clearSelection();
                taProgramAction.clear();
                cbProgramEnabled.setSelected(true);
                taProgramComments.clear();
            }
        });

        tvPrograms.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Program> selectedItem = tvPrograms.getSelectionModel().getSelectedItem();
            if (null != selectedItem && null != selectedItem.getValue() && selectedItem.getValue().getProgramName() != null) {
                schedulerMenu.setItem(selectedItem.getValue());
                schedulerMenu.show(tvPrograms, event.getScreenX(), event.getScreenY());
            }
        });

        // The window name is locked while a window is selected, because the save handler addresses
        // an existing window by this name.
        tfWindowName.disableProperty().bind(lvWindows.getSelectionModel().selectedItemProperty().isNotNull());
        cbWindowPlan.disableProperty().bind(busyProperty);
        tfWindowDuration.disableProperty().bind(busyProperty);
        cbWindowSchedule.disableProperty().bind(busyProperty);
        // As for jobs, choosing a named schedule disables the inline timing fields, and the save
        // handler then sends only the schedule name.
        dpWindowStartDate.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        dpWindowEndDate.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        cbWindowFrequency.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        spWindowInterval.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByMonth.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByWeek.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByYearDay.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByMonthDay.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByWeekDay.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByHour.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByMinute.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowBySecond.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        tfWindowByDate.disableProperty().bind(busyProperty.or(cbWindowSchedule.getSelectionModel().selectedItemProperty().isNotNull()));
        cbWindowEnabled.disableProperty().bind(busyProperty);
        taWindowComments.disableProperty().bind(busyProperty);

        dpWindowLastStartDate.setValue(null);
        dpWindowNextStartDate.setValue(null);

        lvWindows.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Scheduler.Window window, boolean empty) {
                super.updateItem(window, empty);

                if (empty || window == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(window.getWindowName());
                    setGraphic(Icons.of(MaterialDesignV.VIEW_GRID));
                }
            }
        });
        // Windows sit in a flat list without folders, so any selected window may open the context
        // menu.
        lvWindows.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            Scheduler.Window selectedItem = lvWindows.getSelectionModel().getSelectedItem();
            if (null != selectedItem) {
                schedulerMenu.setItem(selectedItem);
                schedulerMenu.show(lvWindows, event.getScreenX(), event.getScreenY());
            }
        });
        lvWindows.setItems(windowList);
        cbWindowPlan.setConverter(new StringConverter<>() {
            @Override
            public String toString(Scheduler.ResourcePlan plan) {
                if (null == plan) {
                    return "";
                }
                return plan.getPlanName();
            }

            @Override
            public Scheduler.ResourcePlan fromString(String string) {
                return planList.stream()
                        .filter(plan -> plan.getPlanName().equals(string))
                        .findFirst().orElse(null);
            }
        });
        cbWindowPlan.setItems(planList);
        cbWindowSchedule.setConverter(new StringConverter<>() {
            @Override
            public String toString(Scheduler.Schedule object) {
                if (null == object) {
                    return "";
                }
                return object.getScheduleName();
            }

            @Override
            public Scheduler.Schedule fromString(String string) {
                return scheduleList.stream()
                        .filter(schedule -> schedule.getScheduleName()
                                .equals(string))
                        .findFirst().orElse(null);
            }
        });
        cbWindowSchedule.setItems(scheduleList);
        // Fills the window form from the selected window, resolving plan and schedule by name in
        // the current lists and clearing those combo boxes when nothing matches; no selection
        // resets every field, with enabled ticked and interval 1.
        lvWindows.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (null != newValue) {
                Scheduler.Window window = newValue;
                tfWindowName.setText(window.getWindowName());
                planList.stream()
                        .filter(plan -> plan.getPlanName().equals(window.getResourcePlan()))
                        .findFirst()
                        .ifPresentOrElse(cbWindowPlan::setValue,
                                () -> cbWindowPlan.getSelectionModel().clearSelection());
                tfWindowDuration.setText(window.getDuration());
                scheduleList.stream()
                        .filter(schedule -> schedule.getScheduleName()
                                .equals(window.getScheduleName()))
                        .findFirst()
                        .ifPresentOrElse(cbWindowSchedule::setValue,
                                () -> cbWindowSchedule.getSelectionModel().clearSelection());
                cbWindowScheduleType.setValue(window.getScheduleType());
                dpWindowStartDate.setValue(
                        window.getStartDate() != null ?
                                window.getStartDate().toLocalDateTime() : null
                );
                dpWindowEndDate.setValue(
                        window.getEndDate() != null ?
                                window.getEndDate().toLocalDateTime() : null
                );
                if (window.getRepeatInterval() != null) {
                    RepeatInterval ri = new RepeatInterval(window.getRepeatInterval());
                    cbWindowFrequency.setValue(ri.getFreq());
                    spWindowInterval.getValueFactory().setValue(
                            ri.getInterval() != null ? ri.getInterval() : 1
                    );
                    tfWindowByMonth.setText(ri.getByMonth());
                    tfWindowByWeek.setText(ri.getByWeek());
                    tfWindowByYearDay.setText(ri.getByYearDay());
                    tfWindowByMonthDay.setText(ri.getByMonthDay());
                    tfWindowByWeekDay.setText(ri.getByDay());
                    tfWindowByHour.setText(ri.getByHour());
                    tfWindowByMinute.setText(ri.getByMinute());
                    tfWindowBySecond.setText(ri.getBySecond());
                    tfWindowByDate.setText(ri.getByDate());
                }
                cbWindowEnabled.setSelected(window.isEnabled());
                dpWindowLastStartDate.setValue(
                        window.getLastStartDate() != null ?
                                window.getLastStartDate().toLocalDateTime() : null
                );
                dpWindowNextStartDate.setValue(
                        window.getNextStartDate() != null ?
                                window.getNextStartDate().toLocalDateTime() : null
                );
                taWindowComments.setText(window.getComments());
            } else {
                tfWindowName.clear();
                cbWindowPlan.getSelectionModel().clearSelection();
                tfWindowDuration.clear();
                cbWindowSchedule.getSelectionModel().clearSelection();
                cbWindowScheduleType.getSelectionModel().clearSelection();
                dpWindowStartDate.setValue(null);
                dpWindowEndDate.setValue(null);
                cbWindowFrequency.setValue(null);
                spWindowInterval.getValueFactory().setValue(1);
                tfWindowByMonth.clear();
                tfWindowByWeek.clear();
                tfWindowByYearDay.clear();
                tfWindowByMonthDay.clear();
                tfWindowByWeekDay.clear();
                tfWindowByHour.clear();
                tfWindowByMinute.clear();
                tfWindowBySecond.clear();
                tfWindowByDate.clear();
                cbWindowEnabled.setSelected(true);
                dpWindowLastStartDate.setValue(null);
                dpWindowNextStartDate.setValue(null);
                taWindowComments.clear();
            }
        });

        tfWindowGroupName.disableProperty().bind(lvWindowGroups.getSelectionModel().selectedItemProperty().isNotNull());
        cbWindowGroupEnabled.disableProperty().bind(busyProperty);
        taWindowGroupComments.disableProperty().bind(busyProperty);
        lvWindowGroupMembers.disableProperty().bind(busyProperty);

        // Member cells show one check box per window. The callback returns the BooleanProperty the
        // check box is tied to: the first request for a window name creates one, ticked when
        // currentWindowGroup lists that window, and later requests reuse it, so ticks survive
        // scrolling and cell reuse.
        lvWindowGroupMembers.setCellFactory(CheckBoxListCell.forListView(window -> {
            boolean selected = currentWindowGroup != null
                    && currentWindowGroup.getMembers().contains(window.getWindowName());
            // Properties are keyed by window name only, so the map must be cleared whenever the
            // selected group changes; otherwise the previous group's ticks would reappear.
            return memberships.computeIfAbsent(window.getWindowName(),
                    key -> new SimpleBooleanProperty(selected));
        }, new StringConverter<>() {
            @Override
            public String toString(Scheduler.Window object) {
                if (null == object) {
                    return "";
                }
                return object.getWindowName();
            }

            @Override
            public Scheduler.Window fromString(String string) {
                return windowList.stream()
                        .filter(object -> object.getWindowName()
                                .equals(string))
                        .findFirst().orElse(null);
            }
        }));
        lvWindowGroupMembers.setItems(windowList);


        lvWindowGroups.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Scheduler.WindowGroup group, boolean empty) {
                super.updateItem(group, empty);

                if (empty || group == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(group.getWindowGroupName());
                    setGraphic(Icons.of(MaterialDesignG.GROUP));
                }
            }
        });
        lvWindowGroups.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            Scheduler.WindowGroup selectedItem = lvWindowGroups.getSelectionModel().getSelectedItem();
            if (null != selectedItem) {
                schedulerMenu.setItem(selectedItem);
                schedulerMenu.show(lvWindowGroups, event.getScreenX(), event.getScreenY());
            }
        });
        lvWindowGroups.setItems(windowGroupList);
        // Records the selected group and fills or resets its fields, then clears the membership
        // map and refreshes the member list so every visible cell asks the callback again. For
        // example, moving from a group with member W1 to one with member W2 leaves W1 unticked and
        // W2 ticked.
        lvWindowGroups.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            currentWindowGroup = newValue;
            if (currentWindowGroup != null) {
                tfWindowGroupName.setText(currentWindowGroup.getWindowGroupName());
                cbWindowGroupEnabled.setSelected(currentWindowGroup.isEnabled());
                taWindowGroupComments.setText(currentWindowGroup.getComments());
            } else {
                tfWindowGroupName.clear();
                cbWindowGroupEnabled.setSelected(true);
                taWindowGroupComments.clear();
            }
            memberships.clear();
            lvWindowGroupMembers.refresh();
        });

        tfChainOwner.setText(sessionSchemaName);
        // The chain name is locked while any chain tree item is selected, since updates address
        // the chain by this name.
        tfChainName.disableProperty().bind(busyProperty.or(tvChains.getSelectionModel().selectedItemProperty().isNotNull()));
        cbChainEnabled.disableProperty().bind(busyProperty);
        taChainComments.disableProperty().bind(busyProperty);
        tfChainStepName.disableProperty().bind(busyProperty);
        cbChainStepProgram.disableProperty().bind(busyProperty);


        cbChainStepProgram.setConverter(new StringConverter<>() {
            @Override
            public String toString(Scheduler.Program object) {
                if (null == object) {
                    return "";
                }
                return object.getProgramName();
            }

            @Override
            public Scheduler.Program fromString(String string) {
                return programList.stream()
                        .filter(program -> program.getProgramName()
                                .equals(string)).findFirst().orElse(null);
            }
        });
        cbChainStepProgram.setItems(programList);

        tvChains.setCellFactory(param -> new TreeCell<>() {
            @Override
            protected void updateItem(Scheduler.Chain chain, boolean empty) {
                super.updateItem(chain, empty);

                if (empty || chain == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (chain.getChainName() == null) {
                        setText(chain.getOwner());
                        setGraphic(Icons.of(MaterialDesignF.FOLDER));
                    } else {
                        setText(chain.getChainName());
                        setGraphic(Icons.of(MaterialDesignL.LINK));
                    }
                }
            }
        });
        tvChains.setOnContextMenuRequested(event -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Chain> selectedItem = tvChains.getSelectionModel().getSelectedItem();
            if (selectedItem != null && selectedItem.getValue() != null && selectedItem.getValue().getChainName() != null) {
                schedulerMenu.setItem(selectedItem.getValue());
                schedulerMenu.show(tvChains, event.getScreenX(), event.getScreenY());
            }
        });
        tvChainSteps.setItems(chainStepList);
        // Separate menu for the step table; its only action drops the selected step from the
        // current chain after confirmation.
        ContextMenu stepMenu = new ContextMenu();
        MenuItem   dropStep  = new MenuItem(ResourceBundleHolder.tr("Menu.dropItem"));
        dropStep.setOnAction(e -> {
            Scheduler.ChainStep selected = tvChainSteps.getSelectionModel().getSelectedItem();
            // Both a selected step and a current chain are needed, because the drop call takes the
            // chain's full name and the step name.
            if (selected == null || currentChain == null) return;

            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(ResourceBundleHolder.tr("Scheduler.chains"));
            confirm.setHeaderText(null);
            confirm.setContentText(ResourceBundleHolder.tr("DropItemConfirm"));
            confirm.initOwner(getScene().getWindow());
            confirm.initModality(Modality.APPLICATION_MODAL);
            Optional<ButtonType> opt = confirm.showAndWait();

            if (opt.isEmpty() || opt.get() != ButtonType.OK) return;

            busyProperty.set(true);
            // Names are read on the FX thread before the task starts, so selection changes made
            // while it runs cannot alter what is dropped.
            String chainFullName = currentChain.getOwner() + "." + currentChain.getChainName();
            String stepName = selected.getStepName();

            CompletableFuture.runAsync(() -> {
                String sql = """
                      begin
                          dbms_scheduler.drop_chain_step(
                              ?, ?, true
                          );
                      end;
                      """;
                // Two values fill the block's two placeholders in order: the chain's OWNER.NAME,
                // then the step name.
                List<Object> params = List.of(chainFullName, stepName);
                SqlWrapper wrapper = new SqlWrapper(sql, params);
                Result res = DesktopApp.client.execute(sessionId, wrapper);
                if (res.getCode() != 200) throw new ValidationException(res.getMsg());
                // After a successful drop the objects reload; getScheduler reselects the current
                // chain by owner and name, and the chain listener then refills the step table from
                // the reloaded chain.
                getScheduler(null);
            }, ThreadPoolUtil.EXECUTOR) .whenComplete((v, ex) -> {
                // Busy is cleared through Platform.runLater, so bound controls are updated on the
                // FX thread.
                Platform.runLater(() -> busyProperty.set(false));
                if (ex != null) {
                    log.error("Failed to drop chain step", ex);
                    // An exception thrown inside runAsync reaches whenComplete wrapped in a
                    // CompletionException, so the cause carries the client's message; the fallback
                    // covers an exception that has no cause.
                    String error = ex.getCause() != null
                            ? ex .getCause().getMessage()
                            : ex.getMessage();
                    Platform.runLater(() ->
                            fireEvent(
                                    new MessageEvent(MessageEvent.ERROR, error)
                            )
                    );
                }
            });
        });
        stepMenu.getItems().add(dropStep);

        // The step menu opens only when a step row is selected, and is hidden first so only one
        // copy is shown.
        tvChainSteps.setOnContextMenuRequested(e -> {
            stepMenu.hide();
            if (tvChainSteps.getSelectionModel().getSelectedItem() != null) {
                stepMenu.show(tvChainSteps, e.getScreenX(), e.getScreenY());
            }
        });
        // Tracks the chosen chain in currentChain and fills the chain form and step table; a
        // folder or no selection clears them. The step input fields are reset in both cases, so a
        // half-typed step does not carry over to another chain.
        tvChains.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            schedulerMenu.hide();
            TreeItem<Scheduler.Chain> selectedItem = newSel;
            if (selectedItem != null && selectedItem.getValue() != null && selectedItem.getValue().getChainName() != null) {
                currentChain = selectedItem.getValue();
                tfChainOwner.setText(currentChain .getOwner());
                tfChainName.setText(currentChain.getChainName());
                cbChainEnabled.setSelected(currentChain .isEnabled());
                taChainComments.setText(currentChain.getComments());
                // The steps come from the chain object loaded by the last getScheduler call, so
                // they change only after a reload.
                chainStepList.setAll(currentChain.getSteps());
            } else {
                currentChain = null;
                tfChainOwner.setText(sessionSchemaName);
                tfChainName.clear();
                cbChainEnabled.setSelected(true);
                taChainComments.clear();
                chainStepList.clear();
            }
            tfChainStepName.clear();
            cbChainStepProgram.getSelectionModel().clearSelection();
        });

        // Pagination indexes are 0-based while searchJobLog takes 1-based pages, so index 0
        // requests page 1 and index 2 requests page 3.
        pageJobLogs.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            searchJobLog(newValue.intValue() + 1);
        });

        // Schema names are shown in the filter; fromString searches the combo box's current items.
        cbSchema.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema object) {
                if (null == object) {
                    return "";
                }
                return object.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                return cbSchema.getItems().stream()
                        .filter(schema -> schema.getSchemaName()
                                .equals(string)).findFirst().orElse(null);
            }
        });
        cbSchema.setItems(sortedItems);

        // Initial load: busy is set, the schema list is fetched, then the scheduler objects;
        // afterwards busy is cleared and page 1 of the logs is requested. Only control updates go
        // through Platform.runLater; the client calls run on the common pool.
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
                    Result result = DesktopApp.client.getSchemaList(sessionId);
                    // A schema list failure is reported, but the lambda returns normally, so
                    // thenRun still loads the scheduler objects.
                    if (result.getCode() != 200) {
                        Platform.runLater(() -> fireEvent(
                                new MessageEvent(MessageEvent.ERROR, result.getMsg())
                        ));
                        return;
                    }
                    List<DBSchema> dbSchemaList = (List<DBSchema>) result.getData();
                    // The schema list backs the schema combo box, so it is changed on the FX thread.
                    Platform.runLater(() -> dbSchemas.addAll(dbSchemaList));
                })
                .thenRun(() -> getScheduler(null))
                .whenComplete((v, throwable) -> {
                    // Both tasks run whether or not loading failed, so the log tab is filled
                    // regardless. runLater keeps their order, so busy is cleared before the search
                    // sets it again.
                    Platform.runLater(() -> busyProperty.set(false));
                    Platform.runLater(() -> {
                        searchJobLog(1);
                    });
                    // An exception from getScheduler skips nothing else here; it only adds an
                    // error message built from the localized template and the cause's text.
                    if (null != throwable) {
                        log.error("Failed to load jobs, schedules and programs", throwable);
                        String error = throwable.getCause() != null ?
                                throwable.getCause().getMessage() : throwable.getMessage();
                        Platform.runLater(() -> fireEvent(
                                new MessageEvent(
                                        MessageEvent.ERROR,
                                        ResourceBundleHolder.tr("FailedToGetSchedulerObjects")
                                                .formatted(error)
                                )
                        ));
                    }
                });
    }

    /**
     * Loads one page of job logs for the current filters, or cancels the search in progress.
     * Filters are read on the FX thread, the query runs on the shared executor, and the table and
     * page count are updated back on the FX thread. While it runs, btnSearch is unbound from busy
     * and shows cancel text and a stop icon; whenComplete restores it.
     */
    private void searchJobLog(int pageIdx) {
        // A call while a search exists and busy is set acts as cancel: this is how the search
        // button, which stays enabled during a search, stops the request. The cancelled future
        // then completes exceptionally and whenComplete shows the cancel tip.
        if (null != logFuture && busyProperty.get()) {
            logFuture.cancel(true);
            return;
        }
        String q = tfSearch.getText().trim();
        String schema = cbSchema.getValue() == null ? null : cbSchema.getValue().getSchemaName();
        String status = cbStatus.getValue();
        LocalDate date = dpDatetime.getValue();
        // The date goes to the server as text in year-month-day form with hyphens, or as null when
        // the picker is cleared.
        String datetime = date == null ? null : date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // Unbinding leaves the button at its current, enabled state, so it stays clickable as a
        // cancel button while busy disables the other controls; the binding is restored at the
        // end.
        btnSearch.disableProperty().unbind();
        busyProperty.set(true);
        btnSearch.setText(ResourceBundleHolder.tr("BtnCancel"));
        btnSearch.setGraphic(Icons.of(MaterialDesignS.STOP));
        // A non-200 result throws, so a server error reaches whenComplete as a failure instead of
        // leaving the table untouched without notice.
        logFuture = BreakableFuture.runAsync(() -> {
            Result result = DesktopApp.client.getJobLog(
                    sessionId, datetime, schema, q, status, pageIdx, SIZE
            );
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            PageInfo<JobLog> pageInfo = (PageInfo<JobLog>) result.getData();
            // Page count and rows come from the returned PageInfo, and both controls are changed
            // only inside runLater.
            Platform.runLater(() -> {
                pageJobLogs.setPageCount(pageInfo.getTotalPage());
                tvJobLogs.getItems().setAll(pageInfo.getList());
            });
        }, ThreadPoolUtil.EXECUTOR);
        logFuture.whenComplete((v, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (null != throwable) {
                // Cancellation may arrive as the CancellationException itself or wrapped as the
                // cause, so both are checked before choosing the tip over the error message.
                boolean cancelled = throwable instanceof CancellationException
                        || throwable.getCause() instanceof CancellationException;
                if (cancelled) {
                    log.info("Cancel search job logs");
                    Platform.runLater(() -> {
                        fireEvent(
                                new MessageEvent(
                                        MessageEvent.TIP,
                                        ResourceBundleHolder.tr("CancelSearchLog")
                                )
                        );
                    });
                } else {
                    log.error("Exception when search logs", throwable);
                    String error = throwable.getCause() != null ?
                            throwable.getCause().getMessage() : throwable.getMessage();
                    Platform.runLater(() -> fireEvent(
                            new MessageEvent(
                                    MessageEvent.ERROR,
                                    ResourceBundleHolder.tr("FailedToSearchLog").formatted(error)
                            )
                    ));
                }

            }
            // Restores the search label and icon and rebinds the disable state to busy, undoing
            // the changes made before the task started; this runs on success, failure and
            // cancellation alike.
            Platform.runLater(() -> {
                btnSearch.setText(ResourceBundleHolder.tr("BtnSearch"));
                btnSearch.setGraphic(Icons.of(MaterialDesignC.CAR_SEARCH));
                btnSearch.disableProperty().bind(busyProperty);
            });
        });
    }

    /**
     * Fetches every scheduler object through the client on the calling thread, which in every
     * caller here is a background thread, and throws ValidationException on a non-200 result so
     * the caller's future fails. All control updates are queued as one Platform.runLater task, and
     * afterSuccess runs at the end of that task, after the lists and trees are rebuilt, so it can
     * select items in them.
     */
    private void getScheduler(Runnable afterSuccess) {
        Result result = DesktopApp.client.getScheduler(sessionId);
        if (result.getCode() != 200) {
            throw new ValidationException(result.getMsg());
        }
        Scheduler scheduler = (Scheduler) result.getData();
        List<Scheduler.Schedule> schedules = scheduler.getSchedules();
        programs = scheduler.getPrograms();
        List<Scheduler.Job> jobs = scheduler.getJobs();
        // Everything below runs later on the FX thread as a single task, so the selection
        // listeners it triggers see the reloaded lists.
        Platform.runLater(() -> {
            // The schedule and program lists are replaced on the FX thread, before the tree
            // rebuild below.
            scheduleList.setAll(schedules);
            programList.setAll(scheduler.getPrograms());
            // Replacing the root drops the selection; the job listener then resets the form to
            // new-job defaults, and afterSuccess may select the saved job again.
            tvJobs.setRoot(new TreeItem<>());
            jobs.stream().collect(Collectors.groupingBy(Scheduler.Job::getOwner))
                    .forEach((owner, jobList) -> {
                        // groupingBy collects into a HashMap by default, so owner folders appear
                        // in that map's iteration order rather than sorted. Each folder holds a
                        // new Job with only the owner set, which the null-name checks treat as a
                        // folder.
                        TreeItem<Scheduler.Job> owerItem = new TreeItem<>(new Scheduler.Job());
                        owerItem.getValue().setOwner(owner);
                        for (Scheduler.Job job : jobList) {
                            TreeItem<Scheduler.Job> jobItem = new TreeItem<>(job);
                            owerItem.getChildren().add(jobItem);
                        }
                        owerItem.setExpanded(true);
                        tvJobs.getRoot().getChildren().add(owerItem);
                    });
            tvSchedules.setRoot(new TreeItem<>());
            schedules.stream().collect(Collectors.groupingBy(Scheduler.Schedule::getOwner))
                    .forEach((owner, scheduleList) -> {
                        TreeItem<Scheduler.Schedule> owerItem = new TreeItem<>(new Scheduler.Schedule());
                        owerItem.getValue().setOwner(owner);
                        for (Scheduler.Schedule schedule : scheduleList) {
                            TreeItem<Scheduler.Schedule> scheduleItem = new TreeItem<>(schedule);
                            owerItem.getChildren().add(scheduleItem);
                        }
                        owerItem.setExpanded(true);
                        tvSchedules.getRoot().getChildren().add(owerItem);
                    });
            // The program tree is built on a detached root and set at the end, whereas the job and
            // schedule trees are filled after setRoot; in both cases the selection is cleared and
            // the form resets.
            TreeItem<Scheduler.Program> root = new TreeItem<>();
            programs.stream().collect(Collectors.groupingBy(Scheduler.Program::getOwner))
                    .forEach((owner, programList) -> {
                        TreeItem<Scheduler.Program> owerItem = new TreeItem<>(new Scheduler.Program());
                        owerItem.getValue().setOwner(owner);
                        for (Scheduler.Program program : programList) {
                            TreeItem<Scheduler.Program> programItem = new TreeItem<>(program);
                            owerItem.getChildren().add(programItem);
                        }
                        owerItem.setExpanded(true);
                        root.getChildren().add(owerItem);
                    });
            tvPrograms.setRoot(root);

            // Replacing windowList also refreshes the member check list, which shares it, but the
            // stored tick properties stay as they were until the group selection changes.
            windowList.setAll(scheduler.getWindows());
            windowGroupList.setAll(scheduler.getWindowGroups());
            jobClassList.setAll(scheduler.getJobClasses());
            planList.setAll(scheduler.getResourcePlans());

            // A null chain list from the server is treated as empty.
            List<Scheduler.Chain> chains = scheduler.getChains() != null ? scheduler.getChains() : List.of();
            chainList.setAll(chains);
            // Owner and name of the current chain are captured before setRoot, because replacing
            // the root clears the selection and the chain listener then sets currentChain to null.
            String selectedChainOwner     = currentChain  != null ? currentChain.getOwner()    : null;
            String selectedChainName      = currentChain  != null ? currentChain.getChainName(): null;
            tvChains.setRoot(new TreeItem<>());

            chains.stream()
                    .collect(Collectors.groupingBy(Scheduler.Chain::getOwner))
                    .forEach((owner, chainGroup) -> {
                        TreeItem<Scheduler.Chain> ownerItem = new TreeItem<>(new Scheduler.Chain());
                        ownerItem .getValue().setOwner(owner);
                        for (Scheduler.Chain chain : chainGroup) { ownerItem.getChildren().add(new TreeItem<>(chain));}
                        ownerItem.setExpanded(true);
                        tvChains .getRoot().getChildren().add(ownerItem);
                    });

            // Reselects the same chain by case-insensitive owner and name, which refires the chain
            // listener and loads its reloaded steps; if the chain is gone, the chain form stays
            // reset.
            if (selectedChainName != null) {
                tvChains.getRoot().getChildren().stream()
                        .flatMap(owner -> owner.getChildren().stream())
                        .filter(item -> item.getValue()
                                .getOwner()
                                .equalsIgnoreCase(selectedChainOwner) &&
                                item.getValue().getChainName()
                                        .equalsIgnoreCase(selectedChainName))
                        .findFirst() .ifPresent(item -> tvChains.getSelectionModel().select(item));
            }


            // Replaced rather than appended, so the CREATE_GROUP style checks reflect only the
            // latest load.
            procedureList.clear();
            procedureList.addAll(scheduler.getProcedures());
            // Runs last inside the FX task, after every tree and list is rebuilt; the save
            // handlers pass a selector here, while drops and refreshes pass null.
            if (afterSuccess != null) {
                afterSuccess.run();
            }
        });
    }

    /**
     * Clearing the selection makes the job listener reset the form, so the next save takes the
     * create path.
     */
    @FXML
    public void onBtnAddJobClick(ActionEvent event) {
        tvJobs.getSelectionModel().clearSelection();
        cbJobEnabled.setSelected(true);
    }

    /**
     * Saves the job form after confirmation. With a named job selected it compares each field with
     * the loaded job and sends one set_attribute call per changed attribute in a single block;
     * otherwise it creates the job with one of four create_job shapes, chosen by whether a program
     * and a schedule are set. The block runs in the background, then the objects reload and the
     * saved job is selected again.
     */
    @FXML
    public void onBtnSaveJobClick(ActionEvent event) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle(ResourceBundleHolder.tr("Scheduler.jobs"));
        confirmAlert.setHeaderText(null);
        confirmAlert.setContentText(ResourceBundleHolder.tr("SaveItemConfirm"));
        confirmAlert.initModality(Modality.APPLICATION_MODAL);
        confirmAlert.initOwner(getScene().getWindow());
        // showAndWait blocks until the dialog closes; closing it without a button gives an empty
        // Optional, and only OK continues.
        Optional<ButtonType> buttonType = confirmAlert.showAndWait();
        if (buttonType.isEmpty()) {
            return;
        }
        if (buttonType.get() != ButtonType.OK) {
            return;
        }
        TreeItem<Scheduler.Job> selectedJob = tvJobs.getSelectionModel().getSelectedItem();

        List<Object> params = new ArrayList<>();
        String scheduleName = null;
        String repeatInterval = null;
        // A named schedule replaces inline timing: scheduleName is set and repeatInterval stays
        // null. Otherwise the frequency, interval and BY fields are assembled into a
        // RepeatInterval whose text is used, and scheduleName stays null.
        if (cbJobSchedule.getValue() != null) {
            scheduleName = cbJobSchedule.getValue().getScheduleName();
        } else {
            RepeatInterval ri = new RepeatInterval();
            ri.setFreq(cbJobFrequency.getValue());
            ri.setInterval(spJobInterval.getValue());
            ri.setByMonth(tfJobByMonth.getText());
            ri.setByWeek(tfJobByWeek.getText());
            ri.setByYearDay(tfJobByYearDay.getText());
            ri.setByMonthDay(tfJobByMonthDay.getText());
            ri.setByDay(tfJobByWeekDay.getText());
            ri.setByHour(tfJobByHour.getText());
            ri.setByMinute(tfJobByMinute.getText());
            ri.setBySecond(tfJobBySecond.getText());
            ri.setByDate(tfJobByDate.getText());
            repeatInterval = ri.getRepeatInterval();
        }

        // Picker values are LocalDateTime; they are read in the system time zone to get an instant
        // for the Timestamp.
        Timestamp startDate = null;
        if (dpJobStartDate.getValue() != null) {
            long epochMilli = dpJobStartDate.getValue()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            startDate = new Timestamp(epochMilli);
            // A Timestamp built from milliseconds keeps only millisecond precision, and setNanos
            // restores the full fraction. For a time ending in .123456789 seconds, the
            // milliseconds give 123000000 nanoseconds, and setNanos makes it 123456789.
            startDate.setNanos(dpJobStartDate.getValue().getNano());
        }
        Timestamp endDate = null;
        if (dpJobEndDate.getValue() != null) {
            long epochMilli = dpJobEndDate.getValue()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            endDate = new Timestamp(epochMilli);
            endDate.setNanos(dpJobEndDate.getValue().getNano());
        }
        String owner = tfJobOwner.getText();
        String jobName = tfJobName.getText();
        // Every create and set_attribute call for the job receives this OWNER.NAME text built from
        // the two fields.
        String fullName = owner + "." + jobName;
        SqlWrapper sqlWrapper;
        // Update path, taken only for a real job; an owner folder or no selection goes to the
        // create path.
        if (selectedJob != null && null != selectedJob.getValue() && selectedJob.getValue().getJobName() != null) {
            Scheduler.Job job = selectedJob.getValue();
            String programName = cbJobProgram.getValue() == null ? null : cbJobProgram.getValue().getProgramName();
            String jobClass = cbJobClass.getValue() == null ?
                    null :
                    cbJobClass.getValue().getJobClassName();
            List<String> procedures = new ArrayList<>();
            // Each changed attribute adds one set_attribute line and exactly two values, the full
            // name then the new value, so placeholders and params stay in step. Changing only the
            // comments and the enabled flag, for example, gives two lines and four values.
            if (!Objects.equals(job.getJobClass(), jobClass)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'job_class', ?);");
                params.add(fullName);
                params.add(jobClass);
            }
            if (!Objects.equals(job.getProgramName(), programName)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'program_name', ?);");
                params.add(fullName);
                params.add(programName);
            }
            // job_type and job_action are considered only when no program is chosen; with a
            // program the fields are disabled and ignored.
            if (programName == null && !Objects.equals(job.getJobType(), cbJobType.getValue())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'job_type', ?);");
                params.add(fullName);
                params.add(cbJobType.getValue());
            }
            if (programName == null && !Objects.equals(job.getJobAction(), taJobAction.getText())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'job_action', ?);");
                params.add(fullName);
                params.add(taJobAction.getText());
            }
            if (!Objects.equals(job.getScheduleName(), scheduleName)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'schedule_name', ?);");
                params.add(fullName);
                params.add(scheduleName);
            }
            // Compared only when no schedule is chosen. The stored text, with null read as empty,
            // is upper-cased with Locale.ROOT so the result does not depend on the user's locale,
            // then compared with the text rebuilt from the form; any difference sends the rebuilt
            // value.
            if (
                    scheduleName == null &&
                    !Objects.equals(
                            Optional.ofNullable(job.getRepeatInterval()).orElse("").toUpperCase(Locale.ROOT),
                            repeatInterval
                    )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'repeat_interval', ?);");
                params.add(fullName);
                params.add(repeatInterval);
            }
            if (!Objects.equals(job.getStartDate(), startDate)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'start_date', ?);");
                params.add(fullName);
                params.add(startDate);
            }
            if (!Objects.equals(job.getEndDate(), endDate)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'end_date', ?);");
                params.add(fullName);
                params.add(endDate);
            }
            // The flag is bound as 1 or 0 and turned into a PL/SQL TRUE or FALSE by the CASE
            // expression inside the block.
            if (job.isEnabled() != cbJobEnabled.isSelected()) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'enabled', (CASE ? WHEN 1 THEN TRUE ELSE FALSE END));");
                params.add(fullName);
                params.add(cbJobEnabled.isSelected() ? 1 : 0);
            }
            if (!Objects.equals(job.getComments(), taJobComments.getText())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'comments', ?);");
                params.add(fullName);
                params.add(taJobComments.getText());
            }
            // With no differences nothing is sent: an info message is shown and busy is never set.
            if (procedures.isEmpty()) {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(
                                MessageEvent.INFO,
                                ResourceBundleHolder.tr("NoAttributesToUpdate")
                        )
                ));
                return;
            }
            // The lines are joined with newlines between begin and end, giving one anonymous block
            // that applies every change in order within a single execute call.
            String sql = """
                    begin
                    %s
                    end;""".formatted(String.join("\n", procedures));
            sqlWrapper = new SqlWrapper(sql, params);

        } else {
            String programName = cbJobProgram.getValue() == null ? null : cbJobProgram.getValue().getProgramName();
            String sql;
            // Four create_job shapes: inline type, action and timing; inline type and action with
            // a schedule; program with inline timing; program with schedule. Values are bound
            // positionally, so each branch's params must match its placeholders in number and
            // order.
            if (programName == null && scheduleName == null) {
                sql = """
                        begin
                            dbms_scheduler.create_job(
                                ?, ?, ?, ?, ?, ?, ?, ?,
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                ?, ?, ?
                            );
                        end;""";
                // Thirteen values for thirteen placeholders: eight plain ones, the two CASE
                // expressions (the enabled flag and a 0), then three more.
                params.add(fullName);
                params.add(cbJobType.getValue());
                params.add(taJobAction.getText());
                params.add(0);
                params.add(startDate);
                params.add(repeatInterval);
                params.add(endDate);
                params.add(cbJobClass.getValue() == null ?
                        null : cbJobClass.getValue().getJobClassName());
                params.add(cbJobEnabled.isSelected() ? 1 : 0);
                params.add(0);
                params.add(taJobComments.getText());
                params.add(null);
                params.add(null);
            } else if (programName == null) {
                sql = """
                        begin
                             dbms_scheduler.create_job(
                                ?, ?, ?, ?, ?, ?,
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                ?, ?, ?
                            );
                        end;""";
                // Eleven values: six plain placeholders with the schedule name right after the
                // full name, the two CASE expressions, then three more.
                params.add(fullName);
                params.add(scheduleName);
                params.add(cbJobType.getValue());
                params.add(taJobAction.getText());
                params.add(0);
                params.add(cbJobClass.getValue() == null ?
                        null : cbJobClass.getValue().getJobClassName());
                params.add(cbJobEnabled.isSelected() ? 1 : 0);
                params.add(0);
                params.add(taJobComments.getText());
                params.add(null);
                params.add(null);
            } else if (scheduleName == null) {
                sql = """
                        begin
                            dbms_scheduler.create_job(
                                ?, ?, ?, ?, ?, ?,
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                ?, ?, ?, ?
                            );
                        end;""";
                // Twelve values: six plain placeholders starting with the full name and program,
                // the two CASE expressions, then four more beginning with the literal REGULAR.
                params.add(fullName);
                params.add(programName);
                params.add(startDate);
                params.add(repeatInterval);
                params.add(endDate);
                params.add(cbJobClass.getValue() == null ?
                        null : cbJobClass.getValue().getJobClassName());
                params.add(cbJobEnabled.isSelected() ? 1 : 0);
                params.add(0);
                params.add(taJobComments.getText());
                params.add("REGULAR");
                params.add(null);
                params.add(null);
            } else {
                sql = """
                        begin
                            dbms_scheduler.create_job(
                                ?, ?, ?, ?,
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                (CASE ? WHEN 1 THEN TRUE ELSE FALSE END),
                                ?, ?, ?, ?
                            );
                        end;""";
                // Ten values: four plain placeholders (full name, program, schedule, class), the
                // two CASE expressions, then four more beginning with REGULAR.
                params.add(fullName);
                params.add(programName);
                params.add(scheduleName);
                params.add(cbJobClass.getValue() == null ?
                        null : cbJobClass.getValue().getJobClassName());
                params.add(cbJobEnabled.isSelected() ? 1 : 0);
                params.add(0);
                params.add(taJobComments.getText());
                params.add("REGULAR");
                params.add(null);
                params.add(null);
            }
            sqlWrapper = new SqlWrapper(sql, params);
        }
        // Busy is set on the FX thread before the task starts, locking the forms and trees until
        // the reload completes.
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            // After the block succeeds the objects reload; the selector searches the rebuilt
            // tree's job items for the saved owner and name and selects the match, which refills
            // the form from reloaded data. If nothing matches, the form stays reset.
            getScheduler(() -> tvJobs.getRoot().getChildren().stream()
                    .flatMap(item -> item.getChildren().stream())
                    .filter(item -> {
                        Scheduler.Job value = item.getValue();
                        return value.getOwner().equals(owner) && value.getJobName().equals(jobName);
                    })
                    .findFirst().ifPresent(item -> {
                        tvJobs.getSelectionModel().select(item);
                    })
            );
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
            // The reload's runLater task was queued before this one, so the tree is rebuilt before
            // busy is cleared and the result message appears.
            Platform.runLater(() -> busyProperty.set(false));
            if (null != throwable) {
                log.error("Failed to save job", throwable);
                String error = throwable.getCause() != null ?
                        throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.ERROR, error)
                ));
            } else {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.INFO,
                                ResourceBundleHolder.tr("JobSaveSuccessfully"))
                ));
            }
        });
    }

    /**
     * Clearing the selection resets the program form through its listener, so the next save
     * creates a program.
     */
    @FXML
    public void onBtnAddProgramClick(ActionEvent event) {
        tvPrograms.getSelectionModel().clearSelection();
        cbProgramEnabled.setSelected(true);
    }

    /**
     * Same flow as the job save: changes against the selected program become set_attribute calls,
     * a missing selection becomes create_program, and the background run reloads and reselects the
     * program.
     */
    @FXML
    public void onBtnSaveProgramClick(ActionEvent event) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle(ResourceBundleHolder.tr("Scheduler.programs"));
        confirmAlert.setHeaderText(null);
        confirmAlert.setContentText(ResourceBundleHolder.tr("SaveItemConfirm"));
        confirmAlert.initModality(Modality.APPLICATION_MODAL);
        confirmAlert.initOwner(getScene().getWindow());
        Optional<ButtonType> buttonType = confirmAlert.showAndWait();
        if (buttonType.isEmpty()) {
            return;
        }
        if (buttonType.get() != ButtonType.OK) {
            return;
        }

        TreeItem<Scheduler.Program> selectedProgram = tvPrograms.getSelectionModel().getSelectedItem();

        List<Object> params = new ArrayList<>();
        String owner = tfProgramOwner.getText();
        String programName = tfProgramName.getText();
        String fullName = owner + "." + programName;
        SqlWrapper sqlWrapper;
        // Only type, action, enabled and comments are compared, each changed one adding a line and
        // two values; the name is locked while a program is selected.
        if (selectedProgram != null && null != selectedProgram.getValue() && selectedProgram.getValue().getProgramName() != null) {
            Scheduler.Program program = selectedProgram.getValue();
            List<String> procedures = new ArrayList<>();
            if (!Objects.equals(program.getProgramType(), cbProgramType.getValue())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'program_type', ?);");
                params.add(fullName);
                params.add(cbProgramType.getValue());
            }
            if (!Objects.equals(program.getProgramAction(), taProgramAction.getText())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'program_action', ?);");
                params.add(fullName);
                params.add(taProgramAction.getText());
            }
            if (program.isEnabled() != cbProgramEnabled.isSelected()) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'enabled', (CASE ? WHEN 1 THEN TRUE ELSE FALSE END));");
                params.add(fullName);
                params.add(cbProgramEnabled.isSelected() ? 1 : 0);
            }
            if (!Objects.equals(program.getComments(), taProgramComments.getText())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'comments', ?);");
                params.add(fullName);
                params.add(taProgramComments.getText());
            }
            if (procedures.isEmpty()) {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(
                                MessageEvent.INFO,
                                ResourceBundleHolder.tr("NoAttributesToUpdate")
                        )
                ));
                return;
            }
            String sql = """
                    begin
                    %s
                    end;""".formatted(String.join("\n", procedures));
            sqlWrapper = new SqlWrapper(sql, params);
        } else {
            String sql = """
                    begin
                        dbms_scheduler.create_program(
                            ?, ?, ?, ?, (CASE ? WHEN 1 THEN TRUE ELSE FALSE END), ?
                        );
                    end;""";
            // Six values for six placeholders; the fifth goes into the CASE expression that turns
            // the 1 or 0 into a boolean.
            params.add(fullName);
            params.add(cbProgramType.getValue());
            params.add(taProgramAction.getText());
            params.add(0);
            params.add(cbProgramEnabled.isSelected() ? 1 : 0);
            params.add(taProgramComments.getText());
            sqlWrapper = new SqlWrapper(sql, params);
        }
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            // The saved program is searched among the leaf items of the rebuilt tree; flatMap over
            // each folder's children skips the owner folders themselves.
            getScheduler(() -> tvPrograms.getRoot().getChildren().stream()
                    .flatMap(item -> item.getChildren().stream())
                    .filter(item -> {
                        Scheduler.Program value = item.getValue();
                        return value.getOwner().equals(owner) && value.getProgramName().equals(programName);
                    })
                    .findFirst().ifPresent(item -> {
                        tvPrograms.getSelectionModel().select(item);
                    })
            );
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (null != throwable) {
                log.error("Failed to save program", throwable);
                String error = throwable.getCause() != null ?
                        throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.ERROR, error)
                ));
            } else {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.INFO,
                                ResourceBundleHolder.tr("ProgramSaveSuccessfully"))
                ));
            }
        });

    }

    /**
     * Clearing the selection resets the schedule form, so the next save creates a schedule.
     */
    @FXML
    public void onBtnAddScheduleClick(ActionEvent event) {
        tvSchedules.getSelectionModel().clearSelection();
    }

    /**
     * Saves the schedule form. The repeat interval is always rebuilt from the form, since a
     * schedule cannot point to another named schedule, and dates become Timestamps as in the job
     * save. An existing schedule receives set_attribute calls for its changed fields; otherwise
     * create_schedule runs.
     */
    @FXML
    public void onBtnSaveScheduleClick(ActionEvent event) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle(ResourceBundleHolder.tr("Scheduler.schedules"));
        confirmAlert.setHeaderText(null);
        confirmAlert.setContentText(ResourceBundleHolder.tr("SaveItemConfirm"));
        confirmAlert.initModality(Modality.APPLICATION_MODAL);
        confirmAlert.initOwner(getScene().getWindow());
        Optional<ButtonType> buttonType = confirmAlert.showAndWait();
        if (buttonType.isEmpty()) {
            return;
        }
        if (buttonType.get() != ButtonType.OK) {
            return;
        }
        RepeatInterval ri = new RepeatInterval();
        ri.setFreq(cbScheduleFrequency.getValue());
        ri.setInterval(spScheduleInterval.getValue());
        ri.setByMonth(tfScheduleByMonth.getText());
        ri.setByWeek(tfScheduleByWeek.getText());
        ri.setByYearDay(tfScheduleByYearDay.getText());
        ri.setByMonthDay(tfScheduleByMonthDay.getText());
        ri.setByDay(tfScheduleByWeekDay.getText());
        ri.setByHour(tfScheduleByHour.getText());
        ri.setByMinute(tfScheduleByMinute.getText());
        ri.setBySecond(tfScheduleBySecond.getText());
        ri.setByDate(tfScheduleByDate.getText());
        String repeatInterval = ri.getRepeatInterval();

        Timestamp startDate = null;
        if (dpScheduleStartDate.getValue() != null) {
            long epochMilli = dpScheduleStartDate.getValue()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            startDate = new Timestamp(epochMilli);
            startDate.setNanos(dpScheduleStartDate.getValue().getNano());
        }
        Timestamp endDate = null;
        if (dpScheduleEndDate.getValue() != null) {
            long epochMilli = dpScheduleEndDate.getValue()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            endDate = new Timestamp(epochMilli);
            endDate.setNanos(dpScheduleEndDate.getValue().getNano());
        }

        TreeItem<Scheduler.Schedule> selectedSchedule = tvSchedules.getSelectionModel().getSelectedItem();

        List<Object> params = new ArrayList<>();
        String owner = tfScheduleOwner.getText();
        String scheduleName = tfScheduleName.getText();
        String fullName = owner + "." + scheduleName;
        SqlWrapper sqlWrapper;
        if (selectedSchedule != null && null != selectedSchedule.getValue() && selectedSchedule.getValue().getScheduleName() != null) {
            Scheduler.Schedule schedule = selectedSchedule.getValue();
            List<String> procedures = new ArrayList<>();
            // Each changed field adds one set_attribute line and two values, the full name then
            // the new value; the repeat interval comparison upper-cases the stored text as in the
            // job save.
            if (!Objects.equals(schedule.getScheduleType(), cbScheduleType.getValue())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'schedule_type', ?);");
                params.add(fullName);
                params.add(cbScheduleType.getValue());
            }

            if (!Objects.equals(schedule.getStartDate(), startDate)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'start_date', ?);");
                params.add(fullName);
                params.add(startDate);
            }
            if (!Objects.equals(
                    Optional.ofNullable(schedule.getRepeatInterval()).orElse("").toUpperCase(Locale.ROOT),
                    repeatInterval)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'repeat_interval', ?);");
                params.add(fullName);
                params.add(repeatInterval);
            }
            if (!Objects.equals(schedule.getEndDate(), endDate)) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'end_date', ?);");
                params.add(fullName);
                params.add(endDate);
            }
            if (!Objects.equals(schedule.getComments(), taScheduleComments.getText())) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'comments', ?);");
                params.add(fullName);
                params.add(taScheduleComments.getText());
            }
            if (procedures.isEmpty()) {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(
                                MessageEvent.INFO,
                                ResourceBundleHolder.tr("NoAttributesToUpdate")
                        )
                ));
                return;
            }
            String sql = """
                    begin
                    %s
                    end;""".formatted(String.join("\n", procedures));
            sqlWrapper = new SqlWrapper(sql, params);
        } else {
            // create_schedule takes no schedule type, so five values fill the five placeholders.
            String sql = """
                    begin
                        dbms_scheduler.create_schedule(
                            ?, ?, ?, ?, ?
                        );
                    end;""";
            params.add(fullName);
            params.add(startDate);
            params.add(repeatInterval);
            params.add(endDate);
            params.add(taScheduleComments.getText());
            sqlWrapper = new SqlWrapper(sql, params);
        }

        // Background run, reload, reselection and messages follow the same pattern as the job and
        // program saves.
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            getScheduler(() -> tvSchedules.getRoot().getChildren().stream()
                    .flatMap(item -> item.getChildren().stream())
                    .filter(item -> {
                        Scheduler.Schedule value = item.getValue();
                        return value.getOwner().equals(owner) && value.getScheduleName().equals(scheduleName);
                    })
                    .findFirst().ifPresent(item -> {
                        tvSchedules.getSelectionModel().select(item);
                    })
            );
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (null != throwable) {
                log.error("Failed to save schedule", throwable);
                String error = throwable.getCause() != null ?
                        throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.ERROR, error)
                ));
            } else {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.INFO,
                                ResourceBundleHolder.tr("ScheduleSaveSuccessfully"))
                ));
            }
        });

    }

    /**
     * Clearing the selection resets the window form; with nothing selected, the save handler
     * creates a window.
     */
    @FXML
    public void onBtnAddWindowClick(ActionEvent event) {
        lvWindows.getSelectionModel().clearSelection();
    }

    /**
     * Saves a window. A plan and a non-blank duration are checked before the confirmation, which
     * also guarantees cbWindowPlan has a value in both branches below. A chosen schedule replaces
     * the inline timing. New windows use one of two create_window shapes; a selected window
     * receives set_attribute calls for its changed fields.
     */
    @FXML
    public void onBtnSaveWindowClick(ActionEvent event) {
        if (cbWindowPlan.getValue() == null) {
            Platform.runLater(() -> fireEvent(
                    new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("WindowPlanRequired"))
            ));
            return;
        }
        if (tfWindowDuration.getText().isBlank()) {
            Platform.runLater(() -> fireEvent(
                    new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("WindowDurationRequired"))
            ));
            return;
        }
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle(ResourceBundleHolder.tr("Scheduler.windows"));
        confirmAlert.setHeaderText(null);
        confirmAlert.setContentText(ResourceBundleHolder.tr("SaveItemConfirm"));
        confirmAlert.initModality(Modality.APPLICATION_MODAL);
        confirmAlert.initOwner(getScene().getWindow());
        Optional<ButtonType> buttonType = confirmAlert.showAndWait();
        if (buttonType.isEmpty()) {
            return;
        }
        if (buttonType.get() != ButtonType.OK) {
            return;
        }
        Scheduler.Window selectedWindow = lvWindows.getSelectionModel().getSelectedItem();
        String scheduleName = null;
        String repeatInterval = null;
        if (cbWindowSchedule.getValue() != null) {
            scheduleName = cbWindowSchedule.getValue().getScheduleName();
        } else {
            RepeatInterval ri = new RepeatInterval();
            ri.setFreq(cbWindowFrequency.getValue());
            ri.setInterval(spWindowInterval.getValue());
            ri.setByMonth(tfWindowByMonth.getText());
            ri.setByWeek(tfWindowByWeek.getText());
            ri.setByYearDay(tfWindowByYearDay.getText());
            ri.setByMonthDay(tfWindowByMonthDay.getText());
            ri.setByDay(tfWindowByWeekDay.getText());
            ri.setByHour(tfWindowByHour.getText());
            ri.setByMinute(tfWindowByMinute.getText());
            ri.setBySecond(tfWindowBySecond.getText());
            ri.setByDate(tfWindowByDate.getText());
            repeatInterval = ri.getRepeatInterval();
        }

        Timestamp startTs = null;
        if (dpWindowStartDate.getValue() != null) {
            long ms = dpWindowStartDate.getValue()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            startTs = new Timestamp(ms);
            startTs.setNanos(dpWindowStartDate.getValue().getNano());
        }

        Timestamp endTs = null;
        if (dpWindowEndDate.getValue() != null) {
            long ms = dpWindowEndDate.getValue()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            endTs = new Timestamp(ms);
            endTs.setNanos(dpWindowEndDate.getValue().getNano());
        }

        List<Object> params = new ArrayList<>();
        String windowName = tfWindowName.getText();
        // The window is addressed as SYS plus the name from the form, for both create and update.
        String fullName = "SYS."+ windowName;

        String sql;
        // The window list has no folders, so any selection means an update.
        if (selectedWindow == null) {
            if (scheduleName != null){
                sql = """
                        begin
                            dbms_scheduler.create_window(
                                ?, ?, ?, ?, ?, ?
                            );
                        end;""";
                // Six values for six placeholders: full name, plan, schedule, duration, the
                // literal LOW, and comments.
                params.add(fullName);
                params.add(cbWindowPlan.getValue().getPlanName());
                params.add(scheduleName);
                params.add(tfWindowDuration.getText());
                params.add("LOW");
                params.add(taWindowComments.getText());
            }else {
                sql = """
                            begin
                                dbms_scheduler.create_window(
                                    ?, ?, ?, ?, ?, ?, ?, ?
                                );
                            end;""";
                // Eight values for eight placeholders: full name, plan, start, repeat interval,
                // end, duration, LOW and comments.
                params.add(fullName);
                params.add(cbWindowPlan.getValue().getPlanName());
                params.add(startTs);
                params.add(repeatInterval);
                params.add(endTs);
                params.add(tfWindowDuration.getText());
                params.add("LOW");
                params.add(taWindowComments.getText());
            }

        } else {
            List<String> procedures = new ArrayList<>();
            // The plan value cannot be null here, because the method returns at its start when no
            // plan is chosen.
            if (!Objects.equals(
                    selectedWindow.getResourcePlan(),
                    cbWindowPlan.getValue().getPlanName()
            )) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'plan_name', ?);");
                params.add(fullName);
                params.add(cbWindowPlan.getValue().getPlanName());
            }
            if (!Objects.equals(selectedWindow.getScheduleName(), scheduleName)
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'schedule_name', ?);");
                params.add(fullName);
                params.add(scheduleName);
            }
            if (!Objects.equals(
                    selectedWindow.getStartDate(),
                    startTs
            )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'start_date', ?);");
                params.add(fullName);
                params.add(startTs);
            }
            if (!Objects.equals(
                    Optional.ofNullable(selectedWindow.getRepeatInterval()).orElse("").toUpperCase(Locale.ROOT),
                    repeatInterval
            )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'repeat_interval', ?);");
                params.add(fullName);
                params.add(repeatInterval);
            }
            if (!Objects.equals(
                    selectedWindow.getEndDate(),
                    endTs
            )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'end_date', ?);");
                params.add(fullName);
                params.add(endTs);
            }
            if (!Objects.equals(
                    selectedWindow.getDuration(),
                    tfWindowDuration.getText()
            )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'duration', ?);");
                params.add(fullName);
                params.add(tfWindowDuration.getText());
            }
            if (!Objects.equals(
                    selectedWindow.getComments(),
                    taWindowComments.getText()
            )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'comments', ?);");
                params.add(fullName);
                params.add(taWindowComments.getText());
            }
            if (procedures.isEmpty()) {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(
                                MessageEvent.INFO,
                                ResourceBundleHolder.tr("NoAttributesToUpdate")
                        )
                ));
                return;
            }
            sql = """
                begin
                %s
                end;""".formatted(String.join("\n", procedures));
        }
        SqlWrapper sqlWrapper = new SqlWrapper(sql, params);

        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            // The saved window is found in the reloaded windowList by name alone and selected,
            // which refills the form.
            getScheduler(() -> windowList.stream()
                    .filter(w -> w.getWindowName().equals(windowName))
                    .findFirst().ifPresent(w -> {
                        lvWindows.getSelectionModel().select(w);
                    })
            );
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (null != throwable) {
                log.error("Failed to save window", throwable);
                String error = throwable.getCause() != null ?
                        throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.ERROR, error)
                ));
            } else {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.INFO,
                                ResourceBundleHolder.tr("WindowSaveSuccessfully"))
                ));
            }
        });

    }

    /**
     * Clearing the group selection resets its fields and, through the listener, leaves every
     * member unticked.
     */
    @FXML
    public void onBtnAddWindowGroupClick(ActionEvent event) {
        lvWindowGroups.getSelectionModel().clearSelection();
    }

    /**
     * Saves a window group from the ticked windows, requiring at least one. A new group is created
     * with create_group or create_window_group, depending on which name procedureList holds; an
     * existing group receives a comments update and member remove and add calls worked out as set
     * differences.
     */
    @FXML
    public void onBtnSaveWindowGroupClick(ActionEvent event) {

        // Rows the list has not shown since the last group change have no property yet, so their
        // state comes from the current group's members.
        List<Scheduler.Window> windows = windowList.stream()
                .filter(w -> {
                    BooleanProperty member = memberships.get(w.getWindowName());
                    return member != null ? member.get() : currentWindowGroup != null
                            && currentWindowGroup.getMembers().contains(w.getWindowName());
                })
                .toList();

        // An empty member set is rejected before the confirmation dialog.
        if (windows.isEmpty()) {
            Platform.runLater(() -> fireEvent(
                    new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("WindowGroupMembersRequired"))
            ));
            return;
        }
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle(ResourceBundleHolder.tr("Scheduler.windowGroups"));
        confirmAlert.setHeaderText(null);
        confirmAlert.setContentText(ResourceBundleHolder.tr("SaveItemConfirm"));
        confirmAlert.initModality(Modality.APPLICATION_MODAL);
        confirmAlert.initOwner(getScene().getWindow());
        Optional<ButtonType> buttonType = confirmAlert.showAndWait();
        if (buttonType.isEmpty()) {
            return;
        }
        if (buttonType.get() != ButtonType.OK) {
            return;
        }

        Scheduler.WindowGroup selectedWindowGroup = lvWindowGroups.getSelectionModel().getSelectedItem();

        List<Object> params = new ArrayList<>();
        String groupName = tfWindowGroupName.getText();
        String groupFullName = "SYS." + groupName;

        String sql;
        if (selectedWindowGroup == null) {
            // create_group takes one extra value, the literal WINDOW, so this branch binds four
            // values against three in the create_window_group branch.
            if (procedureList.contains("CREATE_GROUP")) {
                sql = """
                        begin
                            dbms_scheduler.create_group(
                                ?, ?, ?, ?
                            );
                        end;""";
                params.add(groupFullName);
                params.add("WINDOW");
                // Members are sent as one comma-separated string of window names, for example
                // W1,W2.
                params.add(
                        windows.stream()
                                .map(Scheduler.Window::getWindowName)
                                .collect(Collectors.joining(","))
                );
                params.add(taWindowGroupComments.getText());
            } else {
                sql = """
                        begin
                            dbms_scheduler.create_window_group(
                                ?, ?, ?
                            );
                        end;""";
                params.add(groupFullName);
                params.add(
                        windows.stream()
                                .map(Scheduler.Window::getWindowName)
                                .collect(Collectors.joining(","))
                );
                params.add(taWindowGroupComments.getText());
            }
        } else {
            // Only comments and membership are compared on update; each produces at most one call.
            List<String> procedures = new ArrayList<>();
            if (!Objects.equals(
                    selectedWindowGroup.getComments(),
                    taWindowGroupComments.getText()
            )
            ) {
                procedures.add("    dbms_scheduler.set_attribute(?, 'comments', ?);");
                params.add(groupFullName);
                params.add(taWindowGroupComments.getText());
            }
            String addMemberProc;
            // The member procedures are picked by the same procedureList test as creation.
            if (procedureList.contains("ADD_GROUP_MEMBER")) {
                addMemberProc = "add_group_member";
            } else {
                addMemberProc = "add_window_group_members";
            }
            String removeMemberProc;
            if (procedureList.contains("REMOVE_GROUP_MEMBER")) {
                removeMemberProc = "remove_group_member";
            } else {
                removeMemberProc = "remove_window_group_members";
            }
            // Removed members are those in the group but not ticked; added ones are ticked but not
            // in the group. With members W1,W2 and ticks W2,W3, W1 is removed and W3 added, giving
            // two calls with comma-joined names, removal first.
            List<String> memberRemoved = selectedWindowGroup.getMembers().stream()
                    .filter(member -> windows.stream().noneMatch(window -> window.getWindowName().equals(member)))
                    .collect(Collectors.toList());
            if (!memberRemoved.isEmpty()) {
                procedures.add("    dbms_scheduler.%s(?, ?);".formatted(removeMemberProc));
                params.add(groupFullName);
                params.add(String.join(",", memberRemoved));
            }
            List<String> memberAdded = windows.stream()
                    .map(Scheduler.Window::getWindowName)
                    .filter(member -> !selectedWindowGroup.getMembers().contains(member))
                    .toList();
            if (!memberAdded.isEmpty()) {
                procedures.add("    dbms_scheduler.%s(?, ?);".formatted(addMemberProc));
                params.add(groupFullName);
                params.add(String.join(",", memberAdded));
            }
            if (procedures.isEmpty()) {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(
                                MessageEvent.INFO,
                                ResourceBundleHolder.tr("NoAttributesToUpdate")
                        )
                ));
                return;
            }
            sql = """
                    begin
                    %s
                    end;""".formatted(String.join("\n", procedures));
        }
        SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            // Reselecting the saved group refires its listener, which clears the ticks and
            // re-seeds them from the reloaded members.
            getScheduler(() -> windowGroupList.stream()
                    .filter(wg -> wg.getWindowGroupName().equals(groupName))
                    .findFirst().ifPresent(wg -> {
                        lvWindowGroups.getSelectionModel().select(wg);
                    })
            );
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (null != throwable) {
                log.error("Failed to save window group", throwable);
                String error = throwable.getCause() != null ?
                        throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.ERROR, error)
                ));
            } else {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.INFO,
                                ResourceBundleHolder.tr("WindowGroupSaveSuccessfully"))
                ));
            }
        });

    }

    /**
     * Searches the page currently shown; while a search is running this click cancels it instead.
     */
    @FXML
    public void onBtnSearchClick(ActionEvent event) {
        searchJobLog(pageJobLogs.getCurrentPageIndex() + 1);
    }

    /**
     * Clearing the selection sets currentChain to null through the listener, so the next save
     * creates a chain and steps cannot be added until it is saved.
     */
    @FXML
    public void onBtnAddChainClick(ActionEvent e) {
        tvChains.getSelectionModel().clearSelection();
        cbChainEnabled.setSelected(true);
    }

    /**
     * Saves a chain. A new chain is created with named parameters and, if enabled is ticked,
     * enabled in the same block; an existing chain receives comments and enable or disable calls
     * only for values that changed.
     */
    @FXML
    public void onBtnSaveChainClick(ActionEvent e) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(ResourceBundleHolder.tr("Scheduler.chains"));
        confirm.setHeaderText(null);
        confirm.setContentText(ResourceBundleHolder.tr("SaveItemConfirm"));
        confirm.initModality(Modality.APPLICATION_MODAL);
        confirm.initOwner(getScene().getWindow());

        Optional<ButtonType> opt = confirm.showAndWait();
        if (opt.isEmpty() || opt.get() != ButtonType.OK) return;

        TreeItem<Scheduler.Chain> treeItem = tvChains.getSelectionModel().getSelectedItem();
        // Name and owner are trimmed, so surrounding spaces never reach the full name.
        String chainName = tfChainName.getText().trim();
        boolean   enabled     = cbChainEnabled.isSelected();
        String    comments    = taChainComments.getText();
        String owner       = tfChainOwner.getText().trim();
        String fullName = owner + "." + chainName;

        List<Object> params = new ArrayList<>();
        String sql;

        if (treeItem == null || treeItem.getValue() == null ||
                treeItem.getValue().getChainName() == null) {
            sql = """
                    begin
                        dbms_scheduler.create_chain(
                            chain_name => ?,
                            comments => ?
                        );
                    end;
                    """;
            params.add(fullName);
            params.add(comments);
            // The extra value feeds the enable call's placeholder in the replacement block;
            // without it the block binds only name and comments.
            if (enabled) {
                params.add(fullName);
                sql = """
                    begin
                        dbms_scheduler.create_chain(
                            chain_name => ?,
                            comments => ?
                        );
                        dbms_scheduler.enable(?);
                    end;
                    """;
            }
        } else {
            Scheduler.Chain ch      = treeItem.getValue();
            List<String>             set     = new ArrayList<>();

            if (!Objects.equals(ch.getComments(), comments)) {
                set.add("    dbms_scheduler.set_attribute(?, 'comments', ?);");
                params.add(fullName);
                params.add(comments);
            }

            // Enable and disable each take one placeholder, so only the full name is added for
            // this change.
            if (ch.isEnabled() != enabled) {
                if (enabled) {
                    set.add("    dbms_scheduler.enable(?);");
                } else {
                    set.add("    dbms_scheduler.disable(?, force => true);");
                }
                params.add(fullName);
            }

            if (set.isEmpty()) {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(
                                MessageEvent.INFO,
                                ResourceBundleHolder.tr("NoAttributesToUpdate")
                        )
                ));
                return;
            }
            sql = """
                    begin
                    %s
                    end;""".formatted(String.join("\n", set));
        }

        SqlWrapper wrapper = new SqlWrapper(sql, params);
        busyProperty.set(true);

        CompletableFuture.runAsync(() -> {
            Result res = DesktopApp.client.execute(sessionId, wrapper);
            if (res.getCode() != 200) throw new ValidationException(res.getMsg());
            // The saved chain is found in chainList ignoring case, then its tree item is located
            // by equals on the chain object and selected, which refreshes the form and steps.
            getScheduler(() -> {
                chainList.stream()
                        .filter(ch -> ch.getOwner().equalsIgnoreCase(owner) &&
                                ch.getChainName().equalsIgnoreCase(chainName))
                        .findFirst()
                        .ifPresent(target -> {
                            tvChains.getRoot().getChildren().stream()
                                    .flatMap(ownerItem -> ownerItem.getChildren().stream())
                                    .filter(item -> item.getValue().equals(target))
                                    .findFirst().ifPresent(item -> tvChains.getSelectionModel().select(item));
                        });
            });
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (ex != null) {
                log.error("Failed to save chain", ex);
                String error = ex.getCause() != null
                        ? ex.getCause().getMessage()
                        : ex.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
            } else {
                Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.INFO,
                                ResourceBundleHolder.tr("ChainSaveSuccessfully"))
                ));
            }
        });
    }

    /**
     * Adds a step to the current chain with define_chain_step and named parameters. The chain must
     * already exist, and the step name must be non-empty after trimming. The program is optional;
     * without one the call omits program_name.
     */
    @FXML
    public void onBtnAddChainStepClick(ActionEvent e) {
        // Without a saved, selected chain there is nothing to attach the step to, so only an info
        // message is shown.
        if (currentChain == null) {
            fireEvent(
                    new MessageEvent(
                            MessageEvent.INFO,
                            ResourceBundleHolder.tr("ChainMustBeSavedFirst")
                    )
            );
            return;
        }
        String stepName = tfChainStepName.getText().trim();
        if (stepName.isEmpty()) return;

        // Both chain and program are addressed as OWNER.NAME.
        String fullChain = currentChain .getOwner() + "." + currentChain .getChainName();
        Scheduler.Program program = cbChainStepProgram.getValue();
        String            fullProg= program != null
                ? program .getOwner() + "." + program.getProgramName()
                : "NULL";

        String sql;
        List<Object> params;
        if (program != null) {
            sql = """
                    begin
                        dbms_scheduler.define_chain_step(
                            chain_name => ?,
                            step_name => ?,
                            program_name => ?
                        );
                    end;
                    """;
            params = List.of(fullChain, stepName, fullProg);
        } else {
            sql = """
                    begin
                        dbms_scheduler.define_chain_step(
                            chain_name => ?,
                            step_name => ?
                        );
                    end;
                    """;
            params = List.of(fullChain, stepName);
        }

        SqlWrapper wrapper = new SqlWrapper(sql, params);
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result res = DesktopApp.client.execute(sessionId, wrapper);
            if (res.getCode() != 200) throw new ValidationException(res.getMsg());
            // The reload reselects the current chain (see getScheduler), which refills the step
            // table including the new step.
            getScheduler(null);
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (ex != null) {
                log.error("Failed to add chain step", ex);
                String error = ex.getCause() != null
                        ? ex .getCause().getMessage()
                        : ex.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
            } else {
                // Step inputs are cleared only on success, so a failed add keeps what was typed
                // for another attempt.
                Platform.runLater(() -> {
                    tfChainStepName.clear();
                    cbChainStepProgram.getSelectionModel().clearSelection();
                    fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("ChainStepAddedSuccessfully")));
                });
            }
        });
    }

    /**
     * Captures the class's simple name and the session schema only; no form content or selection
     * is stored.
     */
    @Override
    public Recoverable.State getState() {
        OraSchedulerState oraSchedulerState = new OraSchedulerState();
        oraSchedulerState.setTypeName(this.getClass().getSimpleName());
        oraSchedulerState.setSessionSchemaName(sessionSchemaName);
        return oraSchedulerState;
    }

    @Override
    public void setState(State state) {

    }

    /**
     * Context menu shared by all object views. The view's handler sets item before showing it; the
     * drop action switches on item's type to pick the drop procedure and name form. As a static
     * nested class it reaches the pane's private fields through the parent reference.
     */
    private static class SchedulerMenu extends ContextMenu {

        /**
         * Object the menu was opened for, one of the six scheduler types; Lombok generates
         * setItem.
         */
        @Setter
        private Object item;

        public SchedulerMenu(OraScheduler parent) {

            // Auto-hide closes the menu when the user clicks elsewhere.
            setAutoHide(true);
            MenuItem refreshMenuItem = new MenuItem(ResourceBundleHolder.tr("Menu.refresh"));
            // Refresh reloads every object, not just the clicked one, and passes no selector, so
            // the rebuilt trees keep no selection except the current chain.
            refreshMenuItem.setOnAction(event -> {
                parent.busyProperty.set(true);
                CompletableFuture.runAsync(() -> {
                    parent.getScheduler(null);
                }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                    Platform.runLater(() -> parent.busyProperty.set(false));
                    if (throwable != null) {
                        log.error("Failed to refresh", throwable);
                        String error = throwable.getCause() != null ?
                                throwable.getCause().getMessage() : throwable.getMessage();
                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                    }
                });
            });

            MenuItem dropMenuItem = new MenuItem(ResourceBundleHolder.tr("Menu.dropItem"));
            // Confirms, then drops the menu's item; the dialog uses the jobs title for every
            // object type.
            dropMenuItem.setOnAction(event -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(ResourceBundleHolder.tr("Scheduler.jobs"));
                alert.setHeaderText(null);
                alert.setContentText(ResourceBundleHolder.tr("DropItemConfirm"));
                alert.initOwner(parent.getScene().getWindow());
                // WINDOW_MODAL blocks only the owner window, unlike the application-modal save
                // dialogs.
                alert.initModality(Modality.WINDOW_MODAL);
                Optional<ButtonType> optional = alert.showAndWait();
                if (optional.isEmpty() || optional.get() != ButtonType.OK) {
                    return;
                }
                // Pattern switch on the item's runtime type. Each case sets busy, runs a
                // one-statement drop block with the literal true as second argument, reloads on
                // success, and reports a failure through the cause's message.
                switch (item) {
                    case Scheduler.Job job -> {
                        parent.busyProperty.set(true);
                        CompletableFuture.runAsync(() -> {
                            String sql = """
                                    begin
                                        dbms_scheduler.drop_job(
                                            ?, true
                                        );
                                    end;
                                    """;
                            // Windows and groups are dropped by bare name; jobs, programs,
                            // schedules and chains are dropped by OWNER.NAME.
                            List<Object> params = List.of(job.getOwner() + "." + job.getJobName());
                            SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
                            Result result = DesktopApp.client.execute(parent.sessionId, sqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            parent.getScheduler(null);
                        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                            Platform.runLater(() -> parent.busyProperty.set(false));
                            if (throwable != null) {
                                log.error("Failed to drop job", throwable);
                                String error = throwable.getCause() != null ?
                                        throwable.getCause().getMessage() : throwable.getMessage();
                                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                            }
                        });

                    }
                    case Scheduler.Program program -> {
                        parent.busyProperty.set(true);
                        CompletableFuture.runAsync(() -> {
                            String sql = """
                                    begin
                                        dbms_scheduler.drop_program(
                                            ?, true
                                        );
                                    end;
                                    """;
                            List<Object> params = List.of(program.getOwner() + "." + program.getProgramName());
                            SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
                            Result result = DesktopApp.client.execute(parent.sessionId, sqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            parent.getScheduler(null);
                        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                            Platform.runLater(() -> parent.busyProperty.set(false));
                            if (throwable != null) {
                                log.error("Failed to drop program", throwable);
                                String error = throwable.getCause() != null ?
                                        throwable.getCause().getMessage() : throwable.getMessage();
                                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                            }
                        });
                    }
                    case Scheduler.Schedule schedule -> {
                        parent.busyProperty.set(true);
                        CompletableFuture.runAsync(() -> {
                            String sql = """
                                    begin
                                        dbms_scheduler.drop_schedule(
                                            ?, true
                                        );
                                    end;
                                    """;
                            List<Object> params = List.of(schedule.getOwner() + "." + schedule.getScheduleName());
                            SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
                            Result result = DesktopApp.client.execute(parent.sessionId, sqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            parent.getScheduler(null);
                        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                            Platform.runLater(() -> parent.busyProperty.set(false));
                            if (throwable != null) {
                                log.error("Failed to drop schedule", throwable);
                                String error = throwable.getCause() != null ?
                                        throwable.getCause().getMessage() : throwable.getMessage();
                                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                            }
                        });
                    }
                    case Scheduler.Window window -> {
                        parent.busyProperty.set(true);
                        CompletableFuture.runAsync(() -> {
                            String sql = """
                                    begin
                                        dbms_scheduler.drop_window(
                                            ?, true
                                        );
                                    end;
                                    """;
                            List<Object> params = List.of(window.getWindowName());
                            SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
                            Result result = DesktopApp.client.execute(parent.sessionId, sqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            parent.getScheduler(null);
                        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                            Platform.runLater(() -> parent.busyProperty.set(false));
                            if (throwable != null) {
                                log.error("Failed to drop window", throwable);
                                String error = throwable.getCause() != null ?
                                        throwable.getCause().getMessage() : throwable.getMessage();
                                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                            }
                        });
                    }
                    case Scheduler.WindowGroup windowGroup -> {
                        // The procedure is chosen on the FX thread before the task starts, from
                        // the names found by the last load.
                        String procedure = parent.procedureList.contains("DROP_GROUP") ?
                                "drop_group" : "drop_window_group";
                        parent.busyProperty.set(true);
                        CompletableFuture.runAsync(() -> {
                            String sql = """
                                    begin
                                        dbms_scheduler.%s(
                                            ?, true
                                        );
                                    end;
                                    """.formatted(procedure);
                            List<Object> params = List.of(windowGroup.getWindowGroupName());
                            SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
                            Result result = DesktopApp.client.execute(parent.sessionId, sqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            parent.getScheduler(null);
                        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                            Platform.runLater(() -> parent.busyProperty.set(false));
                            if (throwable != null) {
                                log.error("Failed to drop window group", throwable);
                                String error = throwable.getCause() != null ?
                                        throwable.getCause().getMessage() : throwable.getMessage();
                                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                            }
                        });
                    }
                    case Scheduler.Chain chain -> {
                        parent.busyProperty.set(true);
                        // The full chain name is built on the FX thread before the task starts.
                        String chainName = chain.getOwner() + "." + chain.getChainName();
                        CompletableFuture.runAsync(() -> {
                            String sql = """
                                    begin
                                        dbms_scheduler.drop_chain(
                                            ?, true
                                        );
                                    end;
                                    """;
                            List<Object> params = List.of(chainName);
                            SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
                            Result result = DesktopApp.client.execute(parent.sessionId, sqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            parent.getScheduler(null);
                        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, throwable) -> {
                            Platform.runLater(() -> parent.busyProperty.set(false));
                            if (throwable != null) {
                                log.error("Failed to drop chain", throwable);
                                String error = throwable.getCause() != null ?
                                        throwable.getCause().getMessage() : throwable.getMessage();
                                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error)));
                            }
                        });
                    }
                    // Any other item type throws IllegalStateException on the FX thread when the
                    // drop item is chosen.
                    default -> throw new IllegalStateException("Unexpected value: " + event.getSource());
                }
            });

            // Refresh is listed first, then drop.
            getItems().addAll(refreshMenuItem, dropMenuItem);
        }
    }


}
