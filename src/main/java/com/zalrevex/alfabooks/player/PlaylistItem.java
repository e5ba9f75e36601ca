/*
 * Holds the last known state of one playlist entry. RemotePlayer fills it from the route's status
 * bundles, and getStatus turns it back into a MediaItemStatus.
 */
package com.zalrevex.alfabooks.player;

import android.net.Uri;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemStatus;

/**
 * One entry of the SessionManager playlist. Position and timestamp (SystemClock.elapsedRealtime
 * base) are the last known state of the item on the route; the remote item id is set once the
 * route has accepted the item.
 */
public class PlaylistItem {
    private final String mItemId;
    private final Uri mUri;
    private final String mMime;
    /**
     * Null until a route answer carries an item id; seek and status requests send it.
     */
    private String mRemoteItemId;
    /**
     * Pending until the route reports a real state.
     */
    private int mState = MediaItemStatus.PLAYBACK_STATE_PENDING;
    private long mPosition;
    private long mDuration;
    /**
     * Starts at creation time, on the same clock as the position, so the elapsed time since the
     * last report can be derived.
     */
    private long mTimestamp = SystemClock.elapsedRealtime();

    PlaylistItem(String itemId, Uri uri, String mime) {
        mItemId = itemId;
        mUri = uri;
        mMime = mime;
    }

    public String getItemId() {
        return mItemId;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getMime() {
        return mMime;
    }

    String getRemoteItemId() {
        return mRemoteItemId;
    }

    void setRemoteItemId(String remoteItemId) {
        mRemoteItemId = remoteItemId;
    }

    public int getState() {
        return mState;
    }

    void setState(int state) {
        mState = state;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPosition(long position) {
        mPosition = position;
    }

    public long getDuration() {
        return mDuration;
    }

    void setDuration(long duration) {
        mDuration = duration;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * A new snapshot is built on each call, so later changes to the item don't affect one already
     * returned.
     */
    public MediaItemStatus getStatus() {
        return new MediaItemStatus.Builder(mState)
                .setContentPosition(mPosition)
                .setContentDuration(mDuration)
                .setTimestamp(mTimestamp)
                .build();
    }
}
