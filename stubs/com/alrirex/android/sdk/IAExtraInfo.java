// Stand-in for the third-party indoor positioning engine's session info (engine not available here).
package com.alrirex.android.sdk;

public class IAExtraInfo {
    public String traceId;
}
