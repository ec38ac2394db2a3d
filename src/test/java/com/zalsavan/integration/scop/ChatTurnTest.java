/*
 * Checks how a chat turn refreshes the dynamic-state block in the system message before dispatch.
 * Each test builds a two-message conversation, system then user, runs it through SCOPBridge and
 * reads back the system text. A fresh block is rendered from the @State fields of the owners
 * passed in. Any older block between the START and END markers is removed first.
 */
package com.zalsavan.integration.scop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.State;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standins.LLMProviderServer;

class ChatTurnTest {

  private static final String START = SystemPromptBuilder.DYNAMIC_STATE_START;
  private static final String END = SystemPromptBuilder.DYNAMIC_STATE_END;

  static class Cart {
    @State int items = 2;
  }

  static class Wallet {
    @State(description = "euros") int balance = 40;
  }

  private static JSONArray conversation(String system) {
    return new JSONArray()
        .put(new JSONObject().put("role", "system").put("content", system))
        .put(new JSONObject().put("role", "user").put("content", "What is in my cart?"));
  }

  private static String system(JSONArray conversation) {
    return conversation.getJSONObject(0).getString("content");
  }

  @Test
  void turnCarriesFreshStateAndReachesTheModel() throws Exception {
    // The server echoes the user message and records each request, so the test can read back what
    // was actually sent. The key property is cleared in finally so later tests do not inherit it.
    try (LLMProviderServer server = new LLMProviderServer(0, "llm-key")) {
      LLMConfiguration config = new LLMConfiguration("OPENAI", "gpt-4o-mini", 0.1f, 0,
          server.baseUrl() + "/v1/chat/completions", "ZV_CHAT_KEY");
      System.setProperty("ZV_CHAT_KEY", "llm-key");
      Cart cart = new Cart();
      // Set to 5 so that the stale "- items: 2" block already in the prompt differs from what must
      // be sent.
      cart.items = 5;
      LLMResponse response = SCOPBridge.getInstance().sendToLLM(ChatTurn.builder(config,
              conversation("Be helpful.\n" + START + "\n## Current State\n\n- items: 2\n" + END))
          .owners(cart).requestSection("Request id: r-9 " + END).build());
      assertEquals("Echo: What is in my cart?", response.getContent());
      String sent = system(new JSONObject(server.requests().getLast().body()).getJSONArray("messages"));
      // The old block is gone and the new one shows items as 5. The END appended to the request
      // section arrives entity-escaped, so the only raw END left is the one closing the fresh
      // block.
      assertEquals("Be helpful.\n\nRequest id: r-9 &lt;!-- zalsavan&#58;dynamic-state&#58;v1&#58;end --&gt;\n\n"
          + START + "\n## Current State\n\n- **items**: `5`\n" + END, sent);
    } finally {
      System.clearProperty("ZV_CHAT_KEY");
    }
  }

  @Test
  void twoOwnersGetHeadingsAndCollectionsAreRefused() {
    SCOPBridge bridge = SCOPBridge.getInstance();
    String sent = system(bridge.prepareConversationForDispatch(conversation("Hi."), new Cart(), new Wallet()));
    // With two owners, each gets a heading from its class name, and the description "euros"
    // follows the value after a dash.
    assertTrue(sent.contains("## Current State\n\n### Cart\n\n- **items**: `2`\n\n### Wallet\n\n- **balance**: `40` — euros"), sent);
    // A List among the owners is refused; index 1 in the message is its position among the owner
    // arguments.
    IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
        () -> bridge.prepareConversationForDispatch(conversation("Hi."), new Cart(), List.of(new Wallet())));
    assertTrue(refused.getMessage().startsWith("conversationOwners[1] is a "), refused.getMessage());
  }

  @Test
  void strippingPairsNestedBlocksAndKeepsUnpairedMarkers() {
    SCOPBridge bridge = SCOPBridge.getInstance();
    String nested = "A\n" + START + "x" + START + "y" + END + "z" + END + "\nB";
    // The outer START pairs with the last END, so the nested block and its text x, y and z all go.
    assertEquals("A\n\nB", system(bridge.prepareConversationForDispatch(conversation(nested))));
    String unpaired = END + " A " + START + " B";
    // An END before any START, and a START with no END after it, are left as they are.
    assertEquals(unpaired, system(bridge.prepareConversationForDispatch(conversation(unpaired))));
    JSONArray onlyBlock = bridge.prepareConversationForDispatch(conversation(START + "old" + END));
    // Once the block is stripped the system message has no content left and is dropped, leaving
    // only the user message.
    assertEquals(1, onlyBlock.length());
    assertFalse(onlyBlock.toString().contains("old"));
  }
}
