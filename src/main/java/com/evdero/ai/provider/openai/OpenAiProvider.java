/*
 * Talks to a chat-completions HTTP API and turns its JSON replies into Message objects. setup
 * stores the key, base URL, model and temperature that every later request reads. generate,
 * generateWithTools and complete each build a request map with buildChatRequest, which converts
 * messages through toApiMessage and toApiToolCall. sendChatCompletion posts that map and hands the
 * first choice to toAssistantMessage, which reads text, reasoning and native tool calls.
 * availableModels queries the models endpoint and caches a non-empty result until setup runs
 * again.
 */
package com.evdero.ai.provider.openai;

import com.evdero.ai.api.ChatProvider;
import com.evdero.ai.api.CompletionOptions;
import com.evdero.ai.api.Message;
import com.evdero.ai.api.ModelInfo;
import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.api.ToolCall;
import com.evdero.ai.api.ToolDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat provider for the OpenAI chat-completions API. DeepSeek, Grok, Moonshot and Xiaomi speak the
 * same API and differ only in name, default endpoint and default model, so they extend this class.
 */
public class OpenAiProvider implements ChatProvider {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = LoggerFactory.getLogger(OpenAiProvider.class);
    private static final double DEFAULT_TEMPERATURE = 0.7;

    private final String providerName;
    private final String defaultModel;
    private String apiKey;
    private String baseUrl;
    private String model;
    /**
     * Used for every request until setup replaces it with a clamped value.
     */
    private double temperature = DEFAULT_TEMPERATURE;
    private final HttpClient httpClient;
    /**
     * Null means "not fetched yet" or "cleared by setup". Only a successful, non-empty fetch is
     * stored, so a failed fetch is retried on the next call.
     */
    private List<ModelInfo> cachedModels;

    public OpenAiProvider() {
        this(ProviderInfo.OPENAI);
    }

    /** @param providerName one of the ProviderInfo names; it selects the default URL and model */
    protected OpenAiProvider(String providerName) {
        this.providerName = providerName;
        this.baseUrl = ProviderInfo.getDefaultBaseUrl(providerName);
        this.defaultModel = ProviderInfo.getDefaultModel(providerName);
        // defaultModel is kept apart from model so the fallback list still names the provider
        // default after setup picks another model.
        this.model = defaultModel;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    @Override
    public String name() {
        return providerName.toLowerCase();
    }

    @Override
    public void setup(String apiKey, String baseUrl, String model, double temperature) {
        // Unlike the URL and model, the key is always replaced, even with null or blank.
        this.apiKey = apiKey;
        // Blank values keep the current URL and model.
        if (baseUrl != null && !baseUrl.isBlank()) this.baseUrl = stripTrailingSlash(baseUrl.trim());
        if (model != null && !model.isBlank()) this.model = model;
        // For example, 3.5 becomes 2.0, -1 becomes 0.0 and NaN becomes 0.7.
        this.temperature = normalizeTemperature(temperature);
        // Drops the cached list so the next availableModels call uses the new key and URL.
        this.cachedModels = null;
    }

    @Override
    public List<ModelInfo> availableModels() {
        if (cachedModels != null) return cachedModels;
        try {
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/models"))
                    .header("Authorization", "Bearer " + apiKey)
                    .GET()
                    .timeout(Duration.ofSeconds(10))
                    .build();
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                LOG.warn("{} model list failed: {} {}", providerName, response.statusCode(), response.body());
                // The fallback is returned but not cached, so the list is fetched again next time.
                return getDefaultModels();
            }
            List<ModelInfo> models = new ArrayList<>();
            // A reply without "data" yields a missing node, which iterates as empty, so the code
            // falls through to the defaults below.
            for (var node : MAPPER.readTree(response.body()).path("data")) {
                String id = node.path("id").asText();
                if (id.isBlank()) continue;
                // Vision support is guessed from the id alone: "gpt-4o-mini" gives true,
                // "gpt-3.5-turbo" gives false.
                boolean supportsVision = id.contains("vision") || id.startsWith("gpt-4o") || id.startsWith("gpt-4.1")
                        || id.startsWith("grok-");
                models.add(new ModelInfo(id, id, supportsVision, false, ModelInfo.contextWindow(node, 128000)));
            }
            if (models.isEmpty()) return getDefaultModels();
            cachedModels = models;
            return models;
        } catch (Exception e) {
            LOG.error("Failed to fetch models from {}: {}", providerName, e.getMessage());
            return getDefaultModels();
        }
    }

    /** The provider's default model, used when the model list cannot be fetched. */
    protected List<ModelInfo> getDefaultModels() {
        // One entry without vision and with a 128000 window, built from the provider default.
        return List.of(new ModelInfo(defaultModel, defaultModel, false, false, 128000));
    }

    @Override
    public String generate(List<Message> messages) {
        try {
            Message reply = sendChatCompletion(buildChatRequest(messages, null));
            // A reply that carries only tool calls may have null content, which becomes "".
            return reply.content() == null ? "" : reply.content();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate: " + e.getMessage(), e);
        }
    }

    @Override
    public Message generateWithTools(List<Message> messages, List<ToolDefinition> definitions) {
        try {
            // The reply is returned as it is, so a caller must check it for tool calls and may
            // find null content.
            return sendChatCompletion(buildChatRequest(messages, definitions));
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate with tools: " + e.getMessage(), e);
        }
    }

    @Override
    public Message buildToolResultMessage(ToolCall call, String result) {
        // The call id links this result to the assistant's tool call in the next request.
        return Message.tool(call.id(), result);
    }

    @Override
    public String complete(String systemPrompt, String userPrompt, CompletionOptions options) {
        try {
            List<Message> messages = new ArrayList<>();
            if (systemPrompt != null && !systemPrompt.isBlank()) {
                messages.add(Message.system(systemPrompt));
            }
            messages.add(Message.user(userPrompt));
            Map<String, Object> request = buildChatRequest(messages, null);
            if (options != null) {
                // Only positive option values replace the configured ones. An option temperature
                // of 0.0 with a configured 0.7 still sends 0.7.
                if (options.temperature() > 0) request.put("temperature", options.temperature());
                if (options.maxTokens() > 0) request.put("max_tokens", options.maxTokens());
                if (options.stopSequences() != null && !options.stopSequences().isEmpty()) {
                    request.put("stop", options.stopSequences());
                }
            }
            Message reply = sendChatCompletion(request);
            return reply.content() == null ? "" : reply.content();
        } catch (Exception e) {
            throw new RuntimeException("Failed to complete: " + e.getMessage(), e);
        }
    }

    private Map<String, Object> buildChatRequest(List<Message> messages, List<ToolDefinition> definitions) {
        Map<String, Object> request = new LinkedHashMap<>();
        // LinkedHashMap keeps the keys in this order in the serialized JSON.
        request.put("model", model);
        request.put("messages", messages.stream().map(this::toApiMessage).toList());
        request.put("temperature", temperature);
        // tool_choice is only sent together with a non-empty tool list.
        if (definitions != null && !definitions.isEmpty()) {
            request.put("tools", toToolsFormat(definitions));
            request.put("tool_choice", "auto");
        }
        return request;
    }

    private Message sendChatCompletion(Map<String, Object> request) throws Exception {
        String body = MAPPER.writeValueAsString(request);
        var httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/chat/completions"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(120))
                .build();
        // Requests use a 120-second timeout, against 10 seconds for the model list. Interruption
        // and I/O errors propagate to the public callers, which wrap them.
        var response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new RuntimeException(providerName + " API error: " + response.statusCode() + " - " + response.body());
        }
        var choices = MAPPER.readTree(response.body()).path("choices");
        // A missing or empty choices array is an error, and the body is included for diagnosis.
        if (!choices.isArray() || choices.isEmpty()) {
            throw new RuntimeException(providerName + " API returned no choices: " + response.body());
        }
        // Only the first choice is read; any others are ignored.
        return toAssistantMessage(choices.get(0).path("message"));
    }

    private Message toAssistantMessage(JsonNode message) {
        var content = message.get("content");
        String text = content == null || content.isNull() ? null : content.asText();
        var reasoning = message.get("reasoning_content");
        String reasoningText = reasoning == null || reasoning.isNull() ? null : reasoning.asText();
        List<ToolCall> toolCalls = parseNativeToolCalls(message.path("tool_calls"));
        // Without tool calls, null content is normalized to "". With tool calls, null content
        // stays null, which toApiMessage sends back unchanged.
        return toolCalls.isEmpty()
                ? Message.assistant(text == null ? "" : text, List.of(), reasoningText)
                : Message.assistant(text, toolCalls, reasoningText);
    }

    private List<ToolCall> parseNativeToolCalls(JsonNode toolCalls) {
        // An absent tool_calls field gives a missing node, not an array, so the result is an empty
        // list.
        if (toolCalls == null || !toolCalls.isArray()) return List.of();
        List<ToolCall> calls = new ArrayList<>();
        for (var node : toolCalls) {
            var function = node.path("function");
            var arguments = function.path("arguments");
            calls.add(new ToolCall(
                    node.path("id").asText(UUID.randomUUID().toString()),
                    function.path("name").asText(),
                    parseArguments(arguments.isTextual() ? arguments.asText() : arguments.toString())));
        }
        return calls;
    }

    /** Unparseable argument text is kept under "json" so it can be sent back unchanged. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseArguments(String arguments) {
        if (arguments == null || arguments.isBlank()) return Map.of();
        try {
            return MAPPER.readValue(arguments, Map.class);
        } catch (Exception e) {
            // For example, the text "{bad" becomes {"json": "{bad"}.
            return Map.of("json", arguments);
        }
    }

    private Map<String, Object> toApiToolCall(ToolCall call) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", call.id());
        node.put("type", "function");
        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", call.name());
        function.put("arguments", serializeArguments(call.arguments()));
        node.put("function", function);
        return node;
    }

    private String serializeArguments(Map<String, Object> arguments) {
        // Any non-blank "json" string is sent verbatim, even if the map holds other keys. This
        // returns unparseable arguments exactly as they came in.
        if (arguments != null && arguments.get("json") instanceof String json && !json.isBlank()) {
            return json;
        }
        try {
            // Null arguments are sent as "{}".
            return MAPPER.writeValueAsString(arguments == null ? Map.of() : arguments);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize tool arguments: " + e.getMessage(), e);
        }
    }

    private Map<String, Object> toApiMessage(Message message) {
        Map<String, Object> node = new LinkedHashMap<>();
        // The enum name is lowercased, so ASSISTANT becomes "assistant".
        node.put("role", message.role().name().toLowerCase());
        if (message.role() == Message.Role.ASSISTANT && message.hasToolCalls()) {
            node.put("content", message.content());
            node.put("tool_calls", message.toolCalls().stream().map(this::toApiToolCall).toList());
            // This returns early, so attachments on an assistant message with tool calls are not
            // sent.
            return node;
        }
        if (!message.attachments().isEmpty()) {
            List<Map<String, Object>> content = new ArrayList<>();
            // Text comes first, then one image part per attachment, each carried inline as a
            // base64 data URL.
            content.add(Map.of("type", "text", "text", message.content() == null ? "" : message.content()));
            for (var attachment : message.attachments()) {
                content.add(Map.of("type", "image_url", "image_url", Map.of(
                        "url", "data:" + attachment.mediaType() + ";base64," + attachment.base64Data())));
            }
            node.put("content", content);
        } else {
            node.put("content", message.content() == null ? "" : message.content());
        }
        // The id pairs a tool result with the call it answers.
        if (message.role() == Message.Role.TOOL) node.put("tool_call_id", message.toolId());
        return node;
    }

    private static String stripTrailingSlash(String url) {
        // Only one slash is removed, so "api/v1//" becomes "api/v1/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static double normalizeTemperature(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return DEFAULT_TEMPERATURE;
        return Math.max(0.0, Math.min(2.0, value));
    }
}
