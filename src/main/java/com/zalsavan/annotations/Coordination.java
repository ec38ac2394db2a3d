package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// How a role coordinates with others, here its negotiation preferences.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Coordination {

  enum NegotiationType { NONE, ALTERNATING_OFFERS, AUCTION, CONTRACT_NET }

  /// Negotiation preferences; a negative initial offer means none is made.
  @Retention(RetentionPolicy.RUNTIME)
  @Target({})
  @interface Negotiation {
    NegotiationType type() default NegotiationType.NONE;

    int maxRounds() default 10;

    String timeout() default "PT1M";

    double reservationValue() default 0.0;

    String concessionStrategy() default "linear";

    double initialOffer() default -1;
  }

  Negotiation negotiation() default @Negotiation;
}
