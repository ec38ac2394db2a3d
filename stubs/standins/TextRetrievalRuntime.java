/*
 * Stand-in for the retrieval runtime (zalsavan-rag), which is outside this project and not served
 * here. It implements RetrievalSpi over plain text files at the resolved source paths: a segment
 * is a paragraph, a token is a word, and a search scores each segment by the share of the query's
 * words it holds. Registered in META-INF/services beside it.
 */
package standins;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.rag.ChatKnowledgeBinding;
import com.zalsavan.rag.ChatKnowledgeContext;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalSpi;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/// A retrieval runtime over text files.
public final class TextRetrievalRuntime implements RetrievalSpi {

  @Override
  public Map<String, Integer> requireLoaded(Object target, Collection<String> names, Map<String, Object> context) {
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (String name : names) counts.put(name, segments(name, paths(context)).size());
    return counts;
  }

  @Override
  public Map<String, Integer> requireReady(Object target, Map<String, Object> context) {
    Set<String> names = new TreeSet<>();
    List<KnowledgeEntry> declared = KnowledgeDeclarations.declared(target.getClass());
    List<KnowledgeEntry> entries = new ArrayList<>(declared);
    for (Method method : target.getClass().getMethods()) entries.addAll(actionEntries(method, declared));
    KnowledgeDeclarations.chatScope(entries).forEach(entry -> names.add(entry.name()));
    return requireLoaded(target, names, context);
  }

  @Override
  public void validateConfiguration(Class<?> type, List<KnowledgeEntry> more, LLMClient llm, boolean strict) {
    List<KnowledgeEntry> declared = KnowledgeDeclarations.declared(type);
    List<KnowledgeEntry> entries = new ArrayList<>(declared);
    entries.addAll(more);
    for (Method method : type.getMethods()) entries.addAll(actionEntries(method, declared));
    for (KnowledgeEntry entry : entries) {
      Search search = entry.search();
      if (search.topK() < 1 || !search.contextFormat().contains("${content}")) {
        String problem = "knowledge '" + entry.name() + "' of " + type.getName()
            + " needs topK of at least 1 and a contextFormat with ${content}";
        if (strict) throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, problem);
      }
    }
  }

  @Override
  public ChatKnowledgeContext prepareChatKnowledge(Object owner, List<KnowledgeEntry> entries, LLMClient llm) {
    List<KnowledgeEntry> direct = entries.stream().filter(entry -> entry.use() == Knowledge.Use.DIRECT).toList();
    return context -> {
      List<String> texts = new ArrayList<>();
      List<KnowledgeUsage> usage = new ArrayList<>();
      for (KnowledgeEntry entry : direct) {
        String text = directText(entry, context.sourcePaths());
        texts.add(text);
        usage.add(new KnowledgeUsage(entry.name(), Knowledge.Use.DIRECT, LLMProviderServer.words(text)));
      }
      return new ChatKnowledgeContext.Turn(texts, List.of(), usage);
    };
  }

  @Override
  public void retrieveForAction(Object target, Method action, Map<String, Object> input, Map<String, Object> context) {
    List<KnowledgeEntry> entries = actionEntries(action, KnowledgeDeclarations.declared(target.getClass()));
    String query = input.values().stream().map(String::valueOf).collect(Collectors.joining(" "));
    StringBuilder retrieved = new StringBuilder();
    for (KnowledgeEntry entry : KnowledgeDeclarations.chatScope(entries)) {
      try {
        if (entry.use() == Knowledge.Use.DIRECT) {
          retrieved.append(directText(entry, paths(context))).append('\n');
          continue;
        }
        Search search = entry.search();
        for (ChatKnowledgeBinding.Evidence found : search(entry.name(), query, search.topK(), search.minScore(), paths(context))) {
          retrieved.append(search.contextFormat().replace("${source}", found.source())
              .replace("${score}", String.format(Locale.ROOT, "%.2f", found.score()))
              .replace("${content}", found.content()));
        }
      } catch (RetrievalException failed) {
        if (entry.search().onFailure() == Search.FallbackAction.FAIL) throw failed;
      }
    }
    context.put("_rag_context", retrieved.toString());
  }

  /// A chat binding of the owner over the named sources.
  public static ChatKnowledgeBinding bind(Object owner, boolean undeclared, int contextWindow, String... sources) {
    ChatKnowledgeBinding.Config config = new ChatKnowledgeBinding.Config(List.of(sources), contextWindow);
    return new ChatKnowledgeBinding() {
      @Override public boolean isOwnedBy(Object candidate) { return candidate == owner; }
      @Override public boolean isUndeclared() { return undeclared; }
      @Override public Config config() { return config; }
      @Override public Result retrieve(String query, ChatRetrievalContext context) {
        List<Evidence> found = new ArrayList<>();
        for (String source : sources) found.addAll(search(source, query, 5, 0.0, context.sourcePaths()));
        return new Result(found);
      }
    };
  }

  /// The action's resolved knowledge entries; none when they cannot be resolved.
  private static List<KnowledgeEntry> actionEntries(Method action, List<KnowledgeEntry> declared) {
    return KnowledgeDeclarations.forActionIfResolvable(action, declared)
        .map(KnowledgeDeclarations.Selection::entries).orElse(List.of());
  }

  /// The whole text of a DIRECT source, cut to the entry's maxTokens when it sets one.
  private static String directText(KnowledgeEntry entry, Map<String, Path> paths) {
    String text = String.join("\n\n", segments(entry.name(), paths));
    return entry.maxTokens().isPresent() ? firstWords(text, entry.maxTokens().getAsInt()) : text;
  }

  private static List<ChatKnowledgeBinding.Evidence> search(
      String source, String query, int topK, double minScore, Map<String, Path> paths) {
    Set<String> asked = words(query);
    return segments(source, paths).stream()
        .map(segment -> {
          Set<String> held = words(segment);
          long shared = asked.stream().filter(held::contains).count();
          return new ChatKnowledgeBinding.Evidence(source, segment, asked.isEmpty() ? 0 : (double) shared / asked.size());
        })
        .filter(evidence -> evidence.score() > 0 && evidence.score() >= minScore)
        .sorted(Comparator.comparingDouble(ChatKnowledgeBinding.Evidence::score).reversed())
        .limit(topK)
        .toList();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Path> paths(Map<String, Object> context) {
    Object paths = context.get("_rag_resolved_source_paths");
    return paths instanceof Map<?, ?> map ? (Map<String, Path>) map : Map.of();
  }

  private static List<String> segments(String source, Map<String, Path> paths) {
    Path path = paths.get(source);
    if (path == null) {
      throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING, "No path is given for source '" + source + "'");
    }
    try {
      return Arrays.stream(Files.readString(path).split("\\R\\s*\\R")).map(String::strip).filter(s -> !s.isEmpty()).toList();
    } catch (IOException unreadable) {
      throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING, "Source '" + source + "' cannot be read", unreadable);
    }
  }

  private static Set<String> words(String text) {
    return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
        .filter(word -> !word.isEmpty()).collect(Collectors.toSet());
  }

  private static String firstWords(String text, int count) {
    String[] words = text.strip().split("\\s+");
    return words.length <= count ? text : String.join(" ", Arrays.copyOf(words, count));
  }
}
