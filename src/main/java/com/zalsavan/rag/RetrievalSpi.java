package com.zalsavan.rag;

import com.zalsavan.llm.LLMClient;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/// The optional retrieval runtime, found on the class path through `META-INF/services`.
///
/// The context maps it is given may carry `"_rag_knowledge_scope"` (the [KnowledgeScope]) and
/// `"_rag_resolved_source_paths"` (source name to path).
public interface RetrievalSpi {

  /// The runtime on the class path, if any.
  static Optional<RetrievalSpi> find() {
    return ServiceLoader.load(RetrievalSpi.class).findFirst();
  }

  /// Loads the named sources of the target and returns each one's segment count.
  Map<String, Integer> requireLoaded(Object target, Collection<String> names, Map<String, Object> context);

  /// Loads every enabled source the target declares and returns each one's segment count.
  Map<String, Integer> requireReady(Object target, Map<String, Object> context);

  /// Checks the knowledge declarations of the type, and the further entries given, against the
  /// model (which may be null); `strict` fails on what would otherwise be a warning.
  void validateConfiguration(Class<?> type, List<KnowledgeEntry> more, LLMClient llm, boolean strict);

  /// Prepares the owner's DIRECT chat knowledge, sized against the model's input window.
  ChatKnowledgeContext prepareChatKnowledge(Object owner, List<KnowledgeEntry> entries, LLMClient llm);

  /// Retrieves the knowledge of an action about to run, for its input, and puts the formatted
  /// text into the context under `"_rag_context"`.
  void retrieveForAction(Object target, Method action, Map<String, Object> input, Map<String, Object> context);
}
