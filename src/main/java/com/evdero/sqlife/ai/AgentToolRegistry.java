/*
 * Builds the tool set that an AI agent can call. It does this by reflecting over the
 * @McpTool-annotated public methods of AbstractClient, leaving out excluded and blacklisted names,
 * and by adding knowledge-graph, skill, web-fetch and ask_user tools. At call time a tool's
 * argument map is turned into Java arguments by name lookup and Jackson conversion. SQL sent to
 * execute or executeBatch passes an approval check and is written to the audit log, and in dry-run
 * mode it goes to SqlDryRunExecutor. Everything else is invoked on the shared DesktopApp.client.
 * Failures come back to the agent as error text, not exceptions, and tools from external MCP
 * clients are tracked by name so they can be removed later.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ToolDefinition;
import com.evdero.ai.api.ToolRegistry;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.KnowledgeManager;
import com.evdero.common.utils.McpParam;
import com.evdero.common.utils.McpTool;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.utils.LocalServer;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * ToolRegistry with AbstractClient methods exposed as function tools.
 */
@Slf4j
public class AgentToolRegistry extends ToolRegistry {

    /**
     * Approval hook for tools whose execution can modify a database or external system.
     */
    @FunctionalInterface
    public interface SqlExecutionApprovalHandler {

        /**
         * Receives the tool name and its target, which is the SQL text for execute/executeBatch or
         * the URL for fetchInternet; returning false makes the caller return a cancellation
         * message instead of running the tool.
         */
        boolean approve(String toolName, String target);

        /**
         * Consulted only after a refusal in fetchInternet, to choose between the "rejected all
         * subsequent operations" message and the plain cancellation message.
         */
        default boolean rejectedAll() {
            return false;
        }
    }

    /**
     * Handler for tools that ask questions directly to the user.
     */
    @FunctionalInterface
    public interface UserQuestionHandler {

        /**
         * Receives the raw ask_user argument map (title and questions), and its return value
         * becomes the tool result.
         */
        String ask(Map<String, Object> arguments);
    }

    /**
     * Used in three places: passed to the dry-run executor, auto-filled as the first argument of
     * the metadata methods, and embedded at registration time in the getSchemaList parameter
     * description.
     */
    private final String sessionId;
    /**
     * May be null; then fetchInternet runs without asking, and SQL flagged by the safety policy
     * runs without asking.
     */
    private final SqlExecutionApprovalHandler approvalHandler;
    /**
     * Never null after construction, because the main constructor substitutes a fresh log for a
     * null argument.
     */
    private final SqlExecutionAuditLog auditLog;
    /**
     * Fixed at construction; when true, execute and executeBatch are routed to the dry-run
     * executor after approval rather than invoked on the client.
     */
    @Getter
    private final boolean dryRun;
    /**
     * May be null, in which case no skill tools are registered and refreshSkills returns
     * immediately.
     */
    private final SkillManager skillManager;
    /**
     * Concurrent set holding the names added by registerConnectedMcpClient, so that
     * clearExternalMcpTools can unregister exactly those tools.
     */
    private final Set<String> externalMcpToolNames = ConcurrentHashMap.newKeySet();
    @Setter
    private volatile UserQuestionHandler userQuestionHandler;
    private final SqlDryRunExecutor dryRunExecutor = new SqlDryRunExecutor();

    /**
     * Shared by the instance and static conversion helpers to coerce loosely typed tool arguments
     * into Java types.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Connection-lifecycle and configuration methods that are never exposed as tools, even when
     * annotated.
     */
    private static final Set<String> EXCLUDED_METHODS = Set.of(
            "connect", "disconnect", "reconnect", "setAutoCommit", "isAutoCommit", "endSession", "getAllDbCfg"
    );

    public AgentToolRegistry(String sessionId, KnowledgeManager knowledgeManager,
                             SqlExecutionApprovalHandler approvalHandler) {
        // Convenience constructor that uses a skill manager rooted at the default location.
        this(sessionId, knowledgeManager, approvalHandler, new SkillManager(SkillManager.defaultRoot()));
    }

    public AgentToolRegistry(String sessionId, KnowledgeManager knowledgeManager,
                             SqlExecutionApprovalHandler approvalHandler, SkillManager skillManager) {
        // Convenience constructor that uses a new, empty audit log.
        this(sessionId, knowledgeManager, approvalHandler, skillManager, new SqlExecutionAuditLog());
    }

    public AgentToolRegistry(String sessionId, KnowledgeManager knowledgeManager,
                             SqlExecutionApprovalHandler approvalHandler, SkillManager skillManager,
                             SqlExecutionAuditLog auditLog) {
        // Convenience constructor that disables dry-run mode.
        this(sessionId, knowledgeManager, approvalHandler, skillManager, auditLog, false);
    }

    public AgentToolRegistry(String sessionId, KnowledgeManager knowledgeManager,
                             SqlExecutionApprovalHandler approvalHandler, SkillManager skillManager,
                             SqlExecutionAuditLog auditLog, boolean dryRun) {
        // The fields must all be assigned before any registration below runs, since
        // buildParameterDefinition reads sessionId while the getSchemaList schema is being built.
        this.sessionId = sessionId;
        this.approvalHandler = approvalHandler;
        this.auditLog = auditLog == null ? new SqlExecutionAuditLog() : auditLog;
        this.dryRun = dryRun;
        this.skillManager = skillManager;
        registerClientMethods();
        if (knowledgeManager != null) {
            registerKnowledgeMethods(knowledgeManager);
        }
        // Safe with a null skill manager, which simply registers nothing.
        registerSkills(skillManager);
        registerInternetTool();
        // The schema describes a form of questions, each requiring id, type and message, with type
        // limited to select, confirm, text or multiselect.
        register("ask_user", """
                        Mandatory whenever you need the user to answer a question, choose an option, confirm an action, \
                        or provide missing information. This opens an interactive form and pauses execution until the \
                        user submits it. Never ask such questions in prose.""",
                Map.of("title", Map.of("type", "string", "description", "Short form title"),
                        "questions", Map.of("type", "array", "description", "Questions that require user input",
                                "items", Map.of("type", "object", "properties", Map.of(
                                        "id", Map.of("type", "string"),
                                        "type", Map.of("type", "string", "enum",
                                                List.of("select", "confirm", "text", "multiselect")),
                                        "message", Map.of("type", "string"),
                                        "options", Map.of("type", "array", "items", Map.of("type", "string")),
                                        "default", Map.of("type", "string")),
                                        "required", List.of("id", "type", "message")))),
                map -> userQuestionHandler == null
                        ? tr("Assistant.error.user.input.unavailable", "User input unavailable")
                        : userQuestionHandler.ask(map));
    }

    public SqlExecutionAuditLog auditLog() {
        return auditLog;
    }

    public SkillManager skillManager() {
        return skillManager;
    }

    /** Reloads skills and re-registers the skill tools. */
    public synchronized void refreshSkills() {
        // Synchronized so that two concurrent refreshes cannot interleave the unregister and
        // re-register steps.
        if (skillManager == null) {
            return;
        }
        skillManager.refresh();
        // use_skill is dropped and registered again so that its description carries the refreshed
        // skill catalog.
        unregister("use_skill");
        registerSkills(skillManager);
    }

    /** Connects and registers the tools exposed by an MCP server. */
    public void registerMcpClient(McpClient client) throws IOException, InterruptedException {
        Objects.requireNonNull(client, "client");
        // If connect throws, the exception propagates and none of the client's tools are
        // registered.
        client.connect();
        registerConnectedMcpClient(client);
    }

    /** Registers tools from an already connected MCP client. */
    public void registerConnectedMcpClient(McpClient client) {
        Objects.requireNonNull(client, "client");
        // Takes a snapshot of the current tool names and rejects the whole client on the first
        // clash. For example, an MCP tool named "execute" throws IllegalArgumentException before
        // any of the client's tools are registered.
        var existingNames = toolDefs().stream().map(ToolDefinition::name).collect(Collectors.toSet());
        client.tools().stream().map(ToolDefinition::name)
                .filter(existingNames::contains)
                .findFirst()
                .ifPresent(name -> {
                    throw new IllegalArgumentException("MCP tool name conflicts with an existing tool: " + name);
                });
        client.registerTools(this);
        // Names are recorded only after registration succeeds, so that clearExternalMcpTools later
        // unregisters only tools that were actually added.
        client.tools().stream().map(ToolDefinition::name).forEach(externalMcpToolNames::add);
    }

    public List<String> externalMcpToolNames() {
        // Returns a new sorted list rather than the live set; case is ignored, so "alpha", "Beta",
        // "gamma" sort in that order.
        return externalMcpToolNames.stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public void clearExternalMcpTools() {
        // Each tracked name is unregistered first, and then the tracking set is emptied.
        externalMcpToolNames.forEach(this::unregister);
        externalMcpToolNames.clear();
    }

    public void saveAuditLog(Path path) throws IOException {
        auditLog.save(path);
    }

    public void loadAuditLog(Path path) throws IOException {
        // Parses the file into a new log and restores it into the existing instance, so the object
        // returned by auditLog() keeps its identity.
        auditLog.restoreFrom(SqlExecutionAuditLog.load(path));
    }

    private void registerSkills(SkillManager skillManager) {
        if (skillManager == null) {
            return;
        }
        // The description is followed by the catalog text so the model can see which skills exist.
        // A missing skill_name reaches loadSkill as the string "null".
        register("use_skill", """
                Load a SQLife skill procedure only when its description matches the current task.
                """ + skillManager.catalogDescription(),
                Map.of("skill_name", Map.of("type", "string", "description", "Registered skill name")),
                arguments -> skillManager.loadSkill(String.valueOf(arguments.get("skill_name"))));
        // Any exception from the update is returned to the agent as error text.
        register("update_skill", "Update a connection skill during this session.",
                Map.of("skill_name", "string", "content", "string"),
                arguments -> {
                    try {
                        return skillManager.update(String.valueOf(arguments.get("skill_name")),
                                String.valueOf(arguments.get("content")));
                    } catch (Exception e) {
                        return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
                    }
                });
    }

    private void registerInternetTool() {
        register("fetchInternet", "Fetch a public web page after asking the user for permission.",
                Map.of("url", Map.of("type", "string", "description", "HTTP(S) URL")),
                arguments -> {
                    // A missing url becomes the string "null", which then fails the scheme check
                    // below.
                    var url = String.valueOf(arguments.get("url"));
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        return "Error: only HTTP(S) URLs are supported";
                    }
                    // Without a handler the fetch proceeds unasked; with one, the URL is passed as
                    // the approval target.
                    if (approvalHandler != null && !approvalHandler.approve("fetchInternet", url)) {
                        return approvalHandler.rejectedAll()
                                ? tr("Assistant.error.execution.rejected.all",
                                "Execution cancelled: user rejected all subsequent SQL operations")
                                : tr("Assistant.error.execution.cancelled", "Execution cancelled by user");
                    }
                    try {
                        // A malformed URL makes URI.create throw, which the catch turns into error
                        // text. The response body is returned whatever the HTTP status.
                        var request = HttpRequest.newBuilder(URI.create(url)).GET().build();
                        var response = HttpClient.newHttpClient()
                                .send(request, HttpResponse.BodyHandlers.ofString());
                        return response.body();
                    } catch (Exception e) {
                        return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
                    }
                });
    }


    private void registerKnowledgeMethods(KnowledgeManager knowledgeManager) {
        // All three knowledge tools cast their arguments to String, so a non-string value raises
        // ClassCastException, which is reported as error text.
        register("loadContext", """
                        Load knowledge graph context for a connection, domain, or table.
                        dbIdentifier format: dbHost:port[:dbName]
                        """,
                Map.of("dbIdentifier", "string", "domain", "string", "table", "string"),
                arguments -> {
                    try {
                        log.info("[Tool call] loading context...");
                        return knowledgeManager.loadContext((String) arguments.get("dbIdentifier"),
                                (String) arguments.get("domain"), (String) arguments.get("table"));
                    } catch (Exception e) {
                        return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
                    }
                });

        register("searchKnowledge", """
                        Search domain knowledge and table mappings inside the local knowledge graph.
                        dbIdentifier format: dbHost:port[:dbName]
                        """,
                Map.of("query", "string", "dbIdentifier", "string", "domain", "string", "table", "string"),
                arguments -> {
                    try {
                        log.info("[Tool call] searching knowledge...");
                        return knowledgeManager.search(
                                (String) arguments.get("query"), (String) arguments.get("dbIdentifier"),
                                (String) arguments.get("domain"), (String) arguments.get("table"));
                    } catch (Exception e) {
                        return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
                    }
                });

        register("saveKnowledge", """
                        dbIdentifier format: dbHost:port[:dbName]
                        Save domain knowledge and table mappings to the local knowledge graph.
                        commit with message
                        """,
                Map.of("dbIdentifier", "string", "domain", "string", "parentDomain", "string",
                        "relatedTables", "array", "note", "string", "message", "string"),
                args -> {
                    try {
                        // The related tables pass through toStringList, so they arrive trimmed,
                        // without blanks and without duplicates.
                        boolean changed = knowledgeManager.saveDomainKnowledge(
                                (String) args.get("dbIdentifier"),
                                (String) args.get("domain"),
                                (String) args.get("parentDomain"),
                                toStringList(args.get("relatedTables")),
                                (String) args.get("note"));
                        // The commit runs after every successful save, even when the save reports
                        // no change.
                        knowledgeManager.commit((String) args.get("dbIdentifier"), (String) args.get("message"));
                        log.info("[Tool call]Domain knowledge saved.");
                        return changed ? tr("Assistant.knowledge.saved", "Knowledge saved")
                                : tr("Assistant.knowledge.no.changes", "No knowledge changes");
                    } catch (Exception e) {
                        return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
                    }
                });
    }

    private void registerClientMethods() {
        // getMethods covers the public methods, inherited ones included, and is then filtered by
        // annotation, the local exclusions and the server's modification blacklist.
        for (Method method : AbstractClient.class.getMethods()) {
            if (!method.isAnnotationPresent(McpTool.class)) continue;
            String toolName = method.getName();
            if (EXCLUDED_METHODS.contains(toolName)) continue;
            if (LocalServer.MCP_MODIFICATION_METHOD_BLACKLIST.contains(toolName)) continue;

            McpTool mcpTool = method.getAnnotation(McpTool.class);
            String description = mcpTool.description();

            Map<String, Object> parameters = new LinkedHashMap<>();
            for (Parameter parameter : method.getParameters()) {
                // Reflected names are arg0, arg1 and so on unless the class was compiled with
                // parameter names, which is why buildMethodArgs also looks up "argN".
                String paramName = parameter.getName();
                McpParam mcpParam = parameter.getAnnotation(McpParam.class);
                // Falls back to the parameter name when no @McpParam description exists.
                String paramDescription = mcpParam != null
                        ? mcpParam.description()
                        : paramName;

                Map<String, Object> param = buildParameterDefinition(toolName, parameter, paramDescription);
                parameters.put(paramName, param);
            }

            register(toolName, description, parameters, arguments -> {
                // Starts as an empty array so the catch block can still call recordExecution if
                // argument building throws; an empty array leaves no execution record.
                Object[] methodArgs = new Object[0];
                try {
                    methodArgs = buildMethodArgs(method, arguments);
                    if (!requestApprovalIfNeeded(toolName, methodArgs)) {
                        // Rejections are logged with the simulated flag equal to dryRun.
                        recordExecution(toolName, methodArgs, false, dryRun, SqlExecutionAuditLog.Outcome.REJECTED);
                        return tr("Assistant.error.execution.cancelled", "Execution cancelled by user");
                    }
                    // The dry-run branch comes after the approval step, so flagged SQL still needs
                    // approval even when nothing will be committed.
                    if (dryRun && ("execute".equals(toolName) || "executeBatch".equals(toolName))) {
                        return executeDryRun(method, methodArgs);
                    }
                    // EXECUTED is recorded only after invoke returns normally; any exception goes
                    // to the FAILED path.
                    Object result = method.invoke(DesktopApp.client, methodArgs);
                    recordExecution(toolName, methodArgs, true, false, SqlExecutionAuditLog.Outcome.EXECUTED);
                    return resultToString(result);
                } catch (Exception e) {
                    recordExecution(toolName, methodArgs, false, false, SqlExecutionAuditLog.Outcome.FAILED);
                    log.error("function call error: " + toolName, e);
                    // Reflection wraps the client's own exception in InvocationTargetException, so
                    // the cause is unwrapped to show its message.
                    Throwable cause = e instanceof InvocationTargetException ite && ite.getCause() != null
                            ? ite.getCause() : e;
                    return tr("Assistant.error.tool", "Error:") + " " + cause.getMessage();
                }
            });
        }
    }

    /**
     * Returns true to proceed. Only execute and executeBatch with a SqlWrapper at index 1 are
     * examined, and each examined case writes one audit record. SQL the policy does not flag is
     * recorded as (false, true), flagged SQL with no handler as (true, true), and flagged SQL
     * shown to the handler as (true, decision).
     */
    private boolean requestApprovalIfNeeded(String toolName, Object[] methodArgs) {
        if (!"execute".equals(toolName) && !"executeBatch".equals(toolName)) {
            return true;
        }
        // Without a SqlWrapper at index 1 there is no SQL to judge, so the call proceeds and
        // nothing is recorded.
        if (methodArgs.length < 2 || !(methodArgs[1] instanceof SqlWrapper sqlWrapper)) {
            return true;
        }

        String sql = sqlWrapper.getSql();
        if (!SqlExecutionSafetyPolicy.shouldAskBeforeExecuting(sql)) {
            auditLog.record(toolName, sql, false, true, dryRun);
            return true;
        }

        if (approvalHandler == null) {
            auditLog.record(toolName, sql, true, true, dryRun);
            return true;
        }

        var approved = approvalHandler.approve(toolName, sql);
        auditLog.record(toolName, sql, true, approved, dryRun);
        return approved;
    }

    private String executeDryRun(Method method, Object[] methodArgs) {
        // The dry run uses the same client and session as a real call.
        var result = dryRunExecutor.execute(DesktopApp.client, sessionId, method, methodArgs);
        // The outcome is chosen by message prefix: a message starting "Dry-run completed" maps to
        // ROLLED_BACK, one starting "Dry-run skipped" maps to REJECTED, and anything else maps to
        // FAILED.
        var outcome = result.message().startsWith("Dry-run completed")
                ? SqlExecutionAuditLog.Outcome.ROLLED_BACK
                : result.message().startsWith("Dry-run skipped")
                ? SqlExecutionAuditLog.Outcome.REJECTED
                : SqlExecutionAuditLog.Outcome.FAILED;
        // Recorded with simulated set to true, while the executor's own result supplies the
        // executed flag.
        recordExecution(method.getName(), methodArgs, result.executed(), true, outcome);
        return result.message();
    }

    private void recordExecution(String toolName, Object[] methodArgs, boolean executed,
                                 boolean simulated, SqlExecutionAuditLog.Outcome outcome) {
        // Only calls with a SqlWrapper at index 1 produce an execution record, so metadata tools
        // leave none.
        if (methodArgs.length > 1 && methodArgs[1] instanceof SqlWrapper sqlWrapper) {
            auditLog.recordExecution(toolName, sqlWrapper.getSql(), executed, simulated, outcome);
        }
    }

    private Object[] buildMethodArgs(Method method, Map<String, Object> arguments) {
        Parameter[] parameters = method.getParameters();
        // Builds a positional array that matches the method's parameter order, as required by
        // Method.invoke.
        Object[] methodArgs = new Object[parameters.length];

        for (int i = 0; i < parameters.length; i++) {
            String paramName = parameters[i].getName();

            // The first argument of these metadata methods is the session id, filled in automatically
            if ((paramName.equals("arg0") || paramName.equals("sessionId")) && (method.getName().equals("getSchemaList") || method.getName().equals("getTables") || method.getName().equals("getObjectList") || method.getName().equals("getObjectsFast") || method.getName().equals("getTableAndView") || method.getName().equals("getColumnsFast"))) {
                // The session parameter of the six listed metadata methods is always replaced by
                // this registry's session id, whatever the model sent.
                methodArgs[i] = sessionId;
                continue;
            }

            // Looks up the real parameter name first, then the positional alias. For example, a
            // parameter at index 2 named "schema" that is missing from the map is looked up as
            // "arg2".
            Object value = arguments.get(paramName);
            if (value == null) {
                value = arguments.get("arg" + i);
            }

            methodArgs[i] = convertArgument(value, parameters[i]);
        }

        return methodArgs;
    }

    private Map<String, Object> buildParameterDefinition(String methodName, Parameter parameter, String description) {
        // Only getSchemaList gets the auto-filled description, while buildMethodArgs auto-fills
        // the session id (parameter arg0 or sessionId) for six metadata methods; any change to
        // that list should keep both in step.
        if ((parameter.getName().equals("arg0") || parameter.getName().equals("sessionId")) && methodName.equals("getSchemaList")) {
            // The session id is fixed into the schema text when the tool is registered.
            return Map.of("type", "string", "description", "sessionId. Auto-filled: " + sessionId);
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("description", description);
        // Every other parameter gets its description followed by a type derived from its full
        // generic type.
        populateSchemaType(schema, parameter.getParameterizedType());
        return schema;
    }

    private void populateSchemaType(Map<String, Object> schema, Type type) {
        // Plain classes map as follows: enums become a string with the constant names, character
        // types become string, booleans become boolean, and numbers become number or integer.
        if (type instanceof Class<?> clazz) {
            if (clazz.isEnum()) {
                schema.put("type", "string");
                schema.put("enum", Arrays.stream(clazz.getEnumConstants()).map(String::valueOf).toList());
            } else if (clazz == String.class || clazz == Character.class || clazz == char.class) {
                schema.put("type", "string");
            } else if (clazz == Boolean.class || clazz == boolean.class) {
                schema.put("type", "boolean");
            } else if (Number.class.isAssignableFrom(clazz)
                       || clazz == byte.class || clazz == short.class || clazz == int.class
                       || clazz == long.class || clazz == float.class || clazz == double.class) {
                // Only float and double, primitive or boxed, become "number"; every other Number
                // or integral primitive becomes "integer".
                schema.put("type", clazz == float.class || clazz == double.class
                                   || clazz == Float.class || clazz == Double.class ? "number" : "integer");
            } else if (clazz.isArray()) {
                schema.put("type", "array");
                Map<String, Object> items = new LinkedHashMap<>();
                // Arrays recurse on the component type, so int[] becomes an array whose items are
                // integers.
                populateSchemaType(items, clazz.getComponentType());
                schema.put("items", items);
            } else if (Collection.class.isAssignableFrom(clazz)) {
                schema.put("type", "array");
                // A raw collection class has no element type, so its items default to string.
                schema.put("items", Map.of("type", "string"));
            } else if (clazz == SqlWrapper.class) {
                // The wrapper schema requires only sql; convertSqlWrapper fills the other fields
                // with defaults.
                schema.put("type", "object");
                schema.put("properties", Map.of(
                        "sql", Map.of("type", "string", "description", "SQL statement string"),
                        "inParams", Map.of("type", "array", "items", Map.of()),
                        "remember", Map.of("type", "boolean"), "autoCommit", Map.of("type", "boolean"),
                        "system", Map.of("type", "boolean")));
                schema.put("required", List.of("sql"));
            } else {
                schema.put("type", "object");
            }
            return;
        }
        // A parameterized collection recurses on its first type argument, so List<Long> becomes an
        // array of integers.
        if (type instanceof ParameterizedType parameterizedType
            && parameterizedType.getRawType() instanceof Class<?> raw && Collection.class.isAssignableFrom(raw)) {
            schema.put("type", "array");
            Map<String, Object> items = new LinkedHashMap<>();
            Type[] arguments = parameterizedType.getActualTypeArguments();
            populateSchemaType(items, arguments.length == 0 ? String.class : arguments[0]);
            schema.put("items", items);
            return;
        }
        // Any other type, such as a type variable, wildcard or parameterized map, is described as
        // a generic object.
        schema.put("type", "object");
    }

    private Object convertArgument(Object value, Parameter parameter) {
        if (value == null) {
            // A missing primitive gets its zero value, because invoke cannot unbox null. For
            // example, a missing int becomes 0 and a missing boolean becomes false.
            return parameter.getType().isPrimitive() ? primitiveDefaultValue(parameter.getType()) : null;
        }

        Class<?> targetType = parameter.getType();
        // A List bound for a generic parameter always goes through Jackson so that its elements
        // are converted as well. For example, JSON integers become the Longs of a List<Long>.
        boolean genericCollection = value instanceof List && parameter.getParameterizedType() instanceof ParameterizedType;
        if (targetType.isInstance(value) && !genericCollection) {
            return value;
        }
        // SqlWrapper has its own conversion, which accepts either a bare SQL string or an object.
        if (targetType == SqlWrapper.class) {
            return convertSqlWrapper(value);
        }

        try {
            JavaType javaType = TypeFactory.defaultInstance().constructType(parameter.getParameterizedType());
            // Conversion uses the full generic type, so nested element types are honoured.
            return MAPPER.convertValue(value, javaType);
        } catch (IllegalArgumentException e) {
            log.warn("Failed to convert argument '{}' to {}", parameter.getName(), targetType.getName(), e);
            // On failure the raw value is returned unchanged, so invoke may later fail with an
            // argument mismatch, which the tool's catch reports.
            return value;
        }
    }

    /**
     * Accepts a bare SQL string or a map containing sql; any other shape throws
     * IllegalArgumentException, which the tool call reports as error text.
     */
    static SqlWrapper convertSqlWrapper(Object value) {
        if (value instanceof String sql) {
            return new SqlWrapper(sql);
        }
        if (value instanceof Map<?, ?> object) {
            // The sql field must be a non-blank String, so a numeric or whitespace-only value is
            // rejected.
            if (!(object.get("sql") instanceof String sql) || sql.isBlank()) {
                throw new IllegalArgumentException("SqlWrapper requires a non-blank sql field");
            }
            // Absent list fields become empty lists through convertList rather than null.
            SqlWrapper wrapper = new SqlWrapper(sql,
                    convertList(object.get("inParams"), Object.class),
                    convertList(object.get("outTypes"), Integer.class),
                    convertList(object.get("outTypeNames"), String.class),
                    convertList(object.get("outLabels"), String.class));
            // Defaults when absent are remember true, autoCommit false and system false.
            wrapper.setRemember(convertBoolean(object.get("remember"), true));
            wrapper.setAutoCommit(convertBoolean(object.get("autoCommit"), false));
            wrapper.setSystem(convertBoolean(object.get("system"), false));
            return wrapper;
        }
        throw new IllegalArgumentException("SqlWrapper must be an object containing a sql field");
    }

    private static <T> List<T> convertList(Object value, Class<T> elementType) {
        if (value == null) {
            return List.of();
        }
        var type = MAPPER.getTypeFactory().constructCollectionType(List.class, elementType);
        // A value that cannot be coerced makes Jackson throw IllegalArgumentException, which
        // propagates out of convertSqlWrapper.
        return MAPPER.convertValue(value, type);
    }

    private static boolean convertBoolean(Object value, boolean defaultValue) {
        // Values are coerced by Jackson, so the string "true" yields true.
        return value == null ? defaultValue
                : MAPPER.convertValue(value, Boolean.class);
    }

    private Object primitiveDefaultValue(Class<?> targetType) {
        if (targetType == boolean.class) return false;
        if (targetType == byte.class) return (byte) 0;
        if (targetType == short.class) return (short) 0;
        if (targetType == int.class) return 0;
        if (targetType == long.class) return 0L;
        if (targetType == float.class) return 0.0f;
        if (targetType == double.class) return 0.0d;
        if (targetType == char.class) return '\0';
        return null;
    }

    /**
     * A null result becomes the text "null"; otherwise the result is serialised to JSON, with
     * toString used when JsonUtils returns null.
     */
    private String resultToString(Object result) {
        if (result == null) return "null";
        String json = JsonUtils.toString(result);
        return json != null ? json : result.toString();
    }

    /**
     * Anything that is not a List yields an empty list. Items keep their order while nulls are
     * skipped, values are trimmed, and blanks and repeats are dropped, so [" a ", "a", null, ""]
     * becomes ["a"]. The result is unmodifiable.
     */
    private List<String> toStringList(Object value) {
        if (!(value instanceof List<?> items)) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            String stringValue = item.toString().trim();
            if (!stringValue.isBlank() && !result.contains(stringValue)) {
                result.add(stringValue);
            }
        }
        return List.copyOf(result);
    }
}
