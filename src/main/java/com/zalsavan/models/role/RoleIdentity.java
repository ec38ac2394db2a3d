package com.zalsavan.models.role;

/// Who a role is: its name, what it does and the category it belongs to.
public record RoleIdentity(String name, String description, String category) {}
