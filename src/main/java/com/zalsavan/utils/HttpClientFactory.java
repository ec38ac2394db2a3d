package com.zalsavan.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/// Builds the HTTP clients of the framework.
public final class HttpClientFactory {

  private HttpClientFactory() {}

  /// A client whose reads time out after the given time.
  public static OkHttpClient withReadTimeout(long timeout, TimeUnit unit) {
    return new OkHttpClient.Builder().readTimeout(timeout, unit).build();
  }
}
