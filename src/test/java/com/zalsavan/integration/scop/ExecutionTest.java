/*
 * Tests the accountability path of SCOPBridge.executeAction. A principal and an authority scope
 * must both be set before an action runs, and each step that runs records an AuditRecord through
 * the liability sink. An action that returns a SCOP Action is continued by running its execute
 * step as a second authorized action. Outcomes are read from ActionExecutionResult: success or
 * error text, narration, authorization denial and the access fingerprint. Each test starts with an
 * empty audits list, since JUnit makes a new instance per test method.
 */
package com.zalsavan.integration.scop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.accountability.AuditRecord;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.integration.scop.examples.UserInputRole;
import com.zalsavan.security.AccessSubject;
import com.zalsavan.security.InvocationContext;
import com.zalsavan.security.SecurityException;

import ai.scop.core.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExecutionTest {

  /**
   * Filled by the liability sink of every bridge built here, one record per action step that runs.
   */
  private final List<AuditRecord> audits = new ArrayList<>();
  private final InvocationContext invocation = InvocationContext.of(new AgentPrincipal("alice"));

  /**
   * Sets the authority scope to exactly the allowed action names and sends audit records into
   * audits.
   */
  private SCOPBridge bridge(String... allowed) {
    return SCOPBridge.getInstance().authorityScope(AuthorityScope.of(allowed)).liabilitySink(audits::add);
  }

  @RoleSpec(description = "Opens doors")
  public static class Doorman {
    /**
     * Read back into the narration when an action sets none of its own.
     */
    @State int opened = 2;

    /**
     * The SCOP Action returned by open; the bridge then runs its execute as the action named
     * execute.
     */
    public static class Open extends Action {
      final boolean narrate;
      boolean ran;

      Open(boolean narrate) {
        this.narrate = narrate;
      }

      @Override
      public void execute() {
        ran = true;
        // Without a post-narration, the bridge builds one from the owner's @State fields.
        if (narrate) setPostNarration("The door is open.");
      }
    }

    @ActionSpec(description = "Opens a door")
    public Open open(boolean narrate) {
      return new Open(narrate);
    }
  }

  @Test
  void successfulActionIsAudited() {
    SCOPBridge bridge = bridge("summarize");
    // Supplies the subject and the target-system name that end up in the audit record.
    bridge.configureExecution(new AccessSubject("agent-7"), target -> "text-service");
    ActionExecutionResult result = bridge.executeAction(
        new UserInputRole(), "summarize", Map.of("text", "quarterly numbers"), null, invocation);
    assertTrue(result.isSuccess(), result.getErrorMessage());
    assertEquals("Action summarize returned: Summary of quarterly numbers…", result.getNarration());
    assertNotNull(result.getAccessBindingFingerprint());
    assertEquals(1, audits.size());
    AuditRecord audit = audits.getFirst();
    // The principal comes from the invocation, while the subject and target come from
    // configureExecution.
    assertEquals(List.of("alice", "agent-7", "summarize", "text-service", true),
        List.of(audit.principal(), audit.subject(), audit.action(), audit.targetSystem(), audit.success()));
  }

  @Test
  void missingPrincipalOrScopeStopsTheAction() {
    // A null principal stops the action before it runs, with an error listing what is missing.
    ActionExecutionResult noPrincipal = bridge("summarize").executeAction(
        new UserInputRole(), "summarize", Map.of("text", "x"), null, InvocationContext.of(null));
    assertTrue(noPrincipal.getErrorMessage().startsWith("SCOPBridge accountability wiring incomplete — principal=missing"));
    // This bridge has a sink but no authority scope, so the error reports the scope as missing.
    ActionExecutionResult noScope = SCOPBridge.getInstance().liabilitySink(audits::add).executeAction(
        new UserInputRole(), "summarize", Map.of("text", "x"), null, invocation);
    assertTrue(noScope.getErrorMessage().contains("authorityScope=missing"), noScope.getErrorMessage());
    // Neither call reached execution, so no audit was written.
    assertTrue(audits.isEmpty(), "the action must not run");
  }

  @Test
  void deniedUnknownAndBadParameters() {
    SCOPBridge bridge = bridge("summarize");
    ActionExecutionResult denied = bridge.executeAction(
        new UserInputRole(), "formatJson", Map.of("json", "{}"), null, invocation);
    assertTrue(denied.isAuthorizationDenied());
    // A denial is reported with a fixed message that does not name the action.
    assertEquals("This action is not authorized.", denied.getErrorMessage());
    // authorizeAction throws where executeAction returns a result: SecurityException when denied,
    // IllegalArgumentException for an unknown action.
    assertThrows(SecurityException.class,
        () -> bridge.authorizeAction(new UserInputRole(), "formatJson", Map.of()));
    assertThrows(IllegalArgumentException.class,
        () -> bridge.authorizeAction(new UserInputRole(), "nope", Map.of()));
    assertEquals("Action not found: nope",
        bridge.executeAction(new UserInputRole(), "nope", Map.of(), null, invocation).getErrorMessage());

    ActionExecutionResult missing = bridge.executeAction(new UserInputRole(), "summarize", Map.of(), null, invocation);
    assertFalse(missing.isSuccess());
    // A required parameter absent from the map fails the action, and the error names it.
    assertEquals("Action summarize failed: missing required parameter 'text' of summarize", missing.getErrorMessage());
    ActionExecutionResult unconvertible = bridge("open").executeAction(
        new Doorman(), "open", Map.of("narrate", "perhaps"), null, invocation);
    assertTrue(unconvertible.getErrorMessage().startsWith("Action open failed: parameter 'narrate' of open cannot take"),
        unconvertible.getErrorMessage());
  }

  @Test
  void scopActionResultIsContinued() {
    // Both steps must be allowed: open itself and the execute step that continues it.
    SCOPBridge bridge = bridge("open", "execute");
    ActionExecutionResult narrated = bridge.executeAction(
        new Doorman(), "open", Map.of("narrate", true), null, invocation);
    assertTrue(narrated.isSuccess(), narrated.getErrorMessage());
    // The result is the Open action itself, and its execute step has run.
    assertTrue(((Doorman.Open) narrated.getResult()).ran);
    assertEquals("The door is open.", narrated.getNarration());
    assertNotNull(narrated.getAccessBindingFingerprint());

    // The string false is converted to the boolean parameter, so no post-narration is set.
    ActionExecutionResult fromState = bridge.executeAction(
        new Doorman(), "open", Map.of("narrate", "false"), null, invocation);
    // With no narration of its own, the narration lists the @State field opened with its value 2,
    // and the outcome is a fixed completion text.
    assertEquals("After open: opened: 2", fromState.getNarration());
    assertEquals("Action completed.", fromState.getOutcome());
    // Each of the two runs wrote two records, one for open and one for execute.
    assertEquals(List.of("open", "execute", "open", "execute"), audits.stream().map(AuditRecord::action).toList());
    assertEquals(narrated.getAccessBindingFingerprint(), audits.getFirst().accessFingerprint());
    // The result carries open's fingerprint, and execute's fingerprint differs from it.
    assertNotEquals(audits.get(0).accessFingerprint(), audits.get(1).accessFingerprint(),
        "the continuation runs under its own access");

    ActionExecutionResult continuationDenied = bridge("open").executeAction(
        new Doorman(), "open", Map.of("narrate", true), null, invocation);
    // Without execute in the scope the continuation is denied, so the whole result is a denial.
    assertTrue(continuationDenied.isAuthorizationDenied());
  }
}
