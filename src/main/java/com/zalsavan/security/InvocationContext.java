package com.zalsavan.security;

import com.zalsavan.identity.AgentPrincipal;

import java.util.Optional;
import java.util.concurrent.Callable;

/// The invocation an action runs in, carrying the principal accountable for it.
public final class InvocationContext {

  private static final ThreadLocal<InvocationContext> CURRENT = new ThreadLocal<>();

  private final AgentPrincipal principal;

  private InvocationContext(AgentPrincipal principal) {
    this.principal = principal;
  }

  /// An invocation on behalf of the principal; null gives one without a principal.
  public static InvocationContext of(AgentPrincipal principal) {
    return new InvocationContext(principal);
  }

  public Optional<AgentPrincipal> principal() {
    return Optional.ofNullable(principal);
  }

  /// The invocation current on this thread, if any.
  public static Optional<InvocationContext> current() {
    return Optional.ofNullable(CURRENT.get());
  }

  /// Runs the work with this invocation current, and restores the one current before.
  public <T> T call(Callable<T> work) throws Exception {
    return bound(CURRENT, this, work);
  }

  /// Runs the work with the value in the thread's slot, and restores the value held before.
  static <V, T> T bound(ThreadLocal<V> slot, V value, Callable<T> work) throws Exception {
    V outer = slot.get();
    slot.set(value);
    try {
      return work.call();
    } finally {
      if (outer == null) slot.remove();
      else slot.set(outer);
    }
  }
}
