package com.zalsavan.llm;

import java.util.Optional;
import java.util.ServiceLoader;

/// Creates model clients. An implementation placed on the class path and registered in
/// `META-INF/services` is used in place of the bridge's own HTTP client.
public interface LLMClientProvider {

  /// The first provider registered on the class path, if any.
  static Optional<LLMClientProvider> discover() {
    return ServiceLoader.load(LLMClientProvider.class).findFirst();
  }

  /// Creates a client; `provider` is lower case, `maxTokens` and `baseUrl` may be null.
  LLMClient create(
      String provider, String model, float temperature, Integer maxTokens, String baseUrl);
}
