package com.zalrevex.alfabooks.player;

import android.content.Context;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouter;

/**
 * Plays SessionManager items on a media route. Requests are asynchronous: the player updates the
 * item when the route answers and then tells its callback.
 */
public abstract class Player {
    public interface Callback {
        void onItemStatusChanged(PlaylistItem item);
    }

    protected Callback mCallback;

    /**
     * Only remote-playback routes have a player here; the phone itself is played by
     * ForegroundService.
     */
    public static Player create(Context context, MediaRouter.RouteInfo route) {
        if (route != null && route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            return new RemotePlayer();
        }
        return null;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public abstract void connect(MediaRouter.RouteInfo route);

    // A remote route renders on its own device, so there is nothing to show on this one.
    public void updatePresentation() {
    }

    public abstract void play(PlaylistItem item);

    public abstract void seek(PlaylistItem item);

    public abstract void getStatus(PlaylistItem item);

    public abstract void pause(PlaylistItem item);

    public abstract void resume(PlaylistItem item);

    public abstract void stop(PlaylistItem item);
}
