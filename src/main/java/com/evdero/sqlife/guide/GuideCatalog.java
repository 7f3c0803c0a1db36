/*
 * Reads a YAML index from the classpath and rejects it unless api-version is sqlife-guides/v1,
 * then parses every guide listed under each collection with GuideScriptParser. Each script must
 * name the same collection as its index entry and carry an id not seen before. Any failure,
 * including I/O errors, surfaces as IllegalArgumentException. The result is an unmodifiable
 * id-to-script map in index order, read through get and scripts.
 */
package com.evdero.sqlife.guide;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the guide scripts listed in a YAML index resource.
 */
public final class GuideCatalog {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private final Map<String, GuideScript> scripts;

    private GuideCatalog(Map<String, GuideScript> scripts) {
        // Copying into a LinkedHashMap keeps index order, and the unmodifiable wrapper means the
        // catalog never changes after load.
        this.scripts = Collections.unmodifiableMap(new LinkedHashMap<>(scripts));
    }

    public static GuideCatalog load(Class<?> resourceOwner, String indexResource) {
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to the owner's package.
        try (InputStream indexStream = resourceOwner.getResourceAsStream("/" + indexResource)) {
            if (indexStream == null) {
                throw new IllegalArgumentException("Guide index not found: " + indexResource);
            }
            JsonNode index = YAML.readTree(indexStream);
            // A missing api-version reads as an empty string, so it fails this check too.
            if (!"sqlife-guides/v1".equals(index.path("api-version").asText())) {
                throw new IllegalArgumentException(indexResource + ": unsupported api-version");
            }

            Map<String, GuideScript> loaded = new LinkedHashMap<>();
            // Without a collections node the loops run zero times and an empty catalog is
            // returned.
            for (JsonNode collection : index.path("collections")) {
                String collectionId = required(collection, "id", indexResource);
                for (JsonNode guide : collection.path("guides")) {
                    String resource = guide.asText();
                    try (InputStream scriptStream = resourceOwner.getResourceAsStream("/com/evdero/sqlife/guides/" + resource)) {
                        if (scriptStream == null) {
                            throw new IllegalArgumentException(indexResource + ": missing guide " + resource);
                        }
                        GuideScript script = GuideScriptParser.parse(scriptStream, resource);
                        if (!collectionId.equals(script.collection())) {
                            throw new IllegalArgumentException(resource + ": collection does not match index");
                        }
                        // putIfAbsent keeps the first script with an id; a second one, even from
                        // another collection, aborts the whole load.
                        if (loaded.putIfAbsent(script.id(), script) != null) {
                            throw new IllegalArgumentException(resource + ": duplicate guide id " + script.id());
                        }
                    }
                }
            }
            return new GuideCatalog(loaded);
        } catch (IOException exception) {
            throw new IllegalArgumentException(indexResource + ": invalid YAML: " + exception.getMessage(), exception);
        }
    }

    public GuideScript get(String id) {
        return scripts.get(id);
    }

    public List<GuideScript> scripts() {
        return scripts.values().stream().toList();
    }

    private static String required(JsonNode node, String field, String resource) {
        String value = node.path(field).asText(null);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(resource + ": collection missing " + field);
        }
        return value;
    }
}
