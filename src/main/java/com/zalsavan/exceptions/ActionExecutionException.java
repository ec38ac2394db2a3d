package com.zalsavan.exceptions;

/// Thrown when an action cannot be run or fails while running; the cause holds the failure.
public class ActionExecutionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ActionExecutionException(String message) {
    super(message);
  }

  public ActionExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
