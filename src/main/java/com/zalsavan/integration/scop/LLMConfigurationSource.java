package com.zalsavan.integration.scop;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Source of per-agent LLM configuration outside the DAT file.
 */
@FunctionalInterface
public interface LLMConfigurationSource {

    /**
     * Overrides for one agent.
     *
     * @param agentName agent name
     * @return the overrides, or empty when the source has nothing for this agent.
     * @throws LLMConfigurationException when the source holds configuration that
     *                                   cannot be read or used.
     */
    Optional<LLMOverrides> forAgent(String agentName);

    /** A source that never has anything to say. */
    static LLMConfigurationSource noOp() {
        // Every call returns the same shared instance.
        return NoOpLLMConfigurationSource.INSTANCE;
    }

    /** Reads {@code <folder>/<agent-name>.json}. */
    static LLMConfigurationSource folder(Path folder) {
        // A relative folder is resolved against the working directory at the time this is called.
        return new FolderLLMConfigurationSource(folder);
    }

    /**
     * Reads {@code ZALSAVAN_LLM_<AGENT-NAME>_*} variables.
     */
    static LLMConfigurationSource environment() {
        // Each call returns a new instance; it holds no state, since every lookup reads the
        // variables afresh.
        return new EnvironmentLLMConfigurationSource();
    }
}
