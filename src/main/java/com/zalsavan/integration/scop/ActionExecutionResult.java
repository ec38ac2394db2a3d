package com.zalsavan.integration.scop;

/// Result of an action execution.
public class ActionExecutionResult {

  private final boolean success;
  private final boolean authorizationDenied;
  private final Object result;
  private final String preNarration;
  private final String postNarration;
  private final String errorMessage;
  private final Exception exception;
  private final String accessBindingFingerprint;
  /// The outcome stated when the result was created, or null when none was given.
  private final String outcome;

  private static final String COMPLETED = "Action completed.";

  private ActionExecutionResult(
      boolean success,
      Object result,
      String preNarration,
      String postNarration,
      String errorMessage,
      Exception exception,
      String accessBindingFingerprint) {
    // These results have no stated outcome, so getOutcome derives one from the narration or the
    // result.
    this(success, result, preNarration, postNarration, errorMessage, exception, accessBindingFingerprint, null);
  }

  private ActionExecutionResult(
      boolean success,
      Object result,
      String preNarration,
      String postNarration,
      String errorMessage,
      Exception exception,
      String accessBindingFingerprint,
      String outcome) {
    this.success = success;
    // Only failures can be marked as denied. A successful result never reports a denial, whatever
    // exception it carries.
    this.authorizationDenied = !success
        && com.zalsavan.security.SecurityException.unauthorizedCause(exception).isPresent();
    this.result = result;
    this.preNarration = preNarration;
    this.postNarration = postNarration;
    // A denial replaces the given message, so the cause's details never reach getErrorMessage,
    // getNarration or getOutcome.
    this.errorMessage = authorizationDenied ? "This action is not authorized." : errorMessage;
    this.exception = exception;
    this.accessBindingFingerprint = accessBindingFingerprint;
    this.outcome = outcome;
  }

  /// Creates a successful execution result.
  public static ActionExecutionResult success(Object result, String preNarration, String postNarration) {
    return success(result, preNarration, postNarration, null);
  }

  /// Creates a successful execution result with the fingerprint of the method access it used.
  public static ActionExecutionResult success(Object result, String preNarration, String postNarration,
      String accessBindingFingerprint) {
    return new ActionExecutionResult(
        true, result, preNarration, postNarration, null, null, accessBindingFingerprint);
  }

  /// Creates an error execution result.
  public static ActionExecutionResult error(String errorMessage, Exception exception) {
    return new ActionExecutionResult(false, null, null, null, errorMessage, exception, null);
  }

  /// Creates a successful result carrying an explicit outcome; a blank outcome becomes the
  /// default completion text.
  static ActionExecutionResult continued(Object result, String preNarration, String postNarration,
      String outcome, String accessBindingFingerprint) {
    // The outcome of a continued result is never null, so getOutcome returns it and never falls
    // back to the result's text.
    return new ActionExecutionResult(
        true, result, preNarration, postNarration, null, null, accessBindingFingerprint,
        outcome != null && !outcome.isBlank() ? outcome : COMPLETED);
  }

  /// Creates a failed result whose outcome is the given reason, or a generic failure text when
  /// the reason is blank.
  static ActionExecutionResult failure(
      String actionName, String reason, Exception cause) {
    // The error message names the action. The outcome holds the reason alone, or "Action failed."
    // when the reason is null or blank.
    return new ActionExecutionResult(
        false, null, null, null, "Action " + actionName + " failed: " + reason, cause, null,
        reason != null && !reason.isBlank() ? reason : "Action failed.");
  }

  /// Returns the fingerprint of the method access this execution used, or null.
  public String getAccessBindingFingerprint() {
    return accessBindingFingerprint;
  }

  /// @return true if action was successful
  public boolean isSuccess() {
    return success;
  }

  /// @return true when the failure was caused by an authorization denial; the error message is
  /// then a generic one without the cause's details.
  public boolean isAuthorizationDenied() {
    return authorizationDenied;
  }

  /// @return the result value (null if failed)
  public Object getResult() {
    return result;
  }

  /// @return the pre-narration for substitution mode (empty if not provided)
  public String getPreNarration() {
    return preNarration != null ? preNarration : "";
  }

  /// @return the post-narration from action context (empty if not provided)
  public String getPostNarration() {
    return postNarration != null ? postNarration : "";
  }

  /// @return the error message (null if successful)
  public String getErrorMessage() {
    return errorMessage;
  }

  /// @return the exception that caused failure (null if successful)
  public Exception getException() {
    return exception;
  }

  /// Returns the narration to use as LLM response.
  /// If successful: returns postNarration from action context, or result.toString() as fallback
  /// If failed: returns errorMessage
  public String getNarration() {
    if (success) {
      // First priority: use postNarration from ActionContext
      if (postNarration != null && !postNarration.isBlank()) {
        return postNarration;
      }
      // Fallback: use the result as narration
      return result != null ? result.toString() : COMPLETED;
    } else {
      return errorMessage != null ? errorMessage : "Action failed.";
    }
  }

  /// The outcome of the action. An authorization denial, or a failure without a stated outcome,
  /// yields the narration. Otherwise the stated outcome is used; failing that, the result's own
  /// text, or the default completion text.
  public String getOutcome() {
    if (!success) {
      // A denied failure ignores any stated outcome and yields the generic denial text through
      // getNarration.
      return authorizationDenied || outcome == null ? getNarration() : outcome;
    }
    if (outcome != null) {
      return outcome;
    }
    // Unlike getNarration, this skips default identity text such as "Foo@1b6d3586", falling back
    // to the completion text instead.
    String own = ownText(result);
    return own != null ? own : COMPLETED;
  }

  /// The result's own `toString`, or null when the result is null, does not override
  /// `toString`, or yields blank or default identity text.
  private static String ownText(Object result) {
    if (result == null) return null;
    try {
      // getMethod resolves the public toString. A declaring class of Object means the result's
      // class does not override it.
      if (result.getClass()
          .getMethod("toString")
          .getDeclaringClass()
          == Object.class) {
        return null;
      }
      String text = result.toString();
      if (text == null || text.isBlank()) {
        return null;
      }
      // Catches an override that still produces Object's format, class name plus "@" plus the hex
      // hash code.
      if (text.equals(result.getClass().getName() + "@" + Integer.toHexString(result.hashCode()))) {
        return null;
      }
      return text;
    } catch (NoSuchMethodException | RuntimeException e) {
      return null;
    }
  }
}
