/*
 * Provides three assistant helpers: reading the sampling temperature from the shared preferences,
 * committing a knowledge folder to a local git repository through a callback given to
 * KnowledgeManager, and correcting selected SQL with a chat model. fixIt builds a provider from
 * the preferences and sends the request on ThreadPoolUtil.EXECUTOR. It then puts the reply back
 * into the editor on the JavaFX thread. These helpers read DesktopApp.prefs, so they rely on the
 * preferences being loaded.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ChatProvider;
import com.evdero.ai.api.Message;
import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.provider.deepseek.DeepSeekProvider;
import com.evdero.ai.provider.grok.GrokProvider;
import com.evdero.ai.provider.moonshot.MoonshotProvider;
import com.evdero.ai.provider.ollama.OllamaProvider;
import com.evdero.ai.provider.openai.OpenAiProvider;
import com.evdero.ai.provider.opencode.OpenCodeProvider;
import com.evdero.ai.provider.xiaomi.XiaomiProvider;
import com.evdero.common.utils.KnowledgeManager;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.control.SqlArea;

import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Small assistant services used outside the chat view: the configured sampling temperature, the
 * git committer of the knowledge base, and the editor's "fix it" action.
 */
@Slf4j
public final class ChatTool {

    /**
     * A java.util.prefs user node, separate from DesktopApp.prefs; fixIt reads the last model from
     * it and passes it to LlmPreferences for the API key.
     */
    private static final String PREFS_NODE = "com/evdero/sqlife";
    private static final double DEFAULT_TEMPERATURE = 0.7;

    private ChatTool() {
    }

    /** prefs.llm.temperature, clamped to 0..2; a missing or invalid value gives 0.7. */
    public static double getConfiguredTemperature() {
        try {
            double value = Double.parseDouble(DesktopApp.prefs.getProperty("prefs.llm.temperature",
                    Double.toString(DEFAULT_TEMPERATURE)));
            // Infinity and NaN fall back to 0.7; other values are clamped, so 3.5 gives 2.0 and -1
            // gives 0.0.
            return Double.isFinite(value) ? Math.max(0.0, Math.min(2.0, value)) : DEFAULT_TEMPERATURE;
        } catch (RuntimeException e) {
            return DEFAULT_TEMPERATURE;
        }
    }

    /** Each connection's knowledge folder becomes a git repository; saved knowledge is committed to it. */
    public static void configureKnowledgeCommitter(KnowledgeManager knowledgeManager) {
        knowledgeManager.setGitCommitter((path, message) -> {
            try (Git git = Files.isDirectory(path.resolve(".git")) ? Git.open(path.toFile())
                    : Git.init().setDirectory(path.toFile()).call()) {
                // The first add stages new and changed files. The second, with update set, stages
                // the removal of tracked files that were deleted, which the plain add does not
                // record.
                git.add().addFilepattern(".").call();
                git.add().addFilepattern(".").setUpdate(true).call();
                // With nothing staged, no empty commit is made.
                if (git.status().call().isClean()) {
                    return;
                }
                // A fixed author and committer, so the commit does not depend on any git identity
                // configured on the machine.
                var author = new PersonIdent("SQLife", "sqlife@localhost");
                git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
            } catch (Exception e) {
                // Failures are rethrown unchecked with the folder named, leaving the
                // KnowledgeManager side to handle them.
                throw new IllegalStateException("Knowledge commit failed in " + path + ": " + e.getMessage(), e);
            }
        });
    }

    /**
     * Asks the configured model to correct the selected SQL using the bench's error log and
     * replaces the selection with the answer.
     */
    public static void fixIt(String sessionId, String errorLog, SqlArea sqlArea) {
        String sql = sqlArea.getSelectedText();
        if (sql == null || sql.isBlank()) {
            return;
        }
        String providerName = DesktopApp.prefs.getProperty("prefs.llm.provider", ProviderInfo.OPENAI);
        ChatProvider provider = createProvider(providerName);
        if (provider == null) {
            log.warn("Unknown LLM provider: '{}'", providerName);
            return;
        }
        var preferences = Preferences.userRoot().node(PREFS_NODE);
        String lastModel = preferences.get("prefs.llm.last-model", "");
        // The last model is stored as provider/model and is used only when it belongs to the
        // chosen provider. With provider "abc", "abc/x-1" gives "x-1", while "abcd/x-1" gives an
        // empty model.
        String model = lastModel.startsWith(providerName + "/") ? lastModel.substring(providerName.length() + 1) : "";
        provider.setup(LlmPreferences.getApiKey(preferences, providerName),
                DesktopApp.prefs.getProperty("prefs.llm.base-url", ProviderInfo.getDefaultBaseUrl(providerName)),
                model, getConfiguredTemperature());
        // The system message asks for bare SQL, yet the reply still goes through stripCodeFence in
        // case it is fenced. A null error log becomes an empty section.
        var messages = List.of(
                Message.system("You fix SQL statements. Reply with the corrected SQL only, without markdown or explanations."),
                Message.user("Database session: " + sessionId + "\n\nSQL:\n" + sql
                        + "\n\nError log:\n" + (errorLog == null ? "" : errorLog)));
        ThreadPoolUtil.EXECUTOR.submit(() -> {
            // The provider is closed once generate returns or throws; errors are only logged and
            // the editor is left alone.
            try (provider) {
                String fixed = stripCodeFence(provider.generate(messages));
                // A blank answer leaves the editor untouched.
                if (!fixed.isBlank()) {
                    Platform.runLater(() -> {
                        // Only replaced while the same text is still selected.
                        if (sql.equals(sqlArea.getSelectedText())) {
                            sqlArea.replaceSelection(fixed);
                        }
                    });
                }
            } catch (Exception e) {
                log.error("AI fix failed", e);
            }
        });
    }

    static ChatProvider createProvider(String providerName) {
        // Unknown names map to null, which fixIt logs before stopping.
        return switch (providerName) {
            case ProviderInfo.OPENAI -> new OpenAiProvider();
            case ProviderInfo.OLLAMA -> new OllamaProvider();
            case ProviderInfo.DEEPSEEK -> new DeepSeekProvider();
            case ProviderInfo.GROK -> new GrokProvider();
            case ProviderInfo.MOONSHOT -> new MoonshotProvider();
            case ProviderInfo.OPENCODE -> new OpenCodeProvider();
            case ProviderInfo.XIAOMI -> new XiaomiProvider();
            default -> null;
        };
    }

    private static String stripCodeFence(String text) {
        String trimmed = text == null ? "" : text.strip();
        // Removes one surrounding fence and its opening line, so "```sql\nSELECT 1\n```" gives
        // "SELECT 1". If there is no newline after the opening fence or no later closing fence,
        // the stripped text comes back unchanged.
        if (trimmed.startsWith("```")) {
            int firstLine = trimmed.indexOf('\n');
            int last = trimmed.lastIndexOf("```");
            if (firstLine > 0 && last > firstLine) {
                return trimmed.substring(firstLine + 1, last).strip();
            }
        }
        return trimmed;
    }
}
