package com.zalsavan.config;

/// Reads a setting from the system properties, then the key file, then the process environment.
public final class EnvLoader {

  private EnvLoader() {}

  /// The first value found for the name, or null when none of the three holds it.
  public static String get(String name) {
    String value = System.getProperty(name);
    if (value != null) return value;
    value = KeyStore.shared().get(name);
    if (value != null) return value;
    return System.getenv(name);
  }
}
