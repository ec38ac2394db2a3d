package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Marks a field whose current value the system prompt shows as state.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
  /// The state's name; empty means the field name.
  String name() default "";

  /// The name of a prompt template of the class that renders this state; empty means none.
  String template() default "";

  String description() default "";

  String[] invariants() default {};
}
