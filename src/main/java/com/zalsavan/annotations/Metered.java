package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Logs one metering line with the latency of each run of the action.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metered {
  /// The meter's name; empty means the action name.
  String name() default "";

  /// Whether the latency is logged as a histogram sample rather than a plain timing.
  boolean histogram() default false;
}
