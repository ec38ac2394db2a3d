package com.zalsavan.security;

import com.zalsavan.accountability.AuthorityScope;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.TreeSet;

/// An authorized access: who runs which method on which target system, under which scope
/// (null when none is set).
public record AccessRequest(
    AccessSubject subject, Method action, String targetSystem, AuthorityScope scope) {

  /// A digest of subject, method, target system and scope: equal for equal accesses.
  public String bindingFingerprint() {
    String binding = subject.id() + '\n' + action.toGenericString() + '\n' + targetSystem + '\n'
        + (scope == null ? "" : new TreeSet<>(scope.actions()));
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(binding.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException missing) {
      throw new IllegalStateException("SHA-256 is not available", missing);
    }
  }
}
