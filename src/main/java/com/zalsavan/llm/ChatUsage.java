package com.zalsavan.llm;

/// Token counts one call reported; each is null when the provider left it out.
public record ChatUsage(Integer input, Integer output, Integer cacheCreation, Integer cacheRead) {

  /// True when the provider reported no count at all.
  public boolean isEmpty() {
    return input == null && output == null && cacheCreation == null && cacheRead == null;
  }
}
