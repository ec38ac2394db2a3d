package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Declares a role: its identity, how it talks, its model and its class-level knowledge.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RoleSpec {
  String name() default "";

  String description() default "";

  String category() default "";

  Communication communication() default @Communication;

  LLMSpec llm() default @LLMSpec;

  Knowledge[] knowledge() default {};
}
