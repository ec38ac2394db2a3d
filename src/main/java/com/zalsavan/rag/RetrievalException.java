package com.zalsavan.rag;

/// Retrieval failed: a source could not be loaded, the configuration is wrong, or a search failed.
public class RetrievalException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public enum Reason { SOURCE_LOADING, CONFIGURATION, SEARCH }

  private final Reason reason;

  public RetrievalException(Reason reason, String message) {
    this(reason, message, null);
  }

  public RetrievalException(Reason reason, String message, Throwable cause) {
    super(message, cause);
    this.reason = reason;
  }

  public Reason reason() {
    return reason;
  }
}
