package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// How a knowledge source is searched and how each retrieved segment is laid out.
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Search {

  enum Strategy { KEYWORD, SEMANTIC, HYBRID }

  /// What a failed retrieval does: fail the action, or let it run without the source.
  enum FallbackAction { FAIL, CONTINUE }

  Strategy strategy() default Strategy.HYBRID;

  int topK() default 5;

  double minScore() default 0.0;

  /// The layout of one segment: `${source}`, `${score}` and `${content}` are filled in.
  String contextFormat() default "${content}\n";

  FallbackAction onFailure() default FallbackAction.FAIL;
}
