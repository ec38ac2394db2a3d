package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// How a role speaks: its style, languages, response format and length.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Communication {

  enum Tone { NEUTRAL, FRIENDLY, PROFESSIONAL, EMPATHETIC, ASSERTIVE }

  enum Formality { NEUTRAL, CASUAL, FORMAL, VERY_FORMAL }

  enum Verbosity { NORMAL, CONCISE, DETAILED }

  enum ResponseFormat { TEXT, MARKDOWN, JSON }

  /// The voice of the role.
  @Retention(RetentionPolicy.RUNTIME)
  @Target({})
  @interface Style {
    Tone tone() default Tone.NEUTRAL;

    Formality formality() default Formality.NEUTRAL;

    Verbosity verbosity() default Verbosity.NORMAL;

    String persona() default "";
  }

  Style style() default @Style;

  String[] languages() default {"en"};

  ResponseFormat responseFormat() default ResponseFormat.TEXT;

  /// The longest response in characters; 0 means no limit.
  int maxResponseLength() default 0;
}
