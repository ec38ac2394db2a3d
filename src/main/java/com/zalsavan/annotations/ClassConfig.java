package com.zalsavan.annotations;

import com.zalsavan.config.EnvLoader;
import com.zalsavan.rag.KnowledgeDeclarations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/// A class configuration: the `llm`, `knowledge` and `roles` entries that a class's `@Config` file
/// or the run file's `Agents.<Type>` entry gives a type.
///
/// The run file is the JSON file named by the setting `ZALSAVAN_RUN_FILE`, of the shape
/// `{"LLM": {...}, "Agents": {"<Type>": {"llm": {...}, "knowledge": {"<name>": {"enabled": false}},
/// "roles": {"<Role>": {"llm": {...}}}}}}`; it is read afresh on every lookup.
public final class ClassConfig {

  /// Names the run file.
  public static final String RUN_FILE = "ZALSAVAN_RUN_FILE";
  private static final Set<String> FIELDS = Set.of("llm", "knowledge", "roles");

  /// The roles bound now, keyed by [role] for an ownerless role and [role, owner] otherwise.
  private static final Map<List<Class<?>>, RoleBinding> BOUND = new ConcurrentHashMap<>();

  private final String source;
  private final JSONObject entry;
  private final boolean found;

  private ClassConfig(String source, JSONObject entry, boolean found) {
    for (String field : entry.keySet()) {
      if (!FIELDS.contains(field)) {
        throw new IllegalStateException(source + " field '" + field
            + "' is unknown; known: [knowledge, llm, roles]");
      }
      if (!(entry.get(field) instanceof JSONObject)) {
        throw new IllegalStateException(source + " field '" + field + "' must be an object");
      }
    }
    this.source = source;
    this.entry = entry;
    this.found = found;
  }

  /// One place that may give a type LLM settings: where it is, and its `llm` JSON text or "".
  public record Level(String where, String llm) {}

  /// A binding of roles to an owner, or of one role to none; it holds until released.
  public static final class RoleBinding {
    private final List<List<Class<?>>> keys;

    private RoleBinding(List<List<Class<?>>> keys) {
      this.keys = List.copyOf(keys);
      keys.forEach(key -> BOUND.put(key, this));
    }

    /// Undoes this binding; a later binding of the same role and owner stays.
    public void release() {
      keys.forEach(key -> BOUND.remove(key, this));
    }
  }

  /// The class's `@Config` file, if it names one.
  public static Optional<ClassConfig> of(Class<?> type) {
    Config config = type.getAnnotation(Config.class);
    if (config == null) return Optional.empty();
    String source = type.getSimpleName() + " @Config " + config.value();
    try (InputStream in = type.getResourceAsStream(config.value())) {
      if (in == null) throw new IllegalStateException(source + " is not on the class path");
      return Optional.of(new ClassConfig(
          source, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), true));
    } catch (IOException | JSONException unreadable) {
      throw new IllegalStateException(source + " cannot be read: " + unreadable.getMessage(), unreadable);
    }
  }

  /// The run file's entry for the type; an empty configuration when there is none.
  public static ClassConfig ofRun(Class<?> type) {
    RunFile run = RunFile.current();
    ClassConfig config = run == null ? null : run.agentTypes(List.of(type)).get(type);
    return config != null ? config
        : new ClassConfig("run file Agents." + type.getSimpleName(), new JSONObject(), false);
  }

  /// The role names of the `roles` entry, sorted.
  public Set<String> roleNames() {
    JSONObject roles = entry.optJSONObject("roles");
    return roles == null ? Set.of() : new TreeSet<>(roles.keySet());
  }

  /// Where this configuration comes from, as in `run.json Agents.Writer`.
  public String source() {
    return source;
  }

  private Level level() {
    JSONObject llm = entry.optJSONObject("llm");
    return new Level(source, llm == null ? "" : llm.toString());
  }

  /// The levels that give the role its LLM settings under the agent, earlier ones overlaid by
  /// later: agent @Config, role @Config, run `Agents.<Agent>.llm`, run
  /// `Agents.<Agent>.roles.<Role>.llm`; an ownerless role reads run `Agents.<Role>.llm`.
  public static List<Level> levels(Class<?> agentClass, Class<?> roleClass) {
    List<Level> levels = new ArrayList<>();
    if (agentClass != null) of(agentClass).ifPresent(config -> levels.add(config.level()));
    if (roleClass != null) of(roleClass).ifPresent(config -> levels.add(config.level()));
    ClassConfig run = agentClass != null ? ofRun(agentClass) : roleClass != null ? ofRun(roleClass) : null;
    if (run != null && run.found) {
      levels.add(run.level());
      JSONObject roles = run.entry.optJSONObject("roles");
      if (agentClass != null && roleClass != null && roles != null) {
        for (String name : run.roleNames()) {
          JSONObject llm = named(name, roleClass) ? roles.getJSONObject(name).optJSONObject("llm") : null;
          if (llm != null) levels.add(new Level(run.source + " roles." + name, llm.toString()));
        }
      }
    }
    return List.copyOf(levels);
  }

  /// The levels that the role's current bindings give it, ownerless first, then by owner name.
  public static List<Level> roleLevels(Class<?> roleClass) {
    return BOUND.keySet().stream()
        .filter(key -> key.getFirst() == roleClass)
        .sorted(Comparator.comparing((List<Class<?>> key) -> key.size() == 1 ? "" : key.get(1).getName()))
        .flatMap(key -> levels(key.size() == 1 ? null : key.get(1), roleClass).stream())
        .toList();
  }

  public static RoleBinding bindOwnerless(Class<?> roleClass) {
    return new RoleBinding(List.of(List.of(roleClass)));
  }

  public static RoleBinding bindRole(Class<?> ownerClass, Class<?> roleClass) {
    return new RoleBinding(List.of(List.of(roleClass, ownerClass)));
  }

  /// Binds every played role to the owner; fails when a role its configuration names is not
  /// among them.
  public static RoleBinding bindRoles(Class<?> ownerClass, String ownerName, List<Class<?>> playedRoles) {
    List<ClassConfig> configs = new ArrayList<>();
    of(ownerClass).ifPresent(configs::add);
    configs.add(ofRun(ownerClass));
    for (ClassConfig config : configs) {
      for (String name : config.roleNames()) {
        if (playedRoles.stream().noneMatch(role -> named(name, role))) {
          throw new IllegalStateException(config.source + " roles." + name + " names no role "
              + ownerName + " plays; it plays "
              + playedRoles.stream().map(Class::getSimpleName).toList());
        }
      }
    }
    return new RoleBinding(playedRoles.stream().map(role -> List.<Class<?>>of(role, ownerClass)).toList());
  }

  /// False when the type's @Config or run entry disables the knowledge, the run entry last.
  public static boolean knowledgeEnabled(Class<?> type, String name) {
    boolean enabled = true;
    for (ClassConfig config : new ClassConfig[] {of(type).orElse(null), ofRun(type)}) {
      JSONObject knowledge = config == null ? null : config.entry.optJSONObject("knowledge");
      JSONObject source = knowledge == null ? null : knowledge.optJSONObject(name);
      if (source != null) enabled = source.optBoolean("enabled", true);
    }
    return enabled;
  }

  /// Fails when an entry's `knowledge` names knowledge its type does not declare, or a `roles`
  /// entry holds anything but `llm`.
  public static void checkAgents(Map<Class<?>, ClassConfig> that) {
    that.forEach((type, config) -> {
      JSONObject knowledge = config.entry.optJSONObject("knowledge");
      Set<String> declared = KnowledgeDeclarations.declaredNames(type);
      for (String name : knowledge == null ? Set.<String>of() : new TreeSet<>(knowledge.keySet())) {
        if (!declared.contains(name)) {
          throw new IllegalStateException(config.source + " knowledge names '" + name + "', which "
              + type.getName() + " does not declare; it declares " + declared);
        }
      }
      JSONObject roles = config.entry.optJSONObject("roles");
      for (String role : config.roleNames()) {
        Object value = roles.get(role);
        if (!(value instanceof JSONObject held) || !Set.of("llm").containsAll(held.keySet())) {
          throw new IllegalStateException(config.source + " roles." + role
              + " must be an object holding only llm");
        }
      }
    });
  }

  private static boolean named(String name, Class<?> type) {
    return type.getName().equals(name) || type.getSimpleName().equals(name);
  }

  /// The `Agents` section of a run file.
  public static final class RunFile {
    private final String source;
    private final JSONObject agents;

    private RunFile(String source, JSONObject agents) {
      this.source = source;
      this.agents = agents;
    }

    /// The section parsed from its JSON text; `file` (null when it has none) and `source` name it.
    public static RunFile of(Path file, String source, String agentsJson) {
      try {
        return new RunFile(source, new JSONObject(agentsJson));
      } catch (JSONException malformed) {
        throw new IllegalStateException((file == null ? source : file) + " Agents is not a JSON object: "
            + malformed.getMessage(), malformed);
      }
    }

    /// The run file named by `ZALSAVAN_RUN_FILE`, or null when the setting is not set.
    static RunFile current() {
      String named = EnvLoader.get(RUN_FILE);
      if (named == null || named.isBlank()) return null;
      Path file = Path.of(named);
      try {
        JSONObject sections = new JSONObject(Files.readString(file));
        JSONObject agents = sections.optJSONObject("Agents");
        return of(file, file.getFileName().toString(), agents == null ? "{}" : agents.toString());
      } catch (IOException | JSONException unreadable) {
        throw new IllegalStateException("The run file " + file + " cannot be read: "
            + unreadable.getMessage(), unreadable);
      }
    }

    /// The entries whose key names one of the known types, by full or simple name, keyed by type.
    public Map<Class<?>, ClassConfig> agentTypes(Collection<Class<?>> knownTypes) {
      Map<Class<?>, ClassConfig> byType = new LinkedHashMap<>();
      for (String key : new TreeSet<>(agents.keySet())) {
        for (Class<?> type : knownTypes) {
          if (!named(key, type)) continue;
          if (!(agents.get(key) instanceof JSONObject entry)) {
            throw new IllegalStateException(source + " Agents." + key + " must be an object");
          }
          if (byType.put(type, new ClassConfig(source + " Agents." + key, entry, true)) != null) {
            throw new IllegalStateException(source + " has two entries for " + type.getName());
          }
        }
      }
      return byType;
    }
  }
}
