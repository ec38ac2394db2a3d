package com.zalsavan.llm;

import java.util.Set;

/// What a model can take and do, as far as its client knows.
public interface LLMCapabilities {

  /// The kinds of input a model accepts.
  enum Modality { TEXT, IMAGE, AUDIO }

  String getModelId();

  String getProviderName();

  /// The input window in tokens; meaningful only when [#knowsInputWindow()] holds.
  int getMaxInputTokens();

  boolean knowsInputWindow();

  int getMaxOutputTokens();

  boolean supportsStreaming();

  boolean supportsVision();

  boolean supportsFunctionCalling();

  boolean supportsStructuredOutput();

  Set<Modality> getSupportedModalities();
}
