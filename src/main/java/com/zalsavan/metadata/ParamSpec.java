package com.zalsavan.metadata;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

/// One parameter of an action, named as compiled (the build keeps parameter names).
public record ParamSpec(Parameter parameter) {

  public String getName() {
    return parameter.getName();
  }

  /// The simple name of the parameter's type; for an `Optional<T>`, that of `T`.
  public String getSimpleTypeName() {
    if (isOptional() && parameter.getParameterizedType() instanceof ParameterizedType generic) {
      Type inner = generic.getActualTypeArguments()[0];
      return inner instanceof Class<?> type ? type.getSimpleName() : inner.getTypeName();
    }
    return parameter.getType().getSimpleName();
  }

  /// True for an `Optional` parameter, which the caller may leave out.
  public boolean isOptional() {
    return parameter.getType() == Optional.class;
  }
}
