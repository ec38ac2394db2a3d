package com.zalsavan.agents.init;

import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;

import java.util.List;

/// Reads an agent class's `@AgentSpec`.
public final class AgentSpecExtractor<T> {

  private final Class<T> type;

  public AgentSpecExtractor(Class<T> type) {
    this.type = type;
  }

  /// The knowledge the `@AgentSpec` declares; empty for a class without one.
  public List<KnowledgeEntry> getKnowledgeEntries() {
    return type.isAnnotationPresent(AgentSpec.class) ? KnowledgeDeclarations.declared(type) : List.of();
  }
}
