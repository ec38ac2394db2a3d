package com.zalsavan.accountability;

/// One executed action: the accountable principal (null when none is current), the executing
/// subject, the action, its target system, the fingerprint of the access it ran under (null when
/// it ran under none), and whether it succeeded; `failure` names the failure.
public record AuditRecord(
    String principal,
    String subject,
    String action,
    String targetSystem,
    String accessFingerprint,
    boolean success,
    String failure) {}
