package com.zalsavan.security;

import java.util.Objects;

/// The identity that executes actions.
public record AccessSubject(String id) {

  public AccessSubject {
    Objects.requireNonNull(id, "id");
  }
}
