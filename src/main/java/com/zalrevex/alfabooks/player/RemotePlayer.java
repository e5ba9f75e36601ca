/*
 * Turns Player calls into MediaControlIntent requests on the connected route. Each request carries
 * the session id the route last returned. Each answer updates the PlaylistItem and notifies the
 * callback. connect() must come first, since send() uses the stored route.
 */
package com.zalrevex.alfabooks.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

/**
 * Player that sends MediaControlIntent requests to the connected remote-playback route. A failed
 * request, or an item the route reports in error, sets errMessageRemotePlayer, which
 * PlayerActivity checks after a play.
 */
public class RemotePlayer extends Player {
    private static final String LOG_TAG = "PlayerActivity";
    /**
     * Static and shared; play() clears it, and a failed request or an item in error sets it.
     */
    public static String errMessageRemotePlayer;

    private MediaRouter.RouteInfo mRoute;
    private String mSessionId;

    @Override
    public void connect(MediaRouter.RouteInfo route) {
        mRoute = route;
        // A new route starts without a session, so the first request lets the route open one.
        mSessionId = null;
    }

    @Override
    public void play(PlaylistItem item) {
        errMessageRemotePlayer = null;
        Intent intent = request(MediaControlIntent.ACTION_PLAY);
        intent.setDataAndType(item.getUri(), item.getMime());
        // Resumes the book at the item's saved position.
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, item.getPosition());
        send(intent, item);
    }

    @Override
    public void seek(PlaylistItem item) {
        Intent intent = request(MediaControlIntent.ACTION_SEEK);
        // Uses the remote id from an earlier answer; before any answer it is null.
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, item.getRemoteItemId());
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, item.getPosition());
        send(intent, item);
    }

    @Override
    public void getStatus(PlaylistItem item) {
        Intent intent = request(MediaControlIntent.ACTION_GET_STATUS);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, item.getRemoteItemId());
        send(intent, item);
    }

    @Override
    public void pause(PlaylistItem item) {
        send(request(MediaControlIntent.ACTION_PAUSE), item);
    }

    @Override
    public void resume(PlaylistItem item) {
        send(request(MediaControlIntent.ACTION_RESUME), item);
    }

    @Override
    public void stop(PlaylistItem item) {
        send(request(MediaControlIntent.ACTION_STOP), item);
        // Cleared right after sending, and the answer to STOP never restores it, so the next play
        // opens a new session.
        mSessionId = null;
    }

    private Intent request(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        // The session extra is added only once a route has returned one.
        if (mSessionId != null) {
            intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        }
        return intent;
    }

    private void send(final Intent intent, final PlaylistItem item) {
        mRoute.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                // With no data the item and the callback are left untouched.
                if (data == null) return;
                if (data.getString(MediaControlIntent.EXTRA_SESSION_ID) != null
                        && !MediaControlIntent.ACTION_STOP.equals(intent.getAction())) {
                    mSessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
                }
                if (data.getString(MediaControlIntent.EXTRA_ITEM_ID) != null) {
                    item.setRemoteItemId(data.getString(MediaControlIntent.EXTRA_ITEM_ID));
                }
                Bundle statusBundle = data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS);
                if (statusBundle != null) {
                    MediaItemStatus status = MediaItemStatus.fromBundle(statusBundle);
                    item.setState(status.getPlaybackState());
                    item.setPosition(status.getContentPosition());
                    item.setDuration(status.getContentDuration());
                    item.setTimestamp(status.getTimestamp());
                    // An item in error is reported through the same flag as a failed request.
                    if (status.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_ERROR) {
                        errMessageRemotePlayer = "EXTRA_ERROR_CODE";
                    }
                }
                if (mCallback != null) mCallback.onItemStatusChanged(item);
            }

            @Override
            public void onError(String error, Bundle data) {
                Log.d(LOG_TAG, "Remote " + intent.getAction() + " failed: " + error);
                // On error the item isn't changed and the callback isn't called; the flag is the
                // only trace.
                errMessageRemotePlayer = "EXTRA_ERROR_CODE";
            }
        });
    }
}
