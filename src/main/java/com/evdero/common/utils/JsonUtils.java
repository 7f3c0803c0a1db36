/*
 * Converts between Java objects and JSON text through one static Jackson mapper shared by every
 * method. The mapper reads and writes java.time types, writes dates as text instead of numbers,
 * ignores unknown properties on read, and writes beans without properties instead of failing. Each
 * method catches any exception, logs it with the type involved and returns null, or an empty list
 * for lists. A null input text short-circuits to that same answer without parsing.
 */
package com.evdero.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON conversion with one shared mapper. Failures are logged and answered with null (an empty
 * list for {@link #toList}), so callers test the result instead of catching.
 */
@Slf4j
public final class JsonUtils {

    /**
     * Configured once at class load, so changing a feature here changes all four conversions
     * below.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private JsonUtils() {
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            // Only the class name is logged, never the value itself, and null is guarded so the
            // log call cannot throw.
            log.error("Failed to write JSON for {}", value == null ? null : value.getClass().getName(), e);
            return null;
        }
    }

    public static <T> T toObject(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            log.error("Failed to read JSON as {}", type.getName(), e);
            return null;
        }
    }

    public static <T> T toObject(String json, TypeReference<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            log.error("Failed to read JSON as {}", type.getType(), e);
            return null;
        }
    }

    /** Reads a JSON array; answers an empty list when the text is no array of that type. */
    public static <T> List<T> toList(String json, Class<T> type) {
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            // The collection type is built at run time because a Class alone cannot name List<T>.
            // A JSON null literal makes readValue answer null, which the next line turns into an
            // empty list.
            List<T> list = MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            log.error("Failed to read JSON list of {}", type.getName(), e);
            return new ArrayList<>();
        }
    }
}
