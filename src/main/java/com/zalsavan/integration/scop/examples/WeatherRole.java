/*
 * Declares a weather role made only of annotations. Each method's @WebService entry states the
 * endpoint, HTTP method, parameter placement, bearer token source and timeout for one outbound
 * call, plus retries and headers where given. Unlike the other example roles, the class does not
 * extend Role and has no getIdentity method. Every body returns null, so the declared spec is the
 * only description of the call. The two GET lookups read their token from OPENWEATHER_API_KEY, and
 * the alert subscription reads it from ALERTS_API_TOKEN.
 */
package com.zalsavan.integration.scop.examples;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Header;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.WebService;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;

/**
 * A role spec whose actions describe external HTTP APIs via
 * {@link WebService @WebService}. Demonstrates:
 *
 * <ul>
 *   <li>{@link ParamType#QUERY QUERY} GET requests.</li>
 *   <li>{@link ParamType#BODY BODY} POST requests with the declared
 *       {@code contentType} and {@code accept} values.</li>
 *   <li>{@link AuthType AuthType.BEARER} authentication with the token
 *       taken from the environment variable named in
 *       {@code authTokenEnv}.</li>
 *   <li>Timeout, retry, and custom-header configuration.</li>
 * </ul>
 *
 * <p>This class is intentionally data-only — the methods have no Java
 * bodies; the {@code WEB_SERVICE} action specs carry the call
 * description.
 *
 * @see com.zalsavan.annotations.WebService
 */
@RoleSpec(name = "WeatherAgent",
        description = "Reports real-time weather for a given city",
        category = "Weather API Client")
public class WeatherRole {

    /**
     * Get the current weather for a named city. Uses query-string
     * parameters against a Bearer-authenticated endpoint, with a 5 second
     * timeout and two retries 500 ms apart.
     */
    @ActionSpec(type = ActionType.WEB_SERVICE,
            description = "Current weather conditions for a city, by name.",
            webService = @WebService(
                    endpoint = "https://api.openweathermap.org/data/2.5/weather",
                    method = HttpMethod.GET,
                    paramType = ParamType.QUERY,
                    auth = AuthType.BEARER,
                    authTokenEnv = "OPENWEATHER_API_KEY",
                    timeout = 5_000,
                    retryCount = 2,
                    retryBackoffMs = 500))
    public String getCurrentWeather(String q, String units) {
        // Returns null on every call, so code that invokes the method directly gets no weather
        // data; only the annotation describes the request.
        return null;  // the @WebService spec describes the call
    }

    /**
     * Demonstrate a path placeholder ({@code {cityId}}) in the endpoint
     * and a longer timeout.
     */
    @ActionSpec(type = ActionType.WEB_SERVICE,
            description = "N-day forecast for a city, addressed by its OpenWeatherMap city id.",
            webService = @WebService(
                    endpoint = "https://api.openweathermap.org/data/2.5/forecast/{cityId}",
                    method = HttpMethod.GET,
                    paramType = ParamType.QUERY,
                    auth = AuthType.BEARER,
                    authTokenEnv = "OPENWEATHER_API_KEY",
                    timeout = 7_500))
    public String getForecastByCityId(String cityId, int cnt) {
        // The cityId parameter shares its name with the {cityId} placeholder in the endpoint path.
        // This spec sets a 7_500 timeout and no retryCount or retryBackoffMs, so those take
        // whatever defaults @WebService declares.
        return null;
    }

    /**
     * Demonstrate custom headers and explicit content type and accept
     * values on a POST with a body.
     */
    @ActionSpec(type = ActionType.WEB_SERVICE,
            description = "Subscribe a user to weather-threshold alerts.",
            webService = @WebService(
                    endpoint = "https://api.example.com/alerts/subscribe",
                    method = HttpMethod.POST,
                    paramType = ParamType.BODY,
                    contentType = "application/json",
                    accept = "application/json",
                    auth = AuthType.BEARER,
                    authTokenEnv = "ALERTS_API_TOKEN",
                    headers = {
                            @Header(key = "X-Source", value = "zalsavan-weather-agent"),
                            @Header(key = "Accept-Language", value = "en-US")
                    },
                    timeout = 10_000))
    public String subscribeToAlerts(String city, int thresholdC) {
        // Unlike the two lookups, this call uses BODY placement with JSON content and accept
        // types, a separate token variable, two fixed headers and the longest timeout, 10_000.
        return null;
    }
}
