package com.zalsavan.exceptions;

/// A call asked a model or client for a capability it does not have.
public class LLMCapabilityException extends LLMException {

  private static final long serialVersionUID = 1L;

  private final String provider;
  private final String capability;

  public LLMCapabilityException(String message, String model, String provider, String capability) {
    super(message, model, ErrorType.CAPABILITY_MISMATCH);
    this.provider = provider;
    this.capability = capability;
  }

  public String getProvider() {
    return provider;
  }

  public String getCapability() {
    return capability;
  }
}
