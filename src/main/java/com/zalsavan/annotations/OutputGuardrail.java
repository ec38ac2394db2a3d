package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// The longest text result an action may return, and what happens to a longer one.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OutputGuardrail {

  /// TRUNCATE cuts the result to maxChars; FALLBACK returns the fallback text instead.
  enum FailureAction { TRUNCATE, FALLBACK }

  int maxChars() default Integer.MAX_VALUE;

  FailureAction onFailure() default FailureAction.TRUNCATE;

  String fallback() default "";
}
