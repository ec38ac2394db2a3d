package com.zalsavan.accountability;

import java.util.Set;

/// The actions, by name, that an authority allows.
public record AuthorityScope(Set<String> actions) {

  public AuthorityScope {
    actions = Set.copyOf(actions);
  }

  public static AuthorityScope of(String... actions) {
    return new AuthorityScope(Set.of(actions));
  }

  public boolean allows(String action) {
    return actions.contains(action);
  }
}
