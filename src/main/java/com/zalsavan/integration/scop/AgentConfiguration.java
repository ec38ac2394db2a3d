package com.zalsavan.integration.scop;

import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.RoleSpec;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/// Optional agent configuration: shared LLM settings plus per-agent-type LLM overrides.
///
/// Keys are case-sensitive agent type names, full or simple. Parsing never constructs a model.
/// Validate a supplied section against the known agent types with [#validate], and obtain one
/// type's settings with [#resolve].
public record AgentConfiguration(LLMOverrides shared, Map<String, AgentSettings> agents) {
  private static final Set<String> LLM_SETTINGS =
      Set.of("provider", "model", "temperature", "maxTokens", "endpoint", "apiKeyEnv");
  private static final Set<String> ENTRY_FIELDS = Set.of("llm", "knowledge", "roles");
  private static final String KNOWLEDGE_SOURCES_MOVED =
      "knowledgeSources moved to the class's knowledge declaration";
  private static final String SOURCE = "agent configuration";

  public AgentConfiguration {
    Objects.requireNonNull(shared, "shared");
    // Map.copyOf throws on a null map, key or value, and the record keeps an immutable copy.
    agents = Map.copyOf(agents);
    for (String key : agents.keySet()) {
      // Type names are matched exactly, so a padded key such as " Writer" could never match. It is
      // rejected here instead.
      if (key.isBlank() || !key.equals(key.strip())) {
        throw new IllegalArgumentException("Agent configuration type key must not be blank or padded");
      }
    }
  }

  /// Converts only the supplied `LLM` and `Agents` sections; defaults remain absent.
  public static AgentConfiguration parse(JSONObject sections) {
    Objects.requireNonNull(sections, "sections");
    // Only LLM and Agents are accepted. An empty object parses to no shared overrides and no
    // entries.
    if (!Set.of("LLM", "Agents").containsAll(sections.keySet())) {
      throw new IllegalArgumentException("Unknown agent configuration section");
    }
    // object() rejects a section or entry that is not a JSON object before any field is read.
    LLMOverrides shared = sections.has("LLM")
        ? LLMOverrides.fromJson(object(sections.get("LLM")))
        : LLMOverrides.none();
    Map<String, AgentSettings> entries = new LinkedHashMap<>();
    if (sections.has("Agents")) {
      JSONObject agents = object(sections.get("Agents"));
      for (String key : agents.keySet()) {
        entries.put(key, runEntry(key, object(agents.get(key))));
      }
    }
    return new AgentConfiguration(shared, entries);
  }

  /// Startup check: parses the sections, checks the `Agents` entries with
  /// [ClassConfig.RunFile#agentTypes], validates role LLM overrides and the type bindings.
  public static void validate(JSONObject sections, Collection<Class<?>> knownTypes) {
    Objects.requireNonNull(knownTypes, "knownTypes");
    AgentConfiguration configuration = parse(sections);
    if (sections.has("Agents")) {
      // parse has already checked that Agents is an object, so this cannot fail on its type.
      JSONObject agents = sections.getJSONObject("Agents");
      try {
        // An IllegalStateException from the run-file check is rethrown as
        // IllegalArgumentException, keeping the cause, so every configuration error surfaces as
        // one type.
        ClassConfig.checkAgents(
            ClassConfig.RunFile.of(null, SOURCE, agents.toString()).agentTypes(knownTypes));
      } catch (IllegalStateException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
      checkRoleLlms(agents);
    }
    // Binding checks run last, after the run-file and role LLM checks have passed.
    configuration.validate(knownTypes);
  }

  /// Parses every role's LLM override so a malformed one fails at startup, with the agent key and
  /// role named in the message.
  private static void checkRoleLlms(JSONObject agents) {
    // Sorted so that the first reported error does not depend on JSON key order. A role value that
    // is not an object makes getJSONObject throw JSONException.
    for (String key : agents.keySet().stream().sorted().toList()) {
      JSONObject roles = agents.getJSONObject(key).optJSONObject("roles");
      if (roles == null) continue;
      for (String role : roles.keySet().stream().sorted().toList()) {
        JSONObject llm = roles.getJSONObject(role).optJSONObject("llm");
        if (llm == null) continue;
        try {
          LLMOverrides.fromJson(llm);
        } catch (LLMConfigurationException e) {
          // The path is prefixed, for example "Agents.Writer roles.editor llm: ...".
          throw new LLMConfigurationException(
              "Agents." + key + " roles." + role + " llm: " + e.getMessage(), e);
        }
      }
    }
  }

  /// Rejects keys that match no known type, match several, or select the same type as another key.
  public void validate(Collection<Class<?>> knownTypes) {
    bindings(knownTypes);
  }

  /// Resolves the shared settings overlaid with the actual agent type's entry, if it has one.
  public AgentSettings resolve(Class<?> actualType, Collection<Class<?>> knownTypes) {
    Objects.requireNonNull(actualType, "actualType");
    List<Class<?>> registered = List.copyOf(knownTypes);
    // Bindings are checked before registration, so a bad configuration is reported even when the
    // actual type is registered.
    Map<Class<?>, AgentSettings> bound = bindings(registered);
    if (!registered.contains(actualType)) {
      throw new IllegalArgumentException("Actual agent type is not registered");
    }
    AgentSettings selected = bound.get(actualType);
    // A type with no entry gets the shared settings alone. Otherwise its entry's LLM fields are
    // overlaid on the shared ones.
    return selected == null
        ? new AgentSettings(shared)
        : new AgentSettings(shared.overlay(selected.llm()));
  }

  private Map<Class<?>, AgentSettings> bindings(Collection<Class<?>> knownTypes) {
    Objects.requireNonNull(knownTypes, "knownTypes");
    // Duplicates are removed first, so a type listed twice in knownTypes does not make its key
    // ambiguous.
    List<Class<?>> known = List.copyOf(new LinkedHashSet<>(knownTypes));
    Map<Class<?>, AgentSettings> bound = new LinkedHashMap<>();
    // Sort the keys so which error fires first does not depend on the map's iteration order.
    for (String key : agents.keySet().stream().sorted().toList()) {
      // A key matches a type's full or simple name. When several types match but exactly one of
      // them is not a role-only class, that one is meant; otherwise the key is ambiguous.
      List<Class<?>> matches =
          known.stream()
              .filter(type -> type.getName().equals(key) || type.getSimpleName().equals(key))
              .toList();
      List<Class<?>> agentMatches = matches.stream().filter(type -> !isRoleOnly(type)).toList();
      // Key "Writer" matching a role-only a.Writer and an agent b.Writer selects b.Writer. Two
      // agent classes, or only role-only classes, stay ambiguous.
      if (matches.size() > 1 && agentMatches.size() == 1) matches = agentMatches;
      if (matches.isEmpty())
        throw new IllegalArgumentException("Agent configuration type is not registered");
      if (matches.size() != 1)
        throw new IllegalArgumentException("Agent configuration type is ambiguous");
      // Keys "Writer" and "b.Writer" both selecting b.Writer are rejected, so no type gets two
      // entries.
      if (bound.putIfAbsent(matches.getFirst(), agents.get(key)) != null) {
        throw new IllegalArgumentException(
            "Multiple configuration keys select the same agent type");
      }
    }
    return bound;
  }

  private static boolean isRoleOnly(Class<?> type) {
    // Role-only means annotated with RoleSpec but not AgentSpec.
    return type.isAnnotationPresent(RoleSpec.class) && !type.isAnnotationPresent(AgentSpec.class);
  }

  private static AgentSettings runEntry(String key, JSONObject entry) {
    // Checked before the field loop, so this key gets the moved message rather than the generic
    // unknown-field error.
    if (entry.has("knowledgeSources")) {
      throw new IllegalArgumentException(KNOWLEDGE_SOURCES_MOVED);
    }
    // An LLM setting written flat beside the other fields is rejected with a message naming the fix.
    for (String field : entry.keySet()) {
      if (LLM_SETTINGS.contains(field)) {
        throw new IllegalArgumentException(
            "Agents."
                + key
                + " gives the LLM setting '"
                + field
                + "' flat; move it under llm, as {\"llm\": {\"" + field + "\": ...}}");
      }
      if (!ENTRY_FIELDS.contains(field)) {
        throw new IllegalArgumentException(
            "Agents." + key + " field '" + field + "' is unknown; known: [knowledge, llm, roles]");
      }
      // Knowledge and roles are only checked to be objects here. Only llm becomes part of the
      // returned settings.
      if (!(entry.get(field) instanceof JSONObject)) {
        throw new IllegalArgumentException(
            "Agents." + key + " field '" + field + "' must be an object");
      }
    }
    return new AgentSettings(
        entry.has("llm") ? LLMOverrides.fromJson(entry.getJSONObject("llm")) : LLMOverrides.none());
  }

  private static JSONObject object(Object value) {
    if (value instanceof JSONObject object) return object;
    throw new IllegalArgumentException(
        "Agent configuration section or entry must be an object");
  }

  /// One partial layer. Only LLM fields overlay here; agent-type sections of a stored entry are
  /// rejected (see [#fromJson]).
  public record AgentSettings(LLMOverrides llm) {
    private static final Set<String> TYPE_SECTIONS = Set.of("knowledge", "roles");

    public AgentSettings {
      Objects.requireNonNull(llm, "llm");
    }

    /// Parses a stored entry. Only `llm` is accepted: `knowledge` and `roles` configure the agent
    /// type and are rejected with a message naming where they belong.
    public static AgentSettings fromJson(JSONObject entry) {
      Objects.requireNonNull(entry, "entry");
      // Checked first so this key gets the moved message rather than the unknown-field error.
      if (entry.has("knowledgeSources")) {
        throw new IllegalArgumentException(KNOWLEDGE_SOURCES_MOVED);
      }
      for (String field : entry.keySet()) {
        // Stored entries hold LLM overrides only. Type sections are rejected with a pointer to
        // where they belong.
        if (TYPE_SECTIONS.contains(field)) {
          throw new IllegalArgumentException(
              "Agent configuration entry field '"
                  + field
                  + "' configures the agent type; it belongs in the run file Agents.<Type>"
                  + " entry or the class's @Config file");
        }
        if (!"llm".equals(field)) {
          throw new IllegalArgumentException(
              "Agent configuration entry field '" + field + "' is unknown; known: [llm]");
        }
        if (!(entry.get(field) instanceof JSONObject)) {
          throw new IllegalArgumentException(
              "Agent configuration entry field '" + field + "' must be an object");
        }
      }
      return new AgentSettings(
          entry.has("llm") ? LLMOverrides.fromJson(entry.getJSONObject("llm")) : LLMOverrides.none());
    }
  }
}
