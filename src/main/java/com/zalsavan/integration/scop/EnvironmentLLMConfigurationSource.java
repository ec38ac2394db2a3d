package com.zalsavan.integration.scop;

import com.zalsavan.config.EnvLoader;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Reads per-agent overrides from variables named
 * {@code ZALSAVAN_LLM_<AGENT>_<FIELD>}.
 *
 * <p>For an agent named {@code Agent}, the variable prefix is
 * {@code ZALSAVAN_LLM_AGENT_}: {@code ZALSAVAN_LLM_AGENT_MODEL},
 * {@code ZALSAVAN_LLM_AGENT_TEMPERATURE}, and so on. Names are case-insensitive
 * so {@code Agent}, {@code agent} and {@code AGENT} all read the same variables.
 *
 * <p>Values are read through {@link EnvLoader#get(String)}; blank values count
 * as unset.
 */
final class EnvironmentLLMConfigurationSource implements LLMConfigurationSource {

    private static final String PREFIX = "ZALSAVAN_LLM_";

    @Override
    public Optional<LLMOverrides> forAgent(String agentName) {
        Objects.requireNonNull(agentName, "agentName");
        // Blank names are rejected rather than yielding the prefix ZALSAVAN_LLM__.
        if (agentName.isBlank()) {
            throw new LLMConfigurationException("Agent name for LLM configuration lookup is blank");
        }

        // Every character outside A-Z and 0-9 becomes an underscore, so "data-agent" and "data
        // agent" both give ZALSAVAN_LLM_DATA_AGENT_ and read the same variables.
        String prefix = PREFIX + normalize(agentName) + "_";
        LLMOverrides.Builder builder = LLMOverrides.builder();
        read(prefix, "PROVIDER").ifPresent(builder::provider);
        read(prefix, "MODEL").ifPresent(builder::model);
        read(prefix, "TEMPERATURE")
                .ifPresent(value -> builder.temperature(asDouble(prefix, "TEMPERATURE", value)));
        read(prefix, "MAX_TOKENS").ifPresent(value -> builder.maxTokens(asInt(prefix, "MAX_TOKENS", value)));
        read(prefix, "ENDPOINT").ifPresent(builder::endpoint);
        read(prefix, "API_KEY_ENV").ifPresent(builder::apiKeyEnv);

        LLMOverrides overrides = builder.build();
        // Empty when no variable is set, so callers can tell "no overrides" apart from an
        // overrides object with nothing in it.
        return overrides.isEmpty() ? Optional.empty() : Optional.of(overrides);
    }

    /** {@code Data Acquisition Agent} becomes {@code DATA_ACQUISITION_AGENT} */
    private static String normalize(String agentName) {
        return agentName.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_");
    }

    private static Optional<String> read(String prefix, String field) {
        String value = EnvLoader.get(prefix + field);
        return (value == null || value.isBlank()) ? Optional.empty() : Optional.of(value);
    }

    private static double asDouble(String prefix, String field, String value) {
        try {
            // Surrounding spaces are trimmed before parsing, but the error message quotes the
            // untrimmed value.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new LLMConfigurationException(prefix + field + " is not a number: '" + value + "'", e);
        }
    }

    private static int asInt(String prefix, String field, String value) {
        try {
            // Same trimming as asDouble; " 4096 " is read as 4096, and a value with a fraction
            // such as "4096.5" is rejected.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new LLMConfigurationException(prefix + field + " is not an integer: '" + value + "'", e);
        }
    }
}
