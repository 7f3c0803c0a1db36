/*
 * Builds the JavaFX chat panel in which a user talks to a language-model agent about the current
 * database. initProvider must run once after construction: it picks the provider, creates the
 * Agent and tool registry, opens saved sessions, registers the runSQL tool and loads models in the
 * background. onSendClick passes input to agent.chat, and replies come back through
 * Platform.runLater to appendAssistantMessage, which updates the chat, the activity list and the
 * saved session. Tool threads that need approval or answers block on latches until prompt cards
 * are clicked or cancelled. External MCP clients are rebuilt under a generation counter, so older
 * background connects discard their clients.
 */
package com.evdero.sqlife.component;

import com.evdero.ai.api.ChatProvider;
import com.evdero.ai.api.Message;
import com.evdero.ai.api.ModelInfo;
import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.api.ToolCall;
import com.evdero.ai.provider.deepseek.DeepSeekProvider;
import com.evdero.ai.provider.grok.GrokProvider;
import com.evdero.ai.provider.moonshot.MoonshotProvider;
import com.evdero.ai.provider.ollama.OllamaProvider;
import com.evdero.ai.provider.openai.OpenAiProvider;
import com.evdero.ai.provider.opencode.OpenCodeProvider;
import com.evdero.ai.provider.xiaomi.XiaomiProvider;
import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.Script;
import com.evdero.common.response.Result;
import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.KnowledgeManager;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.ai.Agent;
import com.evdero.sqlife.ai.AgentToolRegistry;
import com.evdero.sqlife.ai.ChatTool;
import com.evdero.sqlife.ai.ContextCompactor;
import com.evdero.sqlife.ai.ExternalMcpServerConfig;
import com.evdero.sqlife.ai.LlmPreferences;
import com.evdero.sqlife.ai.McpClient;
import com.evdero.sqlife.ai.SessionCatalog;
import com.evdero.sqlife.ai.SessionDAG;
import com.evdero.sqlife.ai.SkillManager;
import com.evdero.sqlife.ai.SqlAuditDialog;
import com.evdero.sqlife.ai.SqlExecutionSafetyPolicy;
import com.evdero.sqlife.ai.SummaryResult;
import com.evdero.sqlife.ai.WorkbenchEditorTools;
import com.evdero.sqlife.control.AutoGrowTextArea;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.CodeFormatter;
import com.evdero.sqlife.utils.EditorText;
import com.evdero.sqlife.utils.Rust;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.kordamp.ikonli.javafx.FontIcon;

@Slf4j
public class AssistantView extends AnchorPane {
    /**
     * Text files above 512,000 bytes are refused when attached and skipped again when the prompt
     * is built; formatBytes shows this limit as "512 KB".
     */
    private static final long MAX_TEXT_ATTACHMENT_BYTES = 512_000L;
    /**
     * Image attachments may be up to 5,000,000 bytes, shown as "5 MB"; images are sent as Base64
     * attachments rather than inlined into the prompt text.
     */
    private static final long MAX_IMAGE_ATTACHMENT_BYTES = 5_000_000L;
    /**
     * Below this width in pixels, updateResponsiveLayout sets the compact pseudo-class on
     * assistantContent.
     */
    private static final double COMPACT_WIDTH = 480;
    /**
     * A tool-call message with this many calls or more renders as one collapsed TitledPane; with 3
     * calls, each row is shown directly.
     */
    private static final int TOOL_GROUP_THRESHOLD = 4;
    private static final PseudoClass COMPACT = PseudoClass.getPseudoClass("compact");
    private static final PseudoClass STANDARD = PseudoClass.getPseudoClass("standard");
    private static final PseudoClass EXPANDED = PseudoClass.getPseudoClass("expanded");
    /**
     * Marker at the start of a SYSTEM message's content that turns it into an in-chat approval
     * card; the rest of the content is the prompt id used as the key in pendingToolApprovals.
     */
    private static final String APPROVAL_PROMPT_PREFIX = "__approval_prompt__:";
    /**
     * Marker for SYSTEM messages that carry a user form, laid out as the prefix, the prompt id, a
     * colon, then the form JSON.
     */
    private static final String USER_FORM_PREFIX = "__user_form__:";
    /**
     * Shared Jackson mapper used to detect form and tool-result JSON and to write form payloads
     * and answers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @FXML
    private ListView<Message> lvChat;
    @FXML
    private ListView<SessionCatalog.Entry> lvSessions;
    @FXML
    private ListView<String> lvActivity;
    @FXML
    private VBox lvMcpServers;
    @FXML
    private AutoGrowTextArea tfInput;
    @FXML
    private SearchableComboBox<ModelChoice> cbModel;
    @FXML
    private ProgressBar pbContext;
    @FXML
    private Label lblContextPercent;
    @FXML
    private Button btnSend;
    @FXML
    private Button btnAttach;
    @FXML
    private Button btnSession;
    @FXML
    private Button btnUndo;
    @FXML
    private HBox assistantContent;
    @FXML
    private VBox sideRail;
    @FXML
    private VBox composerCard;
    @FXML
    private FlowPane attachmentChips;
    @FXML
    private FontIcon btnSessionIcon;
    @FXML
    private Tooltip btnSessionTooltip;

    /**
     * True while the model list is loading; initProvider binds the input, model box, send and
     * attach buttons to it, and drag-and-drop checks it before accepting files.
     */
    private final BooleanProperty busyProperty = new SimpleBooleanProperty(false);

    /**
     * Node under the user preferences root that holds API keys and the last chosen model, kept
     * apart from DesktopApp.prefs.
     */
    private static final String PREFS_NODE = "com/evdero/sqlife";

    /**
     * Held weakly; the callers shown check get() for null, except initProvider, which asserts it.
     */
    private final WeakReference<Database> databaseRef;
    /**
     * Provider the agent talks to; onSendClick replaces it with the one belonging to the chosen
     * model.
     */
    private ChatProvider provider;
    private String currentProviderName;
    private Agent agent;
    /**
     * Values other than -1 are positions in lvChat's items, which hold only the grouped,
     * non-system messages.
     */
    private int userMessageHistoryIndex = -1; // -1: current input, 0..size-1: index in messages
    private String userMessageDraft = ""; // Stores the in-progress message
    /**
     * Approval prompts waiting for an Allow or Deny click, keyed by random UUID; tool threads add
     * entries and the FX thread removes them, which is why the map is concurrent.
     */
    private final Map<String, ToolApprovalPrompt> pendingToolApprovals = new ConcurrentHashMap<>();
    /**
     * Form prompts waiting for Submit, keyed the same way; the id is also embedded in the form
     * message text so resolveUserInput can find the prompt.
     */
    private final Map<String, UserQuestionPrompt> pendingUserQuestions = new ConcurrentHashMap<>();
    /**
     * Set when the user picks REJECT_ALL in the SQL audit dialog. While it is true, every
     * non-fetchInternet approval is refused without asking, until onSendClick clears it for the
     * next message.
     */
    private final AtomicBoolean rejectAllSqlOperations = new AtomicBoolean();
    /**
     * Tool results that arrived during the current run, keyed by tool call id, used to colour tool
     * cards before the session is read again; cleared whenever the session changes.
     */
    private final Map<String, String> liveToolResults = new ConcurrentHashMap<>();
    /**
     * Files picked for the next message; cleared once onSendClick has read them.
     */
    private final List<File> attachments = new ArrayList<>();
    /**
     * ModelInfo by ModelChoice key, used by updateContextIndicator to find the context window of
     * the selected model.
     */
    private final Map<String, ModelInfo> modelsById = new HashMap<>();
    /**
     * Providers already set up, one for each provider name that has an API key; filled by
     * loadConfiguredModels and reused by onSendClick.
     */
    private final Map<String, ChatProvider> providersByName = new HashMap<>();
    /**
     * Connected external MCP clients; swapped out as a whole under externalMcpLock so that the
     * registry and this list change together.
     */
    private final List<McpClient> externalMcpClients = new CopyOnWriteArrayList<>();
    /**
     * Per-session on or off state for each external MCP namespace; a missing entry falls back to
     * the server config's own enabled flag.
     */
    private final Map<String, Boolean> mcpServerStates = new HashMap<>();
    /**
     * Bumped by each reload and by close; a background connect loop keeps the value it started
     * with and stops registering clients once the counter has moved on.
     */
    private final AtomicLong externalMcpGeneration = new AtomicLong();
    private final Object externalMcpLock = new Object();
    /**
     * Formats activity-list timestamps in the system time zone.
     */
    private static final DateTimeFormatter ACTIVITY_TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    private SessionCatalog sessionCatalog;
    /**
     * Catalog entry whose conversation the agent currently holds; new sessions, switches, renames
     * and deletes replace it.
     */
    private SessionCatalog.Entry activeSessionEntry;
    /**
     * Kept in a field so the same listener instance can be removed from the old scene when this
     * view moves to another scene.
     */
    private final ChangeListener<Number> mainWidthListener = (_, _, _) -> updateResponsiveLayout();

    /**
     * Loads assistant-view.fxml with this object as both root and controller, which runs
     * initialize. A load failure is only logged and leaves the FXML fields null. Agent setup waits
     * for initProvider.
     */
    public AssistantView(Database db) {
        this.databaseRef = new WeakReference<>(db);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("assistant-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException exc) {
            log.error("Load FXML failed", exc);
        }
    }

    /**
     * Must be called once after construction. It chooses the provider named in prefs, builds the
     * tool registry and the Agent, opens saved sessions, registers the runSQL tool and starts
     * loading models. With an unknown provider name it returns early and agent stays null, which
     * most other methods check for.
     */
    public void initProvider() {
        tfInput.disableProperty().bind(busyProperty);
        cbModel.disableProperty().bind(busyProperty);
        btnSend.disableProperty().bind(busyProperty);
        btnAttach.disableProperty().bind(busyProperty);

        // Set up editor font
        try {
            // Any missing or malformed preference, such as a null or non-numeric font size failing
            // parseInt, falls back to the 14-point Monospace font below.
            var epFontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            var epFontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            var epFontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            var editorFont = Font.font(epFontFamily, epFontWeight, epFontSize);
            tfInput.setFont(editorFont);
        } catch (Exception e) {
            var editorFont = Font.font("Monospace", FontWeight.NORMAL, 14);
            tfInput.setFont(editorFont);
        }

        // The assignment inside the switch both records the provider name for later use and
        // selects on it; the default is OpenAI.
        switch (
                currentProviderName = DesktopApp.prefs.getProperty("prefs.llm.provider", "OpenAI")
        ) {
            case "OpenAI" -> provider = new OpenAiProvider();
            case "Ollama" -> provider = new OllamaProvider();
            case "DeepSeek" -> provider = new DeepSeekProvider();
            case "Grok" -> provider = new GrokProvider();
            case "Moonshot" -> provider = new MoonshotProvider();
            case "OpenCode" -> provider = new OpenCodeProvider();
            case "Xiaomi" -> provider = new XiaomiProvider();
            default -> provider = null;
        }

        if (provider == null) {
            log.warn("Unknown LLM provider: '{}', AI assistant is disabled", currentProviderName);
            return;
        }

        // The API key comes from the preferences node and the base URL from app prefs, with an
        // empty string when unset; the model is left empty here and set for each message in
        // onSendClick.
        var node = Preferences.userRoot().node(PREFS_NODE);
        var apiKey = LlmPreferences.getApiKey(node, currentProviderName);
        var baseUrl = DesktopApp.prefs.getProperty("prefs.llm.base-url", "");
        provider.setup(apiKey, baseUrl, "", ChatTool.getConfiguredTemperature());
        var database = databaseRef.get();
        assert database != null : "Database reference lost";

        // Prepares this connection's knowledge folder: legacy folders are migrated, the knowledge
        // committer is configured, and default skills are seeded into the connection's folder
        // before the SkillManager below reads it.
        var knowledgeManager = KnowledgeManager.getInstance();
        SkillManager.migrateLegacyFolders(knowledgeManager.getKbRoot());
        ChatTool.configureKnowledgeCommitter(knowledgeManager);
        var dbIdentifier = database.getDbCfg().getDbIdentifier();
        var kbConnectionRoot = SkillManager.connectionRoot(knowledgeManager.getKbRoot(), dbIdentifier);
        SkillManager.seedConnectionSkills(SkillManager.defaultRoot(), kbConnectionRoot);
        // The approval handler routes SQL approvals from registry tools into requestToolApproval
        // and lets the registry see the reject-all flag.
        var toolRegistry = new AgentToolRegistry(database.getSessionId(), knowledgeManager, new AgentToolRegistry.SqlExecutionApprovalHandler() {
            @Override
            public boolean approve(String toolName, String sql) {
                return requestToolApproval(toolName, sql);
            }

            @Override
            public boolean rejectedAll() {
                return rejectAllSqlOperations.get();
            }
        }, new SkillManager(kbConnectionRoot));
        // Tools that ask the user questions block in requestUserInput until the form is submitted
        // or cancelled.
        toolRegistry.setUserQuestionHandler(this::requestUserInput);
        agent = new Agent(provider, database.getDbCfg().getDbIdentifier(), toolRegistry);
        // Undo stays disabled while models load and while the agent runs; onUndoClick also refuses
        // while the agent is running.
        btnUndo.disableProperty().bind(busyProperty.or(agent.runningProperty()));
        // The title update is posted to the FX thread with runLater before it touches the session
        // list.
        agent.setTitleListener(title -> Platform.runLater(() -> updateSessionTitle(title)));
        // Summaries are stored for the session id the agent reports rather than for the currently
        // active entry; persistSummary looks that id up in the catalog.
        agent.setSessionSummaryListener((sessionId, result) -> persistSummary(knowledgeManager, database, sessionId, result));
        agent.setSummaryConnectionId(resolveKnowledgeConnectionId(database));
        try {
            // Sessions are stored under ~/.sqlife/ai-sessions, separately for each database
            // identifier. With none saved, a New chat entry is created from the agent's fresh
            // session; otherwise the first entry is restored. If the catalog cannot be opened,
            // sessionCatalog stays null, and saving, switching and listing sessions are skipped
            // later.
            sessionCatalog = SessionCatalog.open(Path.of(System.getProperty("user.home"), ".sqlife", "ai-sessions"), database.getDbCfg().getDbIdentifier());
            lvSessions.getItems().setAll(sessionCatalog.entries());
            if (lvSessions.getItems().isEmpty()) {
                activeSessionEntry = sessionCatalog.create("New chat", agent.getSession());
                agent.setSummarySessionId(activeSessionEntry.id());
                lvSessions.getItems().add(activeSessionEntry);
            } else {
                activeSessionEntry = lvSessions.getItems().getFirst();
                agent.setSummarySessionId(activeSessionEntry.id());
                agent.restoreSession(sessionCatalog.loadSession(activeSessionEntry));
            }
            // MCP states belong to the session, so they are replaced before
            // reloadExternalMcpClients reads them further down.
            mcpServerStates.clear();
            mcpServerStates.putAll(sessionCatalog.loadMcpServerStates(activeSessionEntry));
            refreshChat();
        } catch (IOException exc) {
            log.warn("Failed to load AI session catalog", exc);
        }
        // While a run is active, the session button becomes a stop button; onSessionClick checks
        // agent.isRunning to decide which action to take. When a run ends,
        // requestWindowAttention(false) raises a non-critical request on an unfocused window or
        // cancels one on a focused window.
        agent.runningProperty().addListener((_, wasRunning, running) -> Platform.runLater(() -> {
            if (running) {
                btnSessionIcon.setIconLiteral("mdi2s-stop");
                if (!btnSession.getStyleClass().contains("btn-stop")) {
                    btnSession.getStyleClass().add("btn-stop");
                }
                btnSessionTooltip.setText(ResourceBundleHolder.bundle.getString("Assistant.stop"));
            } else {
                btnSessionIcon.setIconLiteral("mdi2p-plus");
                btnSession.getStyleClass().remove("btn-stop");
                btnSessionTooltip.setText(ResourceBundleHolder.bundle.getString("Assistant.new.chat"));
                if (wasRunning) {
                    requestWindowAttention(false);
                }
            }
        }));

        // Registers the runSQL tool with its description, parameter types and handler; the handler
        // runs the SQL in a workbench and returns the results as JSON text.
        toolRegistry.register("runSQL", """
                        Open a new workbench or append sql to current workbench and execute it.
                        Show results to user in data grid view.
                        sql should end with semicolon. number of title characters should be less than 10.
                        """, Map.of("title", "string", "sql", "string"),
                input -> {
                    if (!input.containsKey("sql"))
                        return "No sql received";
                    var title = (String) input.get("title");
                    var sql = (String) input.get("sql");
                    // SQL that the safety policy flags needs approval. A refusal returns a
                    // different message when it came from the reject-all flag, so the model can
                    // tell that further SQL will be refused too.
                    if (SqlExecutionSafetyPolicy.shouldAskBeforeExecuting(sql)
                            && !requestToolApproval("runSQL", sql)) {
                        if (rejectAllSqlOperations.get()) {
                            return ResourceBundleHolder.tr(
                                    "Assistant.error.execution.rejected.all",
                                    "Execution cancelled: user rejected all subsequent SQL operations"
                            );
                        }
                        return ResourceBundleHolder.tr(
                                "Assistant.error.execution.cancelled",
                                "Execution cancelled by user"
                        );
                    }
                    // The editor work runs on the FX thread while this tool thread waits on the
                    // future. Each branch must hand the future to execute, or the wait ends with
                    // the 30-second timeout.
                    CompletableFuture<List<Result<DbData>>> future = new CompletableFuture<>();
                    Platform.runLater(() -> {
                        var wb = database.getCurrentWorkbench();

                        // With no open workbench, a new editor is created from a temp script
                        // holding the SQL; IO failures while writing it are rethrown as
                        // ValidationException.
                        if (wb.isEmpty()) {
                            database.createNewFile(title, _ -> {
                                File script;
                                try {
                                    script = File.createTempFile("sqlife-", ".temp");
                                } catch (IOException e) {
                                    throw new ValidationException(e);
                                }

                                try (var writer = new BufferedWriter(new FileWriter(script, StandardCharsets.UTF_8))) {
                                    writer.write(sql);
                                } catch (IOException e) {
                                    throw new ValidationException(e);
                                }

                                return new Script(script, true);
                            }, false, null);
                            // The new editor runs the SQL once its session is open and the script
                            // attached (busy clears), so the results reach the waiting tool.
                            database.getCurrentWorkbench().ifPresent(bench -> bench.busyProperty().addListener(new ChangeListener<>() {
                                @Override
                                public void changed(ObservableValue<? extends Boolean> obs, Boolean was, Boolean busy) {
                                    // Removing the listener before executing keeps later busy
                                    // changes from running the same SQL again.
                                    if (!busy) {
                                        obs.removeListener(this);
                                        bench.execute(true, future);
                                    }
                                }
                            }));
                        } else {
                            // An open workbench gets the SQL appended. If it has no SQL area, the
                            // future is never completed, so the tool returns the timeout error.
                            var workbench = wb.get();
                            var sqlArea = workbench.getSqlArea();
                            if (sqlArea == null) {
                                return;
                            }
                            // Blank editors get no separator, others a blank line. Example: a
                            // 20-character script becomes 22 characters plus the SQL, and the
                            // selection runs from 22 to 22 plus sql.length(), covering only the
                            // appended text before execute is called.
                            sqlArea.appendText(EditorText.isBlank(sqlArea) ? "" : "\n\n");
                            var executedSqlStart = sqlArea.getLength();
                            sqlArea.appendText(sql);
                            sqlArea.selectRange(executedSqlStart, executedSqlStart + sql.length());
                            workbench.execute(true, future);
                        }
                    });

                    try {
                        // Waits at most 30 seconds; timeouts, interrupts and execution failures
                        // are logged and returned as text beginning "Error executing SQL: ".
                        return JsonUtils.toString(future.get(30, TimeUnit.SECONDS));
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        log.error("Failed to execute SQL", e);
                        return "Error executing SQL: " + e.getMessage();
                    }
                });

        // Editor tools and external MCP tools are registered after runSQL; MCP servers connect in
        // the background.
        WorkbenchEditorTools.register(toolRegistry, database);
        reloadExternalMcpClients();
        // Busy disables input until the model list arrives; whenComplete clears it on the FX
        // thread after both success and failure.
        busyProperty.set(true);
        CompletableFuture.supplyAsync(this::loadConfiguredModels, ThreadPoolUtil.EXECUTOR).whenComplete((models, ex) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (ex != null) {
                // Unwraps the exception's cause when there is one and falls back to toString when
                // the message is null or blank, so the error event always carries text.
                var cause = ex.getCause() != null ? ex.getCause() : ex;
                log.error("Load Models failed", cause);
                var message = cause.getMessage() == null || cause.getMessage().isBlank()
                        ? cause.toString()
                        : cause.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, message)));
                return;
            }
            // Combo items and modelsById are rebuilt together, so every choice's key resolves to
            // its ModelInfo.
            Platform.runLater(() -> {
                cbModel.getItems().clear();
                modelsById.clear();
                for (var model : models) {
                    modelsById.put(model.key(), model.info());
                    cbModel.getItems().add(model);
                }
                selectPreferredModel();
                updateContextIndicator();
            });
        });
    }

    /**
     * Runs on the executor thread. For each provider in ProviderInfo.DEFAULT_BASE_URLS with a
     * non-blank API key, it sets up a fresh provider and lists its models. A provider whose
     * listing throws is logged and skipped but stays in providersByName. Only the provider named
     * in prefs uses the custom base URL; the others use their default URL.
     */
    private List<ModelChoice> loadConfiguredModels() {
        var preferences = Preferences.userRoot().node(PREFS_NODE);
        var models = new ArrayList<ModelChoice>();
        providersByName.clear();
        for (var providerName : ProviderInfo.DEFAULT_BASE_URLS.keySet()) {
            var apiKey = LlmPreferences.getApiKey(preferences, providerName);
            if (apiKey.isBlank()) {
                continue;
            }
            var candidateProvider = createProvider(providerName);
            if (candidateProvider == null) {
                continue;
            }
            var baseUrl = providerName.equals(currentProviderName)
                    ? DesktopApp.prefs.getProperty("prefs.llm.base-url", ProviderInfo.DEFAULT_BASE_URLS.get(providerName))
                    : ProviderInfo.DEFAULT_BASE_URLS.get(providerName);
            candidateProvider.setup(apiKey, baseUrl, "", ChatTool.getConfiguredTemperature());
            try {
                providersByName.put(providerName, candidateProvider);
                for (var model : candidateProvider.availableModels()) {
                    models.add(new ModelChoice(providerName, model));
                }
            } catch (RuntimeException e) {
                log.warn("Failed to load models for provider '{}'", providerName, e);
            }
        }
        return models;
    }

    /**
     * Maps a provider name to a new, unconfigured instance; unknown names give null, which
     * loadConfiguredModels skips.
     */
    private ChatProvider createProvider(String providerName) {
        return switch (providerName) {
            case "OpenAI" -> new OpenAiProvider();
            case "Ollama" -> new OllamaProvider();
            case "DeepSeek" -> new DeepSeekProvider();
            case "Grok" -> new GrokProvider();
            case "Moonshot" -> new MoonshotProvider();
            case "OpenCode" -> new OpenCodeProvider();
            case "Xiaomi" -> new XiaomiProvider();
            default -> null;
        };
    }

    /**
     * Key under the preferences node that stores the last chosen model as a ModelChoice key, the
     * provider name and model id joined by a slash.
     */
    private String lastModelKey() {
        return "prefs.llm.last-model";
    }

    /**
     * Reselects the model saved by saveLastModel, or the first item when that model is no longer
     * offered; the selection listener then saves the choice and updates the context indicator.
     */
    private void selectPreferredModel() {
        if (cbModel.getItems().isEmpty()) {
            return;
        }
        var preferences = Preferences.userRoot().node(PREFS_NODE);
        var last = preferences.get(lastModelKey(), "");
        var selected = cbModel.getItems().stream().filter(choice -> choice.key().equals(last)).findFirst().orElse(null);
        if (selected != null) {
            cbModel.getSelectionModel().select(selected);
        } else {
            cbModel.getSelectionModel().select(0);
        }
    }

    /**
     * Rebuilds the chat list from the active session: SYSTEM and TOOL messages are hidden, and
     * runs of tool-call messages merge into one card. The activity list is rebuilt too, the active
     * session is reselected, and the list scrolls to the last item.
     */
    private void refreshChat() {
        var messages = agent.getSession().activeMessages().stream()
                .filter(message -> message.role() != Message.Role.SYSTEM && message.role() != Message.Role.TOOL)
                .toList();
        lvChat.getItems().setAll(groupConsecutiveToolCalls(messages));
        refreshActivity();
        if (activeSessionEntry != null) {
            selectActiveSession();
        }
        if (!lvChat.getItems().isEmpty()) {
            lvChat.scrollTo(lvChat.getItems().size() - 1);
        }
    }

    private void selectActiveSession() {
        lvSessions.getSelectionModel().select(activeSessionEntry);
    }

    /**
     * Ignores null choices and blank keys, so a cleared combo box does not overwrite the saved
     * choice.
     */
    private void saveLastModel(ModelChoice choice) {
        if (choice == null || choice.key().isBlank()) {
            return;
        }
        var preferences = Preferences.userRoot().node(PREFS_NODE);
        preferences.put(lastModelKey(), choice.key());
    }

    /**
     * FXMLLoader calls this during the constructor, before initProvider, so agent is still null
     * here; the listeners below that reach agent-related methods rely on those methods' null
     * checks.
     */
    @FXML
    private void initialize() {
        // The side rail takes 22% of this view's width; updateResponsiveLayout decides whether it
        // shows at all.
        sideRail.prefWidthProperty().bind(widthProperty().multiply(0.22));
        widthProperty().addListener((_, _, _) -> updateResponsiveLayout());
        // Layout depends on both this view's width and the scene width, so a listener follows the
        // scene. The old scene's listener is removed so a scene this view has left no longer
        // triggers updates.
        sceneProperty().addListener((_, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.widthProperty().removeListener(mainWidthListener);
            }
            if (newScene != null) {
                newScene.widthProperty().addListener(mainWidthListener);
            }
            updateResponsiveLayout();
        });
        // Runs once more after the first layout pass, when the widths are known.
        Platform.runLater(this::updateResponsiveLayout);
        cbModel.getSelectionModel().selectedItemProperty().addListener((_, _, choice) -> {
            if (choice != null) {
                saveLastModel(choice);
            }
            updateContextIndicator();
        });
        // Enter sends, and Shift+Enter falls through to the text area as a new line. Up and Down
        // browse earlier user messages only while the input has no line break, so multi-line
        // drafts keep normal caret movement.
        tfInput.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && !event.isShiftDown()) {
                event.consume();
                onSendClick();
                return;
            }

            var text = tfInput.getText();
            if (text != null && text.contains("\n")) {
                return;
            }

            switch (event.getCode()) {
                case UP -> navigateUserMessages(-1);
                case DOWN -> navigateUserMessages(1);
                default -> {
                }
            }
        });

        // Drag-and-drop accepts files only when the view is not busy; the drag-over style class is
        // added once and removed on exit or drop.
        composerCard.setOnDragOver(event -> {
            if (!busyProperty.get() && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        composerCard.setOnDragEntered(event -> {
            if (!busyProperty.get() && event.getDragboard().hasFiles()
                    && !composerCard.getStyleClass().contains("drag-over")) {
                composerCard.getStyleClass().add("drag-over");
            }
        });
        composerCard.setOnDragExited(event -> composerCard.getStyleClass().remove("drag-over"));
        // Directories are filtered out; the drop counts as completed only if at least one file
        // remains and the view is not busy.
        composerCard.setOnDragDropped(event -> {
            composerCard.getStyleClass().remove("drag-over");
            var files = event.getDragboard().getFiles().stream().filter(File::isFile).toList();
            var completed = !busyProperty.get() && !files.isEmpty();
            if (completed) {
                addAttachments(files);
            }
            event.setDropCompleted(completed);
            event.consume();
        });

        // Context menu for the session list; pressing Enter on a session switches to it, just as
        // selecting it does.
        var sessionMenu = new ContextMenu();
        var rename = new MenuItem(ResourceBundleHolder.tr("Assistant.rename", "Rename"));
        rename.setOnAction(_ -> renameSelectedSession());
        var export = new MenuItem(ResourceBundleHolder.tr("Assistant.export", "Export conversation"));
        export.setOnAction(_ -> exportSelectedSession());
        var delete = new MenuItem(ResourceBundleHolder.tr("Assistant.delete", "Delete"));
        delete.setOnAction(_ -> deleteSelectedSession());
        sessionMenu.getItems().addAll(rename, export, delete);
        lvSessions.setContextMenu(sessionMenu);
        lvSessions.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                onSessionSelected();
            }
        });

        // Copy uses the text selection built by the chat cells, not the list selection.
        var menu = new ContextMenu();
        var copyItem = new MenuItem(ResourceBundleHolder.tr("Assistant.copy", "Copy"));
        copyItem.setOnAction(ev -> {
            if (selectedChatText == null || selectedChatText.isEmpty()) {
                return;
            }

            var content = new ClipboardContent();
            content.putString(selectedChatText);
            Clipboard.getSystemClipboard().setContent(content);
        });
        menu.getItems().add(copyItem);
        lvChat.setContextMenu(menu);
        // Any list selection is cleared at once so cells never look selected; ChatMessageCell
        // handles text selection itself.
        lvChat.getSelectionModel().selectedIndexProperty().addListener((_, _, index) -> {
            if (index.intValue() >= 0) {
                lvChat.getSelectionModel().clearSelection();
            }
        });

        lvChat.setCellFactory(_ -> new ChatMessageCell());
        // Any change to the chat items drops the text selection, because its cell indexes may no
        // longer point at the same messages.
        lvChat.getItems().addListener((ListChangeListener<Message>) _ -> clearChatSelection());
    }

    /**
     * Text of the current chat selection, null when nothing is selected. The anchor is where the
     * mouse was pressed and the end follows the drag. Indexes are chat item positions, offsets are
     * character positions in a cell's "ROLE: content" text, and -1 means no selection.
     */
    private String selectedChatText;
    private int chatSelectionAnchorIndex = -1;
    private int chatSelectionAnchorOffset = -1;
    private int chatSelectionEndIndex = -1;
    private int chatSelectionEndOffset = -1;

    /**
     * Finds the visible, selectable cell whose scene bounds contain the given Y, which lets a drag
     * extend the selection into other messages; returns null over gaps and over non-text cells.
     */
    private ChatMessageCell chatCellAt(double sceneY) {
        return lvChat.lookupAll(".list-cell").stream()
                .filter(ChatMessageCell.class::isInstance)
                .map(ChatMessageCell.class::cast)
                .filter(ChatMessageCell::isSelectable)
                .filter(cell -> {
                    var bounds = cell.localToScene(cell.getBoundsInLocal());
                    return sceneY >= bounds.getMinY() && sceneY <= bounds.getMaxY();
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Recomputes the selected text from every item, with null lines for items that are not plain
     * text, then repaints the highlight in each visible cell.
     */
    private void updateChatSelection() {
        var lines = lvChat.getItems().stream().map(this::selectableChatText).toList();
        selectedChatText = selectedText(lines, chatSelectionAnchorIndex, chatSelectionAnchorOffset,
                chatSelectionEndIndex, chatSelectionEndOffset);

        lvChat.lookupAll(".list-cell").stream().filter(ChatMessageCell.class::isInstance)
                .map(ChatMessageCell.class::cast)
                .forEach(ChatMessageCell::updateSelectionHighlight);
    }

    /**
     * Resets all selection state and removes the highlight from every visible cell.
     */
    private void clearChatSelection() {
        selectedChatText = null;
        chatSelectionAnchorIndex = chatSelectionAnchorOffset = -1;
        chatSelectionEndIndex = chatSelectionEndOffset = -1;
        lvChat.lookupAll(".list-cell").stream().filter(ChatMessageCell.class::isInstance)
                .map(ChatMessageCell.class::cast)
                .forEach(ChatMessageCell::clearSelectionHighlight);
    }

    /**
     * Text a plain message shows in its cell, as role name, colon and content; selection offsets
     * index into this string. Approval cards, forms and tool-call messages give null and cannot be
     * selected.
     */
    private String selectableChatText(Message message) {
        if (message == null || isApprovalPrompt(message) || isInteractiveForm(message)
                || isUserFormPrompt(message) || message.hasToolCalls()) {
            return null;
        }
        return message.role().name() + ": " + formatMessageContent(message);
    }

    /**
     * Returns the text between two positions given in either order, across lines; null lines are
     * skipped and offsets are clamped to each line. Example: lines "USER: hi" and "ASSISTANT:
     * hello" with anchor (1, 3) and end (0, 2) swap so the start is (0, 2), giving "ER: hi" and
     * "ASS" joined by a newline. Out-of-range indexes, equal positions or an empty result give
     * null.
     */
    static String selectedText(List<String> lines, int anchorIndex, int anchorOffset,
                               int endIndex, int endOffset) {
        if (anchorIndex < 0 || endIndex < 0 || anchorIndex >= lines.size() || endIndex >= lines.size()) {
            return null;
        }
        int comparison = comparePositions(anchorIndex, anchorOffset, endIndex, endOffset);
        if (comparison == 0) {
            return null;
        }

        var anchorStarts = comparison < 0;
        int startIndex = anchorStarts ? anchorIndex : endIndex;
        int startOffset = anchorStarts ? anchorOffset : endOffset;
        int endCellIndex = anchorStarts ? endIndex : anchorIndex;
        int endCellOffset = anchorStarts ? endOffset : anchorOffset;

        var result = new StringBuilder();
        for (int lineIndex = startIndex; lineIndex <= endCellIndex; lineIndex++) {
            var line = lines.get(lineIndex);
            if (line == null) {
                continue;
            }

            int from = lineIndex == startIndex
                    ? Math.clamp(startOffset, 0, line.length()) : 0;
            int to = lineIndex == endCellIndex
                    ? Math.clamp(endCellOffset, 0, line.length()) : line.length();
            if (from >= to) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append('\n');
            }
            result.append(line, from, to);
        }
        return result.isEmpty() ? null : result.toString();
    }

    /**
     * Orders positions by cell index, then by offset within the cell; a negative result means the
     * first position comes first.
     */
    private static int comparePositions(int startCell, int startOffset, int endCell, int endOffset) {
        int cell = Integer.compare(startCell, endCell);
        return cell != 0 ? cell : Integer.compare(startOffset, endOffset);
    }

    /**
     * The view is compact below 480 pixels of its own width, expanded when it owns at least half
     * the scene width, and standard otherwise. Compact and expanded are computed separately, so a
     * 400-wide view in a 700-wide scene gets both. Only expanded shows the side rail.
     */
    private void updateResponsiveLayout() {
        double controlWidth = getWidth();
        var scene = getScene();
        double availableWidth = scene == null ? 0.0 : scene.getWidth();
        boolean compact = controlWidth < COMPACT_WIDTH;
        boolean expanded = isExpandedLayout(controlWidth, availableWidth);
        setVisibleManaged(sideRail, expanded);
        assistantContent.pseudoClassStateChanged(COMPACT, compact);
        assistantContent.pseudoClassStateChanged(STANDARD, !compact && !expanded);
        assistantContent.pseudoClassStateChanged(EXPANDED, expanded);
    }

    /**
     * The side rail is shown only once the assistant itself owns at least
     * half of the available application width.
     */
    static boolean isExpandedLayout(double controlWidth, double availableWidth) {
        // Example: 600 of 1000 is expanded and 499 of 1000 is not; with no scene the available
        // width is 0 and the result is false.
        return availableWidth > 0 && controlWidth >= availableWidth / 2;
    }

    /**
     * Hiding also unmanages the node, so it takes no layout space.
     */
    private void setVisibleManaged(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * An ASSISTANT message whose whole content parses as form JSON is rendered as a form instead
     * of as text.
     */
    private boolean isInteractiveForm(Message message) {
        return message.role() == Message.Role.ASSISTANT
                && message.content() != null
                && isFormJson(message.content());
    }

    /**
     * A SYSTEM message posted by requestUserInput; it counts as a form only if the JSON after the
     * id is itself a valid form.
     */
    private boolean isUserFormPrompt(Message message) {
        return message.role() == Message.Role.SYSTEM
                && message.content() != null
                && message.content().startsWith(USER_FORM_PREFIX)
                && isFormJson(userFormPayload(message.content()));
    }

    /**
     * Returns everything after the first colon that follows the prefix, that is, after the id; the
     * id is a UUID string and has no colon. Without that colon the payload is empty and isFormJson
     * rejects it.
     */
    private String userFormPayload(String content) {
        int separator = content.indexOf(':', USER_FORM_PREFIX.length());
        return separator < 0 ? "" : content.substring(separator + 1);
    }

    /**
     * A form needs type "form" and a non-empty fields array; text that does not parse is not a
     * form.
     */
    private boolean isFormJson(String content) {
        try {
            var root = JSON.readTree(content);
            return root != null && "form".equals(root.path("type").asText())
                    && root.path("fields").isArray() && !root.path("fields").isEmpty();
        } catch (IOException _) {
            return false;
        }
    }

    /**
     * Builds the form card from the JSON: a title, then a label and control for each field with a
     * non-blank id. Submit collects values in field order and either answers a waiting
     * requestUserInput call or sends them to the agent as a new user message, then disables itself
     * so a form is answered only once. Unparseable JSON shows the raw content as a label.
     */
    private Region createInteractiveFormNode(Message message) {
        try {
            String payload = message.content().startsWith(USER_FORM_PREFIX)
                    ? userFormPayload(message.content()) : message.content();
            var root = JSON.readTree(payload);
            var box = new VBox(8);
            box.getStyleClass().add("assistant-approval-box");
            box.getChildren().add(new Label(root.path("title").asText(
                    ResourceBundleHolder.tr("Assistant.form.title", "Please provide more information"))));
            List<Map.Entry<String, Control>> controls = new ArrayList<>();
            for (var field : root.path("fields")) {
                String id = field.path("id").asText("");
                if (id.isBlank()) {
                    continue;
                }
                // Label text falls back from label to message to the id.
                box.getChildren().add(new Label(field.path("label").asText(field.path("message").asText(id))));
                Control control;
                // Field types: select gives a combo box, multiselect a multi-select list, boolean
                // or confirm a check box, and any other type a text field showing its default
                // text.
                if ("select".equals(field.path("type").asText())) {
                    var combo = new ComboBox<String>();
                    field.path("options").forEach(option -> combo.getItems().add(option.asText()));
                    if (field.has("default")) {
                        combo.setValue(field.path("default").asText());
                    }
                    control = combo;
                } else if ("multiselect".equals(field.path("type").asText())) {
                    var list = new ListView<String>();
                    field.path("options").forEach(option -> list.getItems().add(option.asText()));
                    list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                    // List height is 26 pixels per option plus 2, with at least one row, capped at
                    // 120: 3 options give 80, and 5 options give 120 instead of 132.
                    list.setPrefHeight(Math.min(120, 26 * Math.max(1, list.getItems().size()) + 2));
                    if (field.path("default").isArray()) {
                        field.path("default").forEach(option -> list.getSelectionModel().select(option.asText()));
                    }
                    control = list;
                } else if ("boolean".equals(field.path("type").asText()) || "confirm".equals(field.path("type").asText())) {
                    var check = new CheckBox();
                    check.setSelected(field.path("default").asBoolean(false));
                    control = check;
                } else {
                    control = new TextField(field.path("default").asText(""));
                }
                controls.add(Map.entry(id, control));
                box.getChildren().add(control);
            }
            var submit = new Button(ResourceBundleHolder.tr("Assistant.submit", "Submit"));
            submit.setOnAction(_ -> {
                var values = new LinkedHashMap<String, Object>();
                controls.forEach(entry -> values.put(entry.getKey(), controlValue(entry.getValue())));
                // Forms from requestUserInput release the waiting tool thread; forms the assistant
                // wrote start a new chat turn.
                if (isUserFormPrompt(message)) {
                    resolveUserInput(message.content(), values);
                } else {
                    submitInteractiveForm(values);
                }
                submit.setDisable(true);
            });
            box.getChildren().add(submit);
            return box;
        } catch (IOException e) {
            return new Label(message.content());
        }
    }

    /**
     * Value for each control type: the text, the combo box value as a string (no choice gives the
     * text "null"), an immutable copy of the selected items, or the check state.
     */
    private Object controlValue(Control control) {
        return switch (control) {
            case TextField field -> field.getText();
            case ComboBox<?> combo -> String.valueOf(combo.getValue());
            case ListView<?> list -> List.copyOf(list.getSelectionModel().getSelectedItems());
            case CheckBox check -> check.isSelected();
            default -> "";
        };
    }

    /**
     * Answers to a form the assistant wrote as its reply go back as an ordinary chat turn
     * formatted with Map.toString, for example Form responses: {name=orders}.
     */
    private void submitInteractiveForm(Map<String, Object> values) {
        String response = "Form responses: " + values;
        addMessage(Message.user(response));
        agent.chat(response, message -> Platform.runLater(() -> appendAssistantMessage(message)));
    }

    /**
     * Handles each message the agent reports. Tool results only update liveToolResults and
     * repaint, so tool cards change status. A plain assistant message right after another plain
     * assistant message is merged with a space, so "Hello" and "world" become "Hello world";
     * anything else goes through addMessage. The session is saved after each message.
     */
    private void appendAssistantMessage(Message message) {
        if (message.role() == Message.Role.TOOL) {
            if (message.toolId() != null) {
                liveToolResults.put(message.toolId(), message.content() == null ? "" : message.content());
            }
            lvChat.refresh();
            refreshActivity();
            persistActiveSession();
            return;
        }
        if (message.role() == Message.Role.ASSISTANT && !lvChat.getItems().isEmpty()
                && !message.hasToolCalls()
                && lvChat.getItems().getLast().role() == Message.Role.ASSISTANT
                && !lvChat.getItems().getLast().hasToolCalls()) {
            var previous = lvChat.getItems().getLast();
            lvChat.getItems().set(lvChat.getItems().size() - 1, Message.assistant(
                    previous.content() + " " + message.content(), message.toolCalls(), message.reasoningContent()));
        } else {
            addMessage(message);
        }
        refreshActivity();
        persistActiveSession();
    }

    /**
     * Builds the card for a tool-call message. Results come from the session's TOOL messages, with
     * the last one per id winning, overlaid by live results. The group status is Running if any
     * call lacks a result, otherwise Failed if any call failed, otherwise Success.
     */
    private Region createToolActivityNode(Message message) {
        var resultsByCallId = agent.getSession().activeMessages().stream()
                .filter(toolMessage -> toolMessage.role() == Message.Role.TOOL && toolMessage.toolId() != null)
                .collect(Collectors.toMap(Message::toolId,
                        toolMessage -> toolMessage.content() == null ? "" : toolMessage.content(),
                        (previous, replacement) -> replacement));
        resultsByCallId.putAll(liveToolResults);
        boolean running = false;
        boolean failed = false;
        for (var call : message.toolCalls()) {
            var result = resultsByCallId.get(call.id());
            var resultFailed = isToolResultFailure(result);
            running |= result == null;
            failed |= resultFailed;
        }
        // With 4 or more calls, the rows go into a collapsed TitledPane whose content is built on
        // each expand and dropped on collapse, so large groups build no rows until opened.
        if (message.toolCalls().size() >= TOOL_GROUP_THRESHOLD) {
            var status = running ? ResourceBundleHolder.tr("Assistant.tool.running", "Running")
                    : failed ? ResourceBundleHolder.tr("Assistant.tool.failed", "Failed")
                    : ResourceBundleHolder.tr("Assistant.tool.success", "Success");
            var group = new TitledPane(ResourceBundleHolder.tr("Assistant.tool.call", "Tool call")
                    + " (" + message.toolCalls().size() + ") - " + status, null);
            group.setExpanded(false);
            group.setAnimated(false);
            group.setMinHeight(Double.NEGATIVE_INFINITY);
            group.getStyleClass().addAll("assistant-tool-card", "assistant-tool-group",
                    running ? "assistant-tool-running" : failed ? "assistant-tool-failed" : "assistant-tool-success");
            group.maxWidthProperty().bind(lvChat.widthProperty().subtract(30));
            group.expandedProperty().addListener((_, _, expanded) -> {
                if (expanded && group.getContent() == null) {
                    group.setContent(createToolPanes(message, resultsByCallId));
                } else if (!expanded) {
                    group.setContent(null);
                }
            });
            return group;
        }
        return createToolPanes(message, resultsByCallId);
    }

    /**
     * One row per call, with a header showing name and status. Clicking it, or pressing Enter or
     * Space, adds or removes a text area holding the result captured when the card was built.
     * Layout is requested up the chain so the list cell resizes.
     */
    private VBox createToolPanes(Message message, Map<String, String> resultsByCallId) {
        var panes = new VBox(4);
        panes.setMinHeight(Double.NEGATIVE_INFINITY);
        for (var call : message.toolCalls()) {
            var result = resultsByCallId.get(call.id());
            var failed = isToolResultFailure(result);
            var status = result == null
                    ? ResourceBundleHolder.tr("Assistant.tool.running", "Running")
                    : failed ? ResourceBundleHolder.tr("Assistant.tool.failed", "Failed")
                    : ResourceBundleHolder.tr("Assistant.tool.success", "Success");
            var card = new VBox();
            card.getStyleClass().addAll("assistant-tool-row",
                    result == null ? "assistant-tool-running"
                            : failed ? "assistant-tool-failed" : "assistant-tool-success");

            var toggle = new Label("+");
            toggle.getStyleClass().add("assistant-tool-disclosure");
            var label = new Label(call.name() + " - " + status);
            label.getStyleClass().add("assistant-tool-row-title");
            var header = new HBox(6, toggle, label);
            header.setAlignment(Pos.CENTER_LEFT);
            header.setFocusTraversable(true);
            header.getStyleClass().add("assistant-tool-row-header");
            Runnable toggleResult = () -> {
                // The header is always child 0, so more than one child means the result is
                // showing.
                if (card.getChildren().size() > 1) {
                    card.getChildren().remove(1, card.getChildren().size());
                    toggle.setText("+");
                } else {
                    card.getChildren().add(createToolResultNode(result));
                    toggle.setText("-");
                }
                card.requestLayout();
                panes.requestLayout();
                lvChat.requestLayout();
            };
            header.setOnMouseClicked(_ -> toggleResult.run());
            header.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
                    event.consume();
                    toggleResult.run();
                }
            });
            card.getChildren().add(header);
            panes.getChildren().add(card);
        }
        return panes;
    }

    /**
     * JSON objects and arrays are pretty-printed and left unwrapped; other text is wrapped. A
     * missing result shows an empty area.
     */
    private TextArea createToolResultNode(String result) {
        var content = result == null ? "" : result;
        var json = isJsonContainer(content);
        var area = new TextArea(json ? CodeFormatter.formatJson(content) : content);
        area.setEditable(false);
        area.setWrapText(!json);
        area.setPrefRowCount(8);
        area.setMaxWidth(Double.MAX_VALUE);
        area.getStyleClass().add("assistant-tool-content");
        return area;
    }

    /**
     * True only for text that parses as a JSON object or array; scalars, blank text and invalid
     * JSON give false.
     */
    private boolean isJsonContainer(String content) {
        if (content == null || content.isBlank()) {
            return false;
        }
        try {
            var root = JSON.readTree(content);
            return root != null && (root.isObject() || root.isArray());
        } catch (IOException _) {
            return false;
        }
    }

    /**
     * Merges each run of consecutive tool-call messages into one assistant message holding all
     * their calls, keeping the first message's content and reasoning. Example: messages with calls
     * [a], then [b, c], then a user message become one message with [a, b, c] followed by the user
     * message. Returns an immutable list.
     */
    static List<Message> groupConsecutiveToolCalls(List<Message> messages) {
        var grouped = new ArrayList<Message>();
        for (var message : messages) {
            if (message.hasToolCalls() && !grouped.isEmpty() && grouped.getLast().hasToolCalls()) {
                var previous = grouped.removeLast();
                var calls = new ArrayList<>(previous.toolCalls());
                calls.addAll(message.toolCalls());
                grouped.add(Message.assistant(previous.content(), calls, previous.reasoningContent()));
            } else {
                grouped.add(message);
            }
        }
        return List.copyOf(grouped);
    }

    /**
     * Decides whether a tool result is a failure. After trimming and lower-casing, the listed
     * prefixes mark failure. Otherwise the text is parsed as JSON: an array fails if any element
     * fails, an object is checked by isFailedToolResultNode, and text that is not JSON counts as
     * success. Null means no result yet and is not a failure.
     */
    static boolean isToolResultFailure(String result) {
        if (result == null) {
            return false;
        }
        var normalized = result.strip().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("error:")
                || normalized.startsWith("mcp error:")
                || normalized.startsWith("tool not found:")
                || normalized.startsWith("invalid tool call")) {
            return true;
        }
        try {
            var root = JSON.readTree(result);
            if (root == null) {
                return false;
            } else if (root.isArray()) {
                for (var item : root) {
                    if (isFailedToolResultNode(item)) {
                        return true;
                    }
                }
                return false;
            } else {
                return isFailedToolResultNode(root);
            }
        } catch (IOException _) {
            return false;
        }
    }

    /**
     * An object fails when isError is true, when isSuccess or success is present and false, when
     * code is a number outside 200 to 399, when error holds non-blank text, or when status is
     * error, failed or failure in any case. Example: code 404 fails and code 204 passes.
     */
    private static boolean isFailedToolResultNode(JsonNode root) {
        if (!root.isObject()) {
            return false;
        } else if (root.path("isError").asBoolean(false)
                || root.has("isSuccess") && !root.path("isSuccess").asBoolean()
                || root.has("success") && !root.path("success").asBoolean()) {
            return true;
        } else if (root.path("code").isNumber()) {
            int code = root.path("code").asInt();
            if (code < 200 || code >= 400) {
                return true;
            }
        }

        var error = root.path("error");
        if (!error.isMissingNode() && !error.isNull() && !error.asText().isBlank()) {
            return true;
        } else {
            var status = root.path("status").asText("");
            return "error".equalsIgnoreCase(status)
                    || "failed".equalsIgnoreCase(status)
                    || "failure".equalsIgnoreCase(status);
        }
    }

    /**
     * Lists one line per tool call across the session's events, as time, tool name and status.
     * Live results are copied first and then overwritten by the session's TOOL messages. It also
     * refreshes the MCP server list and the context indicator, so one call updates the whole side
     * panel.
     */
    private void refreshActivity() {
        if (agent == null) {
            return;
        }
        List<String> entries = new ArrayList<>();
        var toolResults = new HashMap<>(liveToolResults);
        for (var message : agent.getSession().activeMessages()) {
            if (message.role() == Message.Role.TOOL && message.toolId() != null) {
                toolResults.put(message.toolId(), message.content() == null ? "" : message.content());
            }
        }
        for (var event : agent.getSession().events()) {
            for (var call : event.message().toolCalls()) {
                var result = toolResults.get(call.id());
                entries.add("[" + ACTIVITY_TIME.format(event.createdAt()) + "] "
                        + call.name() + " - " + toolStatus(result));
            }
        }
        lvActivity.getItems().setAll(entries);
        if (!entries.isEmpty()) {
            lvActivity.scrollTo(entries.size() - 1);
        }
        refreshToolList();
        updateContextIndicator();
    }

    /**
     * Server toggles are shown only when the registry is an AgentToolRegistry; otherwise the list
     * is emptied.
     */
    private void refreshToolList() {
        if (agent == null) {
            return;
        }
        if (!(agent.getToolRegistry() instanceof AgentToolRegistry)) {
            lvMcpServers.getChildren().clear();
            return;
        }
        refreshMcpServers();
    }

    /**
     * Rebuilds one check box per configured external server; its initial state is the session's
     * saved choice or, failing that, the config's enabled flag. Decoding errors are logged.
     */
    private void refreshMcpServers() {
        lvMcpServers.getChildren().clear();
        try {
            for (var server : ExternalMcpServerConfig.decode(
                    DesktopApp.prefs.getProperty("prefs.mcp.external-servers", "[]"))) {
                var check = new CheckBox(server.namespace());
                check.setSelected(mcpServerStates.getOrDefault(server.namespace(), server.enabled()));
                check.getStyleClass().add("assistant-mcp-server");
                check.selectedProperty().addListener((_, _, enabled) ->
                        setMcpServerEnabled(server.namespace(), enabled));
                lvMcpServers.getChildren().add(check);
            }
        } catch (Exception e) {
            log.warn("Failed to display external MCP server settings", e);
        }
    }

    /**
     * A toggle saves the per-session state and reconnects every external server, not only the
     * toggled one.
     */
    private void setMcpServerEnabled(String namespace, boolean enabled) {
        try {
            mcpServerStates.put(namespace, enabled);
            persistMcpServerStates();
            reloadExternalMcpClients();
        } catch (Exception e) {
            log.warn("Failed to update external MCP server '{}'", namespace, e);
        }
    }

    /**
     * Disconnects all external MCP clients and connects the enabled ones again in the background.
     * The registry's MCP tools and the client list are cleared together under the lock, and the
     * old clients are closed asynchronously.
     */
    public void reloadExternalMcpClients() {
        if (agent == null || !(agent.getToolRegistry() instanceof AgentToolRegistry registry)) {
            return;
        }
        // This reload's generation; any later reload or close makes it stale.
        long generation = externalMcpGeneration.incrementAndGet();
        List<McpClient> staleClients;
        synchronized (externalMcpLock) {
            registry.clearExternalMcpTools();
            staleClients = List.copyOf(externalMcpClients);
            externalMcpClients.clear();
        }
        staleClients.forEach(this::closeMcpClientAsync);
        refreshToolList();
        List<ExternalMcpServerConfig> configs;
        try {
            configs = ExternalMcpServerConfig.decode(DesktopApp.prefs.getProperty("prefs.mcp.external-servers", "[]"));
        } catch (Exception e) {
            log.warn("Failed to load external MCP server settings", e);
            return;
        }

        // Connects servers one at a time on the executor. Disabled servers are skipped, and once a
        // newer generation exists the remaining ones are skipped too. A connected client is
        // registered only if the generation is still current, checked under the lock that reload
        // uses, so a newer reload either sees the client and clears it or makes this loop discard
        // it. A stale client is closed and the loop ends; a failed connect closes that client and
        // moves on.
        CompletableFuture.runAsync(() -> {
            for (var config : configs) {
                if (!mcpServerStates.getOrDefault(config.namespace(), config.enabled())
                        || generation != externalMcpGeneration.get()) {
                    continue;
                }
                // LOCAL servers start from a command and arguments; the others connect to an
                // endpoint with headers.
                var client = config.type() == ExternalMcpServerConfig.Type.LOCAL
                        ? new McpClient(config.command(), config.arguments(), config.namespace())
                        : new McpClient(config.endpoint(), config.namespace(), config.headers());
                try {
                    client.connect();
                    boolean stale;
                    synchronized (externalMcpLock) {
                        stale = generation != externalMcpGeneration.get();
                        if (!stale) {
                            registry.registerConnectedMcpClient(client);
                            externalMcpClients.add(client);
                        }
                    }
                    if (stale) {
                        client.close();
                        return;
                    }
                    Platform.runLater(this::refreshToolList);
                } catch (Exception e) {
                    client.close();
                    log.warn("Failed to connect external MCP server '{}' at {}", config.namespace(), config.endpoint(), e);
                }
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Shows the estimated share of the context window still free for the selected model. With no
     * model info or a non-positive window, the bar goes indeterminate and the label reads --.
     */
    private void updateContextIndicator() {
        if (agent == null || cbModel == null || pbContext == null) {
            return;
        }
        var model = cbModel.getValue() == null ? null : modelsById.get(cbModel.getValue().key());
        if (model == null || model.contextWindow() <= 0) {
            pbContext.setProgress(-1);
            lblContextPercent.setText("--");
            return;
        }
        int tokens = ContextCompactor.estimateTokens(agent.getSession().activeMessages());
        int percent = contextPercentLeft(tokens, model.contextWindow());
        pbContext.setProgress(percent / 100.0);
        lblContextPercent.setText(percent + "%");
        lblContextPercent.setTooltip(new Tooltip(
                ResourceBundleHolder.tr("Assistant.context.estimated", "Estimated context left")
                        + ": " + tokens + " / " + model.contextWindow()));
    }

    /**
     * Example: 3,000 tokens in an 8,000 window leave 5,000, which is 62.5% and rounds to 63.
     * Tokens above the window give 0, negative tokens count as 0, and the long arithmetic keeps
     * the subtraction from overflowing int.
     */
    static int contextPercentLeft(int tokens, int contextWindow) {
        if (contextWindow <= 0) {
            return 0;
        }
        long remaining = Math.max(0, (long) contextWindow - Math.max(0, tokens));
        return (int) Math.min(100, Math.round(remaining * 100.0 / contextWindow));
    }

    /**
     * Running for a missing result, otherwise Failed or Success as isToolResultFailure decides.
     */
    private String toolStatus(String result) {
        if (result == null) {
            return ResourceBundleHolder.tr("Assistant.tool.running", "Running");
        }
        return isToolResultFailure(result)
                ? ResourceBundleHolder.tr("Assistant.tool.failed", "Failed")
                : ResourceBundleHolder.tr("Assistant.tool.success", "Success");
    }

    /**
     * Sends the input and attachments as one user turn; nothing happens when both are empty. First
     * it points the agent at the provider for the chosen model, set up with that model's API key,
     * model id and temperature, and refreshes the connection's skills. Text attachments are
     * inlined into the prompt, images become Base64 attachments, and the current editor SQL is
     * passed separately.
     */
    @FXML
    private void onSendClick() {
        var input = tfInput.getText().trim();
        if (input.isBlank() && attachments.isEmpty()) {
            return;
        }
        var selected = cbModel.getValue();
        if (selected != null) {
            // The custom base URL applies only when the chosen provider is the one named in prefs;
            // other providers use their default URL.
            currentProviderName = selected.providerName();
            provider = providersByName.get(currentProviderName);
            if (provider == null) {
                provider = createProvider(currentProviderName);
                providersByName.put(currentProviderName, provider);
            }
            provider.setup(LlmPreferences.getApiKey(Preferences.userRoot().node(PREFS_NODE), currentProviderName),
                    currentProviderName.equals(DesktopApp.prefs.getProperty("prefs.llm.provider", "OpenAI"))
                            ? DesktopApp.prefs.getProperty("prefs.llm.base-url",
                            ProviderInfo.DEFAULT_BASE_URLS.get(currentProviderName))
                            : ProviderInfo.DEFAULT_BASE_URLS.get(currentProviderName),
                    selected.modelId(), ChatTool.getConfiguredTemperature());
            agent.setProvider(provider);
        }
        var currentDatabase = databaseRef.get();
        if (currentDatabase != null) {
            agent.setSummaryConnectionId(resolveKnowledgeConnectionId(currentDatabase));
            var connectionRoot = SkillManager.connectionRoot(KnowledgeManager.getInstance().getKbRoot(),
                    currentDatabase.getDbCfg().getDbIdentifier());
            SkillManager.seedConnectionSkills(SkillManager.defaultRoot(), connectionRoot);
        }
        if (agent.getToolRegistry() instanceof AgentToolRegistry registry) {
            registry.refreshSkills();
        }

        // Sending resets history browsing to the live draft.
        tfInput.clear();
        userMessageHistoryIndex = -1;
        userMessageDraft = "";
        var prompt = input;
        String editorSql = null;
        var promptAttachments = new ArrayList<Message.Attachment>();
        for (var attachment : attachments) {
            try {
                // Images, and any file over 512,000 bytes, are skipped here, since && binds
                // tighter than ||; files that cannot be read add an "unavailable" note instead of
                // their text.
                if (contentType(attachment) != null && contentType(attachment).startsWith("image/")
                        || attachment.length() > MAX_TEXT_ATTACHMENT_BYTES) {
                    continue;
                }
                prompt += "\n\n[Attached file: " + attachment.getName() + "]\n"
                        + Files.readString(attachment.toPath(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                prompt += "\n\n[Attached file unavailable: " + attachment.getName() + "]";
            }
        }
        // Non-blank SQL in the current editor is sent to the agent as a separate context block,
        // not as part of the visible prompt.
        var db = databaseRef.get();
        if (db != null) {
            var workbench = db.getCurrentWorkbench();
            if (workbench.isPresent() && workbench.get().getSqlArea() != null
                    && !workbench.get().getSqlArea().getText().isBlank()) {
                editorSql = "[Current SQL editor content]\n" + workbench.get().getSqlArea().getText();
            }
        }
        // Images up to 5,000,000 bytes are Base64-encoded with their media type; larger or
        // unreadable ones are left out.
        for (var attachment : attachments) {
            try {
                var type = contentType(attachment);
                if (type != null && type.startsWith("image/") && attachment.length() <= MAX_IMAGE_ATTACHMENT_BYTES) {
                    promptAttachments.add(new Message.Attachment(attachment.getName(), type,
                            Base64.getEncoder().encodeToString(Files.readAllBytes(attachment.toPath()))));
                }
            } catch (IOException exc) {
                // Unreadable images are left out.
            }
        }
        // The user message is shown with the full prompt, including inlined file text, before the
        // agent is called.
        addMessage(Message.user(prompt, promptAttachments));
        attachments.clear();
        refreshAttachmentChips();
        // Each new turn asks for SQL approvals again, undoing an earlier reject-all.
        rejectAllSqlOperations.set(false);
        agent.chat(prompt, editorSql, promptAttachments,
                message -> Platform.runLater(() -> appendAssistantMessage(message)));
    }

    /**
     * A null or empty result from the file picker means the user cancelled.
     */
    @FXML
    private void onAttachClick() {
        var chooser = new javafx.stage.FileChooser();
        var files = chooser.showOpenMultipleDialog(getScene().getWindow());
        if (files == null || files.isEmpty()) {
            return;
        }
        addAttachments(files);
    }

    /**
     * Checks each file against the image or text size limit and warns once, listing every rejected
     * file with its limit. The rest are added unless already attached, with File equality deciding
     * duplicates.
     */
    private void addAttachments(List<File> files) {
        var acceptedFiles = new ArrayList<File>();
        var rejectedFiles = new ArrayList<String>();
        for (var file : files) {
            var type = contentType(file);
            var maxBytes = type != null && type.startsWith("image/")
                    ? MAX_IMAGE_ATTACHMENT_BYTES : MAX_TEXT_ATTACHMENT_BYTES;
            if (file.length() <= maxBytes) {
                acceptedFiles.add(file);
            } else {
                rejectedFiles.add(file.getName() + " (" + formatBytes(maxBytes) + " limit)");
            }
        }

        if (!rejectedFiles.isEmpty()) {
            var alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(ResourceBundleHolder.tr("Assistant.attachment.limit.title", "Attachment not added"));
            alert.setHeaderText(null);
            // The localized header text is a format string that takes the newline-joined rejected
            // names.
            alert.setContentText(ResourceBundleHolder.tr("Assistant.attachment.limit.header")
                    .formatted(String.join("\n", rejectedFiles)));
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }

        if (acceptedFiles.isEmpty()) {
            return;
        }

        for (var file : acceptedFiles) {
            if (!attachments.contains(file)) {
                attachments.add(file);
            }
        }
        refreshAttachmentChips();
    }

    /**
     * Rebuilds every chip from attachments; each remove button drops its file and rebuilds again.
     * The chip pane is hidden when nothing is attached.
     */
    private void refreshAttachmentChips() {
        attachmentChips.getChildren().clear();
        for (var file : attachments) {
            var contentType = contentType(file);
            var icon = Icons.of(contentType != null && contentType.startsWith("image/")
                    ? "mdi2i-image-outline" : "mdi2f-file-outline");
            var name = new Label(file.getName() + " (" + formatBytes(file.length()) + ")");
            name.setMaxWidth(240);
            name.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
            var remove = new Button(null, Icons.of("mdi2c-close"));
            remove.getStyleClass().add("assistant-attachment-remove");
            remove.setTooltip(new Tooltip(ResourceBundleHolder.tr("Assistant.attachment.remove", "Remove attachment")));
            remove.setOnAction(_ -> {
                attachments.remove(file);
                refreshAttachmentChips();
            });
            var chip = new HBox(5, icon, name, remove);
            chip.setAlignment(Pos.CENTER_LEFT);
            chip.getStyleClass().add("assistant-attachment-chip");
            attachmentChips.getChildren().add(chip);
        }
        setVisibleManaged(attachmentChips, !attachments.isEmpty());
    }

    /**
     * Probes the type through the platform first. If that fails or gives null, png, jpg, jpeg, gif
     * and webp extensions map to image types and anything else gives null, which callers treat as
     * text.
     */
    private String contentType(File file) {
        try {
            var type = Files.probeContentType(file.toPath());
            if (type != null) {
                return type;
            }
        } catch (IOException ignored) {
        }
        var name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".webp") ? "image/webp" : null;
    }

    /**
     * Decimal units with integer division: 5,000,000 gives "5 MB", 512,000 gives "512 KB", and
     * anything under 1,000 bytes gives "0 KB".
     */
    private String formatBytes(long bytes) {
        return bytes >= 1_000_000 ? (bytes / 1_000_000) + " MB" : (bytes / 1_000) + " KB";
    }

    /**
     * Applies the agent's suggested title only while the session still has the default New chat
     * title, so names the user chose are kept. Whitespace is collapsed, and titles over 50
     * characters are cut to 47 plus "...", making exactly 50. The active entry is found again by
     * id because the catalog's entries are read again after the rename.
     */
    private void updateSessionTitle(String title) {
        if (sessionCatalog == null || activeSessionEntry == null || !"New chat".equals(activeSessionEntry.title())) {
            return;
        }
        var normalized = title.strip().replaceAll("\\s+", " ");
        if (normalized.length() > 50) {
            normalized = normalized.substring(0, 47) + "...";
        }
        if (normalized.isBlank()) {
            return;
        }
        try {
            sessionCatalog.rename(activeSessionEntry, normalized);
            activeSessionEntry = sessionCatalog.entries().stream()
                    .filter(entry -> entry.id().equals(activeSessionEntry.id())).findFirst()
                    .orElse(activeSessionEntry);
            lvSessions.getItems().setAll(sessionCatalog.entries());
            selectActiveSession();
        } catch (IOException exc) {
            log.warn("Failed to title AI session", exc);
        }
    }

    /**
     * The same button stops a running agent or starts a new chat. Stopping also cancels pending
     * prompts so blocked tool threads return. Starting a new chat saves the current session first,
     * then resets the agent and creates a catalog entry for the empty session.
     */
    @FXML
    private void onSessionClick() {
        if (agent != null && agent.isRunning()) {
            agent.stop();
            cancelPendingInteractions();
        } else {
            lvChat.getItems().clear();
            if (agent != null) {
                persistActiveSession();
                liveToolResults.clear();
                agent.reset();
                if (sessionCatalog != null) {
                    try {
                        activeSessionEntry = sessionCatalog.create("New chat", agent.getSession());
                        agent.setSummarySessionId(activeSessionEntry.id());
                        lvSessions.getItems().setAll(sessionCatalog.entries());
                        selectActiveSession();
                    } catch (IOException exc) {
                        log.warn("Failed to create AI session", exc);
                    }
                }
            }
            userMessageHistoryIndex = -1;
            userMessageDraft = "";
        }
    }

    @FXML
    private void onSessionSelected() {
        switchSession(lvSessions.getSelectionModel().getSelectedItem());
    }

    /**
     * Ignored for null, for the active entry, without a catalog, or while the agent runs. The
     * current session is saved before the selected one loads, and the new session's MCP states are
     * loaded before the clients reconnect so the connections match it.
     */
    private void switchSession(SessionCatalog.Entry selected) {
        if (selected == null || selected.equals(activeSessionEntry) || sessionCatalog == null
                || agent.isRunning()) {
            return;
        }
        try {
            persistActiveSession();
            liveToolResults.clear();
            agent.restoreSession(sessionCatalog.loadSession(selected));
            activeSessionEntry = selected;
            agent.setSummarySessionId(activeSessionEntry.id());
            mcpServerStates.clear();
            mcpServerStates.putAll(sessionCatalog.loadMcpServerStates(activeSessionEntry));
            refreshChat();
            reloadExternalMcpClients();
        } catch (IOException exc) {
            log.error("Failed to switch AI session", exc);
        }
    }

    /**
     * Undo is ignored while the agent runs or when the session has no active message; afterwards
     * the chat is rebuilt and saved.
     */
    @FXML
    private void onUndoClick() {
        if (agent == null || agent.isRunning() || agent.getSession().activeId() == null) {
            return;
        }
        agent.undoLastMessage();
        refreshChat();
        persistActiveSession();
    }

    /**
     * Saves the conversation, the MCP toggles and, for an AgentToolRegistry, its audit log under
     * the active entry; IO failures are only logged.
     */
    private void persistActiveSession() {
        if (sessionCatalog == null || activeSessionEntry == null || agent == null) {
            return;
        }
        try {
            sessionCatalog.saveSession(activeSessionEntry, agent.getSession());
            sessionCatalog.saveMcpServerStates(activeSessionEntry, mcpServerStates);
            if (agent.getToolRegistry() instanceof AgentToolRegistry registry) {
                sessionCatalog.saveAudit(activeSessionEntry, registry.auditLog());
            }
        } catch (IOException e) {
            log.warn("Failed to persist AI session", e);
        }
    }

    /**
     * Saves only the MCP toggles; used when a server check box changes.
     */
    private void persistMcpServerStates() {
        if (sessionCatalog == null || activeSessionEntry == null) {
            return;
        }
        try {
            sessionCatalog.saveMcpServerStates(activeSessionEntry, mcpServerStates);
        } catch (IOException e) {
            log.warn("Failed to persist AI MCP server states", e);
        }
    }

    /**
     * Blank or cancelled names are ignored; after the rename the list is reloaded from the catalog
     * and the selection is reapplied.
     */
    private void renameSelectedSession() {
        var selected = lvSessions.getSelectionModel().getSelectedItem();
        if (selected == null || sessionCatalog == null) {
            return;
        }
        var dialog = new TextInputDialog(selected.title());
        dialog.setTitle(ResourceBundleHolder.tr("Assistant.rename.session", "Rename session"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Assistant.session.name", "Session name"));
        dialog.showAndWait().filter(title -> !title.isBlank()).ifPresent(title -> {
            try {
                sessionCatalog.rename(selected, title);
                lvSessions.getItems().setAll(sessionCatalog.entries());
                activeSessionEntry = sessionCatalog.entries().stream().filter(entry -> entry.id().equals(selected.id()))
                        .findFirst().orElse(activeSessionEntry);
                selectActiveSession();
            } catch (IOException exc) {
                log.warn("Failed to rename AI session", exc);
            }
        });
    }

    /**
     * Refused while the agent runs. Deleting the active session switches to the first remaining
     * one or, if none remain, creates a fresh New chat; in both cases the chat, the MCP clients
     * and history browsing are reset.
     */
    private void deleteSelectedSession() {
        var selected = lvSessions.getSelectionModel().getSelectedItem();
        if (selected == null || sessionCatalog == null || agent.isRunning()) {
            return;
        }
        try {
            sessionCatalog.delete(selected);
            lvSessions.getItems().setAll(sessionCatalog.entries());
            if (selected.equals(activeSessionEntry)) {
                liveToolResults.clear();
                if (lvSessions.getItems().isEmpty()) {
                    agent.reset();
                    activeSessionEntry = sessionCatalog.create("New chat", agent.getSession());
                    lvSessions.getItems().add(activeSessionEntry);
                    mcpServerStates.clear();
                } else {
                    activeSessionEntry = lvSessions.getItems().getFirst();
                    agent.restoreSession(sessionCatalog.loadSession(activeSessionEntry));
                    mcpServerStates.clear();
                    mcpServerStates.putAll(sessionCatalog.loadMcpServerStates(activeSessionEntry));
                }
                agent.setSummarySessionId(activeSessionEntry.id());
                refreshChat();
                reloadExternalMcpClients();
                userMessageHistoryIndex = -1;
                userMessageDraft = "";
            }
            selectActiveSession();
        } catch (IOException exc) {
            log.warn("Failed to delete AI session", exc);
        }
    }

    /**
     * The active session is exported from memory, so turns not yet saved are included; other
     * sessions are read from disk. A .md suffix is added when missing, the file is passed to
     * Rust.showInExplorer, and a tip or error event reports the outcome.
     */
    private void exportSelectedSession() {
        var selected = lvSessions.getSelectionModel().getSelectedItem();
        if (selected == null || sessionCatalog == null || agent == null) {
            return;
        }
        try {
            var session = selected.equals(activeSessionEntry)
                    ? agent.getSession() : sessionCatalog.loadSession(selected);
            var chooser = new FileChooser();
            chooser.setTitle(ResourceBundleHolder.tr("Assistant.export", "Export conversation"));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    ResourceBundleHolder.tr("Assistant.markdown", "Markdown files"), "*.md"));
            chooser.setInitialFileName(markdownFileName(selected.title()));
            var exportFile = chooser.showSaveDialog(getScene().getWindow());
            if (exportFile == null) {
                return;
            }
            if (!exportFile.getName().toLowerCase(Locale.ROOT).endsWith(".md")) {
                exportFile = new File(exportFile.getParentFile(), exportFile.getName() + ".md");
            }
            Files.writeString(exportFile.toPath(),
                    conversationMarkdown(selected.title(), session.activeMessages()),
                    StandardCharsets.UTF_8);
            Rust.showInExplorer(exportFile);
            fireEvent(new MessageEvent(MessageEvent.TIP,
                    ResourceBundleHolder.tr("Assistant.export.success", "Conversation exported to: %s")
                            .formatted(exportFile.getName())));
        } catch (IOException exc) {
            log.warn("Failed to export AI session '{}'", selected.id(), exc);
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    ResourceBundleHolder.tr("Assistant.export.failed", "Failed to export conversation: %s")
                            .formatted(exc.getMessage())));
        }
    }

    /**
     * Keeps letters, digits, dot, underscore and dash, turns each run of other characters into one
     * dash and trims dashes at both ends. Example: "Top 10 orders?" becomes "Top-10-orders.md";
     * null, blank or all-symbol titles give "conversation.md".
     */
    static String markdownFileName(String title) {
        var name = title == null ? "conversation" : title.strip()
                .replaceAll("[^a-zA-Z0-9._-]+", "-")
                .replaceAll("-{2,}", "-")
                .replaceAll("^-|-$", "");
        if (name.isBlank()) {
            name = "conversation";
        }
        return name + ".md";
    }

    /**
     * Writes a level-one heading from the title, with line breaks turned into spaces, then a
     * level-two heading with the role name for each remaining message, followed by its trimmed
     * content and, for tool calls, an italic list of tool names. SYSTEM and TOOL messages are left
     * out.
     */
    static String conversationMarkdown(String title, List<Message> messages) {
        var heading = title == null ? "Conversation" : title.replaceAll("\\R+", " ").strip();
        if (heading.isBlank()) {
            heading = "Conversation";
        }
        var markdown = new StringBuilder("# ").append(heading).append("\n\n");
        for (var message : messages) {
            if (message.role() == Message.Role.SYSTEM || message.role() == Message.Role.TOOL) {
                continue;
            }
            markdown.append("## ").append(message.role().name()).append("\n\n");
            if (message.content() != null && !message.content().isBlank()) {
                markdown.append(message.content().strip()).append("\n\n");
            }
            if (message.hasToolCalls()) {
                markdown.append("_Tool calls: ").append(message.toolCalls().stream()
                        .map(ToolCall::name).toList()).append("_\n\n");
            }
        }
        return markdown.toString();
    }

    /**
     * Moves through earlier user messages in the chat list: step -1 goes back and 1 goes forward.
     * The draft typed before browsing is saved on first leaving it and restored when stepping past
     * the newest message. History indexes are positions in lvChat's items.
     */
    private void navigateUserMessages(int step) {
        var items = lvChat.getItems();
        if (items.isEmpty()) {
            return;
        }

        var userMessagesIndices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).role() == Message.Role.USER) {
                userMessagesIndices.add(i);
            }
        }
        if (userMessagesIndices.isEmpty()) {
            return;
        }

        if (step == 0) {
            return;
        }

        // Store draft if leaving current editing mode
        if (userMessageHistoryIndex == -1) {
            userMessageDraft = tfInput.getText();
        }

        var nextHistoryIndex = getNextUserMessageHistoryIndex(
                userMessagesIndices, userMessageHistoryIndex, step
        );

        if (nextHistoryIndex == userMessageHistoryIndex) {
            return;
        }
        userMessageHistoryIndex = nextHistoryIndex;

        if (userMessageHistoryIndex == -1) {
            tfInput.setText(userMessageDraft);
            tfInput.positionCaret(tfInput.getText().length());
            lvChat.getSelectionModel().clearSelection();
        } else {
            if (userMessageHistoryIndex >= 0 && userMessageHistoryIndex < items.size()) {
                var msg = items.get(userMessageHistoryIndex);
                tfInput.setText(msg.content());
                tfInput.positionCaret(msg.content().length());
                lvChat.getSelectionModel().select(userMessageHistoryIndex);
            }
        }
    }

    /**
     * Step logic over the chat positions of user messages. Example with [0, 2, 5]: from -1, going
     * back gives 5, then 2, then 0, and 0 stays at 0; going forward from 5 returns -1, the live
     * draft. Forward from -1 stays -1, and an index missing from the list jumps back to the newest
     * or forward to -1.
     */
    static int getNextUserMessageHistoryIndex(List<Integer> userMessagesIndices, int currentHistoryIndex, int step) {
        if (userMessagesIndices.isEmpty() || step == 0) {
            return currentHistoryIndex;
        }

        if (step < 0) {
            if (currentHistoryIndex == -1) {
                return userMessagesIndices.getLast();
            }

            var currentIndex = userMessagesIndices.indexOf(currentHistoryIndex);
            if (currentIndex == -1) {
                return userMessagesIndices.getLast();
            }

            return currentIndex > 0 ? userMessagesIndices.get(currentIndex - 1) : currentHistoryIndex;
        } else {
            if (currentHistoryIndex == -1) {
                return -1;
            }

            var currentIndex = userMessagesIndices.indexOf(currentHistoryIndex);
            if (currentIndex == -1) {
                return -1;
            }

            return currentIndex < userMessagesIndices.size() - 1 ? userMessagesIndices.get(currentIndex + 1) : -1;
        }
    }

    /**
     * Adds a message to the chat list. Tool results only update liveToolResults and repaint. A
     * tool-call message right after another tool-call message merges into it, as
     * groupConsecutiveToolCalls does when the list is rebuilt, so the live and reloaded views
     * match.
     */
    private void addMessage(Message message) {
        if (message.role() == Message.Role.TOOL) {
            if (message.toolId() != null) {
                liveToolResults.put(message.toolId(), message.content() == null ? "" : message.content());
            }
            lvChat.refresh();
            return;
        }
        if (message.hasToolCalls() && !lvChat.getItems().isEmpty()
                && lvChat.getItems().getLast().hasToolCalls()) {
            var previous = lvChat.getItems().getLast();
            var calls = new ArrayList<>(previous.toolCalls());
            calls.addAll(message.toolCalls());
            lvChat.getItems().set(lvChat.getItems().size() - 1,
                    Message.assistant(previous.content(), calls, previous.reasoningContent()));
        } else {
            lvChat.getItems().add(message);
        }
        lvChat.scrollTo(lvChat.getItems().size() - 1);
    }

    /**
     * Always runs on the FX thread. An unfocused, showing window is passed to
     * Rust.requestUserAttention with the given critical flag; a focused window gets
     * Rust.cancelUserAttention instead.
     */
    private void requestWindowAttention(boolean critical) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> requestWindowAttention(critical));
            return;
        }
        if (getScene() == null) {
            return;
        }
        var window = getScene().getWindow();
        if (window != null && window.isShowing() && !window.isFocused()) {
            Rust.requestUserAttention(window, critical);
        } else if (window != null && window.isFocused()) {
            Rust.cancelUserAttention(window);
        }
    }

    /**
     * Default approval: no selected items, and a REJECT_ALL choice sets the reject-all flag.
     */
    private boolean requestToolApproval(String toolName, String sql) {
        return requestToolApproval(toolName, sql, null);
    }

    private boolean requestToolApproval(String toolName, String sql, Object selectedItems) {
        return requestToolApproval(toolName, sql, selectedItems, true);
    }

    /**
     * Blocks the calling tool thread until the user decides. fetchInternet is refused while
     * internet access is off and allowed without asking once access has been approved; otherwise
     * it gets an in-chat Allow or Deny card. Every other tool shows the SQL audit dialog on the FX
     * thread, or directly when already on it, and waits for the decision; while the reject-all
     * flag is set and allowRejectAll is true, it returns false without a dialog.
     */
    private boolean requestToolApproval(String toolName, String sql, Object selectedItems,
                                        boolean allowRejectAll) {
        if ("fetchInternet".equals(toolName)
                && !Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.internet-access", "false"))) {
            return false;
        }
        if ("fetchInternet".equals(toolName)
                && Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.internet-access-approved", "false"))) {
            return true;
        }
        if (!"fetchInternet".equals(toolName)) {
            if (allowRejectAll && rejectAllSqlOperations.get()) {
                return false;
            }
            // future.get has no timeout, so the caller waits as long as the dialog stays open; a
            // failure in the dialog counts as a refusal.
            var future = new CompletableFuture<SqlAuditDialog.Decision>();
            var show = (Runnable) () -> {
                var activeWindow = getScene() == null ? null : getScene().getWindow();
                var db = databaseRef.get();
                var connectionId = db == null || db.getDbCfg() == null
                        ? null : db.getDbCfg().getDbIdentifier();
                future.complete(SqlAuditDialog.showDecision(activeWindow, toolName, sql, selectedItems, connectionId));
            };
            if (Platform.isFxApplicationThread()) {
                show.run();
            } else {
                Platform.runLater(show);
            }
            try {
                var decision = future.get();
                // With allowRejectAll false, REJECT_ALL refuses only this request and leaves the
                // flag alone.
                if (decision == SqlAuditDialog.Decision.REJECT_ALL) {
                    if (allowRejectAll) {
                        rejectAllSqlOperations.set(true);
                    }
                    return false;
                }
                return decision == SqlAuditDialog.Decision.ACCEPT;
            } catch (InterruptedException _) {
                Thread.currentThread().interrupt();
                return false;
            } catch (ExecutionException exc) {
                log.warn("SQL audit dialog failed", exc.getCause());
                return false;
            }
        }
        // In-chat path, reached only by fetchInternet: the prompt is stored under a fresh id
        // before its card is posted, so the card can find it when it is rendered.
        var operationType = SqlExecutionSafetyPolicy.classify(sql);
        var prompt = new ToolApprovalPrompt(UUID.randomUUID().toString(), toolName, sql == null ? "" : sql.trim(),
                operationType, new CountDownLatch(1), new AtomicBoolean(false));
        pendingToolApprovals.put(prompt.id(), prompt);
        Platform.runLater(() -> {
            addMessage(Message.system(APPROVAL_PROMPT_PREFIX + prompt.id()));
            requestWindowAttention(true);
        });
        // Waits for resolveApproval or cancelPendingInteractions to release the latch; both set
        // approved first. On interrupt the prompt is dropped, and every card whose id is no longer
        // pending is removed.
        try {
            prompt.latch().await();
            return prompt.approved().get();
        } catch (InterruptedException _) {
            Thread.currentThread().interrupt();
            pendingToolApprovals.remove(prompt.id());
            Platform.runLater(() -> lvChat.getItems().removeIf(this::isPromptForMissingApproval));
            return false;
        }
    }

    /**
     * Turns a tool's title and questions into form JSON, posts it as a SYSTEM message and blocks
     * until resolveUserInput or cancelPendingInteractions releases it. It must not run on the FX
     * thread, because the posted message could then never be shown and the wait would never end.
     * Returns the answers as JSON, or "User cancelled the form" when the form is cancelled or the
     * wait is interrupted.
     */
    private String requestUserInput(Map<String, Object> input) {
        var id = UUID.randomUUID().toString();
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("type", "form");
        form.put("title", input.getOrDefault("title", "Please provide more information"));
        form.put("fields", input.getOrDefault("questions", List.of()));
        String formJson;
        try {
            formJson = JSON.writeValueAsString(form);
        } catch (IOException e) {
            return "Unable to render user form: " + e.getMessage();
        }
        var prompt = new UserQuestionPrompt(id, new CountDownLatch(1), new AtomicReference<>());
        pendingUserQuestions.put(id, prompt);
        Platform.runLater(() -> {
            addMessage(Message.system(USER_FORM_PREFIX + id + ":" + formJson));
            requestWindowAttention(true);
        });
        try {
            prompt.latch().await();
            return prompt.response().get() == null ? "User cancelled the form" : prompt.response().get();
        } catch (InterruptedException _) {
            Thread.currentThread().interrupt();
            pendingUserQuestions.remove(id);
            return "User cancelled the form";
        }
    }

    /**
     * Reads the id between the prefix and the next colon and claims the pending prompt once. It
     * stores the answers as JSON, or Map.toString if writing fails, removes the form message, and
     * only then releases the latch, so the waiting thread sees the answer.
     */
    private void resolveUserInput(String promptContent, Map<String, Object> answers) {
        int separator = promptContent.indexOf(':', USER_FORM_PREFIX.length());
        if (separator < 0) {
            return;
        }
        var id = promptContent.substring(USER_FORM_PREFIX.length(), separator);
        var prompt = pendingUserQuestions.remove(id);
        if (prompt == null) {
            return;
        }
        try {
            prompt.response().set(JSON.writeValueAsString(answers));
        } catch (IOException e) {
            prompt.response().set(answers.toString());
        }
        lvChat.getItems().removeIf(message -> message.content() != null
                && message.content().equals(promptContent));
        Rust.cancelUserAttention(getScene() == null ? null : getScene().getWindow());
        prompt.latch().countDown();
    }

    private boolean isApprovalPrompt(Message message) {
        return message.role() == Message.Role.SYSTEM
                && message.content() != null
                && message.content().startsWith(APPROVAL_PROMPT_PREFIX);
    }

    /**
     * True for approval cards whose prompt is no longer pending; used to clear orphaned cards.
     */
    private boolean isPromptForMissingApproval(Message message) {
        if (!isApprovalPrompt(message)) {
            return false;
        }
        var id = message.content().substring(APPROVAL_PROMPT_PREFIX.length());
        return !pendingToolApprovals.containsKey(id);
    }

    /**
     * Renders the card for a pending prompt, showing the tool, the operation type and the SQL in
     * monospace with Allow and Deny buttons; widths follow the list width. A card whose prompt has
     * already been resolved renders as an empty label.
     */
    private Region createApprovalPromptNode(Message message) {
        var id = message.content().substring(APPROVAL_PROMPT_PREFIX.length());
        var prompt = pendingToolApprovals.get(id);
        if (prompt == null) {
            return new Label();
        }

        var title = new Label(ResourceBundleHolder.tr("Assistant.approval.title"));
        var text = new Label(ResourceBundleHolder.tr("Assistant.approval.message").formatted(prompt.toolName(), prompt.operationType().name()));
        text.setWrapText(true);
        text.prefWidthProperty().bind(lvChat.widthProperty().subtract(60));
        text.maxWidthProperty().bind(lvChat.widthProperty().subtract(60));
        var sql = new Text(prompt.sql());

        sql.getStyleClass().add("chat-content-text");
        sql.setFont(Font.font("Monospaced", FontWeight.NORMAL, 14));
        sql.wrappingWidthProperty().bind(lvChat.widthProperty().subtract(80));
        var sqlNode = new TextFlow(sql);
        sqlNode.prefWidthProperty().bind(lvChat.widthProperty().subtract(60));
        sqlNode.maxWidthProperty().bind(lvChat.widthProperty().subtract(60));
        sqlNode.setStyle("-fx-padding: 8; -fx-border-color: -fx-box-border; -fx-background-color: -fx-control-inner-background;");
        var allow = new Button(ResourceBundleHolder.tr("Assistant.approval.allow"));
        var deny = new Button(ResourceBundleHolder.tr("Assistant.approval.deny"));
        allow.setOnAction(_ -> resolveApproval(id, true));
        deny.setOnAction(_ -> resolveApproval(id, false));
        var actions = new HBox(8, allow, deny);
        var box = new VBox(8, title, text, sqlNode, actions);
        box.getStyleClass().add("assistant-approval-box");
        box.setFillWidth(true);
        box.prefWidthProperty().bind(lvChat.widthProperty().subtract(30));
        box.maxWidthProperty().bind(lvChat.widthProperty().subtract(30));
        return box;
    }

    /**
     * Handles Allow or Deny once; later clicks for the same id find no prompt and do nothing.
     * Approving fetchInternet stores a preference so later fetches are allowed without asking.
     */
    private void resolveApproval(String id, boolean approved) {
        var prompt = pendingToolApprovals.remove(id);
        if (prompt == null) {
            return;
        }
        prompt.approved().set(approved);
        if (approved && "fetchInternet".equals(prompt.toolName())) {
            DesktopApp.prefs.setProperty("prefs.ai.internet-access-approved", "true");
        }
        lvChat.getItems().removeIf(message -> isApprovalPrompt(message)
                && message.content().equals(APPROVAL_PROMPT_PREFIX + id));
        Rust.cancelUserAttention(getScene() == null ? null : getScene().getWindow());
        prompt.latch().countDown();
    }

    /**
     * Shuts the view down. Bumping the generation makes running connect loops discard their
     * clients, current clients are closed asynchronously, the session is saved, pending prompts
     * are cancelled so blocked tool threads return, and the provider is closed.
     */
    public void close() {
        externalMcpGeneration.incrementAndGet();
        List<McpClient> clients;
        synchronized (externalMcpLock) {
            clients = List.copyOf(externalMcpClients);
            externalMcpClients.clear();
        }
        clients.forEach(this::closeMcpClientAsync);
        persistActiveSession();
        cancelPendingInteractions();
        if (provider != null) {
            try {
                provider.close();
            } catch (Exception exc) {
                log.warn("Failed to close provider", exc);
            }
        }
    }

    /**
     * Closes the client on the executor; if the executor refuses the task, the client is closed on
     * the calling thread instead.
     */
    private void closeMcpClientAsync(McpClient client) {
        try {
            CompletableFuture.runAsync(client::close, ThreadPoolUtil.EXECUTOR);
        } catch (RejectedExecutionException _) {
            try {
                client.close();
            } catch (Exception exc) {
                log.warn("Failed to close MCP client", exc);
            }
        }
    }

    /**
     * Releases every waiting tool thread, with approvals refused and form questions cancelled.
     * Values are copied before iterating, then both maps are cleared and the prompt messages
     * removed from the chat.
     */
    private void cancelPendingInteractions() {
        for (var prompt : new ArrayList<>(pendingToolApprovals.values())) {
            prompt.approved().set(false);
            prompt.latch().countDown();
        }
        pendingToolApprovals.clear();
        for (var prompt : new ArrayList<>(pendingUserQuestions.values())) {
            prompt.response().set(null);
            prompt.latch().countDown();
        }
        pendingUserQuestions.clear();
        lvChat.getItems().removeIf(message -> isApprovalPrompt(message) || isUserFormPrompt(message));
    }

    /**
     * Replaces the agent's conversation with the given messages and redraws; the agent must
     * already exist, which requires initProvider.
     */
    public void setConversation(List<Message> messages) {
        liveToolResults.clear();
        agent.loadConversation(messages);
        refreshChat();
    }

    /**
     * Null before the agent exists.
     */
    public SessionDAG getSession() {
        return agent == null ? null : agent.getSession();
    }

    /**
     * Ignored before the agent exists or for a null session.
     */
    public void setSession(SessionDAG session) {
        if (agent == null || session == null) {
            return;
        }
        liveToolResults.clear();
        agent.restoreSession(session);
        refreshChat();
    }

    /**
     * Tool-call messages show as the list of tool names; other messages show their content, with
     * null shown as "null".
     */
    private String formatMessageContent(Message message) {
        if (message.hasToolCalls()) {
            return "[tool calls] " + message.toolCalls().stream().map(ToolCall::name).toList();
        }
        return String.valueOf(message.content());
    }

    /**
     * Returns the conversation without SYSTEM and TOOL messages; a tool-call message is kept only
     * as plain assistant text when it has content, and its calls are removed.
     */
    public List<Message> getConversation() {
        var messages = new ArrayList<Message>();
        for (var message : agent.getConversation()) {
            if (message.role() == Message.Role.TOOL || message.role() == Message.Role.SYSTEM) {
                continue;
            }
            if (message.hasToolCalls()) {
                var content = message.content();
                if (content != null && !content.isBlank()) {
                    messages.add(Message.assistant(content, List.of(), message.reasoningContent()));
                }
            } else {
                messages.add(message);
            }
        }
        return messages;
    }

    private void persistSummary(KnowledgeManager knowledgeManager, Database database, SummaryResult result) {
        persistSummary(knowledgeManager, database,
                activeSessionEntry == null ? "" : activeSessionEntry.id(), result);
    }

    /**
     * Fills in the default connection id and skips summaries that should not be persisted. It
     * saves the knowledge summary, attaches it to the matching catalog session if that session
     * still exists, and commits only when something changed and the summary asks for a commit. Any
     * failure is logged and reported as an error event on the FX thread.
     */
    private void persistSummary(KnowledgeManager knowledgeManager, Database database,
                                String summarySessionId, SummaryResult result) {
        var summary = result.withDefaults(resolveKnowledgeConnectionId(database), "");
        if (!summary.shouldPersist()) {
            return;
        }
        try {
            boolean changed = knowledgeManager.saveSummary(
                    summary.connectionId(),
                    summary.domain(),
                    summary.parentDomain(),
                    summary.relatedTables(),
                    summary.markdownDelta(),
                    summary.sessionSummary());
            if (sessionCatalog != null && summarySessionId != null && !summarySessionId.isBlank()) {
                var summarySession = sessionCatalog.entries().stream()
                        .filter(entry -> entry.id().equals(summarySessionId)).findFirst().orElse(null);
                if (summarySession != null) {
                    sessionCatalog.saveSummary(summarySession, summary);
                }
            }
            if (changed && summary.shouldCommit()) {
                knowledgeManager.commit(summary.connectionId(), summary.commitMessage());
            }
        } catch (Exception exc) {
            log.error("Failed to persist AI knowledge summary", exc);
            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR,
                    exc.getMessage() == null ? exc.toString() : exc.getMessage())));
        }
    }

    /**
     * Connection id for knowledge files: the database identifier, else the database name, else the
     * session id. A missing config also gives the session id, and a null database gives an empty
     * string.
     */
    private String resolveKnowledgeConnectionId(Database database) {
        if (database == null) {
            return "";
        }
        var dbCfg = database.getDbCfg();
        if (dbCfg == null) {
            return database.getSessionId();
        }
        var identifier = dbCfg.getDbIdentifier();
        if (identifier != null && !identifier.isBlank()) {
            return identifier;
        }
        var name = dbCfg.getDbName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        return database.getSessionId();
    }

    /**
     * Reapplies the editor font from prefs to the input area; unlike initProvider, a bad
     * preference is only logged and the current font stays.
     */
    public void updateFont() {
        try {
            var epFontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            var epFontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            var epFontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            var editorFont = Font.font(epFontFamily, epFontWeight, epFontSize);

            tfInput.setFont(editorFont);

            // Refresh messages in chat history
            lvChat.getItems().forEach(message -> {
                var index = lvChat.getItems().indexOf(message);
                lvChat.getItems().set(index, message);
            });
        } catch (Exception e) {
            log.error("Failed to update font", e);
        }
    }

    /**
     * List cell that draws a message as rich content or as role plus text, and supports mouse text
     * selection across cells through the view's shared selection fields.
     */
    private final class ChatMessageCell extends ListCell<Message> {
        private final TextFlow container = new TextFlow();
        private final VBox cellContent = new VBox();
        private final Text roleNode = new Text();
        private final Text textNode = new Text();
        private final javafx.scene.shape.Path selectionPath = new javafx.scene.shape.Path();

        /**
         * The selection path is the first child of the text flow, unmanaged and mouse-transparent,
         * so it is drawn behind the text without affecting layout or catching clicks. Widths are
         * tied to the list width so text wraps inside the list. Fonts follow the editor
         * preferences, with the same 14-point Monospace fallback as the input area.
         */
        private ChatMessageCell() {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setMinHeight(Region.USE_PREF_SIZE);
            setFocusTraversable(false);
            textNode.getStyleClass().add("chat-content-text");
            selectionPath.getStyleClass().add("chat-text-selection");
            selectionPath.setManaged(false);
            selectionPath.setMouseTransparent(true);
            container.prefWidthProperty().bind(lvChat.widthProperty().subtract(45));
            container.maxWidthProperty().bind(lvChat.widthProperty().subtract(45));
            container.setMinHeight(Region.USE_PREF_SIZE);
            container.setFocusTraversable(true);
            cellContent.prefWidthProperty().bind(lvChat.widthProperty().subtract(30));
            cellContent.maxWidthProperty().bind(lvChat.widthProperty().subtract(30));
            cellContent.setMinHeight(Region.USE_PREF_SIZE);
            try {
                var epFontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
                var epFontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
                var epFontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
                var editorFont = Font.font(epFontFamily, epFontWeight, epFontSize);

                textNode.setFont(editorFont);
                roleNode.setFont(editorFont);
            } catch (Exception e) {
                var editorFont = Font.font("Monospace", FontWeight.NORMAL, 14);
                textNode.setFont(editorFont);
                roleNode.setFont(editorFont);
            }

            container.getChildren().addAll(selectionPath, roleNode, textNode);
            container.addEventHandler(MouseEvent.MOUSE_PRESSED, this::startSelection);
            container.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::dragSelection);
            // A release that ends a selection is consumed so it does not reach the list.
            container.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                if (event.getButton() == MouseButton.PRIMARY && chatSelectionAnchorIndex >= 0) {
                    event.consume();
                }
            });
            // Shortcut+C copies while this text flow has focus, which startSelection requests.
            container.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                if (event.isShortcutDown() && event.getCode() == KeyCode.C && selectedChatText != null) {
                    copySelection();
                    event.consume();
                }
            });
        }

        /**
         * Always reports unselected, so list selection never highlights a cell.
         */
        @Override
        public void updateSelected(boolean selected) {
            super.updateSelected(false);
        }

        /**
         * Cells are reused, so each update first clears the highlight and the role style classes.
         * Branches are checked in order: approval card, assistant form, user form, tool calls,
         * then plain text with a role style class. User messages with image attachments add
         * 64-pixel thumbnails under the text, skipping images that fail to load.
         */
        @Override
        protected void updateItem(Message item, boolean empty) {
            super.updateItem(item, empty);
            clearSelectionHighlight();
            roleNode.getStyleClass().clear();
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                cellContent.getChildren().clear();
                roleNode.setText(null);
                textNode.setText(null);
                setPrefHeight(Region.USE_COMPUTED_SIZE);
            } else {
                if (isApprovalPrompt(item)) {
                    setText(null);
                    setRichCellContent(createApprovalPromptNode(item));
                } else if (isInteractiveForm(item)) {
                    setText(null);
                    setRichCellContent(createInteractiveFormNode(item));
                } else if (isUserFormPrompt(item)) {
                    setText(null);
                    setRichCellContent(createInteractiveFormNode(item));
                } else if (item.hasToolCalls()) {
                    setText(null);
                    setRichCellContent(createToolActivityNode(item));
                } else {
                    setText(null);
                    roleNode.getStyleClass().add("role-" + item.role().name().toLowerCase());
                    roleNode.setText(item.role().name() + ": ");
                    if (item.role() == Message.Role.USER && !item.attachments().isEmpty()) {
                        textNode.setText(formatMessageContent(item));
                        var userContent = new VBox(4, container);
                        for (var attachment : item.attachments()) {
                            if (attachment.mediaType() != null && attachment.mediaType().startsWith("image/")) {
                                var image = new Image("data:" + attachment.mediaType() + ";base64,"
                                        + attachment.base64Data(), 64, 64, true, true);
                                if (!image.isError()) {
                                    var imageView = new ImageView(image);
                                    imageView.setPreserveRatio(true);
                                    imageView.setFitWidth(64);
                                    imageView.setFitHeight(64);
                                    userContent.getChildren().add(imageView);
                                }
                            }
                        }
                        setRichCellContent(userContent);
                    } else {
                        textNode.setText(formatMessageContent(item));
                        setRichCellContent(container);
                    }
                    updateSelectionHighlight();
                }
            }
        }

        /**
         * Every rich view goes inside cellContent, whose width is bound to the list width.
         */
        private void setRichCellContent(Region content) {
            cellContent.getChildren().setAll(content);
            setGraphic(cellContent);
            setPrefHeight(Region.USE_COMPUTED_SIZE);
        }

        /**
         * The primary button starts a new selection at the pressed character, with anchor and end
         * equal, and focuses the text so the copy shortcut works.
         */
        private void startSelection(MouseEvent event) {
            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }

            clearChatSelection();
            chatSelectionAnchorIndex = getIndex();
            chatSelectionAnchorOffset = textOffset(event.getSceneX(), event.getSceneY());
            chatSelectionEndIndex = chatSelectionAnchorIndex;
            chatSelectionEndOffset = chatSelectionAnchorOffset;
            container.requestFocus();
            updateChatSelection();
            event.consume();
        }

        /**
         * Dragging moves the end to the character under the pointer in whichever selectable cell
         * lies under it; over gaps or non-text cells the end stays where it was.
         */
        private void dragSelection(MouseEvent event) {
            if (chatSelectionAnchorIndex < 0 || !event.isPrimaryButtonDown()) {
                return;
            }

            var target = chatCellAt(event.getSceneY());
            if (target == null) {
                return;
            }
            chatSelectionEndIndex = target.getIndex();
            chatSelectionEndOffset = target.textOffset(event.getSceneX(), event.getSceneY());
            updateChatSelection();
            event.consume();
        }

        /**
         * Hit-tests the text flow and clamps the result to the displayed text. The displayed text
         * is the role prefix plus the content, the same string selectableChatText builds, so
         * offsets line up with selectedText.
         */
        private int textOffset(double sceneX, double sceneY) {
            var local = container.sceneToLocal(sceneX, sceneY);
            int length = displayedText().length();
            return Math.clamp(container.hitTest(local).getInsertionIndex(), 0, length);
        }

        private String displayedText() {
            return roleNode.getText() + textNode.getText();
        }

        /**
         * Highlights the part of this cell inside the selection: from the start offset in the
         * first cell or 0 elsewhere, to the end offset in the last cell or the full text length
         * otherwise. Cells outside the range, or not selectable, are cleared.
         */
        private void updateSelectionHighlight() {
            if (chatSelectionAnchorIndex < 0 || !isSelectable()) {
                clearSelectionHighlight();
                return;
            }

            var anchorStarts = AssistantView.comparePositions(chatSelectionAnchorIndex,
                    chatSelectionAnchorOffset, chatSelectionEndIndex, chatSelectionEndOffset) <= 0;
            int startIndex = anchorStarts ? chatSelectionAnchorIndex : chatSelectionEndIndex;
            int startOffset = anchorStarts ? chatSelectionAnchorOffset : chatSelectionEndOffset;
            int endIndex = anchorStarts ? chatSelectionEndIndex : chatSelectionAnchorIndex;
            int endOffset = anchorStarts ? chatSelectionEndOffset : chatSelectionAnchorOffset;
            if (getIndex() < startIndex || getIndex() > endIndex) {
                clearSelectionHighlight();
                return;
            }

            int start = getIndex() == startIndex ? startOffset : 0;
            int end = getIndex() == endIndex ? endOffset : displayedText().length();
            selectionPath.getElements().setAll(container.rangeShape(start, end));
        }

        private void copySelection() {
            if (selectedChatText == null || selectedChatText.isEmpty()) {
                return;
            }
            var content = new ClipboardContent();
            content.putString(selectedChatText);
            Clipboard.getSystemClipboard().setContent(content);
        }

        private boolean isSelectable() {
            return getItem() != null && selectableChatText(getItem()) != null;
        }

        private void clearSelectionHighlight() {
            selectionPath.getElements().clear();
        }
    }

    /**
     * One in-chat approval request; resolveApproval or cancelPendingInteractions releases the
     * latch once, after approved has been set.
     */
    private record ToolApprovalPrompt(String id, String toolName, String sql,
                                      SqlExecutionSafetyPolicy.OperationType operationType,
                                      CountDownLatch latch, AtomicBoolean approved) {
    }

    /**
     * A model offered in the combo box together with its provider. The key joins the provider name
     * and model id with a slash, so "Ollama" and "m1" give "Ollama/m1"; it is also the stored
     * last-model value and the display text.
     */
    private record ModelChoice(String providerName, ModelInfo info) {
        String modelId() {
            return info.id();
        }

        String key() {
            return providerName + "/" + modelId();
        }

        @Override
        public String toString() {
            return key();
        }
    }

    /**
     * A waiting form question; a null response after the latch is released means the form was
     * cancelled.
     */
    private record UserQuestionPrompt(String id, CountDownLatch latch, AtomicReference<String> response) {
    }
}
