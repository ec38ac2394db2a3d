package com.zalsavan.actions;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.DiscoveredRoleActions;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/// Finds the actions of a class: its public methods that carry `@ActionSpec`, inherited ones
/// included, ordered by name and then by parameter count.
public final class ActionDiscovery {

  private ActionDiscovery() {}

  public static DiscoveredRoleActions discoverActions(Class<?> type) {
    return new DiscoveredRoleActions(type, Arrays.stream(type.getMethods())
        .filter(method -> method.isAnnotationPresent(ActionSpec.class))
        .sorted(Comparator.comparing(Method::getName).thenComparingInt(Method::getParameterCount))
        .map(ActionMetadata::of)
        .toList());
  }
}
