package com.zalsavan.cancellation;

/// Thrown when the work it ends was cancelled; callers pass it on rather than wrap it.
public class CancellationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CancellationException(String message) {
    super(message);
  }
}
