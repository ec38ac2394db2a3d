package com.zalsavan.integration.scop;

import com.zalsavan.annotations.LLMSpec;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONObject;

/**
 * A sparse, partial overlay of {@link LLMSpec} routing decisions.
 *
 * <p>{@code LLMOverrides} carries only the fields a given layer actually
 * states. A field is <em>present</em> only when the layer that built it
 * declared it: a blank string or the annotation's own declared default does
 * not count as a declaration. {@link #overlay(LLMOverrides)} and
 * {@link #applyTo(LLMConfiguration)} let an absent field defer to the other
 * layer instead of treating it as an implicit value.</p>
 *
 * <p>The fields fall into two axes:</p>
 *
 * <ul>
 *   <li>routing — <em>which</em> model answers: {@code provider},
 *       {@code model}, {@code endpoint}, {@code apiKeyEnv}
 *       (see {@link #routing()});</li>
 *   <li>tuning — how it is invoked: {@code temperature} and
 *       {@code maxTokens} (see {@link #tuning()}).</li>
 * </ul>
 */
public record LLMOverrides(
        Optional<String> provider,
        Optional<String> model,
        OptionalDouble temperature,
        OptionalInt maxTokens,
        Optional<String> endpoint,
        Optional<String> apiKeyEnv) {

    /**
     * Every field is absent. It is returned by none() and by fromAnnotation(null), and sharing it
     * is harmless because record fields cannot be reassigned.
     */
    private static final LLMOverrides NONE = new LLMOverrides(
            Optional.empty(), Optional.empty(), OptionalDouble.empty(), OptionalInt.empty(),
            Optional.empty(), Optional.empty());

    /**
     * The source of truth for {@link #annotationDefaults()}: read from
     * {@link LLMSpec}'s own declared {@code @interface} defaults via
     * reflection, never duplicated as hardcoded literals.
     */
    private static final LLMSpec.Provider DEFAULT_PROVIDER = declaredDefault("provider", LLMSpec.Provider.class);
    private static final String DEFAULT_MODEL = declaredDefault("model", String.class);
    /**
     * Primitive annotation members report their default boxed, so float and int are read as Float
     * and Integer and then unboxed. A missing member stops class initialization.
     */
    private static final float DEFAULT_TEMPERATURE = declaredDefault("temperature", Float.class);
    private static final int DEFAULT_MAX_TOKENS = declaredDefault("maxTokens", Integer.class);
    private static final String DEFAULT_ENDPOINT = declaredDefault("endpoint", String.class);
    private static final String DEFAULT_API_KEY_ENV = declaredDefault("apiKeyEnv", String.class);

    /**
     * The upper temperature bound, checked by the builder on the double and by fromJson on the
     * exact decimal.
     */
    private static final double MAX_TEMPERATURE = 2.0;

    /**
     * Creates one overlay layer. Callers normalize provider names to canonical
     * upper case and reject an unknown routable provider before construction.
     */
    public LLMOverrides {
        // Absence is always an empty Optional, never null, because overlay, applyTo and describe
        // call isPresent/isEmpty on every field.
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(temperature, "temperature");
        Objects.requireNonNull(maxTokens, "maxTokens");
        Objects.requireNonNull(endpoint, "endpoint");
        Objects.requireNonNull(apiKeyEnv, "apiKeyEnv");
    }

    /**
     * Shared empty overlay.
     */
    public static LLMOverrides none() {
        return NONE;
    }

    /**
     * Starts an explicit, validating builder for a partial overlay.
     *
     * @return a new empty {@code LLMOverrides.Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Parses one layer from flat JSON carried in a SCOP part. The accepted and
     * required shape is an object whose members are any subset of these fields:
     *
     * <pre>{@code
     * { "provider": "ANTHROPIC", "model": "claude-sonnet-4-6", "temperature": 0.2,
     *   "maxTokens": 1024, "endpoint": "https://api.anthropic.com",
     *   "apiKeyEnv": "ANTHROPIC_API_KEY" }
     * }</pre>
     *
     * <p>An empty object is the empty layer. Absent fields remain absent. JSON
     * {@code null}, the wrong scalar type, or a provider name outside
     * {@link LLMConfiguration#routableProviders()} fails validation instead of
     * being treated as an implicit absence or a silently accepted value.</p>
     *
     * @param json the source JSON object
     * @return the parsed layer
     * @throws LLMConfigurationException if any member is unknown, malformed, or invalid
     */
    public static LLMOverrides fromJson(JSONObject json) {
        Objects.requireNonNull(json, "json");
        // Unknown keys are rejected before any field is parsed, so a misspelled "maxToken" fails
        // instead of being silently dropped.
        Set<String> fields = Set.of("provider", "model", "temperature", "maxTokens", "endpoint", "apiKeyEnv");
        if (!fields.containsAll(json.keySet())) {
            throw new LLMConfigurationException("Unknown LLM configuration field");
        }
        Builder builder = builder();
        // has() is also true for a member holding JSON null, so null reaches jsonText and is
        // rejected there rather than read as absent.
        if (json.has("provider")) {
            builder.provider(jsonText(json, "provider"));
        }
        if (json.has("model")) {
            builder.model(jsonText(json, "model"));
        }
        if (json.has("endpoint")) {
            builder.endpoint(jsonText(json, "endpoint"));
        }
        if (json.has("apiKeyEnv")) {
            builder.apiKeyEnv(jsonText(json, "apiKeyEnv"));
        }
        if (json.has("temperature")) {
            // No coercion: the text "0.5" is not a Number and fails.
            if (!(json.get("temperature") instanceof Number number)) {
                throw new LLMConfigurationException("temperature must be a JSON number");
            }
            BigDecimal temperature;
            try {
                // NaN or Infinity make toString produce text BigDecimal cannot parse, which gives
                // the "finite" failure. The range is then compared exactly, so 0 and 2 are
                // accepted.
                temperature = new BigDecimal(number.toString());
            } catch (NumberFormatException invalid) {
                throw new LLMConfigurationException(
                        "temperature must be a finite JSON number", invalid);
            }
            if (temperature.compareTo(BigDecimal.ZERO) < 0
                    || temperature.compareTo(BigDecimal.valueOf(MAX_TEMPERATURE)) > 0) {
                throw new LLMConfigurationException("temperature must be between 0 and 2");
            }
            // The builder checks the same range again on the double.
            builder.temperature(temperature.doubleValue());
        }
        if (json.has("maxTokens")) {
            if (!(json.get("maxTokens") instanceof Number number)) {
                throw new LLMConfigurationException("maxTokens must be a JSON whole number");
            }
            try {
                // intValueExact accepts 1024.0 but throws for 1024.5 or 3000000000. A negative
                // whole number passes here and is then rejected by the builder with its own
                // message.
                builder.maxTokens(new BigDecimal(number.toString()).intValueExact());
            } catch (ArithmeticException | NumberFormatException invalid) {
                throw new LLMConfigurationException(
                        "maxTokens must be a whole number within int range", invalid);
            }
        }
        return builder.build();
    }

    private static String jsonText(JSONObject json, String field) {
        // Only JSON text passes. Numbers, booleans and JSON null are not converted with toString,
        // and blank text is left to the builder to reject.
        if (json.get(field) instanceof String text) {
            return text;
        }
        throw new LLMConfigurationException(field + " must be JSON text");
    }

    /**
     * The baseline configuration: every {@link LLMConfiguration} field is
     * equal to its declared {@link LLMSpec} default.
     */
    public static LLMConfiguration annotationDefaults() {
        // LLMConfiguration takes the provider as text, so the enum constant is passed by name.
        return new LLMConfiguration(DEFAULT_PROVIDER.name(), DEFAULT_MODEL, DEFAULT_TEMPERATURE,
                DEFAULT_MAX_TOKENS, DEFAULT_ENDPOINT, DEFAULT_API_KEY_ENV);
    }

    /**
     * Converts an {@link LLMSpec} into a partial layer. A field is absent when
     * the spec still declares the corresponding {@code @interface} default (or,
     * for text fields, a blank value); enum, string, float, and integer
     * equality are checked independently.
     *
     * @param spec the declaration to interpret, or {@code null}
     * @return the partial layer, or {@link #none()} when {@code spec} is null
     */
    public static LLMOverrides fromAnnotation(LLMSpec spec) {
        if (spec == null) {
            return NONE;
        }
        // Because values equal to the default become absent, an annotation that restates a default
        // cannot override a lower layer back to that default.
        Optional<String> provider = spec.provider() == DEFAULT_PROVIDER ? Optional.empty() : Optional.of(spec.provider().name());
        Optional<String> model = declaredText(spec.model(), DEFAULT_MODEL);
        // Float.compare is used rather than ==, so NaN matches NaN and -0.0f is distinct from
        // 0.0f. This path builds the record directly, so the Builder's range and provider checks
        // do not apply here.
        OptionalDouble temperature = Float.compare(spec.temperature(), DEFAULT_TEMPERATURE) == 0 ? OptionalDouble.empty() : OptionalDouble.of(spec.temperature());
        OptionalInt maxTokens = spec.maxTokens() == DEFAULT_MAX_TOKENS ? OptionalInt.empty() : OptionalInt.of(spec.maxTokens());
        Optional<String> endpoint = declaredText(spec.endpoint(), DEFAULT_ENDPOINT);
        Optional<String> apiKeyEnv = declaredText(spec.apiKeyEnv(), DEFAULT_API_KEY_ENV);
        return new LLMOverrides(provider, model, temperature, maxTokens, endpoint, apiKeyEnv);
    }

    /**
     * A text value counts as "declared" only when it is non-null, non-blank
     * and not the annotation's own default.
     */
    private static Optional<String> declaredText(String value, String declaredDefault) {
        // Annotation defaults are never null, so equals is called on declaredDefault. A blank
        // value defers to the lower layer, just as a default value does.
        return value == null || value.isBlank() || declaredDefault.equals(value) ? Optional.empty() : Optional.of(value);
    }

    /**
     * Per-field overlay: each field present in {@code higher} wins; a field
     * absent from {@code higher} keeps {@code this}'s value unchanged.
     */
    public LLMOverrides overlay(LLMOverrides higher) {
        Objects.requireNonNull(higher, "higher");
        // Not commutative: a.overlay(b) lets b win field by field. For example, if this has
        // temperature 0.2 and higher has only model "m", the result has both.
        return new LLMOverrides(
                higher.provider.isPresent() ? higher.provider : provider,
                higher.model.isPresent() ? higher.model : model,
                higher.temperature.isPresent() ? higher.temperature : temperature,
                higher.maxTokens.isPresent() ? higher.maxTokens : maxTokens,
                higher.endpoint.isPresent() ? higher.endpoint : endpoint,
                higher.apiKeyEnv.isPresent() ? higher.apiKeyEnv : apiKeyEnv);
    }

    /**
     * Resolves this overlay against a fully-specified {@code base}: each field
     * present here replaces {@code base}'s own value, each absent field keeps
     * {@code base}'s value unchanged.
     */
    public LLMConfiguration applyTo(LLMConfiguration base) {
        Objects.requireNonNull(base, "base");
        // The temperature is narrowed to float, so 0.2 becomes the nearest float, and the base
        // getters run only for absent fields.
        return new LLMConfiguration(
                provider.orElseGet(base::getProvider),
                model.orElseGet(base::getModel),
                temperature.isPresent() ? (float) temperature.getAsDouble() : base.getTemperature(),
                maxTokens.isPresent() ? maxTokens.getAsInt() : base.getMaxTokens(),
                endpoint.orElseGet(base::getEndpoint),
                apiKeyEnv.orElseGet(base::getApiKeyEnv));
    }

    /**
     * Keeps only routing fields and removes temperature/max tokens.
     *
     * @return a routing-only overlay
     */
    public LLMOverrides routing() {
        // Keeps provider, model, endpoint and apiKeyEnv as they are.
        return new LLMOverrides(provider, model, OptionalDouble.empty(), OptionalInt.empty(),
                endpoint, apiKeyEnv);
    }

    /**
     * Keeps only temperature and max tokens, dropping all routing fields.
     *
     * @return a tuning-only overlay
     */
    public LLMOverrides tuning() {
        return new LLMOverrides(Optional.empty(), Optional.empty(), temperature, maxTokens,
                Optional.empty(), Optional.empty());
    }

    /**
     * @return true when any routable identity field is present
     */
    public boolean hasRouting() {
        // Temperature and maxTokens are ignored, so a tuning-only layer is non-empty yet returns
        // false here.
        return provider.isPresent() || model.isPresent() || endpoint.isPresent()
                || apiKeyEnv.isPresent();
    }

    /** True when no field is declared by this layer. */
    public boolean isEmpty() {
        return provider.isEmpty() && model.isEmpty() && temperature.isEmpty()
                && maxTokens.isEmpty() && endpoint.isEmpty() && apiKeyEnv.isEmpty();
    }

    /**
     * Compact diagnostic form containing only the declared field names, not
     * their values.
     */
    public String describe() {
        // Values are left out, so endpoint and apiKeyEnv text never appear. Names follow field
        // order, and an empty layer gives "{}".
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        provider.ifPresent(value -> joiner.add("provider"));
        model.ifPresent(value -> joiner.add("model"));
        temperature.ifPresent(value -> joiner.add("temperature"));
        maxTokens.ifPresent(value -> joiner.add("maxTokens"));
        endpoint.ifPresent(value -> joiner.add("endpoint"));
        apiKeyEnv.ifPresent(value -> joiner.add("apiKeyEnv"));
        return joiner.toString();
    }

    private static <T> T declaredDefault(String member, Class<T> type) {
        try {
            // A member with no default yields null, which then fails when unboxed into the
            // primitive constants. A type mismatch throws ClassCastException.
            return type.cast(LLMSpec.class.getDeclaredMethod(member).getDefaultValue());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("LLMSpec has no member '" + member + "'", e);
        }
    }

    /** Fluent, validating construction boundary for one partial override layer. */
    public static final class Builder {
        private Optional<String> provider = Optional.empty();
        private Optional<String> model = Optional.empty();
        private OptionalDouble temperature = OptionalDouble.empty();
        private OptionalInt maxTokens = OptionalInt.empty();
        private Optional<String> endpoint = Optional.empty();
        private Optional<String> apiKeyEnv = Optional.empty();

        private Builder() {
        }

        /**
         * @param provider provider name; matched case-insensitively
         * @return this builder
         * @throws LLMConfigurationException for an unknown or unroutable provider
         */
        public Builder provider(String provider) {
            Objects.requireNonNull(provider, "provider");
            // Locale.ROOT keeps upper-casing independent of the default locale; under a Turkish
            // locale "i" would become a dotted capital.
            String normalized = provider.toUpperCase(Locale.ROOT);
            if (!LLMConfiguration.routableProviders().contains(normalized)) {
                throw new LLMConfigurationException(
                        "Unknown or unroutable LLM provider '" + provider
                                + "'; routable providers are "
                                + LLMConfiguration.routableProviders().stream().sorted().toList());
            }
            // The canonical upper-case form is stored, not the caller's spelling.
            this.provider = Optional.of(normalized);
            return this;
        }

        public Builder model(String model) {
            Objects.requireNonNull(model, "model");
            // A present text field always holds non-blank text, matching fromAnnotation, which
            // treats blank as absent.
            if (model.isBlank()) {
                throw new LLMConfigurationException("model must not be blank");
            }
            this.model = Optional.of(model);
            return this;
        }

        public Builder temperature(double temperature) {
            // isFinite is required because NaN fails both comparisons and would otherwise pass.
            // Both bounds are inclusive.
            if (!Double.isFinite(temperature) || temperature < 0.0d
                    || temperature > MAX_TEMPERATURE) {
                throw new LLMConfigurationException(
                        "temperature must be between 0.0 and 2.0: " + temperature);
            }
            this.temperature = OptionalDouble.of(temperature);
            return this;
        }

        public Builder maxTokens(int maxTokens) {
            // Zero is accepted; only negative values are rejected.
            if (maxTokens < 0) {
                throw new LLMConfigurationException("maxTokens must not be negative: " + maxTokens);
            }
            this.maxTokens = OptionalInt.of(maxTokens);
            return this;
        }

        public Builder endpoint(String endpoint) {
            Objects.requireNonNull(endpoint, "endpoint");
            if (endpoint.isBlank()) {
                throw new LLMConfigurationException("endpoint must not be blank");
            }
            this.endpoint = Optional.of(endpoint);
            return this;
        }

        public Builder apiKeyEnv(String apiKeyEnv) {
            Objects.requireNonNull(apiKeyEnv, "apiKeyEnv");
            if (apiKeyEnv.isBlank()) {
                throw new LLMConfigurationException("apiKeyEnv must not be blank");
            }
            this.apiKeyEnv = Optional.of(apiKeyEnv);
            return this;
        }

        /** @return a new immutable overlay from this builder's current state */
        public LLMOverrides build() {
            // Can be called repeatedly. Each call captures the current fields, so later setter
            // calls do not change overlays already built.
            return new LLMOverrides(provider, model, temperature, maxTokens,
                    endpoint, apiKeyEnv);
        }
    }
}
