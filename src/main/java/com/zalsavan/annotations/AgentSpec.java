package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Declares an agent's model settings and the knowledge it holds.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AgentSpec {
  LLMSpec llm() default @LLMSpec;

  Knowledge[] knowledge() default {};
}
