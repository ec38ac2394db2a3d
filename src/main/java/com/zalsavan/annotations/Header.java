package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// One fixed HTTP header of a web-service call.
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Header {
  String key();

  String value();
}
