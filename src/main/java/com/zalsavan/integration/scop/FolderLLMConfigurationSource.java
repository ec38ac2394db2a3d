package com.zalsavan.integration.scop;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads per-agent overrides from {@code <folder>/<agent-name>.json}.
 *
 * <p>The whole file must be valid JSON and every key must be one of
 * {@code provider, model, temperature, maxTokens, endpoint, apiKeyEnv}.
 * Anything else fails here, at the point of reading.
 *
 * <p>An agent name that is unsuitable for a file name is logged and ignored.
 */
final class FolderLLMConfigurationSource implements LLMConfigurationSource {

    private static final String PROVIDER = "provider";
    private static final String MODEL = "model";
    private static final String TEMPERATURE = "temperature";
    private static final String MAX_TOKENS = "maxTokens";
    private static final String ENDPOINT = "endpoint";
    private static final String API_KEY_ENV = "apiKeyEnv";

    private static final Set<String> KNOWN_KEYS =
            Set.of(PROVIDER, MODEL, TEMPERATURE, MAX_TOKENS, ENDPOINT, API_KEY_ENV);

    /* upper bound on the size of a configuration file that will be read */
    private static final long MAX_FILE_BYTES = 1_048_576;

    private static final Logger logger = LoggerFactory.getLogger(FolderLLMConfigurationSource.class);

    private final Path folder;

    FolderLLMConfigurationSource(Path folder) {
        // The folder is made absolute and normalized once, so the startsWith check in
        // resolveWithin compares paths of the same form.
        this.folder = Objects.requireNonNull(folder, "folder").toAbsolutePath().normalize();
    }

    @Override
    public Optional<LLMOverrides> forAgent(String agentName) {
        Optional<Path> resolved = resolveWithin(agentName);
        if (resolved.isEmpty()) {
            return Optional.empty();
        }
        Path file = resolved.get();
        // A missing file or a directory means no overrides, not an error.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }

        String text;
        try {
            long size = Files.size(file);
            // The size is checked before reading, so a file over 1,048,576 bytes (1 MiB) is never
            // loaded.
            if (size > MAX_FILE_BYTES) {
                throw new LLMConfigurationException("LLM configuration at " + file
                        + " is " + size + " bytes, over the " + MAX_FILE_BYTES + "-byte limit");
            }
            // readString decodes as UTF-8, and input that is not valid UTF-8 throws an
            // IOException, which is reported below as unreadable.
            text = Files.readString(file);
        } catch (IOException e) {
            throw new LLMConfigurationException("Cannot read LLM configuration at " + file, e);
        }
        return Optional.of(parse(text, file));
    }

    /**
     * {@code Optional.empty()} here means there is nothing to read: the agent
     * name is unsuitable as a file name or points outside the folder. Both
     * cases are logged rather than treated as errors.
     */
    private Optional<Path> resolveWithin(String agentName) {
        Objects.requireNonNull(agentName, "agentName");
        if (agentName.isBlank()) {
            throw new LLMConfigurationException("Agent name for LLM configuration lookup is blank");
        }
        // Separators, NUL and any "..", including one inside a name such as "a..b", are rejected
        // before resolving.
        if (agentName.indexOf('/') >= 0 || agentName.indexOf('\\') >= 0 || agentName.indexOf('\0') >= 0
                || agentName.contains("..")) {
            logger.info("[LLM] Agent name '{}' cannot be a configuration file name; no external LLM configuration"
                    + " will be read for it", agentName);
            return Optional.empty();
        }

        Path file;
        try {
            // A name with characters the file system does not accept fails here rather than at
            // read time.
            file = folder.resolve(agentName + ".json").normalize();
        } catch (InvalidPathException e) {
            logger.info("[LLM] Agent name '{}' is not a valid path element; no external LLM configuration"
                    + " will be read for it", agentName);
            return Optional.empty();
        }
        // startsWith compares whole path elements, not string prefixes, so a sibling folder whose
        // name merely begins with this folder's name does not pass.
        if (!file.startsWith(folder)) {
            logger.info("[LLM] Agent name '{}' resolves outside the configuration folder; no external LLM"
                    + " configuration will be read for it", agentName);
            return Optional.empty();
        }
        return Optional.of(file);
    }

    private LLMOverrides parse(String text, Path file) {
       JSONObject json;
       try {
          // The text must be a single JSON object; a top-level array fails here.
          json = new JSONObject(text);
       } catch (JSONException e) {
          throw new LLMConfigurationException("Malformed LLM configuration at " + file, e);
       }

       /* reject keys nothing reads, such as a misspelt 'temperatur' */
       List<String> unknown = json.keySet().stream()
             .filter(key -> !KNOWN_KEYS.contains(key))
             .sorted()
             .toList();
       if (!unknown.isEmpty()) {
          throw new LLMConfigurationException("Unknown LLM configuration key(s) " + unknown
                + " at " + file + "; known keys are " + KNOWN_KEYS.stream().sorted().toList());
       }

       LLMOverrides.Builder builder = LLMOverrides.builder();
       try {
          /* only present keys are applied; a present value of the wrong type fails */
          if (json.has(PROVIDER)) {
             builder.provider(json.getString(PROVIDER));
          }
          if (json.has(MODEL)) {
             builder.model(json.getString(MODEL));
          }
          if (json.has(TEMPERATURE)) {
             builder.temperature(json.getDouble(TEMPERATURE));
          }
          if (json.has(MAX_TOKENS)) {
             // Unlike temperature, maxTokens is not coerced; the value goes through wholeNumber.
             builder.maxTokens(wholeNumber(json, MAX_TOKENS, file));
          }
          if (json.has(ENDPOINT)) {
             builder.endpoint(json.getString(ENDPOINT));
          }
          if (json.has(API_KEY_ENV)) {
             builder.apiKeyEnv(json.getString(API_KEY_ENV));
          }
       } catch (JSONException e) {
          // Only type errors raised by the getters are wrapped here; wholeNumber already throws
          // LLMConfigurationException, which passes through unchanged.
          throw new LLMConfigurationException("Wrong value type in LLM configuration at " + file, e);
       }
       return builder.build();
    }

   /**
    * A non-whole value such as {@code maxTokens: 4096.7} is rejected rather
    * than truncated, as is one that does not fit in an int.
    */
   private static int wholeNumber(JSONObject json, String key, Path file) {
      Object raw = json.get(key);
      // A quoted "4096" is a String and is rejected, as is a JSON null.
      if (!(raw instanceof Number)) {
         throw new LLMConfigurationException(key + " must be a whole number at " + file);
      }
      try {
         // A zero fraction is allowed: 4096.0 gives 4096, while 4096.7 and 3000000000 both throw.
         return new BigDecimal(raw.toString()).intValueExact();
      } catch (ArithmeticException | NumberFormatException e) {
         throw new LLMConfigurationException(key + " is not a whole number that fits in an int at " + file, e);
      }
   }
}
