package com.zalsavan.rag;

import java.util.List;

/// An owner's DIRECT knowledge prepared for a chat, handed out turn by turn.
public interface ChatKnowledgeContext {

  /// This turn's DIRECT text, placed before and after the search evidence, and the tokens each
  /// source gave.
  record Turn(List<String> beforeSearch, List<String> afterSearch, List<KnowledgeUsage> usage) {

    public static final Turn EMPTY = new Turn(List.of(), List.of(), List.of());

    public Turn {
      beforeSearch = List.copyOf(beforeSearch);
      afterSearch = List.copyOf(afterSearch);
      usage = List.copyOf(usage);
    }

    /// True when the turn gives no text.
    public boolean isEmpty() {
      return beforeSearch.isEmpty() && afterSearch.isEmpty();
    }
  }

  Turn next(ChatRetrievalContext context);
}
