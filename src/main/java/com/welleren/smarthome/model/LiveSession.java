/*
 * Tracks one live-view session: a type fixed at construction, the LivePlayer it uses, a playing
 * flag and the latest DevStatus. The fields are independent, so setting a player does not change
 * playing; callers update each one themselves.
 */
package com.welleren.smarthome.model;

import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.mian.live.player.LivePlayer;

public class LiveSession {

    private int type;
    private LivePlayer player;
    private boolean playing;
    private DevStatus status;

    public LiveSession(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public LivePlayer getPlayer() {
        return player;
    }

    public void setPlayer(LivePlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public DevStatus getStatus() {
        return status;
    }

    public void setStatus(DevStatus status) {
        this.status = status;
    }
}
