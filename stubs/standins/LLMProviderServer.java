/*
 * Stand-in for the hosted LLM providers (OpenAI-compatible chat completions, as also spoken by
 * Ollama, Groq, Azure OpenAI and the rest; Anthropic messages; Gemini generateContent). It listens
 * on 127.0.0.1 only and is reached through the *_BASE_URL settings. It checks each format's auth
 * header against the key it was started with and computes its answer from the request: a tool
 * call when a tool is offered whose name the last user message names, else an echo of that
 * message. Usage counts words. A model named http-<status> makes it answer with that status.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/// A local LLM provider server speaking the three wire formats the dispatcher sends.
public final class LLMProviderServer implements AutoCloseable {

  private static final Pattern STATUS_MODEL = Pattern.compile("http-(\\d{3})");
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
      if (exchange.header("anthropic-version") == null) {
        return error(400, "anthropic-version header missing");
      }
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

  private static JSONObject openAI(JSONObject request) {
    JSONArray messages = request.getJSONArray("messages");
    String user = "";
    int input = 0;
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.getJSONObject(index);
      input += words(message.optString("content"));
      if ("user".equals(message.optString("role"))) user = message.optString("content");
    }
    List<JSONObject> tools = new java.util.ArrayList<>();
    JSONArray offered = request.optJSONArray("tools");
    for (int index = 0; offered != null && index < offered.length(); index++) {
      tools.add(offered.getJSONObject(index).getJSONObject("function"));
    }
    Call call = call(user, tools);
    JSONObject message = new JSONObject().put("role", "assistant");
    String text = call == null ? reply(user) : "";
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
        .put("usage", new JSONObject().put("prompt_tokens", input).put("completion_tokens", words(text)));
  }

  private static JSONObject anthropic(JSONObject request) {
    JSONArray messages = request.getJSONArray("messages");
    String user = "";
    int input = words(request.optString("system"));
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.getJSONObject(index);
      input += words(message.optString("content"));
      if ("user".equals(message.optString("role"))) user = message.optString("content");
    }
    List<JSONObject> tools = new java.util.ArrayList<>();
    JSONArray offered = request.optJSONArray("tools");
    for (int index = 0; offered != null && index < offered.length(); index++) {
      JSONObject tool = offered.getJSONObject(index);
      tools.add(new JSONObject().put("name", tool.optString("name"))
          .put("parameters", tool.optJSONObject("input_schema")));
    }
    Call call = call(user, tools);
    String text = call == null ? reply(user) : "";
    JSONObject block = call == null
        ? new JSONObject().put("type", "text").put("text", text)
        : new JSONObject().put("type", "tool_use").put("id", "toolu_1").put("name", call.name())
            .put("input", call.args());
    return new JSONObject().put("role", "assistant").put("content", new JSONArray().put(block))
        .put("usage", new JSONObject().put("input_tokens", input).put("output_tokens", words(text)));
  }

  private static JSONObject gemini(JSONObject request) {
    JSONArray contents = request.getJSONArray("contents");
    String user = "";
    JSONObject system = request.optJSONObject("systemInstruction");
    int input = system == null ? 0 : words(system.getJSONArray("parts").getJSONObject(0).optString("text"));
    for (int index = 0; index < contents.length(); index++) {
      JSONObject content = contents.getJSONObject(index);
      String text = content.getJSONArray("parts").getJSONObject(0).optString("text");
      input += words(text);
      if ("user".equals(content.optString("role"))) user = text;
    }
    List<JSONObject> tools = new java.util.ArrayList<>();
    JSONArray offered = request.optJSONArray("tools");
    for (int index = 0; offered != null && index < offered.length(); index++) {
      JSONArray declarations = offered.getJSONObject(index).getJSONArray("functionDeclarations");
      for (int at = 0; at < declarations.length(); at++) tools.add(declarations.getJSONObject(at));
    }
    Call call = call(user, tools);
    String text = call == null ? reply(user) : "";
    JSONObject part = call == null ? new JSONObject().put("text", text)
        : new JSONObject().put("functionCall", new JSONObject().put("name", call.name()).put("args", call.args()));
    return new JSONObject()
        .put("candidates", new JSONArray().put(new JSONObject().put("content", new JSONObject()
            .put("role", "model").put("parts", new JSONArray().put(part)))))
        .put("usageMetadata", new JSONObject().put("promptTokenCount", input)
            .put("candidatesTokenCount", words(text)).put("totalTokenCount", input + words(text)));
  }
}
