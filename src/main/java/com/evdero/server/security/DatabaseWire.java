/*
 * Converts database values, SQL requests and query results to and from Jackson trees, using one
 * shared mapper. value(Object) and value(JsonNode) mirror each other. Scalars whose Java type
 * plain JSON would not restore are wrapped as objects holding a tag and a string value. Lists
 * become arrays, and maps and object arrays are tagged. argument and sql form a pair: argument
 * writes a SqlWrapper's parameters in tagged form and sql reads them back, while result and data
 * do the same for DbData row values. Bean fields are bound plainly, and only these tagged parts go
 * through value, so each payload must be decoded by the method matching its encoder.
 */
package com.evdero.server.security;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** JSON wire helpers for database values, SQL requests and results. */
public final class DatabaseWire {
    /**
     * Every method here and InvitationAccess use this mapper. Ignoring unknown properties lets
     * bean binding skip keys a bean has no property for, such as the table and view flags that
     * result adds to the root.
     */
    public static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(timestampModule());

    private DatabaseWire() {
    }

    /**
     * Writes a Timestamp as its JDBC escape text and parses it back with Timestamp.valueOf.
     * Nanoseconds therefore survive, where Jackson's default would write an epoch-millisecond
     * number.
     */
    private static SimpleModule timestampModule() {
        var module = new SimpleModule();
        module.addSerializer(Timestamp.class, new JsonSerializer<Timestamp>() {
            @Override
            public void serialize(Timestamp timestamp, JsonGenerator generator, SerializerProvider provider)
                    throws IOException {
                generator.writeString(timestamp.toString());
            }
        });
        module.addDeserializer(Timestamp.class, new JsonDeserializer<Timestamp>() {
            @Override
            public Timestamp deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                // Text not in the yyyy-mm-dd hh:mm:ss[.f...] form throws IllegalArgumentException.
                return Timestamp.valueOf(parser.getValueAsString());
            }
        });
        return module;
    }

    /**
     * Converts one nested JDBC value.
     *
     * @param value value.
     * @return encoded node.
     */
    public static JsonNode value(Object value) {
        if (value == null) return NullNode.instance;
        // Lists are checked before arrays and maps and become plain JSON arrays, with each element
        // encoded recursively; value(JsonNode) turns any JSON array back into an ArrayList.
        if (value instanceof List<?> list) {
            ArrayNode array = JSON.createArrayNode();
            list.forEach(item -> array.add(value(item)));
            return array;
        }
        if (value instanceof Object[] objects) {
            // The element type picks the suffix, and any other reference array, say a
            // BigDecimal[], gets object and comes back as Object[]. Elements are encoded as a
            // list, so a Long[] holds tagged long objects.
            String suffix = value instanceof String[] ? "string" :
                    value instanceof Integer[] ? "int" :
                    value instanceof Long[] ? "long" :
                    value instanceof Double[] ? "double" :
                    value instanceof Float[] ? "float" :
                    value instanceof Short[] ? "short" : "object";
            ObjectNode node = JSON.createObjectNode().put("tag", "array:" + suffix);
            node.set("value", value(Arrays.asList(objects)));
            return node;
        }
        if (value instanceof Map<?, ?> map) {
            ObjectNode entries = JSON.createObjectNode();
            map.forEach((key, val) -> entries.set(String.valueOf(key), value(val)));
            ObjectNode node = JSON.createObjectNode().put("tag", "map");
            node.set("value", entries);
            return node;
        }
        // Types plain JSON would not restore as themselves get a tag; String, Integer, Boolean and
        // other types fall to default. A Long of 5 is tagged because a plain 5 would read back as
        // an Integer.
        String tag = switch (value) {
            case byte[] b -> "bytes";
            case Timestamp v -> "timestamp";
            case Date v -> "date";
            case Time v -> "time";
            case BigDecimal v -> "decimal";
            case BigInteger v -> "integer";
            case Long v -> "long";
            case Short v -> "short";
            case Byte v -> "byte";
            case Float v -> "float";
            case Double v -> "double";
            case BlobClip v -> "blob";
            case ClobClip v -> "clob";
            case UUID v -> "uuid";
            default -> null;
        };
        if (tag == null) {
            // Untagged values are written by Jackson's ordinary rules; on decode only non-object
            // nodes take the matching plain route.
            return JSON.valueToTree(value);
        }
        ObjectNode node = JSON.createObjectNode().put("tag", tag);
        if (value instanceof byte[] bytes) {
            node.put("value", Base64.getEncoder().encodeToString(bytes));
        } else if (value instanceof ClobClip clob) {
            // The clob's bean fields are kept except content and localPath, and content travels
            // separately as contentUnits.
            ObjectNode clobNode = (ObjectNode) JSON.valueToTree(clob);
            clobNode.remove(List.of("content", "localPath"));
            if (clob.getContent() != null) {
                // Each char is written as two big-endian bytes, so the buffer is twice the string
                // length: "hi" gives 4 bytes and an 8-character Base64 string. Every UTF-16 unit,
                // including an unpaired surrogate, is carried unchanged.
                var bytesPerChar = ByteBuffer.allocate(clob.getContent().length() << 1);
                for (var unit : clob.getContent().toCharArray()) bytesPerChar.putChar(unit);
                clobNode.put("contentUnits", Base64.getEncoder().encodeToString(bytesPerChar.array()));
            }
            node.set("value", clobNode);
        } else if (value instanceof BlobClip) {
            ObjectNode blobNode = (ObjectNode) JSON.valueToTree(value);
            // Only localPath is dropped; the rest of the bean, including content as Base64 binary,
            // is read by the blob branch of the decoder.
            blobNode.remove("localPath");
            node.set("value", blobNode);
        } else {
            // The remaining tagged types carry their toString text, which the matching valueOf or
            // constructor parses back. A BigDecimal 1.50 therefore returns as 1.50 with scale 2.
            node.put("value", value.toString());
        }
        return node;
    }

    /**
     * Restores one nested JDBC value.
     *
     * @param node node.
     * @return restored value.
     */
    public static Object value(JsonNode node) throws Exception {
        // Java null and JSON null both restore to null.
        if (node == null || node.isNull()) return null;
        if (node.isArray()) {
            var values = new ArrayList<>();
            for (JsonNode child : node) values.add(value(child));
            return values;
        }
        if (!node.isObject()) {
            // Plain strings, numbers and booleans go through Jackson's default mapping. Whole
            // numbers become Integer, Long or BigInteger by size, and fractions become Double.
            return JSON.treeToValue(node, Object.class);
        }
        JsonNode value = node.get("value");
        // The tag selects the type. An object without a tag yields empty text and, like any
        // unknown tag, reaches default and throws. A tagged node lacking value throws
        // NullPointerException in the scalar cases.
        return switch (node.path("tag").asText()) {
            case "bytes" -> Base64.getDecoder().decode(value.asText());
            case "timestamp" -> Timestamp.valueOf(value.asText());
            case "date" -> Date.valueOf(value.asText());
            case "time" -> Time.valueOf(value.asText());
            case "decimal" -> new BigDecimal(value.asText());
            case "integer" -> new BigInteger(value.asText());
            case "long" -> Long.valueOf(value.asText());
            case "short" -> Short.valueOf(value.asText());
            case "byte" -> Byte.valueOf(value.asText());
            case "float" -> Float.valueOf(value.asText());
            case "double" -> Double.valueOf(value.asText());
            case "uuid" -> UUID.fromString(value.asText());
            // Keys come back as strings whatever their original type, since the encoder wrote them
            // with String.valueOf, and LinkedHashMap keeps the JSON order.
            case "map" -> {
                var map = new LinkedHashMap<>();
                var fields = value.fields();
                while (fields.hasNext()) {
                    var entry = fields.next();
                    map.put(entry.getKey(), value(entry.getValue()));
                }
                yield map;
            }
            // String and Integer elements were written untagged, so Jackson can bind the array
            // directly.
            case "array:string" -> JSON.convertValue(value, String[].class);
            case "array:int" -> JSON.convertValue(value, Integer[].class);
            // Tagged elements must be restored one by one first. toArray then throws
            // ArrayStoreException if an element is not of the named type.
            case "array:long", "array:double", "array:float", "array:short", "array:object" -> {
                var list = (List<?>) value(value);
                yield switch (node.get("tag").asText()) {
                    case "array:long" -> list.toArray(Long[]::new);
                    case "array:double" -> list.toArray(Double[]::new);
                    case "array:float" -> list.toArray(Float[]::new);
                    case "array:short" -> list.toArray(Short[]::new);
                    default -> list.toArray();
                };
            }
            case "blob" -> {
                // Absent text fields become null, and absent fullLoaded and type default to false
                // and 0.
                var blob = new BlobClip(value.path("sessionId").asText(null), value.path("blobId").asText(null));
                blob.setFullLoaded(value.path("fullLoaded").asBoolean());
                // path returns a missing node rather than null for an absent key, so has is also
                // checked. binaryValue decodes the Base64 text the encoder wrote.
                if (!value.path("content").isNull() && value.has("content")) blob.setContent(value.get("content").binaryValue());
                blob.setRemotePath(value.path("remotePath").asText(null));
                blob.setType(value.path("type").asInt());
                yield blob;
            }
            case "clob" -> {
                var clob = new ClobClip(value.path("sessionId").asText(null), value.path("clobId").asText(null));
                clob.setFullLoaded(value.path("fullLoaded").asBoolean());
                if (value.hasNonNull("contentUnits")) {
                    var bytes = Base64.getDecoder().decode(value.get("contentUnits").asText());
                    // An odd byte count cannot form whole char units and is rejected. Otherwise
                    // each byte pair becomes one char in big-endian order, undoing the encoder.
                    if (bytes.length % 2 != 0) throw new IllegalArgumentException("Invalid character units");
                    clob.setContent(ByteBuffer.wrap(bytes).asCharBuffer().toString());
                }
                clob.setRemotePath(value.path("remotePath").asText(null));
                yield clob;
            }
            default -> throw new IllegalArgumentException("Unsupported database value");
        };
    }

    /**
     * Decodes one remote SQL request.
     *
     * @param node node.
     * @param dbSessionId dbSessionId.
     * @return restored request.
     */
    public static SqlWrapper sql(JsonNode node, String dbSessionId) throws Exception {
        // A missing or non-text sql, or one longer than 1,048,576 chars, is rejected with the same
        // message.
        if (!node.path("sql").isTextual() || node.path("sql").asText().length() > 1_048_576) {
            throw new IllegalArgumentException("SQL required");
        }
        // inParams must be in the tagged array form that argument writes; if the key is absent,
        // the result is an empty immutable list.
        List params = node.has("inParams") ? (List) value(node.get("inParams")) : List.of();
        var wrapper = new SqlWrapper(node.get("sql").asText(), params,
                JSON.convertValue(node.path("outTypes"), new TypeReference<List<Integer>>() {}),
                JSON.convertValue(node.path("outTypeNames"), new TypeReference<List<String>>() {}),
                JSON.convertValue(node.path("outLabels"), new TypeReference<List<String>>() {}));
        // remember defaults to true when absent, and autoCommit and system default to false. The
        // session id comes from the caller, not from the JSON.
        wrapper.setRemember(node.path("remember").asBoolean(true));
        wrapper.setAutoCommit(node.path("autoCommit").asBoolean());
        wrapper.setSystem(node.path("system").asBoolean());
        wrapper.setDbSessionId(dbSessionId);
        if (node.has("inTypes")) {
            // A present inTypes array replaces the list's contents wholesale; without the key the
            // list stays as the constructor built it.
            wrapper.getInTypes().clear();
            node.get("inTypes").forEach(type -> wrapper.getInTypes().add(type.asInt()));
        }
        return wrapper;
    }

    /**
     * Encodes one RPC argument value.
     *
     * @param value value.
     * @return encoded node.
     */
    public static JsonNode argument(Object value) {
        if (value instanceof SqlWrapper wrapper) {
            // Bean fields are written plainly, then inParams is replaced with the tagged encoding
            // that sql reads back.
            ObjectNode node = (ObjectNode) JSON.valueToTree(wrapper);
            node.set("inParams", value(wrapper.getInParams()));
            return node;
        }
        return value(value);
    }

    /**
     * Encodes an application result.
     *
     * @param value value.
     * @return encoded node.
     */
    public static JsonNode result(Object value) {
        // Values that are not a Result are returned exactly as Jackson wrote them.
        JsonNode root = JSON.valueToTree(value);
        if (!(value instanceof Result result)) {
            return root;
        }
        Object data = result.getData();
        if (data instanceof DbData db) {
            // Tree rows are matched to getRows by index, so their order and count must agree. Each
            // row's values is replaced with the tagged form that data decodes.
            ArrayNode rows = (ArrayNode) root.path("data").path("rows");
            for (int i = 0; i < db.getRows().size(); i++) {
                ((ObjectNode) rows.get(i)).set("values", value(db.getRows().get(i).getValues()));
            }
        }
        // These root flags tell the reader whether the data was a DbTable or a DbView.
        if (result.getData() instanceof DbTable) ((ObjectNode) root).put("table", true);
        if (result.getData() instanceof DbView) ((ObjectNode) root).put("view", true);
        return root;
    }

    /**
     * Restores a result set.
     *
     * @param node node.
     * @return restored data.
     */
    public static DbData data(JsonNode node) throws Exception {
        // Bean binding fills every field first, then each row's values is overwritten by index
        // from the tagged nodes, mirroring result. The node must hold a rows array with one entry
        // per row.
        DbData data = JSON.treeToValue(node, DbData.class);
        for (int i = 0; i < data.getRows().size(); i++) {
            data.getRows().get(i).setValues((List) value(node.path("rows").get(i).get("values")));
        }
        return data;
    }
}
