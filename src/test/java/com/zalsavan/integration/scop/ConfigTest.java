/*
 * Covers how LLM and agent settings are checked and layered. AgentConfiguration.validate checks
 * the Agents section against the known agent types and reports each fault with its own message.
 * SCOPBridge.resolveLLMSpec lays the class's @Config file, then the run file's agent entry, then
 * its role entry over one another. The run file is written into a temporary folder and named
 * through the ClassConfig.RUN_FILE property. After each test the property is cleared and
 * ConfigReset.resetAll drops what was read, so a run file does not carry over into the next test.
 */
package com.zalsavan.integration.scop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Config;
import com.zalsavan.annotations.ConfigReset;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.integration.scop.examples.PaymentRole;
import com.zalsavan.integration.scop.examples.ResearchRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

  /**
   * The agent configuration types validate accepts; any other name under Agents is refused.
   */
  private static final List<Class<?>> KNOWN = List.of(PaymentRole.class, ResearchRole.class);

  @TempDir Path folder;

  @RoleSpec(description = "Writes")
  @Config("configured-role.json")
  public static class Configured {
    final Object owner;

    Configured(Object owner) {
      this.owner = owner;
    }

    public Object getOwner() {
      return owner;
    }
  }

  /**
   * The owner that plays Configured. The run file finds it under its class name Studio, and finds
   * the role under Configured.
   */
  public static class Studio {
    public List<Object> getRoles() {
      return List.of(new Configured(this));
    }
  }

  @AfterEach
  void clearRunFile() {
    System.clearProperty(ClassConfig.RUN_FILE);
    ConfigReset.resetAll();
  }

  private void runFile(String agents) throws Exception {
    Path file = folder.resolve("run.json");
    // Only the Agents section is written, wrapped as {"Agents": ...}.
    Files.writeString(file, "{\"Agents\": " + agents + "}");
    System.setProperty(ClassConfig.RUN_FILE, file.toString());
  }

  private static String failure(String sections) {
    // Returns the failure's message so each case can be compared as text.
    return assertThrows(RuntimeException.class,
        () -> AgentConfiguration.validate(new JSONObject(sections), KNOWN)).getMessage();
  }

  @Test
  void agentConfigurationValidatesAndResolves() {
    JSONObject sections = new JSONObject(
        "{\"LLM\": {\"model\": \"m\"}, \"Agents\": {\"PaymentRole\": {\"llm\": {\"temperature\": 0.1}},"
            + " \"ResearchRole\": {\"knowledge\": {\"research-faq\": {\"enabled\": false}}}}}");
    AgentConfiguration.validate(sections, KNOWN);
    // Model m comes from the top-level LLM section and temperature 0.1 from the PaymentRole entry,
    // so resolve merges both levels.
    LLMOverrides resolved = AgentConfiguration.parse(sections).resolve(PaymentRole.class, KNOWN).llm();
    assertEquals("m", resolved.model().orElseThrow());
    assertEquals(0.1, resolved.temperature().getAsDouble());
  }

  @Test
  void eachFaultOfTheAgentsSectionHasItsMessage() {
    assertEquals("Agent configuration type is not registered", failure("{\"Agents\": {\"Nobody\": {}}}"));
    // A setting such as model placed directly under the agent, outside llm, is refused.
    assertTrue(failure("{\"Agents\": {\"PaymentRole\": {\"model\": \"m\"}}}").contains("gives the LLM setting 'model' flat"));
    assertEquals("knowledgeSources moved to the class's knowledge declaration",
        failure("{\"Agents\": {\"PaymentRole\": {\"knowledgeSources\": []}}}"));
    assertTrue(failure("{\"Agents\": {\"ResearchRole\": {\"knowledge\": {\"nope\": {}}}}}")
        .startsWith("agent configuration Agents.ResearchRole knowledge names 'nope'"));
    // A role entry may hold only an llm object, so a bare model under roles.Helper is refused.
    assertTrue(failure("{\"Agents\": {\"ResearchRole\": {\"roles\": {\"Helper\": {\"model\": \"m\"}}}}}")
        .contains("roles.Helper must be an object holding only llm"));
    // Range checks name the full path of the faulty entry; 5 is above the upper bound of 2.
    assertEquals("Agents.ResearchRole roles.Helper llm: temperature must be between 0 and 2",
        failure("{\"Agents\": {\"ResearchRole\": {\"roles\": {\"Helper\": {\"llm\": {\"temperature\": 5}}}}}}"));
  }

  @Test
  void classConfigAndRunFileLevelsOverlayInOrder() throws Exception {
    SCOPBridge bridge = SCOPBridge.getInstance();
    // With no owner, only the class config file applies.
    LLMConfiguration fromClass = bridge.resolveLLMSpec(new Configured(null), null, null).orElseThrow();
    assertEquals(List.of("OPENAI", "config-model", 0.3f),
        List.of(fromClass.getProvider(), fromClass.getModel(), fromClass.getTemperature()));

    runFile("{\"Studio\": {\"llm\": {\"model\": \"agent-model\"}}}");
    // With Studio as owner, the run file's agent-level model replaces config-model.
    assertEquals("agent-model", bridge.resolveLLMSpec(new Configured(null), new Studio(), null).orElseThrow().getModel());
    runFile("{\"Studio\": {\"llm\": {\"model\": \"agent-model\"}, \"roles\": {\"Configured\": {\"llm\": {\"model\": \"role-model\"}}}}}");
    LLMConfiguration fromRole = bridge.resolveLLMSpec(new Configured(null), new Studio(), null).orElseThrow();
    // For model, the role entry wins over the agent entry, while temperature 0.3 still comes from
    // the class config.
    assertEquals(List.of("role-model", 0.3f), List.of(fromRole.getModel(), fromRole.getTemperature()));

    runFile("{\"Studio\": {\"llm\": {\"temperature\": 7}}}");
    // The run-file value 7 is out of range and fails with a message naming run.json and the agent.
    assertEquals("run.json Agents.Studio llm: temperature must be between 0 and 2", assertThrows(
        LLMConfigurationException.class, () -> bridge.resolveLLMSpec(new Configured(null), new Studio(), null)).getMessage());
  }

  @Test
  void rolesNamedByTheRunFileMustBePlayedAndResetRereadsIt() throws Exception {
    SCOPBridge bridge = SCOPBridge.getInstance();
    runFile("{\"Studio\": {\"roles\": {\"Configured\": {\"llm\": {\"model\": \"r\"}}}}}");
    // The empty map means no knowledge sources were loaded; the role named in the run file is one
    // that Studio plays.
    assertEquals(Map.of(), bridge.requireReady(new Configured(new Studio()), null));
    runFile("{\"Studio\": {\"roles\": {\"Ghost\": {\"llm\": {\"model\": \"r\"}}}}}");
    // Ghost is not among Studio's roles, yet the earlier result still holds because the file is
    // not read again.
    assertEquals(Map.of(), bridge.requireReady(new Configured(new Studio()), null), "the binding is kept until reset");
    // After the reset the run file is read anew, and the unplayed role Ghost is reported.
    ConfigReset.resetAll();
    IllegalStateException unplayed = assertThrows(IllegalStateException.class,
        () -> bridge.requireReady(new Configured(new Studio()), null));
    assertTrue(unplayed.getMessage().startsWith("run.json Agents.Studio roles.Ghost names no role"), unplayed.getMessage());
  }
}
