// Stand-in for Twilio Voice's error type (see Voice.java).
package com.twilio.voice;

public class CallException extends Exception {
    public CallException(String message) {
        super(message);
    }
}
