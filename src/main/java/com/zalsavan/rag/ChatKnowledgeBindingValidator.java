package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/// Checks a declared chat knowledge binding against its owner's declarations.
public final class ChatKnowledgeBindingValidator {

  private ChatKnowledgeBindingValidator() {}

  /// The binding must belong to the owner and search exactly the owner's enabled SEARCH entries;
  /// with a model given whose input window is known, its context window must fit in it.
  public static void validate(ChatKnowledgeBinding binding, Object owner, LLMClient llm,
      List<KnowledgeEntry> knowledge, String where) {
    if (!binding.isOwnedBy(owner)) {
      throw new IllegalArgumentException("The chat knowledge binding of " + where
          + " belongs to another owner");
    }
    Set<String> declared = new TreeSet<>();
    knowledge.stream()
        .filter(entry -> entry.use() == Knowledge.Use.SEARCH && entry.source().enabled())
        .forEach(entry -> declared.add(entry.name()));
    Set<String> searched = new TreeSet<>(binding.config().sources());
    if (!searched.equals(declared)) {
      throw new IllegalArgumentException("The chat knowledge binding of " + where + " searches "
          + searched + ", but " + where + " declares the SEARCH knowledge " + declared);
    }
    LLMCapabilities capabilities = llm == null ? null : llm.getCapabilities();
    if (capabilities != null && capabilities.knowsInputWindow()
        && binding.config().contextWindow() > capabilities.getMaxInputTokens()) {
      throw new IllegalArgumentException("The chat knowledge binding of " + where
          + " takes a context window of " + binding.config().contextWindow()
          + " tokens, more than the model's input window of " + capabilities.getMaxInputTokens());
    }
  }
}
