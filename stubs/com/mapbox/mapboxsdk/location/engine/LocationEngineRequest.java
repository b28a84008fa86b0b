// Stand-in for the maps SDK's location update request (intervals in milliseconds).
package com.mapbox.mapboxsdk.location.engine;

/**
 * Unlike the maps SDK's request, it has no getters and no priority, so its intervals can't be read
 * back.
 */
public final class LocationEngineRequest {

    private final long interval;
    private final long fastestInterval;
    private final long maxWaitTime;

    private LocationEngineRequest(Builder builder) {
        this.interval = builder.interval;
        this.fastestInterval = builder.fastestInterval;
        this.maxWaitTime = builder.maxWaitTime;
    }

    public static final class Builder {
        private final long interval;
        private long fastestInterval;
        private long maxWaitTime;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        public Builder setMaxWaitTime(long maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
