package com.zalsavan.annotations;

import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// The HTTP call a `WEB_SERVICE` action makes. A `{name}` in the endpoint takes the parameter of
/// that name; the other parameters go where `paramType` puts them.
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WebService {
  String endpoint() default "";

  HttpMethod method() default HttpMethod.GET;

  ParamType paramType() default ParamType.QUERY;

  AuthType auth() default AuthType.NONE;

  /// The variable holding the token for BEARER or API_KEY authentication.
  String authTokenEnv() default "";

  /// The whole call's timeout in milliseconds.
  int timeout() default 30_000;

  /// How often a call that failed in transport or with a server error is made again.
  int retryCount() default 0;

  int retryBackoffMs() default 1_000;

  String contentType() default "application/json";

  String accept() default "application/json";

  Header[] headers() default {};
}
