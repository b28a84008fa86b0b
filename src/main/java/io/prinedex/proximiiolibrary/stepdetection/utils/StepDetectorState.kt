/*
 * Enumerates six named step detector states; nothing here gives them behaviour.
 */
package io.prinedex.proximiiolibrary.stepdetection.utils

enum class StepDetectorState {
    NONE, START, TOP_PEAK, ZERO, BOTTOM_PEAK, END
}
