/*
 * Stand-in for the Gemius audience SDK's com.gemius.sdk.audience.AudienceConfig (the SDK is not
 * served by any registry we reach): where audience events would go (hit collector host) and which
 * measured site they count for (script identifier).
 */
package com.gemius.sdk.audience;

public final class AudienceConfig {

    private static final AudienceConfig sSingleton = new AudienceConfig();

    private volatile String mHitCollectorHost;
    private volatile String mScriptIdentifier;

    private AudienceConfig() {
    }

    public static AudienceConfig getSingleton() {
        return sSingleton;
    }

    public void setHitCollectorHost(String host) {
        mHitCollectorHost = host;
    }

    public String getHitCollectorHost() {
        return mHitCollectorHost;
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        mScriptIdentifier = scriptIdentifier;
    }

    public String getScriptIdentifier() {
        return mScriptIdentifier;
    }
}
