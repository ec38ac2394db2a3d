package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Marks the method that answers for an action once its retries are spent. It takes the action's
/// arguments followed by the failure.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Fallback {
  /// The name of the action this method stands in for.
  String forAction();

  /// How often the action is run again after its first failure.
  int maxRetries() default 0;
}
