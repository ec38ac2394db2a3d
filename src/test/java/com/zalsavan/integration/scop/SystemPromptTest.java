/*
 * Checks the Markdown-like system prompt that SCOPBridge builds from role annotations: the role
 * heading and description, a single Communication Style section, and action lines with signature,
 * description and execution kind. It also checks the state block between the DYNAMIC_STATE markers
 * and the actions-only restriction. The local roles and the example roles are built fresh in each
 * test, while the bridge is the shared singleton; lookups by action name are also covered.
 */
package com.zalsavan.integration.scop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Communication;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.enums.ActionType;
import com.zalsavan.integration.scop.examples.PaymentRole;
import com.zalsavan.integration.scop.examples.ResearchRole;
import com.zalsavan.integration.scop.examples.UserInputRole;
import com.zalsavan.integration.scop.examples.WeatherRole;

import org.junit.jupiter.api.Test;

class SystemPromptTest {

  private final SCOPBridge bridge = SCOPBridge.getInstance();

  /**
   * The count field's template tally is expected to render as a full sentence with its description
   * in parentheses. The last field, which has no template, renders as bold name, backticked value,
   * description and its invariants as constraints.
   */
  @RoleSpec(description = "Counts things")
  public static class Counter {
    @State(template = "tally", description = "items seen")
    int count = 3;

    @State(description = "last item", invariants = {"not blank"})
    String last = "apple";

    @ActionSpec(type = ActionType.LLM, description = "Counts the items in a text.",
        mustAlways = {"count every item"}, mustNever = {"guess"}, examples = {"count(text: \"a b\") -> 2"})
    public int count(String text) {
      // Splitting on single spaces gives "a b" two items, matching the example string declared
      // above.
      return text.split(" ").length;
    }
  }

  @RoleSpec(description = "Speaks German")
  @Communication(languages = {"de"})
  public static class GermanSpeaker {
  }

  @Test
  void classLevelCommunicationStandsInsteadOfTheDefaultOne() {
    String prompt = bridge.buildSystemPromptFromAnnotations(new GermanSpeaker());
    // An equal first and last index means the heading appears once. Both would be -1 if it were
    // absent, which the next assertion rules out.
    assertEquals(prompt.indexOf("## Communication Style"), prompt.lastIndexOf("## Communication Style"), prompt);
    assertTrue(prompt.contains("respond in **DE** only"), prompt);
    assertFalse(prompt.contains("**EN**"), prompt);
    // Counter has no @Communication, so it is expected to fall back to EN.
    assertTrue(bridge.buildSystemPromptFromAnnotations(new Counter()).contains("respond in **EN** only"));
  }

  @Test
  void examplePromptListsEveryActionWithItsParametersAndType() {
    String prompt = bridge.buildSystemPromptFromAnnotations(new WeatherRole());
    assertTrue(prompt.startsWith("# Role: WeatherRole\n\n## Description\nReports real-time weather for a given city"));
    // Expected action layout: "- name(param: Type, ...): Return", then the description indented
    // two spaces, then the execution kind in brackets.
    assertTrue(prompt.contains("- getForecastByCityId(cityId: String, cnt: int): String\n"
        + "  N-day forecast for a city, addressed by its OpenWeatherMap city id.\n"
        + "  [Web Service: https://api.openweathermap.org/data/2.5/forecast/{cityId}]"), prompt);
    assertTrue(prompt.contains("- subscribeToAlerts(city: String, thresholdC: int): String"));
    // WeatherRole's prompt is expected to omit the restriction line that Counter's prompt
    // includes.
    assertFalse(prompt.contains("ONLY these actions"));
    for (Object role : new Object[] {new PaymentRole(), new ResearchRole(), new UserInputRole()}) {
      String other = bridge.buildSystemPromptFromAnnotations(role);
      assertTrue(other.startsWith("# Role: " + role.getClass().getSimpleName() + "\n"));
      assertTrue(other.contains("[Direct code execution]"));
    }
    assertTrue(bridge.buildSystemPromptFromAnnotations(new PaymentRole())
        .contains("- charge(requestId: String, amount: int): String\n  Charge a customer's account."));
  }

  @Test
  void stateTemplateConstraintsExamplesAndTheLlmRestriction() {
    String prompt = bridge.buildSystemPromptFromAnnotations(new Counter());
    // The start marker is included and the end marker excluded. A missing marker makes indexOf
    // return -1, and substring then throws or cuts the wrong span.
    String state = prompt.substring(
        prompt.indexOf(SystemPromptBuilder.DYNAMIC_STATE_START), prompt.indexOf(SystemPromptBuilder.DYNAMIC_STATE_END));
    assertTrue(state.contains("## Current State"));
    assertTrue(state.contains("- The count stands at 3 (items seen).\n"), state);
    assertTrue(state.contains("- **last**: `apple` — last item [constraints: not blank]"), state);
    assertTrue(prompt.contains("IMPORTANT: You can ONLY perform the actions listed below."));
    // The order within an LLM action is fixed: kind tag, MUST ALWAYS, MUST NEVER, then Examples.
    assertTrue(prompt.contains("  [LLM-based action]\n  MUST ALWAYS: count every item\n  MUST NEVER: guess\n"
        + "  Examples:\n  - count(text: \"a b\") -> 2"), prompt);
  }

  @Test
  void actionsAreFoundByName() {
    assertTrue(bridge.hasZalsaVanActions(new PaymentRole()));
    assertFalse(bridge.hasZalsaVanActions(new Object()));
    assertEquals("charge", bridge.getActionSpec(new PaymentRole(), "charge").orElseThrow().getName());
    // An unknown action name gives an empty Optional rather than an exception.
    assertTrue(bridge.getActionSpec(new PaymentRole(), "nope").isEmpty());
  }
}
