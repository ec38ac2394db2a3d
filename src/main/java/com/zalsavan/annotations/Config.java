package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Names the class's configuration file: a class path resource, relative to the class, holding
/// the JSON object with `llm`, `knowledge` and `roles` entries that [ClassConfig] reads.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {
  String value();
}
