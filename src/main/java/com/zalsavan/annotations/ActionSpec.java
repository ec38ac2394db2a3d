package com.zalsavan.annotations;

import com.zalsavan.enums.ActionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Marks a public method as an action of its role; the action's name is the method name.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionSpec {
  /// How the action runs: in code, through the model, over HTTP or as an MCP tool.
  ActionType type() default ActionType.LOCAL;

  String description() default "";

  /// Knowledge the action draws on before it runs.
  Knowledge[] knowledge() default {};

  /// The HTTP call a `WEB_SERVICE` action makes.
  WebService webService() default @WebService;

  /// Rules the prompt states the action must always keep.
  String[] mustAlways() default {};

  /// Rules the prompt states the action must never break.
  String[] mustNever() default {};

  /// Example uses the prompt lists under the action.
  String[] examples() default {};
}
