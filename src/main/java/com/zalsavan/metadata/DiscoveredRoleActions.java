package com.zalsavan.metadata;

import java.util.List;

/// The actions found on one class, in a stable order.
public record DiscoveredRoleActions(Class<?> type, List<ActionMetadata> actions) {

  public DiscoveredRoleActions {
    actions = List.copyOf(actions);
  }

  public List<ActionMetadata> getActions() {
    return actions;
  }

  /// The action of that name, or null when the class has none.
  public ActionMetadata findAction(String name) {
    return actions.stream().filter(action -> action.getName().equals(name)).findFirst().orElse(null);
  }
}
