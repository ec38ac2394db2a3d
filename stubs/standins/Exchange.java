/*
 * Stand-in support: one HTTP request as the stand-in servers in this folder saw it, and the
 * plumbing to answer it. Part of the stand-ins, never of the library.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/// A request the stand-in received: method, path with query, headers (lower-case names) and body.
public record Exchange(String method, String uri, Map<String, String> headers, String body) {

  /// A reply: status and JSON body.
  public record Reply(int status, String json) {}

  public String header(String name) {
    return headers.get(name.toLowerCase());
  }

  /// Starts a server on 127.0.0.1 at the port (0 for any free one) that records every request
  /// in `seen` and answers it with `handler`.
  static HttpServer serve(int port, List<Exchange> seen, Function<Exchange, Reply> handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", http -> {
      Map<String, String> headers = new TreeMap<>();
      http.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.getFirst()));
      Exchange exchange = new Exchange(http.getRequestMethod(), http.getRequestURI().toString(),
          headers, new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      seen.add(exchange);
      Reply reply;
      try {
        reply = handler.apply(exchange);
      } catch (RuntimeException malformed) {
        reply = new Reply(400, "{\"error\":{\"message\":\"" + malformed.getClass().getSimpleName() + "\"}}");
      }
      answer(http, reply);
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange http, Reply reply) throws IOException {
    byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
    http.getResponseHeaders().set("Content-Type", "application/json");
    http.sendResponseHeaders(reply.status(), bytes.length);
    try (OutputStream out = http.getResponseBody()) {
      out.write(bytes);
    }
  }

  static List<Exchange> log() {
    return new CopyOnWriteArrayList<>();
  }
}
