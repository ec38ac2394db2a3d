package com.zalsavan.security;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;

/// An access was denied.
public class SecurityException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SecurityException(String message) {
    super(message);
  }

  /// The first denial in the cause chain, starting with the failure itself; empty for null or a
  /// chain without one. A chain that loops back ends the walk.
  public static Optional<SecurityException> unauthorizedCause(Throwable failure) {
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Throwable cause = failure; cause != null && seen.add(cause); cause = cause.getCause()) {
      if (cause instanceof SecurityException denied) return Optional.of(denied);
    }
    return Optional.empty();
  }
}
