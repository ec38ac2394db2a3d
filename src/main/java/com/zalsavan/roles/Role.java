package com.zalsavan.roles;

import com.zalsavan.models.role.RoleIdentity;

/// A role an agent plays: its actions are the methods of the subclass.
public abstract class Role {

  /// Who the role is.
  public abstract RoleIdentity getIdentity();
}
