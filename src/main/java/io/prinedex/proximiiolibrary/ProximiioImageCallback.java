/*
 * Receives floor-plan images from ProximiioFloor: transformed with placement data, raw with
 * anchors, or a failure.
 */
package io.prinedex.proximiiolibrary;

import android.graphics.Bitmap;

public interface ProximiioImageCallback {
    void loaded(Bitmap bitmap, float width, float height, double[] pivot);
    void loaded(Bitmap bitmap, double[][] mapCoordinates);
    void failed();
}
