package com.zalsavan.metadata;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.enums.ActionType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/// What an action is: its method, parameters and the declarations of its `@ActionSpec`. A method
/// without `@ActionSpec` is a plain LOCAL action without description.
public final class ActionMetadata {

  private final Method method;
  private final List<ParamSpec> parameters;
  private final ActionSpec spec;

  public ActionMetadata(Method method, List<ParamSpec> parameters) {
    this.method = method;
    this.parameters = List.copyOf(parameters);
    this.spec = method.getAnnotation(ActionSpec.class);
  }

  /// The metadata of a method, with every parameter of it.
  public static ActionMetadata of(Method method) {
    return new ActionMetadata(
        method, Arrays.stream(method.getParameters()).map(ParamSpec::new).toList());
  }

  public Method getMethod() {
    return method;
  }

  public String getName() {
    return method.getName();
  }

  public ActionType getType() {
    return spec == null ? ActionType.LOCAL : spec.type();
  }

  public List<ParamSpec> getParameters() {
    return parameters;
  }

  public String getSimpleReturnTypeName() {
    return method.getReturnType().getSimpleName();
  }

  public boolean hasDescription() {
    return spec != null && !spec.description().isBlank();
  }

  public String getDescription() {
    return spec == null ? "" : spec.description();
  }

  /// The endpoint of the action's `@WebService`, empty when it has none.
  public String getEndpoint() {
    return spec == null ? "" : spec.webService().endpoint();
  }

  public List<String> getMustAlways() {
    return spec == null ? List.of() : List.of(spec.mustAlways());
  }

  public List<String> getMustNever() {
    return spec == null ? List.of() : List.of(spec.mustNever());
  }

  public List<String> getExamples() {
    return spec == null ? List.of() : List.of(spec.examples());
  }
}
