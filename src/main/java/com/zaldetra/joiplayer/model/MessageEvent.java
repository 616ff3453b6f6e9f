package com.zaldetra.joiplayer.model;

/**
 * An EventBus event: a code (50 scan started, 52 scan finished, 60 tracks loaded, 100 playlists
 * changed, ...) and optional data.
 */
public class MessageEvent {
    private final int type;
    private final Object data;

    public MessageEvent(int type) {
        this(type, null);
    }

    public MessageEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
