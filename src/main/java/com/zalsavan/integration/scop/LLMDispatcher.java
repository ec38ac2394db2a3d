/*
 * Sends one chat turn to a configured LLM provider over plain HTTP and turns the reply into an
 * LLMResponse, reporting the failures it handles as error responses rather than exceptions.
 * sendToLLM checks the configuration and key, then picks a sender for the provider. OpenAI-style
 * providers share buildOpenAIRequestBody and executeOpenAICompatibleRequest, while Anthropic and
 * Gemini build their own bodies and convert the tool list. Every sender passes the HTTP reply to
 * parseHttpResponse, which reads the body once, classifies HTTP failures by status, and hands good
 * JSON to a provider parser. That parser maps text or tool calls into one OpenAI-like message
 * shape with token usage, and failure wraps any error in an LLMException with provider details.
 */
package com.zalsavan.integration.scop;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.ProviderDetails;
import com.zalsavan.llm.ChatUsage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM HTTP Dispatcher for SCOP fallback mode.
 * 
 * <p>
 * Handles HTTP-based LLM communication, supporting multiple providers with
 * error diagnosis. All HTTP responses are closed using try-with-resources.
 */
public final class LLMDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(LLMDispatcher.class);
    /**
     * Shared by every request body so that all providers receive UTF-8 JSON with the same content
     * type.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");
    private static final String GEMINI_KEY_HEADER = "x-goog-api-key";

    /**
     * The one client used for every call; the Gemini path derives a copy from it with redirects
     * turned off and otherwise keeps its settings.
     */
    private final OkHttpClient httpClient;

    public LLMDispatcher(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Send request to LLM via HTTP.
     * 
     * <p>
     * Supports multiple providers:
     * <ul>
     * <li>OpenAI, Groq, Together AI, Mistral, DeepSeek, HuggingFace (OpenAI-compatible)</li>
     * <li>Anthropic Claude (custom format)</li>
     * <li>Azure OpenAI (OpenAI-compatible with api-key header)</li>
     * <li>AWS Bedrock (unsupported in HTTP fallback)</li>
     * <li>Ollama (local, no API key needed)</li>
     * <li>Google Gemini (custom format)</li>
     * </ul>
     * 
     * @param config LLM configuration
     * @param conversation conversation history
     * @param tools JSON array of available tools
     * @return LLM response
     */
    public LLMResponse sendToLLM(LLMConfiguration config, JSONArray conversation, JSONArray tools) {
        // A null configuration is answered with an error response before any provider, URL or key
        // is read, so callers never see a NullPointerException from this entry point.
        if (config == null) {
            logger.error("[LLM] Configuration is null");
            return LLMResponse.error("LLM configuration is null");
        }

        String provider = config.getProvider();
        String apiUrl = config.resolveApiUrl();
        String apiKey;

        try {
            // Key resolution is the only step before the HTTP call that can raise
            // LLMConfigurationException; it is reported as an INVALID_REQUEST error that keeps the
            // model name.
            apiKey = config.resolveApiKey();
        } catch (LLMConfigurationException e) {
            logger.error("[LLM] {}", e.getMessage());
            return LLMResponse.error(e.getMessage(),
                    new LLMException(e.getMessage(), e, config.getModel(),
                            LLMException.ErrorType.INVALID_REQUEST));
        }

        // Null conversation or tools count as zero here, for logging only; the senders still read
        // the conversation directly.
        int msgCount = conversation != null ? conversation.length() : 0;
        int toolCount = tools != null ? tools.length() : 0;
        logger.debug("[LLM] Request: provider={}, model={}, messages={}, tools={}, url={}", provider, config.getModel(),
                msgCount, toolCount, apiUrl);
        // Only whether a key is present is logged, never its text.
        logger.debug("[LLM] Temperature: {}, API Key: {}", config.getTemperature(), apiKey != null ? "set" : "NOT SET");

        // Log tools being sent to the model
        if (tools != null && toolCount > 0) {
            // Only tools with a "function" object are named in the log; other entries are skipped
            // silently, which matches how the Gemini and Anthropic converters filter them.
            for (int i = 0; i < toolCount; i++) {
                JSONObject tool = tools.getJSONObject(i);
                JSONObject func = tool.optJSONObject("function");
                if (func != null) {
                    logger.debug("[LLM] Tool: {}", func.optString("name"));
                }
            }
        }

        // Check if API key is required but missing
        if (apiKey == null && config.requiresApiKey()) {
            logger.error("[LLM] API key required but not found for {}", provider);
            return LLMResponse
                    .error("API key not configured for " + provider + ". Set " + config.getApiKeyEnvVar() + " environment variable.");
        }

        try {
            long startTime = System.currentTimeMillis();
            LLMResponse response;
            // The provider string is matched exactly against these upper-case names; any other
            // value, including a differently cased name, falls through to the OpenAI-compatible
            // default with the raw provider string as its display name.
            switch (provider) {
                // Ollama is the one OpenAI-style provider sent with streaming=false, which makes
                // the body carry an explicit "stream": false; the others send no stream field at
                // all.
                case "OLLAMA" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "Ollama", false);
                case "OPENAI" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "OpenAI", true);
                case "GROQ" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "Groq", true);
                case "TOGETHER" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "Together", true);
                case "MISTRAL" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "Mistral", true);
                case "DEEPSEEK" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "DeepSeek", true);
                case "HUGGINGFACE" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "HuggingFace", true);
                case "AZURE_OPENAI" -> response = sendToAzureOpenAI(config, conversation, tools, apiUrl, apiKey);
                case "ANTHROPIC" -> response = sendToAnthropic(config, conversation, tools, apiUrl, apiKey);
                case "GEMINI" -> response = sendToGemini(config, conversation, tools, apiUrl, apiKey);
                // No request is made for this provider; the error response is returned at once and
                // still passes through the result logging below.
                case "BEDROCK" -> response = LLMResponse
                                .error("AWS Bedrock requires AWS SDK integration.");
                case "CUSTOM" -> response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, "Custom", true);
                default -> {
                    // Fallback to OpenAI-compatible for unknown providers
                    logger.warn("[LLM] Unknown provider '{}', trying OpenAI-compatible format", provider);
                    response = sendToOpenAICompatible(config, conversation, tools, apiUrl, apiKey, provider, true);
                }
            }
            // Elapsed time covers the HTTP round trip and response parsing together, since both
            // happen inside the sender.
            long elapsed = System.currentTimeMillis() - startTime;
            logger.debug("[LLM] Response: status={}, type={}, time={}ms", response.isSuccess() ? "SUCCESS" : "ERROR",
                    response.getType(), elapsed);

            // Log tool calls if present
            if (response.isSuccess() && response.hasToolCalls()) {
                JSONArray toolCalls = response.getToolCalls();
                for (int i = 0; i < toolCalls.length(); i++) {
                    JSONObject tc = toolCalls.getJSONObject(i);
                    JSONObject func = tc.optJSONObject("function");
                    if (func != null) {
                        logger.debug("[LLM] Tool call: {}", func.optString("name"));
                    }
                }
            } else if (!response.isSuccess()) {
                logger.error("[LLM] Request failed: provider={}, status=ERROR, type={}", provider, response.getType());
            }

            return response;
        } catch (LLMException e) {
            return LLMResponse.error(e.getMessage(), e);
        } catch (IOException e) {
            // Only the exception class is logged; the message goes into the diagnostic carried by
            // the returned error.
            logger.error("[LLM] IO error sending to {}: {}", provider, e.getClass().getName());
            String diagnostic = "Connection error: " + e.getMessage();
            // Connection failures get provider details that hold only the lower-cased provider
            // name, because no HTTP status or body exists.
            return failure(config, diagnostic, LLMException.ErrorType.UNKNOWN,
                    ProviderDetails.of(provider.toLowerCase(java.util.Locale.ROOT)), e);
        } catch (JSONException e) {
            logger.error("[LLM] JSON parse error for {}: {}", provider, e.getClass().getName());
            String diagnostic = "Invalid response format: " + e.getMessage();
            // A JSON error escaping a sender, such as a conversation element that is not an
            // object, is reported with no provider details.
            return failure(config, diagnostic, LLMException.ErrorType.UNKNOWN, null, e);
        }
    }

    /**
     * Send request to OpenAI-compatible APIs. Supports: OpenAI, Groq, Together AI, Mistral, DeepSeek, HuggingFace
     */
    private LLMResponse sendToOpenAICompatible(LLMConfiguration config, JSONArray conversation, JSONArray tools,
            String apiUrl, String apiKey, String providerName, boolean streaming)
            throws IOException {
        // The OpenAI-style body is shared with Azure; only the stream flag and the auth header
        // differ between these two paths.
        JSONObject requestBody = buildOpenAIRequestBody(config, conversation, tools);
        if (!streaming) {
            requestBody.put("stream", false);
        }

        // Build request with optional auth header
        Request.Builder requestBuilder = new Request.Builder().url(apiUrl).header("Content-Type", "application/json")
                .post(RequestBody.create(requestBody.toString(), JSON_MEDIA));

        // Local providers (Ollama) don't require auth header
        if (apiKey != null && !apiKey.isBlank()) {
            requestBuilder.header("Authorization", "Bearer " + apiKey);
        }

        Request request = requestBuilder.build();
        return executeOpenAICompatibleRequest(request, config, providerName);
    }

    /**
     * Send request to Azure OpenAI with api-key header.
     */
    private LLMResponse sendToAzureOpenAI(LLMConfiguration config, JSONArray conversation, JSONArray tools,
            String apiUrl, String apiKey)
            throws IOException {
        JSONObject requestBody = buildOpenAIRequestBody(config, conversation, tools);

        // Azure authenticates with an api-key header instead of a Bearer token, and never sets the
        // stream field.
        Request request = new Request.Builder().url(apiUrl).header("api-key", apiKey)
                .header("Content-Type", "application/json").post(RequestBody.create(requestBody.toString(), JSON_MEDIA))
                .build();
        return executeOpenAICompatibleRequest(request, config, "Azure OpenAI");
    }

    /**
     * Send request to Anthropic Claude API. Uses custom Anthropic API format with content
     * blocks and tool_use support.
     */
    private LLMResponse sendToAnthropic(LLMConfiguration config, JSONArray conversation, JSONArray tools, String apiUrl,
            String apiKey)
            throws IOException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("model", config.getModel());
        // The Anthropic body always carries max_tokens, falling back to 4096 when the
        // configuration gives 0 or less, unlike the OpenAI-style body which then leaves the field
        // out.
        requestBody.put("max_tokens", config.getMaxTokens() > 0 ? config.getMaxTokens() : 4096);

        // Convert messages to Anthropic format
        JSONArray messages = new JSONArray();
        String systemPrompt = null;

        // System messages are lifted out of the message list into the top-level "system" field; if
        // several appear, the last one wins and earlier ones are dropped.
        for (int i = 0; i < conversation.length(); i++) {
            JSONObject msg = conversation.getJSONObject(i);
            String role = msg.optString("role");

            if ("system".equals(role)) {
                systemPrompt = msg.optString("content");
            } else {
                // All other messages are passed through unchanged, so they must already be in a
                // shape the Anthropic API accepts.
                messages.put(msg);
            }
        }

        requestBody.put("messages", messages);
        if (systemPrompt != null) {
            requestBody.put("system", systemPrompt);
        }

        // Add tools support for Anthropic
        if (tools != null && !tools.isEmpty()) {
            JSONArray anthropicTools = convertToolsToAnthropicFormat(tools);
            requestBody.put("tools", anthropicTools);
        }

        // The key travels in an x-api-key header rather than as a Bearer token.
        Request request = new Request.Builder().url(apiUrl).header("x-api-key", apiKey)
                .header("anthropic-version", "2023-06-01").header("Content-Type", "application/json")
                .post(RequestBody.create(requestBody.toString(), JSON_MEDIA)).build();

        // Use try-with-resources to prevent leaks
        try (Response response = httpClient.newCall(request).execute()) {
            logger.debug("[Anthropic] HTTP {}", response.code());
            return parseHttpResponse(response, config, "Anthropic", this::parseAnthropicResponse);
        }
    }

    /**
     * Checks that the Gemini API key can be carried in the {@code x-goog-api-key}
     * header.
     *
     * <p>OkHttp rejects a header value containing a line break or a non-ASCII
     * character with an {@link IllegalArgumentException}. That exception is turned
     * into an {@link LLMException} whose message names the key's environment
     * variable.
     */
    private static String geminiHeaderKey(LLMConfiguration config, String apiKey) {
        // Surrounding whitespace is stripped before the key is validated.
        String key = apiKey == null ? "" : apiKey.strip();
        // The key is checked by setting it on a throwaway header builder, the same validation
        // Request.Builder.header applies later; for example a key read from a file with a trailing
        // newline passes after strip, while one with a line break in its middle fails here.
        try {
            new okhttp3.Headers.Builder().set(GEMINI_KEY_HEADER, key);
            // The stripped key is returned so the request uses exactly the value that passed the
            // check.
            return key;
        } catch (IllegalArgumentException e) {
            // The message carries no part of the key.
            throw new LLMException("Gemini API key has a character an HTTP header cannot"
                    + " carry, such as a line break inside it or a non-ASCII character;"
                    + " check the key (" + config.getApiKeyEnvVar() + ")",
                    config.getModel(), LLMException.ErrorType.INVALID_REQUEST);
        }
    }

    /**
     * Send request to Google Gemini API. Uses custom Gemini API format with tool support.
     */
    private LLMResponse sendToGemini(LLMConfiguration config, JSONArray conversation, JSONArray tools, String apiUrl,
            String apiKey)
            throws IOException {
        // Must run before the request is built: a bad key throws from
        // Request.Builder.header, which no execute()-time handler will ever see.
        String key = geminiHeaderKey(config, apiKey);
        JSONObject requestBody = new JSONObject();

        // Convert conversation to Gemini format
        JSONArray contents = new JSONArray();
        String systemPrompt = null;

        // Each non-system message becomes one Gemini content entry holding a single text part; any
        // tool_calls or other fields on the message are not carried over.
        for (int i = 0; i < conversation.length(); i++) {
            JSONObject msg = conversation.getJSONObject(i);
            String role = msg.optString("role");
            String content = msg.optString("content");

            // As with Anthropic, only the last system message is kept and it is sent as
            // systemInstruction instead of a content entry.
            if ("system".equals(role)) {
                systemPrompt = content;
                continue;
            }

            JSONObject geminiContent = new JSONObject();
            // Only "assistant" maps to the "model" role; every other role, including "tool", is
            // sent as "user".
            geminiContent.put("role", "assistant".equals(role) ? "model" : "user");

            JSONArray parts = new JSONArray();
            JSONObject textPart = new JSONObject();
            textPart.put("text", content);
            parts.put(textPart);
            geminiContent.put("parts", parts);
            contents.put(geminiContent);
        }

        requestBody.put("contents", contents);

        if (systemPrompt != null) {
            JSONObject systemInstruction = new JSONObject();
            JSONArray systemParts = new JSONArray();
            JSONObject systemTextPart = new JSONObject();
            systemTextPart.put("text", systemPrompt);
            systemParts.put(systemTextPart);
            systemInstruction.put("parts", systemParts);
            requestBody.put("systemInstruction", systemInstruction);
        }

        JSONObject generationConfig = new JSONObject();
        // Temperature is always sent, while maxOutputTokens is included only for a positive limit.
        generationConfig.put("temperature", config.getTemperature());
        if (config.getMaxTokens() > 0) {
            generationConfig.put("maxOutputTokens", config.getMaxTokens());
        }
        requestBody.put("generationConfig", generationConfig);

        // Add tools (function declarations) if provided
        if (tools != null && !tools.isEmpty()) {
            JSONArray functionDeclarations = new JSONArray();
            // Tools are converted from the OpenAI shape by taking the name, description and
            // parameters of each "function" object; entries without one are skipped.
            for (int i = 0; i < tools.length(); i++) {
                JSONObject tool = tools.getJSONObject(i);
                JSONObject func = tool.optJSONObject("function");
                if (func != null) {
                    JSONObject declaration = new JSONObject();
                    declaration.put("name", func.optString("name"));
                    declaration.put("description", func.optString("description"));
                    JSONObject params = func.optJSONObject("parameters");
                    if (params != null) {
                        declaration.put("parameters", params);
                    }
                    functionDeclarations.put(declaration);
                }
            }
            // If no tool had a "function" object, the tools field is left out entirely rather than
            // sent empty.
            if (!functionDeclarations.isEmpty()) {
                JSONArray geminiTools = new JSONArray();
                JSONObject toolObj = new JSONObject();
                toolObj.put("functionDeclarations", functionDeclarations);
                geminiTools.put(toolObj);
                requestBody.put("tools", geminiTools);
            }
        }

        // Use header for API key (more secure than URL params)
        Request request = new Request.Builder().url(apiUrl).header(GEMINI_KEY_HEADER, key)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(requestBody.toString(), JSON_MEDIA))
                .build();

        // Disable redirect following for this keyed call
        OkHttpClient noRedirectClient = httpClient.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        try (Response response = noRedirectClient.newCall(request).execute()) {
            logger.debug("[Gemini] HTTP {}", response.code());
            return parseHttpResponse(response, config, "Gemini", this::parseGeminiResponse);
        }
    }

    /** Parse OpenAI-compatible response (OpenAI, Groq, Together, Mistral, DeepSeek, HF). */
    LLMResponse parseOpenAIResponse(JSONObject jsonResponse) {
        // Only the first choice is read; any further choices are ignored.
        JSONArray choices = jsonResponse.optJSONArray("choices");
        if (choices == null || choices.isEmpty()) {
            return LLMResponse.error("No choices in response");
        }

        JSONObject choice = choices.getJSONObject(0);
        JSONObject message = choice.optJSONObject("message");
        if (message == null) {
            return LLMResponse.error("No message in response");
        }

        // With the default of "", a JSON null content reads as empty, so a message that has
        // tool_calls and null content still takes the tool-call branch.
        String content = message.optString("content", "");
        JSONArray toolCalls = message.optJSONArray("tool_calls");
        JSONObject usage = jsonResponse.optJSONObject("usage");

        // Tool calls take precedence over text: when both are present the result is a tool-call
        // response, and usage is attached in both successful branches.
        if (toolCalls != null && !toolCalls.isEmpty()) {
            return LLMResponse.toolCalls(toolCalls, message).withUsage(openAIUsage(usage));
        } else if (!content.isEmpty()) {
            return LLMResponse.text(content, message).withUsage(openAIUsage(usage));
        }

        return LLMResponse.error("Empty response");
    }

    /** Parse Anthropic response. */
    LLMResponse parseAnthropicResponse(JSONObject jsonResponse) {
        JSONArray content = jsonResponse.optJSONArray("content");
        if (content == null || content.isEmpty()) {
            return LLMResponse.error("No content in Anthropic response");
        }

        StringBuilder textResponse = new StringBuilder();
        JSONArray toolUses = new JSONArray();
        JSONObject usage = jsonResponse.optJSONObject("usage");

        // Text blocks are concatenated in order, and tool_use blocks are rebuilt in the OpenAI
        // tool-call shape with the input object serialised to a JSON string as "arguments", using
        // "{}" when input is missing.
        for (int i = 0; i < content.length(); i++) {
            JSONObject block = content.getJSONObject(i);
            String type = block.optString("type");

            if ("text".equals(type)) {
                textResponse.append(block.optString("text"));
            } else if ("tool_use".equals(type)) {
                JSONObject toolCall = new JSONObject();
                toolCall.put("id", block.optString("id"));
                JSONObject function = new JSONObject();
                function.put("name", block.optString("name"));
                JSONObject input = block.optJSONObject("input");
                function.put("arguments", input != null ? input.toString() : "{}");
                toolCall.put("function", function);
                toolUses.put(toolCall);
            }
        }

        // When any tool_use block exists, the synthesised message holds only the tool calls; text
        // from the same reply is not carried into it.
        if (!toolUses.isEmpty()) {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("tool_calls", toolUses);
            return LLMResponse.toolCalls(toolUses, message).withUsage(anthropicUsage(usage));
        } else if (textResponse.length() > 0) {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("content", textResponse.toString());
            return LLMResponse.text(textResponse.toString(), message).withUsage(anthropicUsage(usage));
        }

        return LLMResponse.error("Empty Anthropic response");
    }

    /** Parse Gemini response with tool support. */
    LLMResponse parseGeminiResponse(JSONObject jsonResponse) {
        JSONArray candidates = jsonResponse.optJSONArray("candidates");
        if (candidates == null || candidates.isEmpty()) {
            return LLMResponse.error("No candidates in Gemini response");
        }

        JSONObject candidate = candidates.getJSONObject(0);
        JSONObject content = candidate.optJSONObject("content");
        if (content == null) {
            return LLMResponse.error("No content in Gemini candidate");
        }

        JSONArray parts = content.optJSONArray("parts");
        if (parts == null || parts.isEmpty()) {
            return LLMResponse.error("No parts in Gemini content");
        }

        StringBuilder textResponse = new StringBuilder();
        JSONArray toolCalls = new JSONArray();

        // Process all parts, handle text + functionCall combinations
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);

            // Collect text parts
            String text = part.optString("text", "");
            if (!text.isEmpty()) {
                textResponse.append(text);
            }

            // Collect function call parts
            JSONObject functionCall = part.optJSONObject("functionCall");
            if (functionCall != null) {
                JSONObject toolCall = new JSONObject();
                // Gemini supplies no call id, so ids are built from the part index; for parts
                // [text, call, call] the ids are gemini_call_1 and gemini_call_2.
                toolCall.put("id", "gemini_call_" + i);
                JSONObject function = new JSONObject();
                function.put("name", functionCall.optString("name"));
                JSONObject args = functionCall.optJSONObject("args");
                function.put("arguments", args != null ? args.toString() : "{}");
                toolCall.put("function", function);
                toolCalls.put(toolCall);
            }
        }

        if (!toolCalls.isEmpty()) {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("tool_calls", toolCalls);
            return withGeminiUsage(LLMResponse.toolCalls(toolCalls, message), jsonResponse);
        } else if (!textResponse.isEmpty()) {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("content", textResponse.toString());
            return withGeminiUsage(LLMResponse.text(textResponse.toString(), message), jsonResponse);
        }

        return LLMResponse.error("Empty Gemini response");
    }

    /**
     * Attaches usage from Gemini's {@code usageMetadata}. Input counts prompt and
     * tool-use prompt tokens. {@code thoughtsTokenCount} is added to the output count
     * only when {@code totalTokenCount} is missing or exceeds input plus candidate
     * tokens, i.e. when thoughts are not already included in the candidates.
     */
    private static LLMResponse withGeminiUsage(LLMResponse response, JSONObject jsonResponse) {
        JSONObject usage = jsonResponse.optJSONObject("usageMetadata");
        // For example, promptTokenCount 100 and toolUsePromptTokenCount 20 give input 120; if
        // either is missing, the other is used alone.
        Integer input = sum(count(usage, "promptTokenCount"), count(usage, "toolUsePromptTokenCount"));
        Integer candidates = count(usage, "candidatesTokenCount");
        Integer total = count(usage, "totalTokenCount");
        // With input 120, candidates 30 and total 150, 120+30 is not below 150, so output is 30;
        // with total 190 and thoughtsTokenCount 40, 150 is below 190, so output becomes 30+40=70.
        boolean thoughtsSeparate = total == null
                || orZero(input) + orZero(candidates) < total;
        // Gemini leaves the third usage slot, the one Anthropic fills with its cache-creation
        // count, null, and puts its cached content count in the fourth.
        return response.withUsage(new ChatUsage(input,
                thoughtsSeparate ? sum(candidates, count(usage, "thoughtsTokenCount"))
                        : candidates,
                null, count(usage, "cachedContentTokenCount")));
    }

    private static ChatUsage openAIUsage(JSONObject usage) {
        // Cached prompt tokens sit in a nested object, so a missing usage or details object yields
        // a null cached count rather than an error.
        JSONObject details = usage == null ? null
                : usage.optJSONObject("prompt_tokens_details");
        return new ChatUsage(count(usage, "prompt_tokens"),
                count(usage, "completion_tokens"), null,
                count(details, "cached_tokens"));
    }

    private static ChatUsage anthropicUsage(JSONObject usage) {
        Integer uncached = count(usage, "input_tokens");
        Integer cacheCreation = count(usage, "cache_creation_input_tokens");
        Integer cacheRead = count(usage, "cache_read_input_tokens");
        // Input sums uncached, cache-creation and cache-read tokens, for example 10+200+50=260,
        // but stays null when input_tokens itself is missing, even if cache counts are present.
        Integer input = uncached == null ? null
                : sum(sum(uncached, cacheCreation), cacheRead);
        return new ChatUsage(input, count(usage, "output_tokens"),
                cacheCreation, cacheRead);
    }

    private static int orZero(Integer count) {
        return count == null ? 0 : count;
    }

    private static Integer count(JSONObject object, String key) {
        // Only numeric values count, and fractions are truncated: 3.7 becomes 3, while a string
        // such as "12" or a missing key yields null.
        return object != null && object.opt(key) instanceof Number number
                ? number.intValue() : null;
    }

    private static Integer sum(Integer a, Integer b) {
        // A null side is treated as absent rather than zero, so two nulls stay null and null plus
        // 5 gives 5.
        if (a == null) { return b; }
        return b == null ? a : a + b;
    }

    /** Build OpenAI-compatible request body. */
    private JSONObject buildOpenAIRequestBody(LLMConfiguration config, JSONArray conversation, JSONArray tools) {
        JSONObject requestBody = new JSONObject();
        requestBody.put("model", config.getModel());
        // The conversation array is sent as given, so its messages must already be in the OpenAI
        // chat format.
        requestBody.put("messages", conversation);

        requestBody.put("temperature", config.getTemperature());
        if (config.getMaxTokens() > 0) {
            requestBody.put("max_tokens", config.getMaxTokens());
        }

        // An empty tool list is left out rather than sent as an empty array.
        if (tools != null && !tools.isEmpty()) {
            requestBody.put("tools", tools);
        }
        return requestBody;
    }

    /** Execute OpenAI-compatible request and parse response. */
    private LLMResponse executeOpenAICompatibleRequest(Request request, LLMConfiguration config, String providerName)
            throws IOException {
        // All OpenAI-style and Azure calls share this path, so the response is closed after
        // parsing and parseOpenAIResponse handles the body.
        try (Response response = httpClient.newCall(request).execute()) {
            logger.debug("[{}] HTTP {}", providerName, response.code());
            return parseHttpResponse(response, config, providerName, this::parseOpenAIResponse);
        }
    }

    /** Parse HTTP response with error handling. */
    private LLMResponse parseHttpResponse(Response response, LLMConfiguration config, String providerName,
            Function<JSONObject, LLMResponse> parser) throws IOException {
        int status = response.code();
        Map<String, String> headers = new LinkedHashMap<>();
        // OkHttp matches header names without regard to case; found values are stored under these
        // lower-case names in this order.
        for (String name : List.of("retry-after", "x-request-id", "request-id")) {
            String value = response.header(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        String output;
        try {
            // The body is read in full exactly once here; everything below works on this string,
            // since an OkHttp body cannot be read a second time.
            output = response.body() == null ? "" : response.body().string();
        } catch (IOException unreadable) {
            // When the body cannot be read, the details carry status and headers but no raw body;
            // a 2xx status then maps to UNKNOWN, and any other status is classified by errorType.
            ProviderDetails details = ProviderDetails.builder(config.getProvider()
                    .toLowerCase(java.util.Locale.ROOT)).httpStatus(status)
                    .relevantHeaders(headers).build();
            return failure(config, "Connection error: " + unreadable.getMessage(),
                    response.isSuccessful() ? LLMException.ErrorType.UNKNOWN
                            : errorType(status), details, unreadable);
        }
        ProviderDetails details = ProviderDetails.builder(config.getProvider()
                .toLowerCase(java.util.Locale.ROOT)).httpStatus(status)
                .relevantHeaders(headers).rawBody(output).build();
        // For a non-2xx status the default diagnostic is a plain status summary, replaced by the
        // provider's own message only when the body is JSON with an "error" key.
        if (!response.isSuccessful()) {
            String diagnostic = providerName + " API error: HTTP " + status;
            try {
                JSONObject body = new JSONObject(output);
                if (body.has("error")) {
                    diagnostic = errorDiagnostic(body, providerName);
                }
            } catch (JSONException ignored) {
                // The provider-independent HTTP status summary is the diagnostic.
            }
            return failure(config, diagnostic, errorType(status), details, null);
        }
        // An empty body on a 2xx status is a failure, because there is nothing to parse.
        if (output.isEmpty()) {
            return failure(config, "Empty response from " + providerName,
                    LLMException.ErrorType.UNKNOWN, details, null);
        }
        try {
            JSONObject body = new JSONObject(output);
            // A 2xx body that still carries an "error" key is treated as a failure of type
            // UNKNOWN, before the provider parser sees it.
            if (body.has("error")) {
                return failure(config, errorDiagnostic(body, providerName),
                        LLMException.ErrorType.UNKNOWN, details, null);
            }
            LLMResponse parsed = parser.apply(body);
            // Parser errors such as "No choices in response" are rewrapped by failure so they gain
            // provider details, keeping the parser's own exception as the cause.
            return parsed.isSuccess() ? parsed : failure(config, parsed.getErrorMessage(),
                    LLMException.ErrorType.UNKNOWN, details, parsed.getException());
        } catch (JSONException invalid) {
            return failure(config, "Invalid response format: " + invalid.getMessage(),
                    LLMException.ErrorType.UNKNOWN, details, invalid);
        }
    }

    private static String errorDiagnostic(JSONObject body, String providerName) {
        JSONObject error = body.optJSONObject("error");
        // Both error shapes are handled: {"error":{"message":"m"}} gives "Gemini Error: m",
        // {"error":"quota"} gives "Gemini Error: quota", and an error object without a message
        // gives "Gemini Error: Unknown Gemini error".
        String message = error == null ? body.optString("error", "Unknown " + providerName
                + " error") : error.optString("message", "Unknown " + providerName
                        + " error");
        return providerName + " Error: " + message;
    }

    private static LLMException.ErrorType errorType(int status) {
        return switch (status) {
            // For example 401 maps to AUTHENTICATION_FAILED and 429 to MODEL_OVERLOADED, 408 is
            // grouped with server errors, 404 falls to INVALID_REQUEST, 503 to SERVER_ERROR, and a
            // 3xx status to UNKNOWN.
            case 401, 403 -> LLMException.ErrorType.AUTHENTICATION_FAILED;
            case 429 -> LLMException.ErrorType.MODEL_OVERLOADED;
            case 408, 409, 425 -> LLMException.ErrorType.SERVER_ERROR;
            default -> status >= 500 && status <= 599 ? LLMException.ErrorType.SERVER_ERROR
                    : status >= 400 && status <= 499 ? LLMException.ErrorType.INVALID_REQUEST
                    : LLMException.ErrorType.UNKNOWN;
        };
    }

    private static LLMResponse failure(LLMConfiguration config, String diagnostic,
            LLMException.ErrorType type, ProviderDetails details, Exception cause) {
        // The response keeps the bare diagnostic as its message, while the exception message adds
        // model and provider; for model "m", provider GROQ and diagnostic "Groq API error: HTTP
        // 500" it reads "LLM call failed via SCOP HTTP fallback for model 'm' (provider GROQ):
        // Groq API error: HTTP 500".
        return LLMResponse.error(diagnostic, new LLMException("LLM call failed via SCOP"
                + " HTTP fallback for model '" + config.getModel() + "' (provider "
                + config.getProvider() + "): " + diagnostic, cause, config.getModel(), type,
                details));
    }

    /** Convert OpenAI tools format to Anthropic tools format. */
    JSONArray convertToolsToAnthropicFormat(JSONArray openaiTools) {
        JSONArray anthropicTools = new JSONArray();
        // Each entry must be a JSON object or getJSONObject throws; entries without a "function"
        // object are skipped.
        for (int i = 0; i < openaiTools.length(); i++) {
            JSONObject tool = openaiTools.getJSONObject(i);
            JSONObject function = tool.optJSONObject("function");
            if (function != null) {
                JSONObject anthropicTool = new JSONObject();
                anthropicTool.put("name", function.optString("name"));
                anthropicTool.put("description", function.optString("description"));
                // Anthropic uses input_schema instead of parameters
                anthropicTool.put("input_schema", function.optJSONObject("parameters"));
                anthropicTools.put(anthropicTool);
            }
        }
        return anthropicTools;
    }

}
