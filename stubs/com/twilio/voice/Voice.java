// Stand-in for Twilio Voice's entry point (the served SDK needs Android's native WebRTC and the vendor's servers):
// a call rings and connects locally, its listener callbacks posted on the main looper. No audio flows.
package com.twilio.voice;

import android.content.Context;

public class Voice {

    /**
     * No token check here, unlike Twilio Voice.
     */
    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        Call call = new Call(connectOptions.params, listener);
        call.start();
        return call;
    }
}
