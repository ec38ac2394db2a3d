package com.zalsavan.exceptions;

/// A failed model call, typed so that callers can decide whether to retry, reconfigure or give up.
public class LLMException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /// What went wrong, as far as the provider's reply tells.
  public enum ErrorType {
    AUTHENTICATION_FAILED,
    MODEL_NOT_FOUND,
    INVALID_REQUEST,
    CONTEXT_TOO_LONG,
    CONTENT_FILTERED,
    MODEL_OVERLOADED,
    SERVER_ERROR,
    MALFORMED_TOOL_CALL,
    CAPABILITY_MISMATCH,
    UNKNOWN
  }

  private final String model;
  private final ErrorType errorType;
  private final transient ProviderDetails providerDetails;

  public LLMException(String message, String model, ErrorType errorType) {
    this(message, null, model, errorType, null);
  }

  public LLMException(String message, Throwable cause, String model, ErrorType errorType) {
    this(message, cause, model, errorType, null);
  }

  public LLMException(
      String message, Throwable cause, String model, ErrorType errorType, ProviderDetails details) {
    super(message, cause);
    this.model = model;
    this.errorType = errorType == null ? ErrorType.UNKNOWN : errorType;
    this.providerDetails = details;
  }

  public String getModel() {
    return model;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  /// The provider's reply, or null when none came.
  public ProviderDetails getProviderDetails() {
    return providerDetails;
  }
}
