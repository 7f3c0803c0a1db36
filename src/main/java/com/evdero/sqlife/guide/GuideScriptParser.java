/*
 * Turns a YAML guide script into a validated GuideScript, or fails with an
 * IllegalArgumentException whose message starts with the source name and a path such as
 * $.steps[1].target.scope. Both public parse methods read the text into a Jackson tree and pass it
 * to one private parse. That method checks the root object and hands each block to a helper that
 * validates its keys and builds the matching GuideScript record. At every object level, keys
 * outside the allowed set are rejected, and required strings must be present, textual and
 * non-blank. Optional blocks fall back to null, empty lists or fixed defaults, and the first
 * violation found stops parsing.
 */
package com.evdero.sqlife.guide;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GuideScriptParser {
  /**
   * Shared YAML-backed mapper, used both to read the tree and to convert behavior arguments and
   * values into plain Java objects.
   */
  private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
  /**
   * Allowed top-level keys; any other key at the root is rejected before any required field is
   * checked.
   */
  private static final Set<String> ROOT_FIELDS = Set.of("api-version", "id", "collection", "component", "title-key", "description-key", "keywords", "automatic-offer", "offer", "defaults", "steps", "final");
  /**
   * Allowed keys inside each entry of the steps array.
   */
  private static final Set<String> STEP_FIELDS = Set.of("id", "target", "skip-if", "pre-check", "tip-key", "behavior", "user-skippable");

  private GuideScriptParser() {}

  /**
   * Any read or syntax failure is rethrown as an IllegalArgumentException prefixed with the source
   * and $.
   */
  public static GuideScript parse(InputStream stream, String source) {
    try {
      return parse(YAML.readTree(stream), source);
    } catch (IOException e) {
      throw error(source, "$: invalid YAML: " + e.getMessage());
    }
  }

  /**
   * Same as the stream variant, but for YAML already held in a string.
   */
  public static GuideScript parse(String yaml, String source) {
    try {
      return parse(YAML.readTree(yaml), source);
    } catch (IOException e) {
      throw error(source, "$: invalid YAML: " + e.getMessage());
    }
  }

  private static GuideScript parse(JsonNode node, String source) {
    requireObject(node, source, "$ is not an object");
    // Unknown keys are checked before required ones, so a misspelled key is reported as unknown
    // rather than as a missing field.
    rejectUnknown(node, ROOT_FIELDS, source, "$");
    // requiredText guarantees a non-blank string, so the text call below cannot hit a missing
    // node; only sqlife-guide/v1 is then accepted.
    requiredText(node, "api-version", source, "$");
    String apiVersion = text(node, "api-version");
    if (!"sqlife-guide/v1".equals(apiVersion)) {
      throw error(source, "$.api-version: unsupported value " + apiVersion);
    }
    String id = requiredText(node, "id", source, "$");
    String collection = requiredText(node, "collection", source, "$");
    String component = requiredText(node, "component", source, "$");
    String titleKey = requiredText(node, "title-key", source, "$");
    String descriptionKey = requiredText(node, "description-key", source, "$");
    List<String> keywords = strings(node.get("keywords"), source, "$.keywords");
    // automatic-offer is parsed before offer because its presence makes the offer block mandatory.
    GuideScript.AutomaticOffer automaticOffer = automaticOffer(node.get("automatic-offer"), source);
    GuideScript.Offer offer = offer(node.get("offer"), source, automaticOffer != null);
    GuideScript.Defaults defaults = defaults(node.get("defaults"), source);
    List<GuideScript.Step> steps = steps(node.get("steps"), source);
    GuideScript.FinalMessage finalMessage = finalMessage(node.get("final"), source);
    return new GuideScript(id, collection, component, titleKey, descriptionKey, keywords, automaticOffer, offer, defaults, steps, finalMessage);
  }

  /**
   * Returns null when the block is absent or null; the only accepted transition value is
   * false-to-true.
   */
  private static GuideScript.AutomaticOffer automaticOffer(JsonNode node, String source) {
    if (node == null || node.isNull()) return null;
    requireObject(node, source, "$.automatic-offer is not an object");
    rejectUnknown(node, Set.of("condition", "transition"), source, "$.automatic-offer");
    String condition = requiredText(node, "condition", source, "$.automatic-offer");
    String transition = requiredText(node, "transition", source, "$.automatic-offer");
    if (!"false-to-true".equals(transition)) throw error(source, "$.automatic-offer.transition: unsupported value " + transition);
    return new GuideScript.AutomaticOffer(condition, transition);
  }

  /**
   * An absent offer is allowed only when there is no automatic offer; when present, both of its
   * keys are required.
   */
  private static GuideScript.Offer offer(JsonNode node, String source, boolean automaticOfferPresent) {
    if (node == null || node.isNull()) {
      if (automaticOfferPresent) {
        throw error(source, "$.offer: required when automatic-offer is present");
      }
      return null;
    }
    requireObject(node, source, "$.offer is not an object");
    rejectUnknown(node, Set.of("title-key", "message-key"), source, "$.offer");
    return new GuideScript.Offer(requiredText(node, "title-key", source, "$.offer"), requiredText(node, "message-key", source, "$.offer"));
  }

  private static GuideScript.Defaults defaults(JsonNode node, String source) {
    // With no defaults block every setting takes its fallback: a 10 second timeout, the
    // require-empty write policy, a red highlight repeated 2 times for 400 ms, and typing at 2.0
    // characters-per-second. The same fallbacks apply per key when the block exists but a key is
    // missing.
    if (node == null || node.isNull()) return new GuideScript.Defaults(Duration.ofSeconds(10), "require-empty", new GuideScript.Highlight("red", 2, Duration.ofMillis(400)), new GuideScript.Typing(2.0, "characters-per-second"));
    requireObject(node, source, "$.defaults is not an object");
    rejectUnknown(node, Set.of("timeout", "write-policy", "highlight", "typing"), source, "$.defaults");
    Duration timeout = duration(node, "timeout", Duration.ofSeconds(10), source, "$.defaults");
    String writePolicy = node.has("write-policy") ? text(node, "write-policy") : "require-empty";
    // write-policy must be one of four fixed names; anything else fails with the offending value
    // in the message.
    if (!Set.of("require-empty", "replace", "append", "preserve").contains(writePolicy)) throw error(source, "$.defaults.write-policy: unsupported value " + writePolicy);
    GuideScript.Highlight highlight = highlight(node.get("highlight"), source);
    GuideScript.Typing typing = typing(node.get("typing"), source);
    return new GuideScript.Defaults(timeout, writePolicy, highlight, typing);
  }

  private static GuideScript.Highlight highlight(JsonNode node, String source) {
    if (node == null || node.isNull()) return new GuideScript.Highlight("red", 2, Duration.ofMillis(400));
    rejectUnknown(node, Set.of("color", "repetitions", "duration"), source, "$.defaults.highlight");
    String color = node.has("color") ? text(node, "color") : "red";
    // repetitions must be a positive int; see positiveInt for how values that are not numbers are
    // handled.
    int repetitions = node.has("repetitions") ? positiveInt(node, "repetitions", source, "$.defaults.highlight") : 2;
    Duration duration = duration(node, "duration", Duration.ofMillis(400), source, "$.defaults.highlight");
    return new GuideScript.Highlight(color, repetitions, duration);
  }

  private static GuideScript.Typing typing(JsonNode node, String source) {
    if (node == null || node.isNull()) return new GuideScript.Typing(2.0, "characters-per-second");
    rejectUnknown(node, Set.of("speed", "unit"), source, "$.defaults.typing");
    // A speed Jackson cannot read as a number becomes -1 and fails the positive check below, as 0
    // does; an absent speed uses 2.0. The unit is not limited to a fixed set.
    double speed = node.has("speed") ? node.get("speed").asDouble(-1) : 2.0;
    if (speed <= 0) throw error(source, "$.defaults.typing.speed: must be positive");
    String unit = node.has("unit") ? text(node, "unit") : "characters-per-second";
    return new GuideScript.Typing(speed, unit);
  }

  /**
   * Requires a non-empty array and walks it in order, building each Step and tagging errors with
   * the entry index, for example $.steps[2].id.
   */
  private static List<GuideScript.Step> steps(JsonNode node, String source) {
    if (node == null || !node.isArray() || node.isEmpty()) throw error(source, "$.steps: must be a non-empty array");
    List<GuideScript.Step> steps = new ArrayList<>();
    // Step ids seen so far, so a repeated id is reported at the later entry.
    Set<String> ids = new HashSet<>();
    int index = 0;
    for (JsonNode entry : node) {
      String path = "$.steps[" + index + "]";
      requireObject(entry, source, path + " is not an object");
      rejectUnknown(entry, STEP_FIELDS, source, path);
      String id = requiredText(entry, "id", source, path);
      if (!ids.add(id)) throw error(source, path + ".id: duplicate step id " + id);
      GuideScript.Target target = target(entry.get("target"), source, path + ".target");
      // skip-if accepts only a condition, while pre-check may also carry failure title and message
      // keys; the boolean argument selects which key set is allowed.
      GuideScript.Condition skipIf = condition(entry.get("skip-if"), source, path + ".skip-if", false);
      GuideScript.Condition preCheck = condition(entry.get("pre-check"), source, path + ".pre-check", true);
      String tipKey = entry.has("tip-key") ? text(entry, "tip-key") : null;
      GuideScript.Behavior behavior = behavior(entry.get("behavior"), source, path + ".behavior");
      // user-skippable is false unless it is present and reads as true.
      boolean userSkippable = entry.has("user-skippable") && entry.get("user-skippable").asBoolean(false);
      // A step needs at least one of target or behavior; both may be given.
      if (target == null && behavior == null) throw error(source, path + ": requires target or behavior");
      steps.add(new GuideScript.Step(id, target, skipIf, preCheck, tipKey, behavior, userSkippable));
      index++;
    }
    return steps;
  }

  /**
   * Returns null when absent; otherwise scope and selector are required, and scope must be one of
   * five fixed names.
   */
  private static GuideScript.Target target(JsonNode node, String source, String path) {
    if (node == null || node.isNull()) return null;
    requireObject(node, source, path + " is not an object");
    rejectUnknown(node, Set.of("scope", "selector"), source, path);
    String scope = requiredText(node, "scope", source, path);
    String selector = requiredText(node, "selector", source, path);
    if (!Set.of("component", "current-mode", "active-workbench", "window", "overlay").contains(scope)) {
      throw error(source, path + ".scope: unsupported value " + scope);
    }
    return new GuideScript.Target(scope, selector);
  }

  private static GuideScript.Condition condition(JsonNode node, String source, String path, boolean preCheck) {
    if (node == null || node.isNull()) return null;
    requireObject(node, source, path + " is not an object");
    rejectUnknown(node, preCheck ? Set.of("condition", "failure-title-key", "failure-message-key") : Set.of("condition"), source, path);
    String condition = requiredText(node, "condition", source, path);
    String title = node.has("failure-title-key") ? text(node, "failure-title-key") : null;
    String message = node.has("failure-message-key") ? text(node, "failure-message-key") : null;
    // For a pre-check the failure keys come as a pair: setting only one of them is an error, and
    // setting neither is allowed.
    if (preCheck && (title == null) != (message == null)) {
      throw error(source, path + ": failure title and message must be provided together");
    }
    return new GuideScript.Condition(condition, title, message);
  }

  /**
   * Returns null when absent; action must be one of nine fixed names, and the other keys are
   * optional and not checked against the action.
   */
  private static GuideScript.Behavior behavior(JsonNode node, String source, String path) {
    if (node == null || node.isNull()) return null;
    requireObject(node, source, path + " is not an object");
    rejectUnknown(node, Set.of("action", "name", "arguments", "value", "title-key", "message-key", "confirm-key", "cancel-key"), source, path);
    String action = requiredText(node, "action", source, path);
    if (!Set.of("explain", "type", "set", "select", "click", "wait", "confirm", "message", "component").contains(action)) {
      throw error(source, path + ".action: unsupported value " + action);
    }
    String name = node.has("name") ? text(node, "name") : null;
    // A missing or null arguments key yields an empty map; otherwise the node is converted into a
    // Java Map through the shared mapper.
    Map<String, Object> arguments = node.hasNonNull("arguments") ? YAML.convertValue(node.get("arguments"), Map.class) : Map.of();
    // value may be any YAML type and is converted to the matching plain Java object.
    Object value = node.has("value") ? YAML.convertValue(node.get("value"), Object.class) : null;
    return new GuideScript.Behavior(action, name, arguments, value, optionalText(node, "title-key"), optionalText(node, "message-key"), optionalText(node, "confirm-key"), optionalText(node, "cancel-key"));
  }

  /**
   * Returns null when absent; every key is optional, and a non-text value reads as null through
   * optionalText.
   */
  private static GuideScript.FinalMessage finalMessage(JsonNode node, String source) {
    if (node == null || node.isNull()) return null;
    requireObject(node, source, "$.final is not an object");
    rejectUnknown(node, Set.of("title-key", "message-key", "presentation"), source, "$.final");
    return new GuideScript.FinalMessage(optionalText(node, "title-key"), optionalText(node, "message-key"), optionalText(node, "presentation"));
  }

  /**
   * An absent keywords list becomes an empty list; each element must be a non-blank string.
   */
  private static List<String> strings(JsonNode node, String source, String path) {
    if (node == null || node.isNull()) return List.of();
    if (!node.isArray()) throw error(source, path + ": must be an array");
    List<String> values = new ArrayList<>();
    for (JsonNode value : node) {
      if (!value.isTextual() || value.asText().isBlank()) throw error(source, path + ": values must be non-empty strings");
      values.add(value.asText());
    }
    return values;
  }

  /**
   * Accepts strings ending in ms (whole milliseconds) or s (seconds, which may be fractional). ms
   * is tested first because a value like 400ms also ends in s. For example, 400ms gives 400 ms and
   * 1.5s gives 1500 ms, while a bare 10 has no unit and is rejected as an invalid duration.
   */
  private static Duration duration(JsonNode node, String field, Duration fallback, String source, String path) {
    if (!node.has(field)) return fallback;
    String raw = node.get(field).asText();
    try {
      if (raw.endsWith("ms")) return Duration.ofMillis(Long.parseLong(raw.substring(0, raw.length() - 2)));
      // Seconds are multiplied by 1000 and truncated to whole milliseconds, so 0.0015s gives 1 ms.
      if (raw.endsWith("s")) return Duration.ofMillis((long) (Double.parseDouble(raw.substring(0, raw.length() - 1)) * 1000));
      throw new NumberFormatException("expected ms or s");
    } catch (NumberFormatException e) {
      throw error(source, path + "." + field + ": invalid duration " + raw);
    }
  }

  /**
   * Called only after a has check; values Jackson cannot coerce to an int come back as -1, so they
   * fail the same positive check as 0 or negatives.
   */
  private static int positiveInt(JsonNode node, String field, String source, String path) {
    int value = node.get(field).asInt(-1);
    if (value <= 0) throw error(source, path + "." + field + ": must be positive");
    return value;
  }

  /**
   * Non-text values read as null through optionalText, so a number or list in a required field is
   * reported as a missing non-empty string.
   */
  private static String requiredText(JsonNode node, String field, String source, String path) {
    String value = optionalText(node, field);
    if (value == null || value.isBlank()) throw error(source, path + "." + field + ": required non-empty string");
    return value;
  }

  private static String optionalText(JsonNode node, String field) {
    return node.has(field) && node.get(field).isTextual() ? node.get(field).asText() : null;
  }

  /**
   * Reads a field as text without validation; callers use it only after confirming the key exists.
   */
  private static String text(JsonNode node, String field) {
    return node.get(field).asText();
  }

  /**
   * Stops at the first key outside the allowed set, in the node's field order.
   */
  private static void rejectUnknown(JsonNode node, Set<String> allowed, String source, String path) {
    for (Iterator<String> fields = node.fieldNames(); fields.hasNext(); ) {
      String field = fields.next();
      if (!allowed.contains(field)) throw error(source, path + "." + field + ": unknown field");
    }
  }

  private static void requireObject(JsonNode node, String source, String message) {
    if (node != null && node.isObject()) return;
    throw error(source, message);
  }

  /**
   * Builds the exception but does not throw it, so callers write throw error(...). For example,
   * source intro.yaml with $.steps[0].id: duplicate step id a gives the message intro.yaml:
   * $.steps[0].id: duplicate step id a.
   */
  private static IllegalArgumentException error(String source, String message) {
    return new IllegalArgumentException(source + ": " + message);
  }
}
