/*
 * Drives LLMDispatcher through BridgeLLMClient against a local LLMProviderServer, which checks
 * each format's auth header and then either echoes the last user message or returns a call to a
 * tool that the message names. start must run before any test, because it points every provider's
 * BASE_URL and API_KEY system properties at that server, and stop clears them again. The tests
 * cover client resolution from the Writer and Newsroom annotations, reply and usage parsing per
 * wire format, mapping of HTTP failures to LLMException error types, and settings layered from
 * annotations, a JSON folder and properties.
 */
package com.zalsavan.integration.scop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.exceptions.LLMCapabilityException;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.utils.HttpClientFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.LLMProviderServer;

class LLMDispatchTest {

  private static LLMProviderServer server;
  /**
   * Each name becomes the prefix of a _BASE_URL and an _API_KEY system property in start.
   */
  private static final List<String> PROVIDERS = List.of("OPENAI", "AZURE_OPENAI", "ANTHROPIC", "GEMINI", "OLLAMA");
  private static final LLMDispatcher DISPATCHER =
      new LLMDispatcher(HttpClientFactory.withReadTimeout(10, TimeUnit.SECONDS));
  /**
   * The server looks for the name get_weather in the user text and reads the city property from
   * it, so a message containing "city=Oslo" yields the argument Oslo.
   */
  private static final Map<String, Object> WEATHER_TOOL = Map.of("type", "function", "function", Map.of(
      "name", "get_weather", "description", "Weather of a city",
      "parameters", Map.of("type", "object", "properties", Map.of("city", Map.of("type", "string")))));

  @BeforeAll
  static void start() throws Exception {
    // Port 0 takes any free port, and baseUrl reports the one actually bound. The key must equal
    // the _API_KEY values set below, or the server answers 401.
    server = new LLMProviderServer(0, "llm-key");
    for (String provider : PROVIDERS) {
      System.setProperty(provider + "_BASE_URL", server.baseUrl());
      System.setProperty(provider + "_API_KEY", "llm-key");
    }
    // MISTRAL gets a base URL but no API_KEY property. failuresAreTyped expects its client to fail
    // with ErrorType UNKNOWN.
    System.setProperty("MISTRAL_BASE_URL", server.baseUrl());
  }

  @AfterAll
  static void stop() {
    // System properties are process-wide, so clearing them keeps this server's URL and key from
    // reaching later test classes in the same JVM.
    for (String provider : PROVIDERS) {
      System.clearProperty(provider + "_BASE_URL");
      System.clearProperty(provider + "_API_KEY");
    }
    System.clearProperty("MISTRAL_BASE_URL");
    server.close();
  }

  /**
   * failuresAreTyped passes a property name as apiKeyEnv to supply a wrong or an unset key. The
   * other callers pass null.
   */
  private static LLMClient client(String provider, String model, String apiKeyEnv) {
    return new BridgeLLMClient(new LLMConfiguration(provider, model, 0.2f, 0, null, apiKeyEnv), DISPATCHER);
  }

  /**
   * The system text "Be brief." adds two words to the input count the server reports.
   */
  private static ChatResponse ask(LLMClient client, String message, boolean withTool) {
    return client.chat(message, Optional.of("Be brief."), Optional.empty(),
        withTool ? Optional.of(List.of(WEATHER_TOOL)) : Optional.empty());
  }

  /**
   * Provider and model come from this RoleSpec, while the temperature comes from the owner's
   * AgentSpec. settingsResolveByTier asserts that combination: OPENAI, gpt-4o-mini and 0.2.
   */
  @RoleSpec(llm = @LLMSpec(provider = LLMSpec.Provider.OPENAI, model = "gpt-4o-mini"))
  public static class Writer {
    final Object owner;

    Writer(Object owner) {
      this.owner = owner;
    }

    public Object getOwner() {
      return owner;
    }
  }

  /**
   * Its simple class name keys the Newsroom.json file and the NEWSROOM part of the property read
   * in settingsResolveByTier.
   */
  @AgentSpec(llm = @LLMSpec(temperature = 0.2f))
  public static class Newsroom {}

  @Test
  void chatReachesEachWireFormat() {
    LLMClient resolved = SCOPBridge.getInstance().resolveLLMClient(new Writer(new Newsroom())).orElseThrow();
    ChatResponse openAI = ask(resolved, "What is 2+2?", false);
    assertEquals("Echo: What is 2+2?", openAI.content());
    // The server counts words. Input is 5: two words from "Be brief." plus three from "What is
    // 2+2?". Output is 4: "Echo:", "What", "is" and "2+2?".
    assertEquals(new ChatUsage(5, 4, null, null), openAI.usage());
    for (String provider : List.of("AZURE_OPENAI", "ANTHROPIC", "GEMINI", "OLLAMA")) {
      // Model m1 does not match http-<status>, so the server answers 200.
      ChatResponse answer = ask(client(provider, "m1", null), "What is 2+2?", false);
      assertEquals("Echo: What is 2+2?", answer.content(), provider);
      assertEquals(4, answer.usage().output(), provider);
    }
    // The server accepts an api-key header only on paths under /openai/, so this confirms that the
    // AZURE_OPENAI client sent its key that way.
    assertTrue(server.requests().stream().anyMatch(sent -> sent.uri().equals("/openai/v1/chat/completions")
        && "llm-key".equals(sent.header("api-key"))));
    // The server rejects unknown anthropic-version values with 400, so this pins down the version
    // header the ANTHROPIC request carried.
    assertEquals("2023-06-01", server.requests().stream().filter(sent -> sent.uri().equals("/v1/messages"))
        .findFirst().orElseThrow().header("anthropic-version"));
    assertTrue(resolved.getCapabilities().knowsInputWindow());
    assertThrows(LLMCapabilityException.class, () -> resolved.streamChat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
  }

  @Test
  void namedToolComesBackAsToolCallInEachFormat() {
    for (String provider : List.of("OPENAI", "ANTHROPIC", "GEMINI")) {
      // Each format carries the tool differently (a function object, input_schema,
      // functionDeclarations), and the server maps all three onto the same name and parameter
      // lookup.
      ChatResponse answer = ask(client(provider, "m1", null), "Call get_weather with city=Oslo", true);
      assertEquals(List.of(new ChatResponse.ToolCall("get_weather", Map.of("city", "Oslo"))), answer.toolCalls(), provider);
    }
  }

  @Test
  void failuresAreTyped() {
    // Map.of needs five distinct keys, so each error type is tested once, and iteration order does
    // not matter. Models http-429 and http-500 make the server answer with those statuses.
    // ZV_UNSET_KEY is never set.
    Map<LLMException.ErrorType, LLMClient> cases = Map.of(
        LLMException.ErrorType.UNKNOWN, client("MISTRAL", "m1", null),
        LLMException.ErrorType.AUTHENTICATION_FAILED, client("OPENAI", "m1", "ZV_WRONG_KEY"),
        LLMException.ErrorType.MODEL_OVERLOADED, client("OPENAI", "http-429", null),
        LLMException.ErrorType.SERVER_ERROR, client("ANTHROPIC", "http-500", null),
        LLMException.ErrorType.INVALID_REQUEST, client("OPENAI", "m1", "ZV_UNSET_KEY"));
    // This is set only after the clients are built, so the test expects the key property to be
    // read when a chat is sent.
    System.setProperty("ZV_WRONG_KEY", "not-the-key");
    try {
      cases.forEach((type, client) -> assertEquals(type,
          assertThrows(LLMException.class, () -> ask(client, "hi", false)).getErrorType()));
    } finally {
      System.clearProperty("ZV_WRONG_KEY");
    }
  }

  @Test
  void settingsResolveByTier(@TempDir Path folder) throws Exception {
    SCOPBridge bridge = SCOPBridge.getInstance();
    // Only the annotation tier applies here: no configuration source has been set yet in this
    // test.
    LLMConfiguration annotated = bridge.resolveLLMSpec(new Writer(null), new Newsroom(), null).orElseThrow();
    assertEquals(List.of("OPENAI", "gpt-4o-mini", 0.2f), List.of(annotated.getProvider(), annotated.getModel(), annotated.getTemperature()));

    // The file sets model and maxTokens but not temperature, which stays 0.2 from the annotation.
    // File values therefore override field by field.
    Files.writeString(folder.resolve("Newsroom.json"), "{\"model\": \"gpt-4.1\", \"maxTokens\": 64}");
    bridge.llmConfigurationSource(LLMConfigurationSource.folder(folder));
    LLMConfiguration fromFile = bridge.resolveLLMSpec(new Writer(null), new Newsroom(), null).orElseThrow();
    assertEquals(List.of("gpt-4.1", 64, 0.2f), List.of(fromFile.getModel(), fromFile.getMaxTokens(), fromFile.getTemperature()));

    // The name is formed from the upper-cased owner class name and the setting.
    System.setProperty("ZALSAVAN_LLM_NEWSROOM_MODEL", "claude-x");
    try {
      bridge.llmConfigurationSource(LLMConfigurationSource.environment());
      assertEquals("claude-x", bridge.resolveLLMSpec(new Writer(null), new Newsroom(), null).orElseThrow().getModel());
    } finally {
      System.clearProperty("ZALSAVAN_LLM_NEWSROOM_MODEL");
    }
    // A plain Object carries no RoleSpec, so nothing resolves, even with an annotated owner and a
    // configuration source set.
    assertTrue(bridge.resolveLLMSpec(new Object(), new Newsroom(), null).isEmpty());
  }
}
