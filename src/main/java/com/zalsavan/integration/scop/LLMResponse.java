/*
 * Immutable result of one LLM call, tagged with a Type that decides which fields mean anything. A
 * text response carries content, a tool-call response carries a JSON array of calls, and both keep
 * the raw message. An error response carries a diagnostic message and an optional cause. Token
 * usage is attached afterwards through withUsage, which builds a new instance. The is/has checks
 * read only the type, and getSafeErrorMessage turns an error's LLMException type into fixed text.
 */
package com.zalsavan.integration.scop;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatUsage;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONPropertyIgnore;

/**
 * Represents the result of an LLM interaction.
 * 
 * <p>This class captures the three possible outcomes of an LLM conversation:
 * <ul>
 *   <li><b>TEXT</b> - Final answer ready to return (conversation complete)</li>
 *   <li><b>TOOL_CALLS</b> - Requests to execute tools (conversation continues)</li>
 *   <li><b>ERROR</b> - LLM call failed</li>
 * </ul>
 *
 * <p>Instances are created through the static factory methods.
 */
public class LLMResponse {

    public enum Type {
        TEXT,
        TOOL_CALLS,
        ERROR
    }

    private final Type type;
    private final String content;
    private final JSONArray toolCalls;
    private final JSONObject rawMessage;
    private final String errorMessage;
    private final Exception exception;
    private final ChatUsage usage;

    private LLMResponse(Type type, String content, JSONArray toolCalls,
                       JSONObject rawMessage, String errorMessage, Exception exception) {
        // The factory methods all come through here, so every new response starts with no usage.
        this(type, content, toolCalls, rawMessage, errorMessage, exception, null);
    }

    private LLMResponse(Type type, String content, JSONArray toolCalls,
                       JSONObject rawMessage, String errorMessage, Exception exception,
                       ChatUsage usage) {
        this.type = type;
        this.content = content;
        this.toolCalls = toolCalls;
        this.rawMessage = rawMessage;
        this.errorMessage = errorMessage;
        this.exception = exception;
        // Empty usage is stored as absent.
        this.usage = (usage == null || usage.isEmpty()) ? null : usage;
    }

    /**
     * A copy of {@code this} carrying {@code usage}; empty usage is dropped.
     */
    public LLMResponse withUsage(ChatUsage usage) {
        // The JSON array and object are passed by reference, so the copy and the original share
        // them.
        return new LLMResponse(type, content, toolCalls, rawMessage, errorMessage, exception, usage);
    }

    // ============ Factory Methods ============

    /**
     * Creates a TEXT response containing the LLM's final answer.
     *
     * @param content    the text response from the LLM
     * @param rawMessage the full message for conversation history
     * @return an LLMResponse with TEXT type
     */
    public static LLMResponse text(String content, JSONObject rawMessage) {
        return new LLMResponse(Type.TEXT, content, null, rawMessage, null, null);
    }

    /**
     * Creates a TOOL_CALLS response containing tool execution requests.
     *
     * @param toolCalls  array of tool call objects from the LLM
     * @param rawMessage the full message for conversation history
     * @return an LLMResponse with TOOL_CALLS type
     */
    public static LLMResponse toolCalls(JSONArray toolCalls, JSONObject rawMessage) {
        // Content stays null, so getContent returns null and getDisplayContent returns "".
        return new LLMResponse(Type.TOOL_CALLS, null, toolCalls, rawMessage, null, null);
    }

    /**
     * Creates an ERROR response for failed LLM calls.
     *
     * @param errorMessage description of what went wrong
     * @return an LLMResponse with ERROR type
     */
    public static LLMResponse error(String errorMessage) {
        return error(errorMessage, null);
    }

    /** Creates an error response with a diagnostic message and its cause. */
    public static LLMResponse error(String diagnosticMessage, Exception failure) {
        // Message and failure may both be null. toolCalls and rawMessage are always null for
        // errors.
        return new LLMResponse(Type.ERROR, null, null, null,
                diagnosticMessage, failure);
    }

    // ============ Accessors ============

    public Type getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public JSONArray getToolCalls() {
        return toolCalls;
    }

    public JSONObject getRawMessage() {
        return rawMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Token usage for this call — empty when the provider omitted it. */
    @JsonIgnore
    @JSONPropertyIgnore
    public Optional<ChatUsage> getUsage() {
        // Both annotations keep usage out of Jackson and org.json bean serialization.
        return Optional.ofNullable(usage);
    }

    /**
     * Native, unsanitized provider failure cause. Callers may inspect the type
     * locally, but must never serialize this object back to a client.
     */
    @JsonIgnore @JSONPropertyIgnore
    public Exception getException() {
        return exception;
    }

    /**
     * Returns a fixed, client-safe message chosen by the failure's error type,
     * or null when this is not an error response. No provider details are included.
     */
    public String getSafeErrorMessage() {
        // Success responses return null, not a generic message.
        if (type != Type.ERROR) return null;
        // A null cause, or a cause that is not an LLMException, falls through to the generic text
        // below.
        if (exception instanceof LLMException failure) {
            return switch (failure.getErrorType()) {
                case AUTHENTICATION_FAILED -> "The LLM provider could not authenticate the request.";
                case MODEL_NOT_FOUND -> "The configured model is unavailable.";
                case INVALID_REQUEST -> "The LLM request is invalid.";
                case CONTEXT_TOO_LONG -> "The request exceeds the model context limit.";
                case CONTENT_FILTERED -> "The LLM provider declined this request.";
                case MODEL_OVERLOADED -> "The LLM provider is temporarily overloaded.";
                case SERVER_ERROR -> "The LLM provider is temporarily unavailable.";
                case MALFORMED_TOOL_CALL -> "The model returned an invalid tool call.";
                case CAPABILITY_MISMATCH -> "The model does not support the required capability.";
                case UNKNOWN -> "The LLM request could not be completed.";
            };
        }
        return "The LLM request could not be completed.";
    }

    // ============ Convenience Methods ============

    public boolean isSuccess() {
        // TOOL_CALLS also counts as success, which BridgeLLMClient relies on before checking
        // hasToolCalls.
        return type != Type.ERROR;
    }

    public boolean hasToolCalls() {
        return type == Type.TOOL_CALLS;
    }

    public boolean hasText() {
        return type == Type.TEXT;
    }

    /**
     * Gets the display string for UI rendering.
     * Returns content for TEXT, error message for ERROR, empty for TOOL_CALLS.
     *
     * @return a string suitable for display to the user
     */
    public String getDisplayContent() {
        if (type == Type.TEXT) {
            return content;
        } else if (type == Type.ERROR) {
            // Uses the raw diagnostic errorMessage, not getSafeErrorMessage.
            return "[ERROR] " + errorMessage;
        }
        return "";
    }
}
