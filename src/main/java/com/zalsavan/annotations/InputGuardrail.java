package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Rules every text input of an action must keep, declared on the class or on the action.
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface InputGuardrail {

  /// REJECT fails the action, SANITIZE cleans the input and runs it, REVIEW holds it for a person.
  enum FailureAction { REJECT, SANITIZE, REVIEW }

  int minLength() default 0;

  int maxLength() default Integer.MAX_VALUE;

  /// Patterns no input may contain.
  String[] blockPatterns() default {};

  /// Patterns of which an input must contain one, when any are given.
  String[] allowPatterns() default {};

  FailureAction onFailure() default FailureAction.REJECT;

  /// The message of a failure; empty means one naming the broken rule.
  String errorMessage() default "";
}
