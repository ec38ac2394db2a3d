package com.zalsavan.llm;

import java.util.List;
import java.util.Map;

/// A model's answer to one chat call: its text or the tools it asks to call, and the usage.
public record ChatResponse(String content, List<ToolCall> toolCalls, ChatUsage usage) {

  /// One tool the model asks to call, with its arguments.
  public record ToolCall(String name, Map<String, Object> args) {}

  /// An answer with its usage; `toolCalls` is null for a plain text answer, `usage` null when
  /// the provider reported none.
  public static ChatResponse withUsage(String content, List<ToolCall> toolCalls, ChatUsage usage) {
    return new ChatResponse(content, toolCalls, usage);
  }
}
