package com.zalsavan.llm;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/// A client of one configured model.
public interface LLMClient {

  String getModel();

  float getTemperature();

  /// The output token limit, empty when none is set.
  Optional<Integer> getMaxTokens();

  /// Sends one user message, after the optional system prompt and history, and returns the
  /// model's answer. History entries and tools are maps in the OpenAI chat shape.
  ChatResponse chat(
      String message,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools);

  /// Like [#chat], but streams the answer's text as it comes.
  Stream<String> streamChat(
      String message,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools);

  LLMCapabilities getCapabilities();
}
