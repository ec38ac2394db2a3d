package com.zalsavan.identity;

import java.util.Objects;

/// The party accountable for what an agent does.
public record AgentPrincipal(String id) {

  public AgentPrincipal {
    Objects.requireNonNull(id, "id");
  }
}
