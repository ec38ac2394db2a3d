/*
 * Adapts a buffered HTTP dispatcher to the LLMClient interface. chat builds one JSON message list
 * (an optional system message, then the history entries as given, then the user message) and sends
 * it with any tools to LLMDispatcher.sendToLLM under the shared LLMConfiguration. It then turns
 * the LLMResponse into a ChatResponse. Failures are sorted by walking the exception cause chain:
 * cancellation, retrieval and security failures are rethrown unchanged, LLMExceptions pass
 * through, and anything else is wrapped in a new LLMException. Model, temperature and token limit
 * are read from the configuration, and capabilities are estimated from the model name.
 */
package com.zalsavan.integration.scop;

import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.exceptions.LLMCapabilityException;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ModelCapabilities;
import com.zalsavan.rag.RetrievalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A minimal {@link LLMClient} backed by SCOP's own HTTP fallback transport
 * ({@link LLMDispatcher}).
 *
 * <p>{@link #chat} maps its {@code (message, systemPrompt, history, tools)}
 * arguments onto a single buffered dispatcher call using the configured
 * provider and model, and converts any returned tool calls into
 * {@link ChatResponse.ToolCall}s.
 *
 * <h2>Capabilities exposed here are ESTIMATED, not enforced</h2>
 *
 * <p>{@link #getCapabilities()} consults {@link ModelCapabilities#forModel}
 * so callers get the same uniform accessor as with other clients; {@link #chat}
 * does not check input size against those estimates.
 *
 * <p>{@link #streamChat} fails at CALL time rather than on first consumption:
 * it throws {@link LLMCapabilityException} directly instead of returning a lazy
 * {@link Stream}, so callers learn that streaming is unsupported without opening
 * the stream. (The {@link Stream} return type is retained only to match the
 * {@link LLMClient} signature.)
 */
public class BridgeLLMClient implements LLMClient {

    /**
     * Read by every getter and passed whole to the dispatcher on each chat call.
     */
    private final LLMConfiguration config;
    private final LLMDispatcher dispatcher;

    /**
     * Package-private and without null checks, so a null config only fails at the first getter or
     * chat call.
     */
    BridgeLLMClient(LLMConfiguration config, LLMDispatcher dispatcher) {
        this.config = config;
        this.dispatcher = dispatcher;
    }

    @Override
    public String getModel() {
        return config.getModel();
    }

    @Override
    public float getTemperature() {
        return config.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        int max = config.getMaxTokens();
        // A non-positive limit means no limit is set: 0 or -1 yields Optional.empty(), while 4096
        // yields Optional.of(4096).
        return max > 0 ? Optional.of(max) : Optional.empty();
    }

    @Override
    public ChatResponse chat(String message,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // Order matters: the system message comes first, history follows in list order, and the
        // new user message is always the last element.
        JSONArray conversation = new JSONArray();
        systemPrompt.ifPresent(sp -> {
            JSONObject sysMsg = new JSONObject();
            sysMsg.put("role", "system");
            sysMsg.put("content", sp);
            conversation.put(sysMsg);
        });
        history.ifPresent(h -> {
            for (Map<String, Object> msg : h) {
                // Each history map is converted as-is; its role and content keys are not checked
                // here.
                conversation.put(new JSONObject(msg));
            }
        });
        JSONObject userMsg = new JSONObject();
        userMsg.put("role", "user");
        userMsg.put("content", message);
        conversation.put(userMsg);

        JSONArray toolsArray = null;
        // An empty tools list is treated the same as an absent one, so toolsArray stays null and
        // the dispatcher is given null rather than an empty array.
        if (tools.isPresent() && !tools.get().isEmpty()) {
            toolsArray = new JSONArray();
            for (Map<String, Object> tool : tools.get()) {
                toolsArray.put(new JSONObject(tool));
            }
        }

        LLMResponse response = dispatcher.sendToLLM(config, conversation, toolsArray);

        if (!response.isSuccess()) {
            Exception failure = response.getException();
            // This must run before the LLMException check below, because an LLMException whose
            // cause is a cancellation would otherwise be rethrown as that wrapper and hide the
            // cancellation.
            rethrowTerminalFailure(failure);
            // An LLMException already carries its own error type, so it passes through without
            // being wrapped again.
            if (failure instanceof LLMException typed) {
                throw typed;
            }
            // Type the transport failure as an LLMException so callers can
            // map it. A configuration failure (an LLMConfigurationException
            // anywhere in the cause chain, e.g. a missing API key variable)
            // cannot be fixed by retrying, so it is typed INVALID_REQUEST;
            // everything else is UNKNOWN.
            throw new LLMException(
                "LLM call failed via SCOP HTTP fallback for model '" + config.getModel()
                    + "' (provider " + config.getProvider() + "): "
                    + response.getErrorMessage(),
                failure,
                config.getModel(),
                configurationFailure(failure)
                    ? LLMException.ErrorType.INVALID_REQUEST
                    : LLMException.ErrorType.UNKNOWN);
        }

        // For a response built by LLMResponse.toolCalls the content is null, so the ChatResponse
        // below carries null text next to the calls.
        if (response.hasToolCalls()) {
            List<ChatResponse.ToolCall> chatToolCalls = new ArrayList<>();
            JSONArray jsonToolCalls = response.getToolCalls();
            for (int i = 0; i < jsonToolCalls.length(); i++) {
                JSONObject tc = jsonToolCalls.getJSONObject(i);
                // An entry without a "function" object is dropped, so the returned list can be
                // shorter than the JSON array, or even empty.
                JSONObject func = tc.optJSONObject("function");
                if (func != null) {
                    String name = func.optString("name");
                    // A missing "arguments" value defaults to "{}", which gives an empty map. A
                    // missing name becomes the empty string.
                    String argsStr = func.optString("arguments", "{}");
                    Map<String, Object> args;
                    try {
                        // Valid JSON that is not an object, such as "[1]", also makes the
                        // JSONObject constructor throw, so it too ends up in the raw map.
                        args = new JSONObject(argsStr).toMap();
                    } catch (JSONException e) {
                        // "arguments" is not always valid JSON. Carry the
                        // original string forward as a one-entry
                        // {"raw": <original string>} map rather than
                        // aborting the whole call.
                        args = Map.of("raw", argsStr);
                    }
                    chatToolCalls.add(new ChatResponse.ToolCall(name, args));
                }
            }
            // Absent usage is passed as null.
            return ChatResponse.withUsage(response.getContent(), chatToolCalls,
                response.getUsage().orElse(null));
        }

        // On the text path the tool-call list is null, not an empty list.
        return ChatResponse.withUsage(response.getContent(), null,
            response.getUsage().orElse(null));
    }

    /**
     * Throws the first cancellation (the library's or java.util.concurrent's), retrieval or
     * security exception found, starting with failure itself and following getCause. It returns
     * normally if none is found, or at once when failure is null. The identity set ends the walk
     * if the chain loops back to a throwable it has already seen.
     */
    private static void rethrowTerminalFailure(Throwable failure) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = failure; cause != null && visited.add(cause); cause = cause.getCause()) {
            if (cause instanceof CancellationException cancelled) throw cancelled;
            if (cause instanceof java.util.concurrent.CancellationException concurrentCancelled) throw concurrentCancelled;
            if (cause instanceof RetrievalException retrieval) throw retrieval;
            if (cause instanceof com.zalsavan.security.SecurityException denied) throw denied;
        }
    }

    /**
     * True when any throwable in the chain, failure included, is an LLMConfigurationException,
     * such as the one resolveApiKey throws for an unset apiKeyEnv. It uses the same cycle guard as
     * rethrowTerminalFailure.
     */
    private static boolean configurationFailure(Throwable failure) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = failure; cause != null && visited.add(cause); cause = cause.getCause()) {
            if (cause instanceof LLMConfigurationException) return true;
        }
        return false;
    }

    /**
     * All arguments are ignored, and the exception names the model, the provider and the
     * "streaming" capability.
     */
    @Override
    public Stream<String> streamChat(String message,
                                     Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // Throw directly (see class Javadoc) rather than returning a lazy
        // Stream whose exception would only surface when a caller first
        // consumes it via a terminal operation.
        throw new LLMCapabilityException(
            "Streaming not supported by SCOPBridge's HTTP fallback transport. "
                + "Install zalsavan-llm on the classpath for a real streaming provider, "
                + "or call chat() for a buffered single-shot response.",
            config.getModel(), config.getProvider(), "streaming");
    }

    @Override
    public LLMCapabilities getCapabilities() {
        String model = config.getModel();
        // The estimate is looked up once per call and captured by the anonymous view below, so
        // each call returns a fresh object.
        LLMCapabilities guessed = ModelCapabilities.forModel(model);
        return new LLMCapabilities() {
            @Override public String getModelId() { return model; }
            @Override public String getProviderName() { return config.getProvider(); }
            @Override public int getMaxInputTokens() { return guessed.getMaxInputTokens(); }
            // Compares by identity with the UNKNOWN sentinel, so callers can tell a real input
            // window from the placeholder value.
            @Override public boolean knowsInputWindow() { return guessed != ModelCapabilities.UNKNOWN; }
            @Override public int getMaxOutputTokens() { return guessed.getMaxOutputTokens(); }
            // Always false, matching streamChat, which always throws. Vision and structured output
            // are also fixed at false, and TEXT is the only modality, whatever the model.
            @Override public boolean supportsStreaming() { return false; }
            @Override public boolean supportsVision() { return false; }
            @Override public boolean supportsFunctionCalling() { return guessed.supportsFunctionCalling(); }
            @Override public boolean supportsStructuredOutput() { return false; }
            @Override public Set<Modality> getSupportedModalities() { return Set.of(Modality.TEXT); }
        };
    }
}
