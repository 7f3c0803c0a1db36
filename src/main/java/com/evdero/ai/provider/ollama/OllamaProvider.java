/*
 * Talks to an Ollama server over HTTP with the JDK client. Chat goes to /api/chat, code completion
 * to /api/generate and the model list to /api/tags, each sent non-streaming and decoded with one
 * Jackson mapper. setup changes base URL, model and temperature in place and clears the model
 * cache, so it must run before the requests that depend on those settings. generateWithTools
 * prefers the server's native tool_calls and only falls back to reading calls or a final answer
 * out of the reply text. Assistant tool calls and tool results are turned back into the API's
 * message shape, so a whole conversation can be resent each turn.
 */
package com.evdero.ai.provider.ollama;

import com.evdero.ai.api.ChatProvider;
import com.evdero.ai.api.CompletionOptions;
import com.evdero.ai.api.Message;
import com.evdero.ai.api.ModelInfo;
import com.evdero.ai.api.ToolAdapter;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OllamaProvider implements ChatProvider {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = LoggerFactory.getLogger(OllamaProvider.class);
    /**
     * Static, so every provider shares one adapter for tool schemas and final-answer extraction.
     */
    private static final ToolAdapter TOOL_ADAPTER = new OllamaAdapter();

    private static final String DEFAULT_BASE_URL = "http://localhost:11434";
    private static final String DEFAULT_MODEL = "llama3.2";
    private static final double DEFAULT_TEMPERATURE = 0.7;

    private String baseUrl = DEFAULT_BASE_URL;
    private String model = DEFAULT_MODEL;
    private double temperature = DEFAULT_TEMPERATURE;
    private final HttpClient httpClient;
    /**
     * Null means not fetched yet; it is filled by the first availableModels call whose response
     * parses, and reset by setup.
     */
    private List<ModelInfo> cachedModels;

    public OllamaProvider() {
        // Only the connect timeout is set here; each request adds its own overall timeout, 30
        // seconds for the model list and 120 seconds for chat and completion.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }

    @Override
    public String name() {
        return "ollama";
    }

    @Override
    public ToolAdapter getToolAdapter() {
        return TOOL_ADAPTER;
    }

    @Override
    public void setup(String provider, String apiKeyOrBaseUrl, String model, double temperature) {
        // The second argument is taken as the server base URL; a null or blank value for it or for
        // the model keeps the current setting instead of reverting to a default.
        if (apiKeyOrBaseUrl != null && !apiKeyOrBaseUrl.isBlank()) {
            this.baseUrl = apiKeyOrBaseUrl;
        }
        if (model != null && !model.isBlank()) {
            this.model = model;
        }
        this.temperature = normalizeTemperature(temperature);
        // Cleared because a new base URL may point at a server with a different model list.
        this.cachedModels = null;
    }

    @Override
    public List<ModelInfo> availableModels() {
        if (cachedModels != null) return cachedModels;
        
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/tags"))
                .GET()
                .timeout(Duration.ofSeconds(30))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode json = MAPPER.readTree(response.body());
            List<ModelInfo> models = new ArrayList<>();
            for (JsonNode m : json.path("models")) {
                String name = m.path("name").asText();
                // The tag after the first colon is dropped for the second name, so "llama3.2:3b"
                // gives "llama3.2"; a name without a colon is used whole.
                String baseName = name.contains(":") ? name.substring(0, name.indexOf(":")) : name;
                models.add(new ModelInfo(name, baseName, false, true, ModelInfo.contextWindow(m, 128000)));
            }
            cachedModels = models;
            return models;
        } catch (Exception e) {
            LOG.error("Failed to fetch models: {}", e.getMessage());
            return List.of(new ModelInfo(DEFAULT_MODEL, "Ollama", false, true, 128000));
        }
    }

    @Override
    public String generate(List<Message> messages) {
        try {
            JsonNode message = requestMessageNode(messages, null);
            // Missing content yields an empty string; any failure, including a non-200 status, is
            // rethrown unchecked with the cause attached.
            return message.path("content").asText("");
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate: " + e.getMessage(), e);
        }
    }

    @Override
    public Message generateWithTools(List<Message> messages, List<ToolDefinition> tools) {
        try {
            JsonNode message = requestMessageNode(messages, tools);
            // Native calls take priority, and the content sent with them is kept on the returned
            // message.
            JsonNode nativeToolCalls = message.path("tool_calls");
            if (nativeToolCalls != null && nativeToolCalls.isArray() && nativeToolCalls.size() > 0) {
                List<ToolCall> toolCalls = parseNativeToolCalls(nativeToolCalls);
                return Message.assistant(message.path("content").asText(""), toolCalls);
            }

            String content = message.path("content").asText("");
            // Text fallback: when the reply text holds calls, the message carries only the calls,
            // with null content.
            List<ToolCall> toolCalls = parseToolCalls(content);
            if (!toolCalls.isEmpty()) {
                return Message.assistant(null, toolCalls);
            }
            // Otherwise the reply is final; the adapter unwraps a {"stop":...} object or returns
            // the unfenced text.
            return Message.assistant(getToolAdapter().extractFinalAnswer(content));
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate with tools: " + e.getMessage(), e);
        }
    }

    /**
     * A server-supplied id is kept and a missing one becomes a random UUID. Arguments may arrive
     * as an object or as an encoded string, and both are turned into text before parsing.
     */
    private List<ToolCall> parseNativeToolCalls(JsonNode nativeToolCalls) {
        List<ToolCall> toolCalls = new ArrayList<>();
        for (JsonNode toolCall : nativeToolCalls) {
            JsonNode function = toolCall.path("function");
            JsonNode argumentsNode = function.path("arguments");
            String arguments = argumentsNode.isTextual() ? argumentsNode.asText() : argumentsNode.toString();
            toolCalls.add(new ToolCall(
                toolCall.path("id").asText(UUID.randomUUID().toString()),
                function.path("name").asText(),
                parseArguments(arguments)
            ));
        }
        return toolCalls;
    }

    /**
     * Blank text gives an empty map. Text that is not a JSON object is kept whole under the single
     * key "json", which serializeArguments later sends back unchanged.
     */
    private Map<String, Object> parseArguments(String arguments) {
        if (arguments == null || arguments.isBlank()) return Map.of();
        try {
            return MAPPER.readValue(arguments, new com.fasterxml.jackson.core.type.TypeReference<>() {});
        } catch (Exception e) {
            return Map.of("json", arguments);
        }
    }

    @Override
    public Message buildToolResultMessage(ToolCall toolCall, String result) {
        return Message.tool(toolCall.id(), result);
    }

    @Override
    public String complete(String context, String cursorPosition, CompletionOptions options) {
        try {
            // The second argument is sent as the text after the cursor, under the After label.
            String prompt = "Complete the following code. Only respond with the completion, no explanations.\n\n" +
                "Before: " + context + "\n" +
                "After: " + cursorPosition;

            Map<String, Object> bodyMap = new HashMap<>();
            bodyMap.put("model", model);
            bodyMap.put("prompt", prompt);
            bodyMap.put("stream", false);
            // Completion uses the per-call options, not the temperature set in setup.
            bodyMap.put("options", buildOptions(options));

            String body = MAPPER.writeValueAsString(bodyMap);
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/generate"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(120))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new RuntimeException("Ollama API error: " + response.statusCode() + " - " + response.body());
            }
            JsonNode json = MAPPER.readTree(response.body());
            return json.path("response").asText();
        } catch (Exception e) {
            throw new RuntimeException("Failed to complete: " + e.getMessage(), e);
        }
    }

    /**
     * Role names are lowercased, so ASSISTANT becomes "assistant". An assistant message with tool
     * calls sends only its content and tool_calls, so attachments on it are not included.
     */
    private Map<String, Object> toApiMessage(com.evdero.ai.api.Message message) {
        Map<String, Object> apiMessage = new LinkedHashMap<>();
        apiMessage.put("role", message.role().name().toLowerCase());

        if (message.role() == Message.Role.ASSISTANT && message.hasToolCalls()) {
            apiMessage.put("content", message.content());
            apiMessage.put("tool_calls", message.toolCalls().stream().map(this::toApiToolCall).toList());
            return apiMessage;
        }

        apiMessage.put("content", message.content());
        if (!message.attachments().isEmpty()) {
            apiMessage.put("images", message.attachments().stream()
                .map(com.evdero.ai.api.Message.Attachment::base64Data)
                .toList());
        }
        // A tool result carries the id of the call it answers, as set by buildToolResultMessage.
        if (message.role() == Message.Role.TOOL) {
            apiMessage.put("tool_call_id", message.toolId());
        }
        return apiMessage;
    }

    private JsonNode requestMessageNode(List<Message> messages, List<ToolDefinition> tools) throws Exception {
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("model", model);
        requestMap.put("messages", messages.stream().map(this::toApiMessage).toList());
        requestMap.put("stream", false);
        // Chat requests use only the temperature set in setup; CompletionOptions apply only to
        // complete.
        requestMap.put("options", Map.of("temperature", temperature));
        // tools and tool_choice are left out entirely when there are no tools, so generate sends a
        // plain chat request.
        if (tools != null && !tools.isEmpty()) {
            requestMap.put("tools", TOOL_ADAPTER.toToolsFormat(tools));
            requestMap.put("tool_choice", "auto");
        }

        String body = MAPPER.writeValueAsString(requestMap);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + "/api/chat"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .timeout(Duration.ofSeconds(120))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            // The body is logged only on an error status, and it holds the whole conversation.
            LOG.info("Request Body: {}", body);
            throw new RuntimeException("Ollama API error: " + response.statusCode() + " - " + response.body());
        }

        JsonNode json = MAPPER.readTree(response.body());
        // A response without a message gives a missing node, so callers read empty content and
        // find no tool calls.
        return json.path("message");
    }

    private Map<String, Object> toApiToolCall(ToolCall toolCall) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("id", toolCall.id());
        call.put("type", "function");
        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", toolCall.name());
        function.put("arguments", serializeArguments(toolCall.arguments()));
        call.put("function", function);
        return call;
    }

    /**
     * Reverses parseArguments: a non-blank string under "json", meaning raw arguments that were
     * not a JSON object, is returned unchanged; anything else is written as a JSON object, and
     * null becomes {}.
     */
    private String serializeArguments(Map<String, Object> arguments) {
        Object json = arguments == null ? null : arguments.get("json");
        if (json instanceof String s && !s.isBlank()) return s;

        try {
            return MAPPER.writeValueAsString(arguments == null ? Map.of() : arguments);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize tool arguments: " + e.getMessage(), e);
        }
    }

    /**
     * Only positive numbers are sent, so a temperature of 0 is left out of the request; maxTokens
     * 256 becomes num_predict 256.
     */
    private Map<String, Object> buildOptions(CompletionOptions options) {
        Map<String, Object> opts = new HashMap<>();
        if (options.temperature() > 0) opts.put("temperature", options.temperature());
        if (options.maxTokens() > 0) opts.put("num_predict", options.maxTokens());
        if (options.stopSequences() != null && !options.stopSequences().isEmpty()) {
            opts.put("stop", options.stopSequences());
        }
        return opts;
    }

    /**
     * NaN or infinity falls back to 0.7; other values are clamped to the range 0 to 2, so 3.5
     * becomes 2.0 and -1 becomes 0.0.
     */
    private double normalizeTemperature(double temperature) {
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)) return DEFAULT_TEMPERATURE;
        return Math.max(0.0, Math.min(2.0, temperature));
    }

    /**
     * Collects a base URL and model and applies them through setup to a provider created up front;
     * every build call returns that same instance.
     */
    public static class Builder {
        private String baseUrl;
        private String modelId;
        private final OllamaProvider provider = new OllamaProvider();

        public Builder baseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }
        public Builder modelId(String modelId) { this.modelId = modelId; return this; }

        public OllamaProvider build() {
            provider.setup(null, baseUrl, modelId);
            return provider;
        }
    }
}
