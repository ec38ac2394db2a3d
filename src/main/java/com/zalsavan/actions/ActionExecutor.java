/*
 * Every execute call runs the action inside a try/finally, so the trace and metric log lines and
 * the audit record are produced whether the action returns or throws. The run step turns the input
 * map into an argument array and rewrites string arguments through the input guardrails. It then
 * sends the action to an HTTP call, a model chat or a reflective invoke, and passes the result
 * through the output guardrail. The sink, scope and subject sit in volatile fields that setters
 * may replace at any time, and each use reads one into a local first. authorizeAction is a
 * separate check that execute does not call.
 */
package com.zalsavan.actions;

import com.zalsavan.accountability.AuditRecord;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Fallback;
import com.zalsavan.annotations.Header;
import com.zalsavan.annotations.InputGuardrail;
import com.zalsavan.annotations.Metered;
import com.zalsavan.annotations.OutputGuardrail;
import com.zalsavan.annotations.Traced;
import com.zalsavan.annotations.WebService;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.security.AccessGate;
import com.zalsavan.security.AccessRequest;
import com.zalsavan.security.AccessSubject;
import com.zalsavan.security.InvocationContext;
import com.zalsavan.security.SecurityException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Authorizes and runs actions, and writes an audit record for each run.
///
/// A run binds the input to the method's parameters by name, applies the input guardrails of the
/// class and the method, hands an action with `@Knowledge` to the retrieval runtime, runs the
/// action by its type (code, model or HTTP call) with its fallback and retries, and applies the
/// output guardrail to its result.
public final class ActionExecutor {

  private static final Logger logger = LoggerFactory.getLogger(ActionExecutor.class);

  /// Points every `@WebService` endpoint at another scheme, host and port.
  static final String WEB_SERVICE_BASE_URL = "ZALSAVAN_WEB_SERVICE_BASE_URL";
  /**
   * Matches the scheme, "://" and everything up to the first slash, so replacing it swaps the
   * scheme, host and port while the path and query stay.
   */
  private static final Pattern ORIGIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*");
  /**
   * Captures the name inside a brace pair, as in "{id}" giving id; empty braces or a slash inside
   * them do not match.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}/]+)}");

  /**
   * One client for the executor; send derives per-call clients from it with newBuilder, which
   * share its connection pool and dispatcher.
   */
  private final OkHttpClient httpClient = new OkHttpClient();
  /**
   * Null means no audit record is written at all.
   */
  private volatile LiabilitySink liabilitySink;
  private volatile AuthorityScope defaultScope;
  private volatile AccessSubject subject;
  /**
   * Used both for the system named in an authorization and for the audit record, so the two agree.
   */
  private volatile Function<Object, String> targetSystem = target -> target.getClass().getName();

  public void setLiabilitySink(LiabilitySink liabilitySink) {
    this.liabilitySink = liabilitySink;
  }

  /// The scope every action is authorized against; without one, no action is denied.
  public void setDefaultScope(AuthorityScope scope) {
    this.defaultScope = scope;
  }

  /// Sets the executing identity; without one, a target acts as its own class's simple name.
  public void configureExecution(AccessSubject subject) {
    this.subject = subject;
  }

  /// Sets the executing identity and how a target's system is named (by default its class name).
  public void configureExecution(AccessSubject subject, Function<Object, String> targetSystem) {
    this.subject = subject;
    this.targetSystem = targetSystem;
  }

  /// Authorizes the action on the target, or throws [SecurityException] when the default scope
  /// does not allow it.
  public AccessRequest authorizeAction(ActionMetadata action, Object target, Map<String, Object> input) {
    AccessSubject who = subjectFor(target);
    String system = targetSystem.apply(target);
    // Read once so the check and the returned request use the same scope even if setDefaultScope
    // runs meanwhile; a null scope passes into the request as is.
    AuthorityScope scope = defaultScope;
    if (scope != null && !scope.allows(action.getName())) {
      throw new SecurityException(who.id() + " is not authorized to run " + action.getName()
          + " on " + system);
    }
    return new AccessRequest(who, action.getMethod(), system, scope);
  }

  /// Runs the action and returns its result; a failure ends in [ActionExecutionException], or
  /// in the retrieval runtime's own exception.
  public Object execute(
      ActionMetadata action, Object target, Map<String, Object> input, Map<String, Object> context) {
    Method method = action.getMethod();
    long start = System.nanoTime();
    String failure = null;
    try {
      // A null input becomes an empty map, so a required parameter is reported as missing rather
      // than failing on a null map.
      return run(action, target, input == null ? Map.of() : input, context);
    } catch (RuntimeException e) {
      // Only runtime exceptions are recorded, as in "ActionExecutionException: missing required
      // parameter 'id' of lookup"; the same exception is rethrown unchanged.
      failure = e.getClass().getSimpleName() + ": " + e.getMessage();
      throw e;
    } finally {
      long latencyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
      String outcome = failure == null ? "success" : "failure";
      Traced traced = method.getAnnotation(Traced.class);
      if (traced != null) {
        // With includeArgs this logs the input as passed to execute, null included, not the bound
        // or sanitized arguments.
        logger.info("[Trace] operation={} args={} latencyMs={} outcome={}",
            traced.operationName().isBlank() ? action.getName() : traced.operationName(),
            traced.includeArgs() ? input : "(hidden)", latencyMs, outcome);
      }
      Metered metered = method.getAnnotation(Metered.class);
      if (metered != null) {
        // The histogram flag changes only the label of the logged value.
        logger.info("[Metric] name={} {}={}ms outcome={}",
            metered.name().isBlank() ? action.getName() : metered.name(),
            metered.histogram() ? "histogramSample" : "latency", latencyMs, outcome);
      }
      // Runs last in the finally, so a failed action is audited with its failure text.
      audit(action, target, failure);
    }
  }

  private Object run(
      ActionMetadata action, Object target, Map<String, Object> input, Map<String, Object> context) {
    Method method = action.getMethod();
    // Binding comes first because the guardrails work on the bound array and write sanitized
    // strings back into it, which is what the action then receives.
    Object[] args = bind(action, input);
    guardInputs(target.getClass(), method, args);
    if (KnowledgeDeclarations.hasKnowledge(method)) {
      // Retrieval gets the original input map, not the guarded arguments; without a retrieval
      // provider this step is skipped.
      RetrievalSpi.find().ifPresent(spi -> spi.retrieveForAction(target, method, input, context));
    }
    // HTTP and model actions get the guarded values by parameter name; any other type, LOCAL
    // included, is invoked reflectively.
    Object result = switch (action.getType()) {
      case WEB_SERVICE -> callWebService(action, named(method, args));
      case LLM -> askModel(action, named(method, args), context);
      default -> invokeWithFallback(action, target, args);
    };
    return guardOutput(method, result);
  }

  private AccessSubject subjectFor(Object target) {
    AccessSubject configured = subject;
    return configured != null ? configured : new AccessSubject(target.getClass().getSimpleName());
  }

  private void audit(ActionMetadata action, Object target, String failure) {
    LiabilitySink sink = liabilitySink;
    if (sink == null) return;
    // Null when there is no current invocation context or it holds no principal.
    String principal = InvocationContext.current().flatMap(InvocationContext::principal)
        .map(AgentPrincipal::id).orElse(null);
    String access = AccessGate.current().map(AccessRequest::bindingFingerprint).orElse(null);
    // Success is derived from the absence of a failure text.
    sink.record(new AuditRecord(principal, subjectFor(target).id(), action.getName(),
        targetSystem.apply(target), access, failure == null, failure));
  }

  // ---- Parameters ----

  private static Object[] bind(ActionMetadata action, Map<String, Object> input) {
    // Input keys must match the names reflection reports, which are arg0, arg1 and so on unless
    // the class was compiled with parameter names kept.
    Parameter[] parameters = action.getMethod().getParameters();
    Object[] args = new Object[parameters.length];
    for (int index = 0; index < parameters.length; index++) {
      Parameter parameter = parameters[index];
      // A key mapped to null counts as missing.
      Object value = input.get(parameter.getName());
      boolean optional = parameter.getType() == Optional.class;
      if (value == null && !optional) {
        throw new ActionExecutionException("missing required parameter '" + parameter.getName()
            + "' of " + action.getName());
      }
      Class<?> type = optional ? optionalType(parameter) : parameter.getType();
      try {
        Object converted = value == null ? null : convert(value, type);
        // An absent Optional parameter becomes Optional.empty().
        args[index] = optional ? Optional.ofNullable(converted) : converted;
      } catch (RuntimeException unconvertible) {
        throw new ActionExecutionException("parameter '" + parameter.getName() + "' of "
            + action.getName() + " cannot take the value '" + value + "' as "
            + type.getSimpleName(), unconvertible);
      }
    }
    return args;
  }

  private static Class<?> optionalType(Parameter parameter) {
    // Optional<Integer> gives Integer; a raw Optional or a nested generic such as
    // Optional<List<String>> gives Object, and any value then passes unconverted.
    return parameter.getParameterizedType() instanceof ParameterizedType generic
        && generic.getActualTypeArguments()[0] instanceof Class<?> inner ? inner : Object.class;
  }

  /// Converts a JSON-ish value (number, text, boolean) to the parameter's type.
  private static Object convert(Object value, Class<?> type) {
    // isInstance is always false for a primitive type, so an Integer 5 for an int parameter goes
    // through BigDecimal("5") and comes back as 5.
    if (type.isInstance(value)) return value;
    if (type == String.class) return value.toString();
    if (type == boolean.class || type == Boolean.class) {
      String text = value.toString().strip();
      // Only lowercase true or false after stripping; "TRUE" or "1" fails.
      if (!text.equals("true") && !text.equals("false")) {
        throw new IllegalArgumentException("not a boolean");
      }
      return Boolean.parseBoolean(text);
    }
    // Non-numeric text fails here, so for an unsupported type a non-numeric value throws
    // NumberFormatException before the last line is reached.
    BigDecimal number = new BigDecimal(value.toString().strip());
    // The exact conversions reject fractions and overflow: 3.0 gives 3, but 3.5 for an int or 300
    // for a byte throws.
    if (type == int.class || type == Integer.class) return number.intValueExact();
    if (type == long.class || type == Long.class) return number.longValueExact();
    if (type == short.class || type == Short.class) return number.shortValueExact();
    if (type == byte.class || type == Byte.class) return number.byteValueExact();
    // These conversions may round and do not throw.
    if (type == double.class || type == Double.class) return number.doubleValue();
    if (type == float.class || type == Float.class) return number.floatValue();
    if (type == BigDecimal.class) return number;
    throw new IllegalArgumentException("unsupported parameter type");
  }

  private static Map<String, Object> named(Method method, Object[] args) {
    Map<String, Object> values = new LinkedHashMap<>();
    Parameter[] parameters = method.getParameters();
    for (int index = 0; index < parameters.length; index++) {
      // Empty Optionals and nulls are left out, so an absent optional parameter is not sent as a
      // JSON null or a query parameter.
      Object value = args[index] instanceof Optional<?> optional ? optional.orElse(null) : args[index];
      if (value != null) values.put(parameters[index].getName(), value);
    }
    return values;
  }

  // ---- Guardrails ----

  private static void guardInputs(Class<?> type, Method method, Object[] args) {
    // The class-level rail runs first, then the action's own.
    List<InputGuardrail> rails = Stream.of(type.getAnnotation(InputGuardrail.class),
        method.getAnnotation(InputGuardrail.class)).filter(Objects::nonNull).toList();
    Parameter[] parameters = method.getParameters();
    for (int index = 0; index < args.length; index++) {
      // Only arguments bound as String are guarded; an Optional<String> argument is skipped.
      if (!(args[index] instanceof String text)) continue;
      // Each rail sees the previous rail's output.
      for (InputGuardrail rail : rails) text = guard(rail, method.getName(), parameters[index].getName(), text);
      args[index] = text;
    }
  }

  private static String guard(InputGuardrail rail, String action, String parameter, String text) {
    String problem = violation(rail, text);
    if (problem == null) return text;
    String where = "parameter '" + parameter + "' of " + action;
    // REJECT and REVIEW both throw, differing only in message; any other failure action sanitizes
    // and then checks again.
    switch (rail.onFailure()) {
      case REJECT -> throw new ActionExecutionException(
          message(rail, "Input guardrail rejected " + where + ": it " + problem));
      case REVIEW -> throw new ActionExecutionException(
          message(rail, "Input guardrail routed " + where + " to human review: it " + problem));
      default -> {
        String cleaned = sanitize(rail, text);
        // Sanitizing can still leave a violation, for example text shorter than minLength after
        // blocked parts are removed.
        String left = violation(rail, cleaned);
        if (left != null) {
          throw new ActionExecutionException(
              message(rail, "Input guardrail could not sanitize " + where + ": it " + left));
        }
        logger.info("[Guardrail] Sanitized {}", where);
        return cleaned;
      }
    }
  }

  private static String message(InputGuardrail rail, String generated) {
    // A non-blank errorMessage replaces the whole generated message.
    return rail.errorMessage().isBlank() ? generated : rail.errorMessage();
  }

  /// What the text breaks of the rail's rules, or null when it keeps them all.
  private static String violation(InputGuardrail rail, String text) {
    // Rules are checked in a fixed order and the first broken one is reported; length is measured
    // before any pattern is compiled.
    if (text.length() < rail.minLength()) return "is shorter than " + rail.minLength() + " characters";
    if (text.length() > rail.maxLength()) return "is longer than " + rail.maxLength() + " characters";
    for (String blocked : rail.blockPatterns()) {
      if (Pattern.compile(blocked).matcher(text).find()) return "matches the blocked pattern " + blocked;
    }
    // With allow patterns, a single find anywhere in the text by any one of them is enough.
    if (rail.allowPatterns().length > 0
        && Arrays.stream(rail.allowPatterns()).noneMatch(allowed -> Pattern.compile(allowed).matcher(text).find())) {
      return "matches none of the allowed patterns";
    }
    return null;
  }

  /// Removes blocked text, cuts to the longest length allowed, and drops the text before the
  /// first place an allowed pattern matches.
  private static String sanitize(InputGuardrail rail, String text) {
    String cleaned = text;
    for (String blocked : rail.blockPatterns()) cleaned = Pattern.compile(blocked).matcher(cleaned).replaceAll("");
    // minLength is not restored here, so guard's recheck may still reject the result.
    if (cleaned.length() > rail.maxLength()) cleaned = cleaned.substring(0, rail.maxLength());
    if (rail.allowPatterns().length == 0) return cleaned;
    for (int from = 0; from <= cleaned.length(); from++) {
      for (String allowed : rail.allowPatterns()) {
        // find searches the whole region, so an unanchored pattern that matches anywhere succeeds
        // at 0 and keeps the text whole; "^\\d" on "ab12" first matches at 2, giving "12".
        if (Pattern.compile(allowed).matcher(cleaned).region(from, cleaned.length()).find()) {
          return cleaned.substring(from);
        }
      }
    }
    // Reached when no start matches; guard's recheck then throws.
    return cleaned;
  }

  private static Object guardOutput(Method method, Object result) {
    OutputGuardrail rail = method.getAnnotation(OutputGuardrail.class);
    // Only text results longer than maxChars are changed; exactly maxChars passes.
    if (rail == null || !(result instanceof CharSequence text) || text.length() <= rail.maxChars()) {
      return result;
    }
    logger.info("[Guardrail] Output of {} is over {} characters: {}",
        method.getName(), rail.maxChars(), rail.onFailure());
    // With maxChars 5, TRUNCATE turns "abcdefg" into "abcde"; any other failure action returns the
    // fallback text instead of failing.
    return rail.onFailure() == OutputGuardrail.FailureAction.TRUNCATE
        ? text.subSequence(0, rail.maxChars()).toString()
        : rail.fallback();
  }

  // ---- Running ----

  private static Object invokeWithFallback(ActionMetadata action, Object target, Object[] args) {
    Method fallback = fallbackFor(action, target.getClass());
    // Without a fallback there is one attempt; with maxRetries 2 there are three, made back to
    // back with no pause.
    int attempts = 1 + (fallback == null ? 0 : fallback.getAnnotation(Fallback.class).maxRetries());
    Throwable failure = null;
    for (int attempt = 1; attempt <= attempts; attempt++) {
      try {
        // Only exceptions thrown by the action itself are retried; the call problems that invoke
        // reports fail at once.
        return invoke(action.getMethod(), target, args);
      } catch (InvocationTargetException thrown) {
        failure = thrown.getCause();
        logger.debug("[Action] {} failed on attempt {} of {}", action.getName(), attempt, attempts);
      }
    }
    if (fallback == null) {
      throw new ActionExecutionException(describe(failure), failure);
    }
    // The fallback gets the original arguments plus the last failure as its final argument, as in
    // lookup(String, int) handled by a method taking (String, int, Throwable).
    Object[] withFailure = Arrays.copyOf(args, args.length + 1);
    withFailure[args.length] = failure;
    try {
      // The fallback runs once and is not retried.
      return invoke(fallback, target, withFailure);
    } catch (InvocationTargetException thrown) {
      throw new ActionExecutionException("fallback " + fallback.getName() + " failed: "
          + describe(thrown.getCause()), thrown.getCause());
    }
  }

  private static Object invoke(Method method, Object target, Object[] args)
      throws InvocationTargetException {
    try {
      if (!method.canAccess(target)) method.setAccessible(true);
      return method.invoke(target, args);
    } catch (IllegalAccessException | IllegalArgumentException unusable) {
      throw new ActionExecutionException("cannot call " + method.getName() + ": " + unusable.getMessage(), unusable);
    }
  }

  private static Method fallbackFor(ActionMetadata action, Class<?> type) {
    int arity = action.getMethod().getParameterCount() + 1;
    // getMethods lists public methods only, inherited ones included, in no particular order, so
    // among several matches the pick is not fixed.
    return Arrays.stream(type.getMethods())
        .filter(method -> method.isAnnotationPresent(Fallback.class)
            && method.getAnnotation(Fallback.class).forAction().equals(action.getName())
            && method.getParameterCount() == arity
            && Throwable.class.isAssignableFrom(method.getParameterTypes()[arity - 1]))
        .findFirst().orElse(null);
  }

  private static String describe(Throwable failure) {
    return failure.getMessage() != null ? failure.getMessage() : failure.getClass().getName();
  }

  private static Object askModel(ActionMetadata action, Map<String, Object> values, Map<String, Object> context) {
    // The client must sit in the context under the key "llm"; a null context fails the same way.
    if (!(context != null && context.get("llm") instanceof LLMClient llm)) {
      throw new ActionExecutionException("no LLM client is configured for the LLM action " + action.getName());
    }
    // The prompt is the named values as a JSON object; the action's description goes as the first
    // optional argument, and the other two are empty.
    return llm.chat(new JSONObject(values).toString(), Optional.of(action.getDescription()),
        Optional.empty(), Optional.empty()).content();
  }

  private String callWebService(ActionMetadata action, Map<String, Object> values) {
    WebService spec = action.getMethod().getAnnotation(ActionSpec.class).webService();
    // A working copy: path values are removed from it, and what remains goes to the query or the
    // body.
    Map<String, Object> rest = new LinkedHashMap<>(values);
    String endpoint = spec.endpoint();
    String base = EnvLoader.get(WEB_SERVICE_BASE_URL);
    if (base != null && !base.isBlank()) {
      // A trailing slash on the base is dropped, and quoteReplacement keeps any $ or backslash in
      // it literal.
      endpoint = ORIGIN.matcher(endpoint).replaceFirst(Matcher.quoteReplacement(base.replaceAll("/$", "")));
    }
    Matcher placeholders = PLACEHOLDER.matcher(endpoint);
    StringBuilder filled = new StringBuilder();
    while (placeholders.find()) {
      // Removing the value keeps a path value out of the query and body; a placeholder with no
      // input value fails before any request is made.
      Object value = rest.remove(placeholders.group(1));
      if (value == null) {
        throw new ActionExecutionException("no value for the path parameter '"
            + placeholders.group(1) + "' of " + action.getName());
      }
      placeholders.appendReplacement(filled, Matcher.quoteReplacement(
          URLEncoder.encode(value.toString(), StandardCharsets.UTF_8).replace("+", "%20")));
    }
    placeholders.appendTail(filled);

    // HttpUrl.get throws IllegalArgumentException for text that is not an http or https URL.
    HttpUrl.Builder url = HttpUrl.get(filled.toString()).newBuilder();
    RequestBody body = null;
    if (spec.paramType() == ParamType.BODY) {
      body = RequestBody.create(new JSONObject(rest).toString(), MediaType.get(spec.contentType()));
    } else {
      // Every remaining value becomes a query parameter through toString.
      rest.forEach((name, value) -> url.addQueryParameter(name, value.toString()));
    }
    if (body == null && spec.method() != HttpMethod.GET
        && spec.method() != HttpMethod.DELETE) {
      // OkHttp refuses methods such as POST, PUT and PATCH without a body, so they get an empty
      // one; GET and DELETE go without.
      body = RequestBody.create(new byte[0]);
    }
    Request.Builder request = new Request.Builder().url(url.build())
        .method(spec.method().name(), body)
        .header("Accept", spec.accept());
    if (spec.auth() != AuthType.NONE) {
      // The token is read on each call, and a missing one fails before anything is sent.
      String token = EnvLoader.get(spec.authTokenEnv());
      if (token == null || token.isBlank()) {
        throw new ActionExecutionException("the token variable '" + spec.authTokenEnv() + "' of "
            + action.getName() + " is not set");
      }
      // Any auth type other than NONE and BEARER sends the token as X-API-Key.
      if (spec.auth() == AuthType.BEARER) request.header("Authorization", "Bearer " + token);
      else request.header("X-API-Key", token);
    }
    // header replaces an earlier value of the same name, so a declared header can override Accept
    // or the auth header.
    for (Header header : spec.headers()) request.header(header.key(), header.value());
    return send(action.getName(), spec, request.build());
  }

  /// Sends the call, again after a transport failure or server error while retries are left.
  private String send(String action, WebService spec, Request request) {
    // The timeout bounds each whole call, including reading the response.
    OkHttpClient client = httpClient.newBuilder()
        .callTimeout(spec.timeout(), TimeUnit.MILLISECONDS).build();
    String last = null;
    // retryCount 2 allows up to three attempts, with the fixed backoff before the second and
    // third.
    for (int attempt = 0; attempt <= spec.retryCount(); attempt++) {
      if (attempt > 0) pause(spec.retryBackoffMs());
      try (Response response = client.newCall(request).execute()) {
        // The body is read before the status is checked, and try-with-resources closes the
        // response on every path.
        String text = response.body() == null ? "" : response.body().string();
        if (response.isSuccessful()) return text;
        last = "HTTP " + response.code();
        // A non-success status below 500 ends the retries at once; 5xx statuses and transport
        // failures are retried.
        if (response.code() < 500) break;
      } catch (IOException transport) {
        last = transport.getClass().getSimpleName() + ": " + transport.getMessage();
      }
      logger.debug("[WebService] {} {} failed on attempt {}: {}", request.method(), request.url(), attempt + 1, last);
    }
    // Only the encoded path goes in the message, without host or query, along with the last status
    // or exception.
    throw new ActionExecutionException(request.method() + " " + request.url().encodedPath()
        + " of " + action + " failed: " + last);
  }

  private static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException interrupted) {
      // The interrupt flag is restored before failing so callers further up can still see it.
      Thread.currentThread().interrupt();
      throw new ActionExecutionException("interrupted while waiting to retry", interrupted);
    }
  }
}
