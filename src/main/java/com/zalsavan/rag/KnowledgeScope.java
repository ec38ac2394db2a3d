package com.zalsavan.rag;

import java.util.concurrent.atomic.AtomicInteger;

/// The span in which knowledge may be used: work holds a lease while it retrieves, and once the
/// scope is closed no new lease is given.
public final class KnowledgeScope implements AutoCloseable {

  private final AtomicInteger leases = new AtomicInteger();
  private volatile boolean closed;

  /// A lease on the scope, held for the length of one piece of work.
  public final class Lease implements AutoCloseable {
    private boolean released;

    private Lease() {}

    @Override
    public synchronized void close() {
      if (!released) {
        released = true;
        leases.decrementAndGet();
      }
    }
  }

  /// Takes a lease; throws [IllegalStateException] when the scope is closed.
  public synchronized Lease acquire() {
    if (closed) throw new IllegalStateException("Knowledge scope is closed");
    leases.incrementAndGet();
    return new Lease();
  }

  /// The leases held now.
  public int activeLeases() {
    return leases.get();
  }

  /// Closes the scope to new leases; leases already held stay valid until released.
  @Override
  public synchronized void close() {
    closed = true;
  }
}
