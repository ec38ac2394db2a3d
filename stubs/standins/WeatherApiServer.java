/*
 * Stand-in for the web APIs WeatherRole calls (a weather service and an alert service), which
 * this machine cannot reach. It listens on 127.0.0.1 only and is reached through the setting
 * ZALSAVAN_WEB_SERVICE_BASE_URL. It checks the bearer token of each API, answers the weather and
 * the forecast from the query (a city named "crash" gets a server error), and stores the alert
 * subscriptions it is sent.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/// A local weather and alert API.
public final class WeatherApiServer implements AutoCloseable {

  private static final Pattern FORECAST = Pattern.compile("/data/2\\.5/forecast/([^/]+)");

  private final String weatherToken;
  private final String alertsToken;
  private final List<Exchange> requests = Exchange.log();
  private final List<JSONObject> subscriptions = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final HttpServer server;

  /// Starts the server at the port (0 for any free one), accepting the two APIs' tokens.
  public WeatherApiServer(int port, String weatherToken, String alertsToken) throws IOException {
    this.weatherToken = weatherToken;
    this.alertsToken = alertsToken;
    this.server = Exchange.serve(port, requests, this::answer);
  }

  /// The base URL to give ZALSAVAN_WEB_SERVICE_BASE_URL.
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public List<Exchange> requests() {
    return requests;
  }

  public List<JSONObject> subscriptions() {
    return subscriptions;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private Exchange.Reply answer(Exchange exchange) {
    URI uri = URI.create(exchange.uri());
    Map<String, String> query = query(uri.getRawQuery());
    String path = uri.getPath();
    Matcher forecast = FORECAST.matcher(path);
    boolean alerts = path.equals("/alerts/subscribe");
    if (!("Bearer " + (alerts ? alertsToken : weatherToken)).equals(exchange.header("Authorization"))) {
      return new Exchange.Reply(401, "{\"message\":\"invalid token\"}");
    }
    if (path.equals("/data/2.5/weather") && exchange.method().equals("GET")) {
      String city = query.getOrDefault("q", "");
      if (city.equals("crash")) return new Exchange.Reply(500, "{\"message\":\"weather backend down\"}");
      return new Exchange.Reply(200, weather(city, query.getOrDefault("units", "standard"), 0).toString());
    }
    if (forecast.matches() && exchange.method().equals("GET")) {
      int days = Integer.parseInt(query.getOrDefault("cnt", "1"));
      JSONArray list = new JSONArray();
      for (int day = 0; day < days; day++) list.put(weather(forecast.group(1), "metric", day));
      return new Exchange.Reply(200, new JSONObject().put("cityId", forecast.group(1))
          .put("cnt", days).put("list", list).toString());
    }
    if (alerts && exchange.method().equals("POST")) {
      JSONObject subscription = new JSONObject(exchange.body()).put("id", subscriptions.size() + 1);
      subscriptions.add(subscription);
      return new Exchange.Reply(201, subscription.toString());
    }
    return new Exchange.Reply(404, "{\"message\":\"not found\"}");
  }

  /// A temperature derived from the place's name and the day, so the same query gets the same answer.
  private static JSONObject weather(String place, String units, int day) {
    double celsius = Math.floorMod(place.hashCode() + 7 * day, 35) - 5;
    double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
    return new JSONObject().put("name", place).put("units", units).put("day", day)
        .put("main", new JSONObject().put("temp", temp));
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }
}
