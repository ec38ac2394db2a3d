package com.zalsavan.accountability;

/// Receives the audit record of every executed action.
@FunctionalInterface
public interface LiabilitySink {

  void record(AuditRecord record);
}
