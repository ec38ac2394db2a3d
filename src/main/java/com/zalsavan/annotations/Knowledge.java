package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// A knowledge source a role, agent or action draws on, by name.
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Knowledge {

  /// SEARCH retrieves the segments that match a query; DIRECT gives the source whole.
  enum Use { SEARCH, DIRECT }

  String name() default "";

  Search search() default @Search;

  Use use() default Use.SEARCH;

  /// The most tokens this source may give; 0 means not set.
  int maxTokens() default 0;
}
