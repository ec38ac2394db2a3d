package com.zalsavan.integration.scop;

/**
 * Thrown when LLM configuration cannot be read or holds a value that cannot
 * be honored.
 */
public class LLMConfigurationException extends RuntimeException {

   /**
    * Unchecked, so forAgent can throw it without declaring it.
    */
   private static final long serialVersionUID = 1L;

   public LLMConfigurationException(String message) {
      super(message);
   }

   public LLMConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }
}
