/*
 * Stand-in for the Gemius SDK's com.gemius.sdk.Config (the SDK is not served by any registry we
 * reach): the SDK-wide logging switch, which the audience stand-in follows.
 */
package com.gemius.sdk;

public final class Config {

    private static volatile boolean sLoggingEnabled;

    private Config() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }
}
