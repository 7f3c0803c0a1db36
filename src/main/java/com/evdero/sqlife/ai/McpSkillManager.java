/*
 * Finds the skill-listing and skill-loading tools among an MCP client's tools by name suffix,
 * fetches the skill catalog and exposes loading by name. discover connects the client when its
 * tool cache is empty, records both tool names for later use by load, and parses the catalog text.
 * registerWith hands the skills and a loader callback to SkillManager, and the callback turns
 * failures into localized error text.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ToolDefinition;
import com.evdero.common.ResourceBundleHolder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Discovers and loads skills exposed by an MCP server through its list_skills and load_skill tools. */
public final class McpSkillManager {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final McpClient client;
    /**
     * Namespaced names found by discover; they stay null until a matching tool is seen, and a
     * later discover never resets them.
     */
    private String listTool;
    private String loadTool;

    public McpSkillManager(McpClient client) {
        this.client = client;
    }

    /**
     * A client without cached tools is connected first, so a server offering no tools is
     * reconnected on every call. A suffix match such as "docs__list_skills" selects a tool, the
     * last match wins, and the result is empty unless both tools are found.
     */
    public List<SkillManager.Skill> discover() throws IOException, InterruptedException {
        if (client.tools().isEmpty()) {
            client.connect();
        }
        for (ToolDefinition tool : client.tools()) {
            if (tool.name().endsWith("__list_skills")) {
                listTool = tool.name();
            }
            if (tool.name().endsWith("__load_skill")) {
                loadTool = tool.name();
            }
        }
        if (listTool == null || loadTool == null) {
            return List.of();
        }
        // Only the text is used, so an error reply is parsed like a catalog and usually yields no
        // skills.
        return parseCatalog(client.call(listTool, Map.of()));
    }

    /**
     * Runs discover lazily, and returns a localized message instead of throwing when the server
     * has no loader.
     */
    public String load(String skillName) throws IOException, InterruptedException {
        if (loadTool == null) {
            discover();
        }
        if (loadTool == null) {
            return ResourceBundleHolder.tr("Assistant.error.remote.skill.loader.unavailable",
                    "Remote skill loader is unavailable");
        }
        return client.call(loadTool, Map.of("skill_name", skillName));
    }

    public void registerWith(SkillManager manager) throws IOException, InterruptedException {
        // discover runs right away and its exceptions propagate, while the callback catches the
        // failures of later loads.
        manager.registerRemoteSkills(discover(), skillName -> {
            try {
                return load(skillName);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ResourceBundleHolder.tr("Assistant.error.remote.skill.load",
                        "Error loading remote skill '") + skillName + "': " + e.getMessage();
            } catch (IOException e) {
                return ResourceBundleHolder.tr("Assistant.error.remote.skill.load",
                        "Error loading remote skill '") + skillName + "': " + e.getMessage();
            }
        });
    }

    /**
     * Accepts a bare array or an object with a skills array. Entries without both a name and a
     * description are dropped, so {"skills":[{"name":"a","description":"x"},{"name":"b"}]} gives
     * only "a".
     */
    static List<SkillManager.Skill> parseCatalog(String text) {
        List<SkillManager.Skill> skills = new ArrayList<>();
        try {
            JsonNode root = MAPPER.readTree(text);
            JsonNode values = root.isArray() ? root : root.path("skills");
            for (JsonNode skill : values) {
                String name = skill.path("name").asText("").trim();
                String description = skill.path("description").asText("").trim();
                if (!name.isBlank() && !description.isBlank()) {
                    skills.add(new SkillManager.Skill(name, description, null));
                }
            }
        } catch (Exception e) {
            // Malformed catalogs are ignored; skills parsed so far are kept.
        }
        return List.copyOf(skills);
    }
}
