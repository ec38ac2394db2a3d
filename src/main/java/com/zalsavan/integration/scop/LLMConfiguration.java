/*
 * Holds one node's LLM settings in final fields and works out, on demand, the URL and API key a
 * call should use. Both are resolved by looking up the provider name in static tables that share
 * the same keys: default URLs, the variable naming a base-URL override, the variable naming the
 * API key, and the chat path appended to an overridden base. Variables are read through EnvLoader
 * each time a resolve method runs, not at construction. So a value set later is seen on the next
 * call. routableProviders and routingTables expose the table key sets to the package.
 */
package com.zalsavan.integration.scop;

import com.zalsavan.config.EnvLoader;
import com.zalsavan.config.KeyStore;

import java.util.Map;
import java.util.Set;

/**
 * Configuration for LLM providers, loaded from SCOP node configuration.
 *
 * <p>This class holds the configuration needed to connect to any LLM provider:
 * provider name, model, temperature, max tokens, an optional explicit endpoint,
 * and an optional explicit API key environment-variable name.
 *
 * <p>Routing is driven by the provider name against one shared set of tables —
 * {@code DEFAULT_ENDPOINTS}, {@code BASE_URL_ENV_VARS}, {@code API_KEY_ENV_VARS},
 * and {@code CHAT_PATHS} below — all keyed by the same provider names. No runtime
 * class loading is attempted.
 *
 * <p><b>Physical target override</b> — each provider may resolve its endpoint
 * URL from an environment or properties variable ({@code BASE_URL_ENV_VARS})
 * instead of the public default ({@code DEFAULT_ENDPOINTS}). The provider key
 * still selects the request format; only the target URL moves. HUGGINGFACE has
 * a second layer: it prefers {@code HUGGINGFACE_ENDPOINT} and otherwise falls
 * back to {@code HUGGINGFACE_BASE_URL}.
 */
public class LLMConfiguration {

    /**
     * The provider is an exact, case-sensitive lookup key. A name missing from the tables, such as
     * "openai" in lower case, gets no override variable, no default key variable, the fallback URL
     * in resolveApiUrl, and false from isOpenAICompatible.
     */
    private final String provider;
    private final String model;
    private final float temperature;
    /**
     * Stored as given. BridgeLLMClient treats zero or a negative value as no limit.
     */
    private final int maxTokens;
    private final String endpoint;
    private final String apiKeyEnv;

    /**
     * The HUGGINGFACE default URL is built from this base plus HUGGINGFACE_CHAT_PATH. So an
     * override equal to this base resolves to the same URL as the default.
     */
    private static final String HUGGINGFACE_DEFAULT_BASE_URL = "https://router.huggingface.co/v1";
    private static final String HUGGINGFACE_CHAT_PATH = "/chat/completions";
    /** Dedicated endpoint override, preferred over {@code HUGGINGFACE_BASE_URL}. */
    private static final String HUGGINGFACE_ENDPOINT_ENV = "HUGGINGFACE_ENDPOINT";

    /**
     * Full URLs used when neither an explicit endpoint nor a base-URL override applies. A {model}
     * placeholder is replaced with the model name. Its key set also defines routableProviders.
     * Map.ofEntries rejects duplicate keys when the class initialises.
     */
    private static final Map<String, String> DEFAULT_ENDPOINTS = Map.ofEntries(
        Map.entry("OLLAMA", "http://localhost:11434/v1/chat/completions"),
        Map.entry("OPENAI", "https://api.openai.com/v1/chat/completions"),
        Map.entry("ANTHROPIC", "https://api.anthropic.com/v1/messages"),
        Map.entry("GEMINI", "https://generativelanguage.googleapis.com/v1beta/models/{model}:generateContent"),
        Map.entry("AZURE_OPENAI", ""),
        Map.entry("BEDROCK", ""),
        Map.entry("GROQ", "https://api.groq.com/openai/v1/chat/completions"),
        Map.entry("TOGETHER", "https://api.together.xyz/v1/chat/completions"),
        Map.entry("MISTRAL", "https://api.mistral.ai/v1/chat/completions"),
        Map.entry("DEEPSEEK", "https://api.deepseek.com/chat/completions"),
        Map.entry("HUGGINGFACE", HUGGINGFACE_DEFAULT_BASE_URL + HUGGINGFACE_CHAT_PATH),
        Map.entry("CUSTOM", "")
    );

    /**
     * Names of the variables whose non-blank value replaces the base URL. The matching CHAT_PATHS
     * entry is then appended to it.
     */
    private static final Map<String, String> BASE_URL_ENV_VARS = Map.ofEntries(
        Map.entry("OLLAMA", "OLLAMA_BASE_URL"),
        Map.entry("OPENAI", "OPENAI_BASE_URL"),
        Map.entry("ANTHROPIC", "ANTHROPIC_BASE_URL"),
        Map.entry("GEMINI", "GEMINI_BASE_URL"),
        Map.entry("AZURE_OPENAI", "AZURE_OPENAI_BASE_URL"),
        Map.entry("BEDROCK", "BEDROCK_BASE_URL"),
        Map.entry("GROQ", "GROQ_BASE_URL"),
        Map.entry("TOGETHER", "TOGETHER_BASE_URL"),
        Map.entry("MISTRAL", "MISTRAL_BASE_URL"),
        Map.entry("DEEPSEEK", "DEEPSEEK_BASE_URL"),
        Map.entry("HUGGINGFACE", "HUGGINGFACE_BASE_URL"),
        Map.entry("CUSTOM", "CUSTOM_LLM_BASE_URL")
    );

    /**
     * Default key variable per provider, consulted only when apiKeyEnv is unset or blank. A name
     * here need not follow the provider-name pattern.
     */
    private static final Map<String, String> API_KEY_ENV_VARS = Map.ofEntries(
        Map.entry("OLLAMA", "OLLAMA_API_KEY"),
        Map.entry("OPENAI", "OPENAI_API_KEY"),
        Map.entry("ANTHROPIC", "ANTHROPIC_API_KEY"),
        Map.entry("GEMINI", "GEMINI_API_KEY"),
        Map.entry("AZURE_OPENAI", "AZURE_OPENAI_API_KEY"),
        Map.entry("BEDROCK", "AWS_ACCESS_KEY_ID"),
        Map.entry("GROQ", "GROQ_API_KEY"),
        Map.entry("TOGETHER", "TOGETHER_API_KEY"),
        Map.entry("MISTRAL", "MISTRAL_API_KEY"),
        Map.entry("DEEPSEEK", "DEEPSEEK_API_KEY"),
        Map.entry("HUGGINGFACE", "HUGGINGFACE_API_KEY"),
        Map.entry("CUSTOM", "CUSTOM_LLM_API_KEY")
    );

    /**
     * Appended only to an overridden base URL, never to an explicit endpoint or a default. A base
     * ending in one slash, such as "host/", gives "host" plus the path.
     */
    private static final Map<String, String> CHAT_PATHS = Map.ofEntries(
        Map.entry("OLLAMA", "/v1/chat/completions"),
        Map.entry("OPENAI", "/v1/chat/completions"),
        Map.entry("ANTHROPIC", "/v1/messages"),
        Map.entry("GEMINI", "/v1beta/models/{model}:generateContent"),
        Map.entry("AZURE_OPENAI", "/openai/v1/chat/completions"),
        Map.entry("BEDROCK", "/model/{model}/invoke"),
        Map.entry("GROQ", "/openai/v1/chat/completions"),
        Map.entry("TOGETHER", "/v1/chat/completions"),
        Map.entry("MISTRAL", "/v1/chat/completions"),
        Map.entry("DEEPSEEK", "/chat/completions"),
        Map.entry("HUGGINGFACE", HUGGINGFACE_CHAT_PATH),
        Map.entry("CUSTOM", "/v1/chat/completions")
    );

    /** Providers whose request body follows the OpenAI chat-completions wire shape. */
    private static final Set<String> OPENAI_COMPATIBLE_PROVIDERS = Set.of(
        "OLLAMA", "OPENAI", "GROQ", "TOGETHER", "MISTRAL", "DEEPSEEK", "AZURE_OPENAI", "HUGGINGFACE", "CUSTOM");

    /** The routable LLM provider names (immutable). */
    static Set<String> routableProviders() {
        // The same key set as DEFAULT_ENDPOINTS, unmodifiable because the map was built by
        // Map.ofEntries.
        return DEFAULT_ENDPOINTS.keySet();
    }

    /** The key sets of each routing table, by table name, read-only. */
    static Map<String, Set<String>> routingTables() {
        // Map.of gives no fixed iteration order over the four table names.
        return Map.of(
            "DEFAULT_ENDPOINTS", DEFAULT_ENDPOINTS.keySet(),
            "BASE_URL_ENV_VARS", BASE_URL_ENV_VARS.keySet(),
            "API_KEY_ENV_VARS", API_KEY_ENV_VARS.keySet(),
            "CHAT_PATHS", CHAT_PATHS.keySet());
    }

    /**
     * Creates an LLM configuration.
     *
     * @param provider    the LLM provider name
     * @param model       the model identifier
     * @param temperature the temperature for generation
     * @param maxTokens   the maximum tokens to generate
     * @param endpoint    the full LLM provider endpoint URL
     * @param apiKeyEnv   the name of the environment variable containing the
     *                    API key (e.g., "OPENAI_API_KEY"), or null to use the
     *                    provider's default; surrounding whitespace is stripped
     */
    public LLMConfiguration(String provider, String model, float temperature, int maxTokens, String endpoint, String apiKeyEnv) {
        this.provider = provider;
        this.model = model;
        this.temperature = temperature;
        this.maxTokens = maxTokens;
        this.endpoint = endpoint;
        // Only surrounding whitespace is removed, so "  MY_KEY " becomes "MY_KEY". An all-blank
        // value becomes empty, which every reader here treats as unset.
        this.apiKeyEnv = apiKeyEnv == null ? null : apiKeyEnv.strip();
    }

    /**
     * Gets the LLM provider.
     *
     * @return the provider
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Gets the model identifier.
     *
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * Gets the temperature setting.
     *
     * @return the temperature
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * Gets the maximum tokens setting.
     *
     * @return the max tokens
     */
    public int getMaxTokens() {
        return maxTokens;
    }

    /**
     * Gets the explicitly configured endpoint, if any.
     *
     * <p>May be null/blank — use {@link #resolveApiUrl} to get the URL
     * that will actually be called, which applies environment-variable
     * overrides and per-provider defaults on top of this.
     *
     * @return the endpoint URL, or null if not explicitly configured
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Gets the name of the environment variable (or system property) that
     * holds this configuration's API key — an explicit override of
     * {@link #API_KEY_ENV_VARS}'s per-provider default.
     *
     * @return the environment variable name, or null to use the provider's default
     */
    public String getApiKeyEnv() {
        return apiKeyEnv;
    }

    /**
     * Checks whether a model is configured.
     *
     * @return true if model is configured
     */
    public boolean hasModel() {
        // A null model or one made only of whitespace counts as no model.
        return model != null && !model.isBlank();
    }

    /**
     * Checks whether an endpoint is explicitly configured.
     *
     * @return true if endpoint is configured
     */
    public boolean hasEndpoint() {
        return endpoint != null && !endpoint.isBlank();
    }

    /**
     * Resolves the API URL to call, in priority order:
     * <ol>
     *   <li>{@link #endpoint} as explicitly configured — always wins.</li>
     *   <li>this provider's own {@code {PROVIDER}_BASE_URL} environment
     *       variable / system property, if set, with the provider's chat path
     *       appended.</li>
     *   <li>the provider's own well-known default URL ({@code DEFAULT_ENDPOINTS}
     *       table), last.</li>
     * </ol>
     * A {@code {model}} placeholder in the path is replaced by the model name.
     *
     * @return the URL this provider's chat-completion/messages call should hit
     */
    public String resolveApiUrl() {
        // Priority 1: explicit per-node endpoint — always wins.
        if (hasEndpoint()) {
            // Returned verbatim: no {model} replacement and no trailing-slash trimming.
            return endpoint;
        }

        // Priority 2: provider-specific base URL override. For HUGGINGFACE,
        // HUGGINGFACE_ENDPOINT is preferred over HUGGINGFACE_BASE_URL when set;
        // every other provider's {PROVIDER}_BASE_URL is consulted directly.
        String baseUrlEnvVar = BASE_URL_ENV_VARS.get(provider);
        // An unknown provider has no override variable and goes straight to the default lookup
        // below.
        if (baseUrlEnvVar != null) {
            // HUGGINGFACE reads its base from two variables; every other provider reads only its
            // own.
            String baseUrl = "HUGGINGFACE".equals(provider)
                ? huggingFaceBaseUrl()
                : EnvLoader.get(baseUrlEnvVar);
            if (baseUrl != null && !baseUrl.isBlank()) {
                // The tables share their keys, so this fallback path is used only if CHAT_PATHS
                // lacks an entry that BASE_URL_ENV_VARS has.
                String path = CHAT_PATHS.getOrDefault(provider, "/v1/chat/completions");
                // A null model removes the placeholder and leaves an empty segment:
                // "/model/{model}/invoke" becomes "/model//invoke".
                path = path.replace("{model}", model != null ? model : "");
                // Only one trailing slash is removed, so a base ending in "//" keeps one slash
                // before the path.
                return baseUrl.replaceAll("/$", "") + path;
            }
        }

        // Priority 3: the provider's own well-known default.
        String defaultEndpoint = DEFAULT_ENDPOINTS.getOrDefault(provider, "http://localhost:11434/v1/chat/completions");

        // Replace {model} placeholder for providers that embed model in path
        return defaultEndpoint.replace("{model}", model != null ? model : "");
    }

    /**
     * HUGGINGFACE's base URL: {@code HUGGINGFACE_ENDPOINT} is tried first,
     * then {@code HUGGINGFACE_BASE_URL}. Either may leave the result null/blank,
     * in which case {@link #resolveApiUrl} falls through to the default endpoint.
     */
    private static String huggingFaceBaseUrl() {
        // A non-blank HUGGINGFACE_ENDPOINT wins. Otherwise the base-URL variable is returned as
        // read, even if null or blank, and resolveApiUrl checks it.
        String endpoint = EnvLoader.get(HUGGINGFACE_ENDPOINT_ENV);
        if (endpoint != null && !endpoint.isBlank()) {
            return endpoint;
        }
        return EnvLoader.get("HUGGINGFACE_BASE_URL");
    }

    /**
     * Resolves this configuration's API KEY (not URL — see {@link #resolveApiUrl}
     * for the URL half), in priority order:
     * <ol>
     *   <li>{@link #apiKeyEnv} as explicitly configured — if named but that
     *       variable then resolves nothing, that's a configuration error naming
     *       exactly what was missing rather than a silent fallthrough to
     *       {@link #API_KEY_ENV_VARS}'s per-provider default.</li>
     *   <li>the provider's own default environment variable
     *       ({@code API_KEY_ENV_VARS} table).</li>
     *   <li>for OLLAMA, the placeholder key {@code "ollama"}.</li>
     * </ol>
     *
     * @return the resolved API key, or null if none is found
     * @throws LLMConfigurationException if {@link #apiKeyEnv} names a variable that
     *         resolves no value.
     */
    public String resolveApiKey() {
        // A named variable is final: there is no fallback to the provider default, so a typo fails
        // here instead of silently using another key.
        if (apiKeyEnv != null && !apiKeyEnv.isBlank()) {
            String key = EnvLoader.get(apiKeyEnv);
            if (key == null || key.isBlank()) {
                // The message names the variable and where it was looked for, but never holds a
                // key value. BridgeLLMClient finds this type in a failure's cause chain and
                // reports it as INVALID_REQUEST.
                throw new LLMConfigurationException(
                    "apiKeyEnv '" + apiKeyEnv + "' is not set: not as -D" + apiKeyEnv
                        + ", not in " + KeyStore.shared().file() + ", not in the process environment");
            }
            return key;
        }
        // An unset or blank default variable moves on to the OLLAMA check instead of returning an
        // empty key.
        String defaultEnvVar = API_KEY_ENV_VARS.get(provider);
        if (defaultEnvVar != null) {
            String key = EnvLoader.get(defaultEnvVar);
            if (key != null && !key.isBlank()) {
                return key;
            }
        }
        // OLLAMA never needs a real key.
        if ("OLLAMA".equals(provider)) {
            return "ollama";
        }
        // Every provider other than OLLAMA, unknown names included, gets null here when no key is
        // found.
        return null;
    }

    /**
     * Whether this provider's request body follows the OpenAI
     * chat-completions wire shape (see {@link #OPENAI_COMPATIBLE_PROVIDERS}).
     */
    public boolean isOpenAICompatible() {
        // Exact match, so a provider name in the wrong case returns false.
        return OPENAI_COMPATIBLE_PROVIDERS.contains(provider);
    }

    /**
     * Whether this provider strictly requires an API key — OLLAMA is the
     * one provider that does not. {@link #resolveApiKey()} may still return
     * null for other providers whose key is not set, so callers can use this
     * to fail fast rather than let a null surface as a downstream auth failure.
     */
    public boolean requiresApiKey() {
        // True for every name other than "OLLAMA", unknown providers included.
        return !"OLLAMA".equals(provider);
    }

    /**
     * The environment variable name {@link #resolveApiUrl()} reads this
     * provider's base URL override from, or null for an unknown provider.
     */
    public String getBaseUrlEnvVar() {
        // For HUGGINGFACE this reports the base-URL variable, even though resolveApiUrl checks
        // HUGGINGFACE_ENDPOINT first.
        return BASE_URL_ENV_VARS.get(provider);
    }

    /**
     * The environment variable name this configuration's API key is resolved
     * from: the explicit {@link #apiKeyEnv} if set, otherwise the provider's
     * default from {@link #API_KEY_ENV_VARS}.
     */
    public String getApiKeyEnvVar() {
        // Same precedence as resolveApiKey, but it never throws and never yields the OLLAMA
        // placeholder.
        return (apiKeyEnv != null && !apiKeyEnv.isBlank())
            ? apiKeyEnv
            : API_KEY_ENV_VARS.get(provider);
    }

    @Override
    public String toString() {
        // Endpoint and key variable are left out. Temperature prints with two decimals, so 0.7f
        // shows as "0.70".
        return String.format(
            "LLMConfiguration{provider='%s', model='%s', temperature=%.2f}",
            provider, model, temperature);
    }
}
