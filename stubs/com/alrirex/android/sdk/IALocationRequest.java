// Stand-in for the third-party indoor positioning engine's location request (engine not available here).
package com.alrirex.android.sdk;

public class IALocationRequest {
    public int priority;

    public static IALocationRequest create() {
        return new IALocationRequest();
    }

    public IALocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
