package com.zalsavan.rag;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

/// Reads the knowledge a class declares: class-level in `@AgentSpec` (else `@RoleSpec`), and per
/// action in `@ActionSpec`.
public final class KnowledgeDeclarations {

  private KnowledgeDeclarations() {}

  /// The knowledge one action draws on.
  public record Selection(List<KnowledgeEntry> entries) {

    /// The entries used in the given way.
    public List<KnowledgeEntry> entries(Knowledge.Use use) {
      return entries.stream().filter(entry -> entry.use() == use).toList();
    }
  }

  /// True when the class declares knowledge at class level or on any action.
  public static boolean declaresKnowledge(Class<?> type) {
    return !declared(type).isEmpty()
        || Arrays.stream(type.getMethods()).anyMatch(KnowledgeDeclarations::hasKnowledge);
  }

  /// The class-level entries.
  public static List<KnowledgeEntry> declared(Class<?> type) {
    AgentSpec agent = type.getAnnotation(AgentSpec.class);
    RoleSpec role = type.getAnnotation(RoleSpec.class);
    Knowledge[] knowledge = agent != null ? agent.knowledge() : role != null ? role.knowledge() : new Knowledge[0];
    return entries(type, knowledge, where(type));
  }

  /// The name of every source the class declares, at class level or on an action.
  public static Set<String> declaredNames(Class<?> type) {
    Set<String> names = new TreeSet<>();
    declared(type).forEach(entry -> names.add(entry.name()));
    for (Method method : type.getMethods()) {
      if (hasKnowledge(method)) {
        Arrays.stream(method.getAnnotation(ActionSpec.class).knowledge()).forEach(k -> names.add(k.name()));
      }
    }
    return names;
  }

  /// The class named for messages.
  public static String where(Class<?> type) {
    return type.getName();
  }

  /// The entries a chat may use: the enabled ones.
  public static List<KnowledgeEntry> chatScope(List<KnowledgeEntry> entries) {
    return entries.stream().filter(entry -> entry.source().enabled()).toList();
  }

  public static boolean hasKnowledge(Method method) {
    ActionSpec spec = method.getAnnotation(ActionSpec.class);
    return spec != null && spec.knowledge().length > 0;
  }

  /// The action's knowledge. A name that only refers (no settings of its own) takes the
  /// class-level entry of that name when there is one. Empty when an entry has no name to resolve;
  /// a name given twice is a faulty declaration.
  public static Optional<Selection> forActionIfResolvable(Method method, List<KnowledgeEntry> classEntries) {
    if (!hasKnowledge(method)) return Optional.of(new Selection(List.of()));
    Knowledge[] knowledge = method.getAnnotation(ActionSpec.class).knowledge();
    if (Arrays.stream(knowledge).anyMatch(k -> k.name().isBlank())) return Optional.empty();
    Class<?> type = method.getDeclaringClass();
    List<KnowledgeEntry> own = entries(type, knowledge, where(type) + "." + method.getName());
    return Optional.of(new Selection(own.stream()
        .map(entry -> referenceOnly(entry) ? classEntries.stream()
            .filter(declared -> declared.name().equals(entry.name())).findFirst().orElse(entry) : entry)
        .toList()));
  }

  private static boolean referenceOnly(KnowledgeEntry entry) {
    return entry.use() == Knowledge.Use.SEARCH && entry.maxTokens().isEmpty()
        && entry.search().equals(DEFAULT_SEARCH);
  }

  private static final Object DEFAULT_SEARCH = defaultSearch();

  private static Object defaultSearch() {
    try {
      return Knowledge.class.getDeclaredMethod("search").getDefaultValue();
    } catch (NoSuchMethodException missing) {
      throw new IllegalStateException("Knowledge has no member 'search'", missing);
    }
  }

  private static List<KnowledgeEntry> entries(Class<?> type, Knowledge[] knowledge, String where) {
    Set<String> seen = new HashSet<>();
    for (Knowledge k : knowledge) {
      if (!seen.add(k.name())) {
        throw new IllegalStateException(where + " declares knowledge '" + k.name() + "' twice");
      }
    }
    return Arrays.stream(knowledge).map(k -> new KnowledgeEntry(k.name(), k.use(),
            k.maxTokens() > 0 ? OptionalInt.of(k.maxTokens()) : OptionalInt.empty(), k.search(),
            new KnowledgeEntry.Source(type, ClassConfig.knowledgeEnabled(type, k.name()))))
        .toList();
  }
}
