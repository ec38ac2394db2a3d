/*
 * Starts the stand-in servers of this folder on 127.0.0.1 and prints the settings that point the
 * library at them. Part of the stand-ins, never of the library.
 */
package standins;

/// Runs the stand-in LLM provider and web API until the process is stopped.
public final class StandIns {

  private StandIns() {}

  /// Arguments: the LLM server's port and the web API's port (defaults 18080 and 18081). The keys
  /// they accept are read from OPENAI_API_KEY, OPENWEATHER_API_KEY and ALERTS_API_TOKEN.
  public static void main(String[] args) throws Exception {
    int llmPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
    int webPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
    LLMProviderServer llm = new LLMProviderServer(llmPort, require("OPENAI_API_KEY"));
    WeatherApiServer web = new WeatherApiServer(webPort, require("OPENWEATHER_API_KEY"), require("ALERTS_API_TOKEN"));
    System.out.println("Stand-ins running. Point the library at them with:");
    System.out.println("  export OPENAI_BASE_URL=" + llm.baseUrl());
    System.out.println("  export ZALSAVAN_WEB_SERVICE_BASE_URL=" + web.baseUrl());
    Thread.currentThread().join();
  }

  private static String require(String name) {
    String value = System.getenv(name);
    if (value == null || value.isBlank()) throw new IllegalStateException("Set " + name + " first");
    return value;
  }
}
