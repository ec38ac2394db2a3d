package com.zalsavan.llm;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/// Capabilities estimated from a model's name by a table of well-known name prefixes. The
/// estimate is not enforced anywhere; [#UNKNOWN] stands for any model the table does not know.
public record ModelCapabilities(
    String modelId,
    String providerName,
    int maxInputTokens,
    int maxOutputTokens,
    boolean functionCalling)
    implements LLMCapabilities {

  /// The estimate for a model the table does not know: no window, no function calling.
  public static final ModelCapabilities UNKNOWN =
      new ModelCapabilities("unknown", "unknown", 0, 0, false);

  private record Family(String prefix, String provider, int input, int output, boolean tools) {}

  /// Longest prefix wins, so `gpt-4o` is matched before `gpt-4`.
  private static final List<Family> FAMILIES = List.of(
          new Family("gpt-4o", "openai", 128_000, 16_384, true),
          new Family("gpt-4.1", "openai", 1_047_576, 32_768, true),
          new Family("gpt-4-turbo", "openai", 128_000, 4_096, true),
          new Family("gpt-4", "openai", 8_192, 8_192, true),
          new Family("gpt-3.5-turbo", "openai", 16_385, 4_096, true),
          new Family("o1", "openai", 200_000, 100_000, true),
          new Family("o3", "openai", 200_000, 100_000, true),
          new Family("claude-", "anthropic", 200_000, 8_192, true),
          new Family("gemini-1.5", "gemini", 1_048_576, 8_192, true),
          new Family("gemini-2", "gemini", 1_048_576, 8_192, true),
          new Family("llama3", "ollama", 8_192, 2_048, true),
          new Family("mistral", "mistral", 32_000, 8_192, true),
          new Family("deepseek", "deepseek", 64_000, 8_192, true))
      .stream()
      .sorted(Comparator.comparingInt((Family family) -> family.prefix().length()).reversed())
      .toList();

  /// The estimate for the named model, or [#UNKNOWN] when no prefix of the table matches.
  public static LLMCapabilities forModel(String model) {
    if (model == null || model.isBlank()) return UNKNOWN;
    String name = model.strip().toLowerCase(Locale.ROOT);
    for (Family family : FAMILIES) {
      if (name.startsWith(family.prefix())) {
        return new ModelCapabilities(
            model, family.provider(), family.input(), family.output(), family.tools());
      }
    }
    return UNKNOWN;
  }

  @Override public String getModelId() { return modelId; }
  @Override public String getProviderName() { return providerName; }
  @Override public int getMaxInputTokens() { return maxInputTokens; }
  @Override public boolean knowsInputWindow() { return this != UNKNOWN && maxInputTokens > 0; }
  @Override public int getMaxOutputTokens() { return maxOutputTokens; }
  @Override public boolean supportsStreaming() { return false; }
  @Override public boolean supportsVision() { return false; }
  @Override public boolean supportsFunctionCalling() { return functionCalling; }
  @Override public boolean supportsStructuredOutput() { return false; }
  @Override public Set<Modality> getSupportedModalities() { return Set.of(Modality.TEXT); }
}
