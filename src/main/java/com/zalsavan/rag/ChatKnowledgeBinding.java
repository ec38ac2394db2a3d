package com.zalsavan.rag;

import java.util.List;

/// Searchable knowledge bound to one owner for chats. A declared binding serves the owner's
/// declared SEARCH knowledge; an undeclared one serves sources the owner does not declare.
public interface ChatKnowledgeBinding {

  /// The sources a binding searches and the most tokens its evidence may take in a turn.
  record Config(List<String> sources, int contextWindow) {

    public Config {
      sources = List.copyOf(sources);
    }
  }

  /// One retrieved segment: its source, text and score.
  record Evidence(String source, String content, double score) {}

  /// What a search found.
  record Result(List<Evidence> evidence) {

    public Result {
      evidence = List.copyOf(evidence);
    }

    public boolean hasEvidence() {
      return !evidence.isEmpty();
    }
  }

  /// True when the binding was created for this very owner.
  boolean isOwnedBy(Object owner);

  boolean isUndeclared();

  Config config();

  Result retrieve(String query, ChatRetrievalContext context);
}
