package com.zalsavan.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/// The key file: a properties file of secrets kept outside the code, by default
/// `~/.zalsavan/keys.properties`.
public final class KeyStore {

  private static final KeyStore SHARED = new KeyStore();

  private KeyStore() {}

  /// The key store of this process.
  public static KeyStore shared() {
    return SHARED;
  }

  /// The key file's path; it need not exist.
  public Path file() {
    return Path.of(System.getProperty("user.home"), ".zalsavan", "keys.properties");
  }

  /// The value the key file holds for the name, or null when the file or the name is missing.
  /// The file is read on each call, so a changed file is seen at once.
  public String get(String name) {
    Path file = file();
    if (!Files.isRegularFile(file)) return null;
    Properties keys = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      keys.load(reader);
    } catch (IOException unreadable) {
      return null;
    }
    return keys.getProperty(name);
  }
}
