/*
 * Implements the configuration source by answering every agent lookup with an empty result, so no
 * agent ever receives an override layer.
 */
package com.zalsavan.integration.scop;

import java.util.Optional;

/** Source that supplies no overrides for any agent. */
final class NoOpLLMConfigurationSource implements LLMConfigurationSource {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    static final NoOpLLMConfigurationSource INSTANCE = new NoOpLLMConfigurationSource();

    private NoOpLLMConfigurationSource() {
    }

    @Override
    public Optional<LLMOverrides> forAgent(String agentName) {
        return Optional.empty();
    }
}
