package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// The model a role or agent talks to. Every member has a default, read by reflection as the
/// baseline of the resolved configuration; a member left at its default declares nothing.
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface LLMSpec {

  /// The providers the HTTP dispatcher can route to.
  enum Provider {
    OLLAMA, OPENAI, ANTHROPIC, GEMINI, AZURE_OPENAI, BEDROCK, GROQ, TOGETHER, MISTRAL, DEEPSEEK,
    HUGGINGFACE, CUSTOM
  }

  Provider provider() default Provider.OLLAMA;

  /// The model id; empty means no model is declared.
  String model() default "";

  float temperature() default 0.7f;

  /// The output token limit; 0 means no limit.
  int maxTokens() default 0;

  /// A full endpoint URL that replaces the provider's own.
  String endpoint() default "";

  /// The name of the variable holding the API key, in place of the provider's default.
  String apiKeyEnv() default "";
}
