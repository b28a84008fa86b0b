// Stand-in for the third-party indoor positioning engine's region (venue or floor plan; engine not available here).
package com.alrirex.android.sdk;

public class IARegion {
    public static final int TYPE_VENUE = 2;
    public static final int TYPE_FLOOR_PLAN = 1;

    private final int type;
    private final String id;

    public IARegion(int type, String id) {
        this.type = type;
        this.id = id;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(TYPE_FLOOR_PLAN, id);
    }

    public static IARegion venue(String id) {
        return new IARegion(TYPE_VENUE, id);
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public interface Listener {
        void onEnterRegion(IARegion region);

        void onExitRegion(IARegion region);
    }
}
