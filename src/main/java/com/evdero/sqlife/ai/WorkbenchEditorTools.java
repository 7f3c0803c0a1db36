/*
 * Exposes the current SQL workbench and SQL editor to an AI assistant as named tools. Each tool is
 * registered with a description, a parameter schema, a handler that takes an argument map and
 * returns a string, and an availability check. The database is held only through a weak reference
 * shared by every handler and availability check. Each handler goes through withCurrentBench,
 * withCurrentWorkbench or withCurrentEditor, which run on the JavaFX thread via onFxThread, look
 * up the current target and then either apply the action or return a localized message. Results
 * are JSON state snapshots, plain values, or "Error:" text built from any exception the action
 * throws.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ToolRegistry;
import com.evdero.common.utils.JsonUtils;
import com.evdero.control.CodeInputControl;
import com.evdero.sqlife.base.AbstractBench;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.WorkBench;
import com.evdero.sqlife.control.SqlArea;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.IndexRange;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Registers the AI assistant tools for interacting with the SQL editor and workbench.
 */
@Slf4j
public final class WorkbenchEditorTools {

    /**
     * Limits how long a caller off the FX thread waits for its queued action. On timeout the
     * queued action is not cancelled, so it may still run later and its result is discarded.
     */
    private static final int TOOL_TIMEOUT_SECONDS = 30;

    private WorkbenchEditorTools() {
    }

    /**
     * Wraps the database once, and all tools share that wrapper. Once the database has been
     * collected, every availability check returns false and every handler returns the "database
     * unavailable" message.
     */
    public static void register(ToolRegistry toolRegistry, Database database) {
        WeakReference<Database> weakDatabase = new WeakReference<>(database);
        registerWorkbenchTools(toolRegistry, weakDatabase);
        registerEditorTools(toolRegistry, weakDatabase);
    }

    /**
     * Commit, rollback and the uncommitted query need a WorkBench, from getCurrentWorkbench. Stop,
     * clear and the busy query accept any AbstractBench, from getCurrentBench. Each availability
     * check uses the same lookup as its handler.
     */
    private static void registerWorkbenchTools(ToolRegistry toolRegistry,
                                                WeakReference<Database> weakDatabase) {
        toolRegistry.register(
                "commitWorkbench",
                "Commit the current workbench transaction.",
                Map.of(),
                args -> withCurrentWorkbench(weakDatabase, workbench -> {
                    // The state is read in the same FX-thread task, right after commit returns, so
                    // the reply shows the busy and uncommitted flags at that moment.
                    workbench.commit();
                    return workbenchState(workbench);
                }),
                () -> hasCurrentWorkbench(weakDatabase)
        );

        toolRegistry.register(
                "rollbackWorkbench",
                "Rollback the current workbench transaction.",
                Map.of(),
                args -> withCurrentWorkbench(weakDatabase, workbench -> {
                    workbench.rollback();
                    return workbenchState(workbench);
                }),
                () -> hasCurrentWorkbench(weakDatabase)
        );

        toolRegistry.register(
                "stopWorkbench",
                "Stop the current workbench or data operation.",
                Map.of(),
                args -> withCurrentBench(weakDatabase, bench -> {
                    bench.stop();
                    return benchState(bench);
                }),
                () -> hasCurrentBench(weakDatabase)
        );

        toolRegistry.register(
                "clearWorkbenchResults",
                "Clear all result tabs from the current workbench.",
                Map.of(),
                args -> withCurrentBench(weakDatabase, bench -> {
                    bench.clearResults();
                    return benchState(bench);
                }),
                () -> hasCurrentBench(weakDatabase)
        );

        // Replies with the bare text "true" or "false", not a JSON object.
        toolRegistry.register(
                "getWorkbenchUncommitted",
                "Get whether the current workbench has uncommitted changes.",
                Map.of(),
                args -> withCurrentWorkbench(weakDatabase,
                        workbench -> Boolean.toString(workbench.unCommittedProperty().get())),
                () -> hasCurrentWorkbench(weakDatabase)
        );

        toolRegistry.register(
                "getWorkbenchBusy",
                "Get whether the current workbench is busy.",
                Map.of(),
                args -> withCurrentBench(weakDatabase,
                        bench -> Boolean.toString(bench.busyProperty().get())),
                () -> hasCurrentBench(weakDatabase)
        );
    }

    /**
     * Tools that read the editor use withCurrentEditor, and tools that change its text use
     * withEditableEditor. selectEditorRange and copyEditorSelection only move the selection or
     * copy, so they also work in a read-only editor.
     */
    private static void registerEditorTools(ToolRegistry toolRegistry,
                                            WeakReference<Database> weakDatabase) {
        Supplier<Boolean> availability = () -> hasCurrentEditor(weakDatabase);

        toolRegistry.register(
                "getEditorText",
                "Get the full text from the current SQL editor.",
                Map.of(),
                args -> withCurrentEditor(weakDatabase, CodeInputControl::getText),
                availability
        );

        toolRegistry.register(
                "setEditorText",
                "Replace the full text in the current SQL editor.",
                Map.of("text", Map.of("type", "string", "description", "The full editor text.")),
                args -> withEditableEditor(weakDatabase, sqlArea -> {
                    // If "text" is missing, stringArg throws, and safelyExecute turns that into an
                    // error reply, so the editor is left unchanged.
                    sqlArea.setText(stringArg(args, "text"));
                    return editorState(sqlArea);
                }),
                availability
        );

        toolRegistry.register(
                "getEditorLength",
                "Get the current SQL editor text length.",
                Map.of(),
                args -> withCurrentEditor(weakDatabase,
                        sqlArea -> Integer.toString(sqlArea.getLength())),
                availability
        );

        toolRegistry.register(
                "getEditorSelection",
                "Get the current SQL editor selection range and selected text.",
                Map.of(),
                args -> withCurrentEditor(weakDatabase,
                        sqlArea -> toJson(selectionState(sqlArea))),
                availability
        );

        toolRegistry.register(
                "getEditorAnchor",
                "Get the current SQL editor anchor position.",
                Map.of(),
                args -> withCurrentEditor(weakDatabase,
                        sqlArea -> Integer.toString(sqlArea.getAnchor())),
                availability
        );

        toolRegistry.register(
                "getEditorCaretPosition",
                "Get the current SQL editor caret position.",
                Map.of(),
                args -> withCurrentEditor(weakDatabase,
                        sqlArea -> Integer.toString(sqlArea.getCaretPosition())),
                availability
        );

        // Both positions go through intArg, so either JSON numbers or numeric strings are
        // accepted. The reply is the selection snapshot, so the caller sees the range the editor
        // actually applied.
        toolRegistry.register(
                "selectEditorRange",
                "Select a range in the current SQL editor.",
                Map.of(
                        "anchor", Map.of("type", "integer", "description", "Selection anchor position."),
                        "caretPosition", Map.of("type", "integer", "description", "Selection caret position.")
                ),
                args -> withCurrentEditor(weakDatabase, sqlArea -> {
                    sqlArea.selectRange(intArg(args, "anchor"), intArg(args, "caretPosition"));
                    return toJson(selectionState(sqlArea));
                }),
                availability
        );

        // For example, start 0, end 6 and text "SELECT" replace the first six characters. The
        // reply reports the new length, caret and selection.
        toolRegistry.register(
                "replaceEditorText",
                "Replace a text range in the current SQL editor.",
                Map.of(
                        "start", Map.of("type", "integer", "description", "Start index, inclusive."),
                        "end", Map.of("type", "integer", "description", "End index, exclusive."),
                        "text", Map.of("type", "string", "description", "Replacement text.")
                ),
                args -> withEditableEditor(weakDatabase, sqlArea -> {
                    sqlArea.replaceText(intArg(args, "start"), intArg(args, "end"), stringArg(args, "text"));
                    return editorState(sqlArea);
                }),
                availability
        );

        toolRegistry.register(
                "deleteEditorText",
                "Delete a text range from the current SQL editor.",
                Map.of(
                        "start", Map.of("type", "integer", "description", "Start index, inclusive."),
                        "end", Map.of("type", "integer", "description", "End index, exclusive.")
                ),
                args -> withEditableEditor(weakDatabase, sqlArea -> {
                    sqlArea.deleteText(intArg(args, "start"), intArg(args, "end"));
                    return editorState(sqlArea);
                }),
                availability
        );

        // Cut removes text, so it needs an editable editor. Copy, below, does not.
        toolRegistry.register(
                "cutEditorSelection",
                "Cut the current selection from the SQL editor.",
                Map.of(),
                args -> withEditableEditor(weakDatabase, sqlArea -> {
                    sqlArea.cut();
                    return editorState(sqlArea);
                }),
                availability
        );

        toolRegistry.register(
                "copyEditorSelection",
                "Copy the current selection from the SQL editor.",
                Map.of(),
                args -> withCurrentEditor(weakDatabase, sqlArea -> {
                    sqlArea.copy();
                    return toJson(selectionState(sqlArea));
                }),
                availability
        );

        toolRegistry.register(
                "pasteEditorClipboard",
                "Paste clipboard text into the current SQL editor.",
                Map.of(),
                args -> withEditableEditor(weakDatabase, sqlArea -> {
                    sqlArea.paste();
                    return editorState(sqlArea);
                }),
                availability
        );
    }

    /**
     * The bench is looked up inside the FX task, when the tool runs rather than when it was
     * registered, so a tool always acts on whichever bench is current at that moment.
     */
    private static String withCurrentBench(WeakReference<Database> weakDatabase,
                                           Function<AbstractBench<?>, String> action) {
        return onFxThread(() -> {
            Optional<? extends AbstractBench<?>> bench =
                    getDatabase(weakDatabase).flatMap(Database::getCurrentBench);
            if (bench.isEmpty()) {
                return noActiveWorkbenchMessage(weakDatabase);
            }
            return action.apply(bench.get());
        });
    }

    private static String withCurrentWorkbench(WeakReference<Database> weakDatabase,
                                                Function<WorkBench, String> action) {
        return onFxThread(() -> {
            Optional<WorkBench> workbench = getDatabase(weakDatabase).flatMap(Database::getCurrentWorkbench);
            if (workbench.isEmpty()) {
                return noActiveWorkbenchMessage(weakDatabase);
            }
            return action.apply(workbench.get());
        });
    }

    private static String withCurrentEditor(WeakReference<Database> weakDatabase,
                                             Function<SqlArea, String> action) {
        return onFxThread(() -> {
            Optional<SqlArea> sqlArea = getDatabase(weakDatabase).flatMap(Database::getCurrentEditor);
            if (sqlArea.isEmpty()) {
                return noActiveEditorMessage(weakDatabase);
            }
            return action.apply(sqlArea.get());
        });
    }

    /**
     * The editable check is nested inside withCurrentEditor, so it runs on the FX thread and only
     * after an editor was found. A read-only editor gets a message, and the action is not run.
     */
    private static String withEditableEditor(WeakReference<Database> weakDatabase,
                                              Function<SqlArea, String> action) {
        return withCurrentEditor(weakDatabase, sqlArea -> !sqlArea.isEditable()
                ? tr("Assistant.error.editor.read.only", "Current editor is read-only")
                : action.apply(sqlArea));
    }

    /**
     * Empty once the database has been garbage-collected, because only the weak reference keeps
     * it.
     */
    private static Optional<Database> getDatabase(WeakReference<Database> weakDatabase) {
        return Optional.ofNullable(weakDatabase.get());
    }

    private static boolean hasCurrentBench(WeakReference<Database> weakDatabase) {
        return getDatabase(weakDatabase)
                .flatMap(Database::getCurrentBench)
                .isPresent();
    }

    private static boolean hasCurrentWorkbench(WeakReference<Database> weakDatabase) {
        return getDatabase(weakDatabase)
                .flatMap(Database::getCurrentWorkbench)
                .isPresent();
    }

    private static boolean hasCurrentEditor(WeakReference<Database> weakDatabase) {
        return getDatabase(weakDatabase)
                .flatMap(Database::getCurrentEditor)
                .isPresent();
    }

    /**
     * Tells apart a database view that has gone away from one that has no active bench. Both the
     * bench and the workbench wrappers use it.
     */
    private static String noActiveWorkbenchMessage(WeakReference<Database> weakDatabase) {
        return getDatabase(weakDatabase).isEmpty()
                ? databaseUnavailable()
                : tr("Assistant.error.no.active.workbench", "No active workbench");
    }

    private static String noActiveEditorMessage(WeakReference<Database> weakDatabase) {
        return getDatabase(weakDatabase).isEmpty()
                ? databaseUnavailable()
                : tr("Assistant.error.no.active.editor", "No active editor");
    }

    private static String databaseUnavailable() {
        return tr("Assistant.error.database.unavailable", "Database view is no longer available");
    }

    /**
     * On the FX thread the action runs inline, because queuing it with runLater and then blocking
     * would stall that thread until the timeout. Any other thread queues the action and blocks for
     * up to TOOL_TIMEOUT_SECONDS.
     */
    private static String onFxThread(Supplier<String> action) {
        if (Platform.isFxApplicationThread()) {
            return safelyExecute(action);
        }

        CompletableFuture<String> future = new CompletableFuture<>();
        Platform.runLater(() -> future.complete(safelyExecute(action)));

        try {
            return future.get(TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so code further up the calling
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
            return tr("Assistant.error.ui.thread.interrupted",
                    "Error: Interrupted while waiting for UI thread");
        } catch (ExecutionException | TimeoutException e) {
            log.error("Workbench/editor tool execution failed", e);
            return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
        }
    }

    /**
     * Catches every Exception, including IllegalArgumentException from intArg or stringArg, and
     * returns it as text. With the default wording, a missing "start" becomes "Error: Missing
     * integer parameter: start".
     */
    private static String safelyExecute(Supplier<String> action) {
        try {
            return action.get();
        } catch (Exception e) {
            log.error("Workbench/editor tool execution failed", e);
            return tr("Assistant.error.tool", "Error:") + " " + e.getMessage();
        }
    }

    /**
     * A LinkedHashMap keeps the JSON keys in insertion order: busy, then uncommitted.
     */
    private static String workbenchState(WorkBench workbench) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("busy", workbench.busyProperty().get());
        state.put("uncommitted", workbench.unCommittedProperty().get());
        return toJson(state);
    }

    private static String benchState(AbstractBench<?> bench) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("busy", bench.busyProperty().get());
        return toJson(state);
    }

    /**
     * Returns the editor length, anchor and caret, with the selection nested as its own object
     * under "selection".
     */
    private static String editorState(SqlArea sqlArea) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("length", sqlArea.getLength());
        state.put("anchor", sqlArea.getAnchor());
        state.put("caretPosition", sqlArea.getCaretPosition());
        state.put("selection", selectionState(sqlArea));
        return toJson(state);
    }

    /**
     * Returns a map rather than JSON, so the same data can be nested inside editorState or
     * serialized on its own by toJson.
     */
    private static Map<String, Object> selectionState(SqlArea sqlArea) {
        IndexRange selection = sqlArea.getSelection();
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("start", selection.getStart());
        state.put("end", selection.getEnd());
        state.put("length", selection.getLength());
        state.put("text", sqlArea.getSelectedText());
        return state;
    }

    /**
     * If JsonUtils returns null, falls back to String.valueOf, so the tool still replies with
     * something readable.
     */
    private static String toJson(Object value) {
        String json = JsonUtils.toString(value);
        return json != null ? json : String.valueOf(value);
    }

    /**
     * A Number is cut to an int, so 3.9 becomes 3, and a numeric string is parsed, so "12" becomes
     * 12. A non-numeric string throws NumberFormatException. A missing, blank or other value
     * throws IllegalArgumentException, and safelyExecute turns either into an error reply.
     */
    private static int intArg(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String string && !string.isBlank()) {
            return Integer.parseInt(string);
        }
        throw new IllegalArgumentException("Missing integer parameter: " + name);
    }

    /**
     * Any non-null value is accepted through toString, so a number 5 becomes "5". Only a missing
     * or null value is rejected.
     */
    private static String stringArg(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing string parameter: " + name);
        }
        return value.toString();
    }
}
