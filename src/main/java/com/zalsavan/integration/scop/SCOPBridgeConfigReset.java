package com.zalsavan.integration.scop;

import com.zalsavan.annotations.ConfigReset;

/**
 * {@link ConfigReset} that resets {@link SCOPBridge}'s class-level
 * configuration state.
 */
public final class SCOPBridgeConfigReset implements ConfigReset {
    @Override
    public void reset() {
        // Holds no state of its own; everything is delegated to SCOPBridge.
        SCOPBridge.resetClassConfigState();
    }
}
