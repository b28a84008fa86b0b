// Stand-in for Twilio Video's camera source type (see Video.java): the app's camera helper implements it; the
// stand-in's tracks take no frames from it.
package com.twilio.video;

public interface VideoCapturer {
}
