package com.zalsavan.annotations;

import java.util.ServiceLoader;

/// Resets configuration state held by a part of the framework, so that class configurations and
/// the run file are read afresh. Implementations register in `META-INF/services`.
public interface ConfigReset {

  void reset();

  /// Runs every registered reset.
  static void resetAll() {
    ServiceLoader.load(ConfigReset.class, ConfigReset.class.getClassLoader())
        .forEach(ConfigReset::reset);
  }
}
