/*
 * Tests AgentActivity, a bounded log of sent, received, acted and noted entries, together with its
 * rendering by ActivityBlock. The first test shows four things: paths are redacted, line breaks
 * become spaces, over-long text is cut with a marker, and peer names go through the render's
 * mapping function. The second test shows the oldest entries being evicted, once by entry count
 * and once by total characters.
 */
package com.zalsavan.integration.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentActivityTest {

  @Test
  void recordsRedactsAndRendersOldestFirst(@TempDir Path work) {
    AgentActivity<String> activity = new AgentActivity<>(10, 1000, 40,
        new PathRedactor(Map.of(work, "<work>")));
    activity.sent(1, List.of("bob"), "offer", "See " + work.resolve("a.txt"), false);
    activity.received(2.5, "bob", null, "ok", false);
    activity.acted(3, "charge", true, "card declined\nretry later");
    // With the 40-character cap given above, the 60 x's keep 40 and gain " [cut]".
    activity.noted(4, "x".repeat(60));
    String block = ActivityBlock.render(activity.read(), String::toUpperCase);
    assertEquals(ActivityBlock.HEADING + "\n" + ActivityBlock.PREAMBLE + "\n"
        + "- [tick 1] You sent offer to BOB: See <work>/a.txt\n"
        + "- [tick 2.5] BOB sent you a message: ok\n"
        + "- [tick 3] Your action charge failed: card declined retry later\n"
        + "- [tick 4] You noted: " + "x".repeat(40) + " [cut]\n", block);
    assertFalse(block.contains(work.toString()));
  }

  @Test
  void oldestEntriesAreEvictedPastEitherCap() {
    AgentActivity<String> byCount = new AgentActivity<>(2, 1000, 100, text -> text);
    byCount.noted(1, "a");
    byCount.noted(2, "b");
    byCount.noted(3, "c");
    assertEquals(List.of("b", "c"), byCount.read().stream().map(AgentActivity.Entry::text).toList());
    AgentActivity<String> byChars = new AgentActivity<>(10, 10, 10, text -> text);
    byChars.noted(1, "12345");
    // Under the 10-character total, 5 + 6 = 11 is too much, so "12345" is evicted. Then 6 + 4 = 10
    // still fits, so both later entries stay.
    byChars.noted(2, "123456");
    byChars.noted(3, "1234");
    assertEquals(List.of("123456", "1234"), byChars.read().stream().map(AgentActivity.Entry::text).toList());
  }
}
