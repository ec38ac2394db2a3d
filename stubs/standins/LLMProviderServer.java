/*
 * Stand-in for the hosted LLM providers (OpenAI-compatible chat completions, as also spoken by
 * Ollama, Groq, Azure OpenAI and the rest; Anthropic messages; Gemini generateContent). It listens
 * on 127.0.0.1 only and is reached through the *_BASE_URL settings. It checks each format's auth
 * header against the key it was started with and computes its answer from the request: a tool
 * call when a tool is offered whose name the last user message names, else an echo of that
 * message. Usage counts words. A model named http-<status> makes it answer with that status. An
 * Anthropic request must name one of the provider's API versions in its anthropic-version header.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/// A local LLM provider server speaking the three wire formats the dispatcher sends.
public final class LLMProviderServer implements AutoCloseable {

  private static final Pattern STATUS_MODEL = Pattern.compile("http-(\\d{3})");
  private static final Set<String> ANTHROPIC_VERSIONS = Set.of("2023-01-01", "2023-06-01", "2026-10-21");
  private static final Pattern GEMINI_PATH = Pattern.compile("/v1beta/models/([^/:]+):generateContent");

  private final String apiKey;
  private final List<Exchange> requests = Exchange.log();
  private final HttpServer server;

  /// Starts the server at the port (0 for any free one), accepting only the given key.
  public LLMProviderServer(int port, String apiKey) throws IOException {
    this.apiKey = apiKey;
    this.server = Exchange.serve(port, requests, this::answer);
  }

  /// The base URL to give the *_BASE_URL settings.
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /// Every request received, oldest first.
  public List<Exchange> requests() {
    return requests;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private Exchange.Reply answer(Exchange exchange) {
    String path = exchange.uri();
    JSONObject request = new JSONObject(exchange.body());
    Matcher gemini = GEMINI_PATH.matcher(path);
    if (path.endsWith("/chat/completions")) {
      String key = path.startsWith("/openai/") && exchange.header("api-key") != null
          ? exchange.header("api-key") : bearer(exchange.header("Authorization"));
      return checked(key, request.optString("model"), () -> openAI(request));
    }
    if (path.equals("/v1/messages")) {
      String version = exchange.header("anthropic-version");
      if (version == null) return error(400, "anthropic-version header missing");
      if (!ANTHROPIC_VERSIONS.contains(version)) return error(400, "anthropic-version " + version + " is not a known version");
      return checked(exchange.header("x-api-key"), request.optString("model"), () -> anthropic(request));
    }
    if (gemini.matches()) {
      return checked(exchange.header("x-goog-api-key"), gemini.group(1), () -> gemini(request));
    }
    return error(404, "no such endpoint " + path);
  }

  private Exchange.Reply checked(String key, String model, java.util.function.Supplier<JSONObject> reply) {
    if (key == null || !key.equals(apiKey)) return error(401, "invalid API key");
    Matcher status = STATUS_MODEL.matcher(model);
    if (status.matches()) return error(Integer.parseInt(status.group(1)), "model " + model + " failed");
    return new Exchange.Reply(200, reply.get().toString());
  }

  private static Exchange.Reply error(int status, String message) {
    return new Exchange.Reply(status, new JSONObject()
        .put("error", new JSONObject().put("message", message)).toString());
  }

  private static String bearer(String header) {
    return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
  }

  /// The tool the user text names, among {name, parameters} declarations, with its arguments.
  private record Call(String name, JSONObject args) {}

  private static Call call(String userText, List<JSONObject> declarations) {
    for (JSONObject tool : declarations) {
      String name = tool.optString("name");
      if (name.isEmpty() || !userText.contains(name)) continue;
      JSONObject args = new JSONObject();
      JSONObject schema = tool.optJSONObject("parameters");
      JSONObject properties = schema == null ? null : schema.optJSONObject("properties");
      for (String property : properties == null ? java.util.Set.<String>of() : properties.keySet()) {
        Matcher value = Pattern.compile(Pattern.quote(property) + "\\s*[=:]\\s*([^\\s,;]+)").matcher(userText);
        if (value.find()) args.put(property, value.group(1));
      }
      return new Call(name, args);
    }
    return null;
  }

  private static String reply(String userText) {
    return "Echo: " + userText;
  }

  static int words(String text) {
    String stripped = text.strip();
    return stripped.isEmpty() ? 0 : stripped.split("\\s+").length;
  }

  /// What a request asks: its last user text, its input word count and the tools it offers as
  /// {name, parameters} declarations.
  private record Prompt(String user, int input, List<JSONObject> tools) {

    /// Reads the messages (role and text of each) and the tool declarations of one request.
    static Prompt of(List<String[]> messages, List<JSONObject> tools) {
      String user = "";
      int input = 0;
      for (String[] message : messages) {
        input += words(message[1]);
        if ("user".equals(message[0])) user = message[1];
      }
      return new Prompt(user, input, tools);
    }

    Call call() {
      return LLMProviderServer.call(user, tools);
    }
  }

  private static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> objects = new ArrayList<>();
    for (int index = 0; array != null && index < array.length(); index++) objects.add(array.getJSONObject(index));
    return objects;
  }

  private static JSONObject openAI(JSONObject request) {
    List<String[]> messages = objects(request.getJSONArray("messages")).stream()
        .map(message -> new String[] {message.optString("role"), message.optString("content")}).toList();
    Prompt prompt = Prompt.of(messages, objects(request.optJSONArray("tools")).stream()
        .map(tool -> tool.getJSONObject("function")).toList());
    Call call = prompt.call();
    String text = call == null ? reply(prompt.user()) : "";
    JSONObject message = new JSONObject().put("role", "assistant");
    if (call == null) {
      message.put("content", text);
    } else {
      message.put("content", JSONObject.NULL).put("tool_calls", new JSONArray().put(new JSONObject()
          .put("id", "call_1").put("type", "function").put("function", new JSONObject()
              .put("name", call.name()).put("arguments", call.args().toString()))));
    }
    return new JSONObject()
        .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
            .put("finish_reason", call == null ? "stop" : "tool_calls")))
        .put("usage", new JSONObject().put("prompt_tokens", prompt.input()).put("completion_tokens", words(text)));
  }

  private static JSONObject anthropic(JSONObject request) {
    List<String[]> messages = new ArrayList<>();
    messages.add(new String[] {"system", request.optString("system")});
    objects(request.getJSONArray("messages"))
        .forEach(message -> messages.add(new String[] {message.optString("role"), message.optString("content")}));
    Prompt prompt = Prompt.of(messages, objects(request.optJSONArray("tools")).stream()
        .map(tool -> new JSONObject().put("name", tool.optString("name"))
            .put("parameters", tool.optJSONObject("input_schema"))).toList());
    Call call = prompt.call();
    String text = call == null ? reply(prompt.user()) : "";
    JSONObject block = call == null
        ? new JSONObject().put("type", "text").put("text", text)
        : new JSONObject().put("type", "tool_use").put("id", "toolu_1").put("name", call.name())
            .put("input", call.args());
    return new JSONObject().put("role", "assistant").put("content", new JSONArray().put(block))
        .put("usage", new JSONObject().put("input_tokens", prompt.input()).put("output_tokens", words(text)));
  }

  private static JSONObject gemini(JSONObject request) {
    List<String[]> messages = new ArrayList<>();
    JSONObject system = request.optJSONObject("systemInstruction");
    if (system != null) messages.add(new String[] {"system", text(system)});
    objects(request.getJSONArray("contents"))
        .forEach(content -> messages.add(new String[] {content.optString("role"), text(content)}));
    List<JSONObject> tools = new ArrayList<>();
    objects(request.optJSONArray("tools"))
        .forEach(tool -> tools.addAll(objects(tool.getJSONArray("functionDeclarations"))));
    Prompt prompt = Prompt.of(messages, tools);
    Call call = prompt.call();
    String text = call == null ? reply(prompt.user()) : "";
    JSONObject part = call == null ? new JSONObject().put("text", text)
        : new JSONObject().put("functionCall", new JSONObject().put("name", call.name()).put("args", call.args()));
    return new JSONObject()
        .put("candidates", new JSONArray().put(new JSONObject().put("content", new JSONObject()
            .put("role", "model").put("parts", new JSONArray().put(part)))))
        .put("usageMetadata", new JSONObject().put("promptTokenCount", prompt.input())
            .put("candidatesTokenCount", words(text)).put("totalTokenCount", prompt.input() + words(text)));
  }

  private static String text(JSONObject content) {
    return content.getJSONArray("parts").getJSONObject(0).optString("text");
  }
}
