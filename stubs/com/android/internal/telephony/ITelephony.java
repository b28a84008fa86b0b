// Compile stub of Android's hidden telephony interface (a platform-internal API): android-all 15's ITelephony has no
// answerRingingCall, which IncomingCallReceiverPS calls. At run time the platform's own class is used.
package com.android.internal.telephony;

public interface ITelephony {
    void answerRingingCall();
}
