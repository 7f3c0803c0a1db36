/*
 * Sends chat requests to an OpenAI-style HTTP API and turns the replies back into Message objects.
 * setup stores the key, base URL, model and clamped temperature, and clears the model cache so the
 * next availableModels call fetches the list again. The generate, generateWithTools and complete
 * methods all build the same request map through buildChatRequest and post it through
 * sendChatCompletion. Outgoing messages are mapped by toApiMessage and toApiToolCall, and the
 * reply is mapped back by toAssistantMessage and parseToolCalls. parseArguments and
 * serializeArguments work as a pair, so tool-call arguments the provider sent as unparseable text
 * are sent back unchanged.
 */
package com.evdero.ai.provider.opencode;

import com.evdero.ai.api.ChatProvider;
import com.evdero.ai.api.CompletionOptions;
import com.evdero.ai.api.Message;
import com.evdero.ai.api.ModelInfo;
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

public class OpenCodeProvider implements ChatProvider {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = LoggerFactory.getLogger(OpenCodeProvider.class);
    private static final String DEFAULT_BASE_URL = "https://opencode.ai/zen/go/v1";

    /**
     * These defaults apply until setup supplies a non-blank model, and again whenever setup
     * receives a NaN or infinite temperature.
     */
    private static final String DEFAULT_MODEL = "deepseek-v4-flash";
    private static final double DEFAULT_TEMPERATURE = 0.7;

    private String apiKey;
    private String baseUrl = DEFAULT_BASE_URL;
    private String model = DEFAULT_MODEL;
    private double temperature = DEFAULT_TEMPERATURE;
    /**
     * The client is built once with a 30 second connect timeout and shared by both endpoints, and
     * each request also sets its own overall timeout (10 s for the model list, 120 s for chat).
     */
    private final HttpClient httpClient;

    /**
     * A null value means "fetch on the next availableModels call". The cache is only filled after
     * a fetch that returned at least one model, and setup clears it.
     */
    private List<ModelInfo> cachedModels;

    public OpenCodeProvider() {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    @Override
    public String name() {
        return "opencode";
    }

    @Override
    public void setup(String apiKey, String baseUrl, String model, double temperature) {
        this.apiKey = apiKey;
        if (baseUrl != null && !baseUrl.isBlank()) this.baseUrl = baseUrl;
        if (model != null && !model.isBlank()) this.model = model;
        this.temperature = normalizeTemperature(temperature);
        this.cachedModels = null;
    }

    @Override
    public List<ModelInfo> availableModels() {
        // The cached list is returned first. Without a key no request is made, and the built-in
        // list is returned without being cached.
        if (cachedModels != null) return cachedModels;
        if (apiKey == null || apiKey.isBlank()) return getDefaultModels();

        try {
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/models"))
                    .header("Authorization", "Bearer " + apiKey)
                    .GET()
                    .timeout(Duration.ofSeconds(10))
                    .build();
            var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any non-200 status falls back to the built-in list without caching it, so the next
            // call tries the network again.
            if (response.statusCode() != 200) {
                return getDefaultModels();
            }
            var root = MAPPER.readTree(response.body());
            var data = root.path("data");
            List<ModelInfo> models = new ArrayList<>();
            if (data.isArray()) {
                for (var node : data) {
                    String id = node.path("id").asText();
                    // The vision flag is inferred only from substrings of the id; for example, an
                    // id starting with "grok-" is marked vision-capable while "deepseek-v4-flash"
                    // is not.
                    boolean supportsVision = id.contains("vision") || id.contains("kimi-k3") || id.contains("kimi-k2.6") || id.contains("kimi-k2.7") || id.startsWith("grok-");
                    models.add(new ModelInfo(id, id, supportsVision, true, ModelInfo.contextWindow(node, 128000)));
                }
            }
            // An empty or non-array "data" field yields no models, which is treated like a failure
            // so that callers never receive an empty list.
            if (models.isEmpty()) return getDefaultModels();
            cachedModels = models;
            return models;
        } catch (Exception e) {
            LOG.error("Failed to fetch models from OpenCode API: {}", e.getMessage());
            return getDefaultModels();
        }
    }

    /**
     * Fallback catalogue: each entry is marked without vision and with a 128000 context window,
     * and a fresh list is built on each call.
     */
    private List<ModelInfo> getDefaultModels() {
        return List.of(
                new ModelInfo("deepseek-v4-flash", "DeepSeek V4 Flash", false, true, 128000),
                new ModelInfo("deepseek-v4-pro", "DeepSeek V4 Pro", false, true, 128000),
                new ModelInfo("glm-5.2", "GLM 5.2", false, true, 128000),
                new ModelInfo("glm-5.1", "GLM 5.1", false, true, 128000),
                new ModelInfo("kimi-k2.7-code", "Kimi K2.7 Code", false, true, 128000),
                new ModelInfo("kimi-k2.6", "Kimi K2.6", false, true, 128000),
                new ModelInfo("mimo-v2.5", "MiMo V2.5", false, true, 128000),
                new ModelInfo("minimax-m3", "MiniMax M3", false, true, 128000),
                new ModelInfo("qwen3.7-max", "Qwen3.7 Max", false, true, 128000),
                new ModelInfo("qwen3.7-plus", "Qwen3.7 Plus", false, true, 128000)
        );
    }

    @Override
    public String generate(List<Message> messages) {
        try {
            return sendChatCompletion(buildChatRequest(messages, null)).content();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate: " + e.getMessage(), e);
        }
    }

    @Override
    public Message generateWithTools(List<Message> messages, List<ToolDefinition> definitions) {
        try {
            return sendChatCompletion(buildChatRequest(messages, definitions));
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate with tools: " + e.getMessage(), e);
        }
    }

    @Override
    public Message buildToolResultMessage(ToolCall call, String result) {
        return Message.tool(call.id(), result);
    }

    @Override
    public String complete(String prefix, String suffix, CompletionOptions options) {
        try {
            return sendChatCompletion(buildChatRequest(List.of(Message.user("Complete the following code. Only respond with the completion, no explanations.\n\nBefore: " + prefix + "\nAfter: " + suffix)), null)).content();
        } catch (Exception e) {
            throw new RuntimeException("Failed to complete: " + e.getMessage(), e);
        }
    }


    /**
     * The LinkedHashMap keeps the JSON keys in insertion order. Tools and tool_choice "auto" are
     * added only for a non-empty definition list, and max_tokens is fixed at 4096.
     */
    private Map<String, Object> buildChatRequest(List<Message> messages, List<ToolDefinition> definitions) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("model", model);
        request.put("messages", messages.stream().map(this::toApiMessage).toList());
        request.put("temperature", temperature);
        request.put("max_tokens", 4096);
        if (definitions != null && !definitions.isEmpty()) {
            request.put("tools", toToolsFormat(definitions));
            request.put("tool_choice", "auto");
        }
        return request;
    }

    /**
     * Posts the request with the bearer key. A non-200 response throws with the status and body in
     * the message, after logging the request body.
     */
    private Message sendChatCompletion(Map<String, Object> request) throws Exception {
        String body = MAPPER.writeValueAsString(request);
        var httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/chat/completions"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(120))
                .build();
        var response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            LOG.info("Request Body: {}", body);
            throw new RuntimeException("OpenCode API error: " + response.statusCode() + " - " + response.body());
        }
        var root = MAPPER.readTree(response.body());
        // Only the first choice is read, and any further choices are ignored.
        var message = root.path("choices").get(0).path("message");
        return toAssistantMessage(message);
    }

    private Message toAssistantMessage(JsonNode message) {
        // Using get instead of path means a missing field and a JSON null both give null text.
        var content = message.get("content");
        String text = content == null || content.isNull() ? null : content.asText();
        List<ToolCall> toolCalls = parseToolCalls(message.path("tool_calls"));
        // A reply with no tool calls and null content becomes an assistant message with "" as its
        // content, so plain-text callers never see null.
        return toolCalls.isEmpty() ? Message.assistant(text == null ? "" : text) : Message.assistant(text, toolCalls);
    }

    private List<ToolCall> parseToolCalls(JsonNode toolCalls) {
        if (toolCalls == null || !toolCalls.isArray()) return List.of();
        List<ToolCall> calls = new ArrayList<>();
        // A call without an id gets a random UUID, so the tool result can still be linked to it
        // through tool_call_id.
        for (var node : toolCalls) {
            var function = node.path("function");
            calls.add(new ToolCall(
                    node.path("id").asText(UUID.randomUUID().toString()),
                    function.path("name").asText(),
                    parseArguments(function.path("arguments").asText())
            ));
        }
        return calls;
    }

    /**
     * The arguments arrive as a JSON string: "{\"q\":\"x\"}" becomes {q=x}, a blank string becomes
     * an empty map, and text that fails to parse, such as "{bad", becomes {json="{bad"}.
     */
    private Map<String, Object> parseArguments(String arguments) {
        if (arguments == null || arguments.isBlank()) return Map.of();
        try {
            return MAPPER.readValue(arguments, Map.class);
        } catch (Exception e) {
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
        // This reverses parseArguments' fallback: a non-blank string under "json" is sent back as
        // is instead of being serialised as a one-key object.
        if (arguments != null && arguments.get("json") instanceof String json && !json.isBlank()) {
            return json;
        }
        try {
            return MAPPER.writeValueAsString(arguments == null ? Map.of() : arguments);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize tool arguments: " + e.getMessage(), e);
        }
    }

    /**
     * The role is the lower-cased enum name. An assistant message with tool calls takes an early
     * return that sends its content and tool_calls only, so its attachments are not sent.
     */
    private Map<String, Object> toApiMessage(Message message) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("role", message.role().name().toLowerCase());
        if (message.role() == Message.Role.ASSISTANT && message.hasToolCalls()) {
            node.put("content", message.content());
            node.put("tool_calls", message.toolCalls().stream()
                    .map(this::toApiToolCall)
                    .toList());
            return node;
        }
        if (!message.attachments().isEmpty()) {
            List<Map<String, Object>> content = new ArrayList<>();
            // The text part always comes first, with null content sent as "". Each attachment
            // follows as a data URI of the form "data:<mediaType>;base64,<data>".
            content.add(Map.of("type", "text", "text", message.content() == null ? "" : message.content()));
            for (var attachment : message.attachments()) {
                content.add(Map.of("type", "image_url", "image_url", Map.of(
                        "url", "data:" + attachment.mediaType() + ";base64," + attachment.base64Data()
                )));
            }
            node.put("content", content);
        } else {
            node.put("content", message.content());
        }
        // Tool replies carry the id of the call they answer, which is the id that
        // buildToolResultMessage stored through Message.tool.
        if (message.role() == Message.Role.TOOL) node.put("tool_call_id", message.toolId());
        return node;
    }

    /**
     * NaN or infinite input gives 0.7, and other values are clamped to 0.0..2.0; for example, 3.5
     * becomes 2.0 and -1 becomes 0.0.
     */
    private double normalizeTemperature(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return DEFAULT_TEMPERATURE;
        return Math.max(0.0, Math.min(2.0, value));
    }

    /**
     * The builder holds a single provider created with the builder, so each build call configures
     * and returns that same instance.
     */
    public static class Builder {
        private String apiKey;
        private String baseUrl;
        private String modelId;
        private final OpenCodeProvider provider = new OpenCodeProvider();

        public Builder apiKey(String apiKey) { this.apiKey = apiKey; return this; }
        public Builder baseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }
        public Builder modelId(String modelId) { this.modelId = modelId; return this; }

        public OpenCodeProvider build() {
            provider.setup(apiKey, baseUrl, modelId);
            return provider;
        }
    }
}
