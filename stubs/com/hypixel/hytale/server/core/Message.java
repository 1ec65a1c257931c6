// Stands in for the Hytale server API: a chat message; colours and weight are the client's to draw.
package com.hypixel.hytale.server.core;

public final class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public static Message join(Message... parts) {
        StringBuilder sb = new StringBuilder();
        for (Message m : parts) sb.append(m.text);
        return new Message(sb.toString());
    }

    public Message color(String color) {
        return this;
    }

    public Message bold(boolean bold) {
        return this;
    }

    public String getText() {
        return text;
    }
}
