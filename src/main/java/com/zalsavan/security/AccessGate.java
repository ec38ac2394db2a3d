package com.zalsavan.security;

import java.util.Optional;
import java.util.concurrent.Callable;

/// Runs work under an authorized access, which is current on the thread for the work's length.
public final class AccessGate {

  private static final ThreadLocal<AccessRequest> CURRENT = new ThreadLocal<>();

  private AccessGate() {}

  /// Runs the work with the access current, and restores the access that was current before.
  public static <T> T call(AccessRequest access, Callable<T> work) throws Exception {
    return InvocationContext.bound(CURRENT, access, work);
  }

  /// The access the current work runs under, if any.
  public static Optional<AccessRequest> current() {
    return Optional.ofNullable(CURRENT.get());
  }

  /// Fails when the two accesses do not bind the same subject, method, target system and scope.
  public static void requireSameBinding(AccessRequest expected, AccessRequest actual) {
    if (!expected.bindingFingerprint().equals(actual.bindingFingerprint())) {
      throw new SecurityException("The access binding of " + actual.action().getName()
          + " changed between authorization and execution");
    }
  }
}
