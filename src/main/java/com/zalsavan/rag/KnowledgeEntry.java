package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;

import java.util.OptionalInt;

/// One declared knowledge source: its name, how it is used and searched, its token limit (empty
/// when not set) and where it is declared.
public record KnowledgeEntry(
    String name, Knowledge.Use use, OptionalInt maxTokens, Search search, Source source) {

  /// The class that declares the source, and whether its configuration leaves it enabled.
  public record Source(Class<?> declaredBy, boolean enabled) {}
}
