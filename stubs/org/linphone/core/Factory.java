/* Stand-in for Linphone's factory (see Core): creates cores. */
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /** The stand-in reads no configuration and needs no Android context. */
    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        return new Core();
    }
}
