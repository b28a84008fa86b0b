/*
 * Two callbacks, for man-down and motion events, implemented by MandownService.
 */
package com.sytaren.alerty.mandown;

public interface OnMandownListener {
    void onMandown();
    void onMotion();
}
