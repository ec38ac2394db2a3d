/*
 * Checks that EnvLoader finds a name first as a system property, then in the
 * .zalsavan/keys.properties file under user.home, then in the process environment. user.home
 * points at a temporary directory so the key file written here is the one read. The second test
 * checks that ModelCapabilities knows the input window of a listed model and returns UNKNOWN for
 * any other name.
 */
package com.zalsavan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.ModelCapabilities;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvLoaderTest {

  @Test
  void systemPropertyWinsOverKeyFileWhichWinsOverEnvironment(@TempDir Path home) throws Exception {
    // The real home is kept so the finally block can put it back for later tests in the same JVM.
    String oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    try {
      Files.createDirectories(home.resolve(".zalsavan"));
      Files.writeString(home.resolve(".zalsavan/keys.properties"), "ZV_TEST_KEY=from-file\nPATH=from-file\n");
      // The process environment is read last: the key file hides PATH, but not an unset name.
      assertEquals("from-file", EnvLoader.get("PATH"));
      assertEquals(System.getenv("HOME"), EnvLoader.get("HOME"));
      assertEquals("from-file", EnvLoader.get("ZV_TEST_KEY"));
      // A system property of the same name now outranks the key file's value.
      System.setProperty("ZV_TEST_KEY", "from-property");
      assertEquals("from-property", EnvLoader.get("ZV_TEST_KEY"));
      assertNull(EnvLoader.get("ZV_TEST_NOWHERE"));
    } finally {
      System.clearProperty("ZV_TEST_KEY");
      System.setProperty("user.home", oldHome);
    }
  }

  @Test
  void knownModelIsEstimatedAndUnknownIsNot() {
    LLMCapabilities known = ModelCapabilities.forModel("gpt-4o-mini");
    assertEquals(128_000, known.getMaxInputTokens());
    assertEquals(true, known.knowsInputWindow());
    LLMCapabilities unknown = ModelCapabilities.forModel("my-own-model");
    // An unlisted model name gives the shared UNKNOWN value itself, and UNKNOWN reports no known
    // input window.
    assertEquals(ModelCapabilities.UNKNOWN, unknown);
    assertEquals(false, unknown.knowsInputWindow());
  }
}
