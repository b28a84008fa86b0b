// Stand-in for the maps SDK's property factory: builds named layer properties (style spec names).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Every factory here returns a plain PropertyValue, where the SDK returns its layout or paint
 * subclass.
 */
public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<Expression> circleColor(Expression expression) {
        return new PropertyValue<>("circle-color", expression);
    }

    public static PropertyValue<Expression> circleRadius(Expression expression) {
        return new PropertyValue<>("circle-radius", expression);
    }

    public static PropertyValue<Expression> circleStrokeColor(Expression expression) {
        return new PropertyValue<>("circle-stroke-color", expression);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float> iconRotate(Float value) {
        return new PropertyValue<>("icon-rotate", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    /**
     * Alpha is printed with Float.toString, so 0x80FF0000 gives rgba(255, 0, 0, 0.5019608), while
     * the SDK rounds alpha to three decimals (0.502).
     */
    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", String.format(java.util.Locale.US, "rgba(%d, %d, %d, %s)",
                (value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff, String.valueOf(((value >>> 24) & 0xff) / 255f)));
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }
}
