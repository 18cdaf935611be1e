/*
 * Plain getter and setter bean; until set, message reads null, messagecreationtime 0 and owner
 * false.
 */
package com.torrovel.sharefav.model;

// A chat message as the chat list shows it.
public class ChatMessage2 {
    private String message;
    private long messagecreationtime;
    private boolean owner;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getMessagecreationtime() {
        return messagecreationtime;
    }

    public void setMessagecreationtime(long messagecreationtime) {
        this.messagecreationtime = messagecreationtime;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
