/*
 * Describes a plugin capability that contributes client tools for a DBMS. The implementer supplies
 * a namespace, a client and a typed client interface. getClientTools reflects over that
 * interface's McpTool-annotated methods to build PluginClientTool descriptors whose arguments are
 * JSON-schema-style maps. Running a tool is left to invokeClientTool. Two overridable defaults
 * classify a call and prefix tool names with the namespace.
 */
package com.evdero.common.plugin;

import com.evdero.common.response.Result;
import com.evdero.common.utils.McpParam;
import com.evdero.common.utils.McpResult;
import com.evdero.common.utils.McpTool;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Optional plugin capability that lets a plugin contribute DBMS client tools.
 */
public
interface PluginClientProvider {
    String getClientNamespace();

    Set<String> getSupportedClientTypes();

    /**
     * Client instance for {@link #getClientInterface()}.
     */
    PluginClient getClient();

    /**
     * The typed interface that defines this client's contract.
     */
    Class<? extends PluginClient> getClientInterface();

    default
    List<PluginClientTool> getClientTools() {
        // getMethods includes public methods inherited from parent interfaces, so annotated
        // PluginClient methods count too. Sorting by name gives a stable order, since reflection
        // returns methods in no defined order.
        return Arrays.stream(getClientInterface().getMethods())
                .filter(m -> m.getDeclaringClass() != Object.class)
                .filter(m -> m.isAnnotationPresent(McpTool.class))
                .sorted(Comparator.comparing(Method::getName))
                .map(PluginClientProvider::toClientTool)
                .toList();
    }

    private static
    PluginClientTool toClientTool(Method method) {
        McpTool annotation = method.getAnnotation(McpTool.class);
        // A blank annotation name falls back to the Java method name.
        String name = annotation.name().isBlank() ? method.getName() : annotation.name();

        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        Parameter[] params = method.getParameters();
        for (int i = 0; i < params.length; i++) {
            McpParam param = params[i].getAnnotation(McpParam.class);
            // A parameter with no McpParam, or with a blank name, is named by its position. For
            // example, an unnamed third parameter becomes "arg2".
            String paramName = (param != null && !param.name().isBlank()) ? param.name() : "arg" + i;
            Map<String, Object> schema = new LinkedHashMap<>();
            // A description is written whenever the annotation is present, even if it is blank. An
            // example is written only when it is non-blank.
            schema.put("type", toJsonSchemaType(params[i].getType()));
            if (param != null) {
                schema.put("description", param.description());
                if (!param.example().isBlank()) schema.put("example", param.example());
            }
            properties.put(paramName, schema);
            // Every parameter is listed as required, whether or not it carries an annotation.
            required.add(paramName);
        }

        McpResult mcpResult = method.getAnnotation(McpResult.class);
        // A method without McpResult gets empty result strings.
        String resultDescription = mcpResult == null ? "" : mcpResult.description();
        String resultExample = mcpResult == null ? "" : mcpResult.example();

        return new PluginClientTool(
                name,
                annotation.description(),
                properties,
                required,
                annotation.modification(),
                annotation.example(),
                resultDescription,
                resultExample
        );
    }

    private static
    String toJsonSchemaType(Class<?> type) {
        // Maps boxed and primitive forms alike. For example, long gives integer, an enum gives
        // string, a List gives array, and a Map or any other type gives object.
        if (type == boolean.class || type == Boolean.class) return "boolean";
        if (type == int.class || type == Integer.class
                || type == long.class || type == Long.class
                || type == short.class || type == Short.class
                || type == byte.class || type == Byte.class) return "integer";
        if (type == float.class || type == Float.class
                || type == double.class || type == Double.class) return "number";
        if (type == String.class || type.isEnum()
                || type == char.class || type == Character.class) return "string";
        if (type.isArray() || Collection.class.isAssignableFrom(type)) return "array";
        return "object";
    }

    Result<?> invokeClientTool(String connectionId, String toolName, Map<String, Object> arguments);

    default
    PluginClientOperation classifyClientTool(PluginClientTool tool, Map<String, Object> arguments) {
        // By default a tool flagged as modifying becomes OTHER and every other tool becomes READ.
        // Override this to report INSERT, UPDATE, DELETE or DDL from the arguments.
        return tool.modification() ? PluginClientOperation.OTHER : PluginClientOperation.READ;
    }

    default
    String getExposedToolName(PluginClientTool tool) {
        // For example, namespace "pg" and tool "query" give "pg__query".
        return getClientNamespace() + "__" + tool.name();
    }
}
