// Stand-in for the maps SDK's location component look (drawables, colours); kept, not drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public final class LocationComponentOptions {

    private final int foregroundDrawable;
    private final int bearingDrawable;
    private final int foregroundStaleTintColor;
    private final float accuracyAlpha;
    private final float elevation;
    private final long staleStateTimeout;

    private LocationComponentOptions(Builder builder) {
        foregroundDrawable = builder.foregroundDrawable;
        bearingDrawable = builder.bearingDrawable;
        foregroundStaleTintColor = builder.foregroundStaleTintColor;
        accuracyAlpha = builder.accuracyAlpha;
        elevation = builder.elevation;
        staleStateTimeout = builder.staleStateTimeout;
    }

    /**
     * The context is ignored here; the maps SDK reads the default look from the context's theme.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private int foregroundDrawable;
        private int bearingDrawable;
        private int foregroundStaleTintColor;
        private float accuracyAlpha = 0.15f;
        private float elevation;
        private long staleStateTimeout = 30000L;

        public Builder foregroundDrawable(int drawableRes) {
            foregroundDrawable = drawableRes;
            return this;
        }

        public Builder bearingDrawable(int drawableRes) {
            bearingDrawable = drawableRes;
            return this;
        }

        public Builder foregroundStaleTintColor(int color) {
            foregroundStaleTintColor = color;
            return this;
        }

        public Builder accuracyAlpha(float alpha) {
            accuracyAlpha = alpha;
            return this;
        }

        public Builder elevation(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder staleStateTimeout(long timeout) {
            staleStateTimeout = timeout;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
