// Stand-in for the Facebook SDK (game requests): a request to send.
package com.facebook.share.model;

/**
 * Only the message is kept; the real builder also takes recipients, data and a title.
 */
public final class GameRequestContent {

    private final String message;

    private GameRequestContent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "game request \"" + message + "\"";
    }

    public static final class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
