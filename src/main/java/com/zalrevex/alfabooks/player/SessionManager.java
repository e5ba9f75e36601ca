package com.zalrevex.alfabooks.player;

import android.net.Uri;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist of the remote session. Items are added without playing; resume() sends the current
 * item to the route at its position the first time, and a plain resume afterwards.
 */
public class SessionManager implements Player.Callback {
    public interface Callback {
        void onStatusChanged();

        void onItemChanged(PlaylistItem item);
    }

    /**
     * Session state as a String: "active" for the running session, "ended" otherwise.
     */
    public static final class SessionStatus {
        private final String mState;

        SessionStatus(String state) {
            mState = state;
        }

        public String getSessionState() {
            return mState;
        }
    }

    private final String mName;
    private final List<PlaylistItem> mPlaylist = new ArrayList<>();
    private int mSessionId;
    private boolean mSessionValid;
    private int mItemId;
    private Player mPlayer;
    private Callback mCallback;

    public SessionManager(String name) {
        mName = name;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
        mPlayer.setCallback(this);
    }

    /**
     * Called after a new route is connected: the current item has to be sent to it again.
     */
    public void unsuspend() {
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            item.setRemoteItemId(null);
            item.setState(MediaItemStatus.PLAYBACK_STATE_PENDING);
        }
    }

    public String getSessionId() {
        return mSessionValid ? mName + "-" + mSessionId : null;
    }

    public SessionStatus getSessionStatus(String sessionId) {
        return new SessionStatus(sessionId != null && sessionId.equals(getSessionId()) ? "active" : "ended");
    }

    public PlaylistItem add(Uri uri, String mime) {
        if (!mSessionValid) {
            mSessionId++;
            mSessionValid = true;
        }
        PlaylistItem item = new PlaylistItem(Integer.toString(++mItemId), uri, mime);
        mPlaylist.add(item);
        if (mCallback != null) mCallback.onStatusChanged();
        return item;
    }

    public List<PlaylistItem> getPlaylist() {
        return mPlaylist;
    }

    public PlaylistItem getCurrentItem() {
        return mPlaylist.isEmpty() ? null : mPlaylist.get(0);
    }

    public void seek(String itemId, long positionMs) {
        PlaylistItem item = getCurrentItem();
        if (item == null || !item.getItemId().equals(itemId)) return;
        item.setPosition(positionMs);
        item.setTimestamp(SystemClock.elapsedRealtime());
        if (mPlayer != null && item.getRemoteItemId() != null) {
            mPlayer.seek(item);
        }
    }

    public void pause() {
        PlaylistItem item = getCurrentItem();
        if (mPlayer != null && item != null && item.getRemoteItemId() != null) {
            mPlayer.pause(item);
        }
    }

    public void resume() {
        PlaylistItem item = getCurrentItem();
        if (mPlayer == null || item == null) return;
        if (item.getRemoteItemId() == null) {
            mPlayer.play(item);
        } else {
            mPlayer.resume(item);
        }
    }

    /**
     * Stops the current item on the route and ends the session.
     */
    public void stop() {
        PlaylistItem item = getCurrentItem();
        if (mPlayer != null && item != null && item.getRemoteItemId() != null) {
            mPlayer.stop(item);
        }
        mPlaylist.clear();
        if (mSessionValid) {
            mSessionValid = false;
            if (mCallback != null) mCallback.onStatusChanged();
        }
    }

    /**
     * Brings the current item's position up to now while it plays, then asks the route for its
     * real state, which replaces position, duration, state and timestamp when it answers.
     */
    public void updateStatus() {
        PlaylistItem item = getCurrentItem();
        if (item == null) return;
        if (item.getState() == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
            long now = SystemClock.elapsedRealtime();
            item.setPosition(item.getPosition() + now - item.getTimestamp());
            item.setTimestamp(now);
        }
        if (mPlayer != null && item.getRemoteItemId() != null) {
            mPlayer.getStatus(item);
        }
    }

    @Override
    public void onItemStatusChanged(PlaylistItem item) {
        if (mCallback != null) mCallback.onItemChanged(item);
    }
}
