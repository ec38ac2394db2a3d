package com.zalsavan.prompt.format;

import java.util.List;

/// Renders the rules and examples of an action as indented prompt lines.
public final class PromptFormat {

  private PromptFormat() {}

  /// Appends one line per rule, each on a new line after the indent; nothing when both are empty.
  public static void renderConstraints(
      StringBuilder prompt, List<String> mustAlways, List<String> mustNever, String indent) {
    for (String rule : mustAlways) prompt.append('\n').append(indent).append("MUST ALWAYS: ").append(rule);
    for (String rule : mustNever) prompt.append('\n').append(indent).append("MUST NEVER: ").append(rule);
  }

  /// Appends an examples heading and one line per example; nothing when there are none.
  public static void renderExamples(StringBuilder prompt, List<String> examples, String indent) {
    if (examples.isEmpty()) return;
    prompt.append('\n').append(indent).append("Examples:");
    for (String example : examples) prompt.append('\n').append(indent).append("- ").append(example);
  }
}
