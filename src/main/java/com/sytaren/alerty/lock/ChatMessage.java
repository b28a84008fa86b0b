/*
 * A chat entry holding a sender, text and creation time, or a separator row holding only a
 * preformatted time label.
 */
package com.sytaren.alerty.lock;

public class ChatMessage {

    private final String senderName;
    private final String message;
    private final long created;
    private String agoFormat;

    /**
     * A null senderName means the user's own message.
     */
    public ChatMessage(String senderName, String message, long creationDate) {
        this.senderName = senderName;
        this.message = message;
        this.created = creationDate;
    }

    /**
     * A separator row has null sender and text and a creation time of 0; its non-null agoFormat is
     * what marks it.
     */
    public ChatMessage(String agoFormat) {
        this(null, null, 0);
        this.agoFormat = agoFormat;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }

    public long getCreated() {
        return created;
    }

    public String getAgoFormat() {
        return agoFormat;
    }
}
