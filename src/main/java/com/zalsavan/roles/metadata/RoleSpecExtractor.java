package com.zalsavan.roles.metadata;

import com.zalsavan.annotations.State;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/// Reads the state declarations of a role class.
public final class RoleSpecExtractor {

  private RoleSpecExtractor() {}

  /// One `@State` field: its state name (the field name when the annotation names none), the
  /// field, and the annotation's template, description and invariants.
  public record StateInfo(
      String name, Field field, String template, String description, String[] invariants) {}

  /// Every `@State` field of the class and its superclasses, the class's own first.
  public static List<StateInfo> extractStateFromFields(Class<?> type) {
    List<StateInfo> states = new ArrayList<>();
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        State state = field.getAnnotation(State.class);
        if (state == null) continue;
        String name = state.name().isBlank() ? field.getName() : state.name();
        states.add(new StateInfo(
            name, field, state.template(), state.description(), state.invariants().clone()));
      }
    }
    return states;
  }
}
