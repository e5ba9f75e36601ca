/*
 * Publishes four remote-playback routes and plays what is sent to them on this device. Each route
 * takes a play request for http, https or file audio plus seek, status, pause, resume and stop
 * requests. The router asks for one Controller per connected route, and each Controller owns its
 * own MediaPlayer, item id and playback state. All variable routes share the provider's mVolume,
 * and the route descriptor is republished whenever that volume changes.
 */
package com.zalrevex.alfabooks.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.zalrevex.alfabooks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the app's remote-playback routes and plays what is sent to them with a MediaPlayer on
 * this device. All routes share one controller class; only the volume handling differs.
 */
public class SampleMediaRouteProvider extends MediaRouteProvider {
    private static final String LOG_TAG = "PlayerActivity";
    private static final String FIXED_VOLUME_ROUTE_ID = "fixed";
    /**
     * ROUTE_IDS and ROUTE_NAMES are parallel arrays, so entry i of one pairs with entry i of the
     * other and both must keep the same length.
     */
    private static final String[] ROUTE_IDS = {FIXED_VOLUME_ROUTE_ID, "variable_basic", "variable_queuing",
            "variable_session"};
    private static final int[] ROUTE_NAMES = {R.string.fixed_volume_route_name,
            R.string.variable_volume_basic_route_name, R.string.variable_volume_queuing_route_name,
            R.string.variable_volume_session_route_name};
    /**
     * Volume steps run from 0 to 10 and map to MediaPlayer gain as mVolume / VOLUME_MAX, so 7
     * gives 0.7.
     */
    private static final int VOLUME_MAX = 10;
    /**
     * One static counter supplies both session ids (one per Controller) and item ids (one per
     * ACTION_PLAY), so no two of them share a value.
     */
    private static int sNextId;

    /**
     * One value for every variable route, so changing it through one controller changes the volume
     * published for all of them.
     */
    private int mVolume = VOLUME_MAX;

    public SampleMediaRouteProvider(Context context) {
        super(context);
        publishRoutes();
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // Each call builds a fresh Controller with a new session id and no player until
        // ACTION_PLAY arrives.
        return new Controller(routeId);
    }

    private void publishRoutes() {
        // This filter matches only PLAY intents in the remote-playback category with an http,
        // https or file URI of an audio type.
        IntentFilter playFilter = new IntentFilter(MediaControlIntent.ACTION_PLAY);
        playFilter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        playFilter.addDataScheme("http");
        playFilter.addDataScheme("https");
        playFilter.addDataScheme("file");
        try {
            playFilter.addDataType("audio/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        // With no data scheme, this filter matches the control intents, which carry no URI.
        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        controlFilter.addAction(MediaControlIntent.ACTION_SEEK);
        controlFilter.addAction(MediaControlIntent.ACTION_GET_STATUS);
        controlFilter.addAction(MediaControlIntent.ACTION_PAUSE);
        controlFilter.addAction(MediaControlIntent.ACTION_RESUME);
        controlFilter.addAction(MediaControlIntent.ACTION_STOP);
        List<IntentFilter> filters = new ArrayList<>();
        filters.add(playFilter);
        filters.add(controlFilter);

        Resources r = getContext().getResources();
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (int i = 0; i < ROUTE_IDS.length; i++) {
            boolean fixed = ROUTE_IDS[i].equals(FIXED_VOLUME_ROUTE_ID);
            // The fixed route always reports VOLUME_MAX, and the others report the current
            // mVolume, which is why a volume change reruns this method.
            builder.addRoute(new MediaRouteDescriptor.Builder(ROUTE_IDS[i], r.getString(ROUTE_NAMES[i]))
                    .setDescription(r.getString(R.string.sample_route_description))
                    .addControlFilters(filters)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setPlaybackStream(AudioManager.STREAM_MUSIC)
                    .setVolumeHandling(fixed ? MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED
                            : MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(VOLUME_MAX)
                    .setVolume(fixed ? VOLUME_MAX : mVolume)
                    .build());
        }
        // This call replaces the whole descriptor, so all four routes are published again each
        // time.
        setDescriptor(builder.build());
    }

    /**
     * Runs one item through PENDING, PLAYING or PAUSED, then FINISHED, CANCELED or ERROR, on a
     * player that prepares asynchronously, and answers each control intent with a status bundle.
     */
    private final class Controller extends RouteController implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        private final String mRouteId;
        private final String mSessionId = Integer.toString(++sNextId);
        private MediaPlayer mPlayer;
        /**
         * This flag is true only between onPrepared and release, and it gates every seekTo, start
         * and getCurrentPosition call.
         */
        private boolean mPrepared;
        /**
         * The item id is null before the first PLAY and after STOP, and while it is null every
         * request except PLAY is rejected.
         */
        private String mItemId;
        private int mState;
        /**
         * mPosition is the content position at time mTimestamp, measured with elapsedRealtime,
         * which lets a client extrapolate from the pair.
         */
        private long mPosition, mDuration, mTimestamp;

        Controller(String routeId) {
            mRouteId = routeId;
        }

        @Override
        public void onRelease() {
            release();
        }

        @Override
        public void onSetVolume(int volume) {
            if (mRouteId.equals(FIXED_VOLUME_ROUTE_ID)) return;
            // The volume is clamped to 0..10, so 13 becomes 10 and -2 becomes 0.
            mVolume = Math.max(0, Math.min(VOLUME_MAX, volume));
            // Only this controller's player gets the new gain now, while the republished volume
            // covers every variable route.
            applyVolume();
            publishRoutes();
        }

        @Override
        public void onUpdateVolume(int delta) {
            // The delta applies to the shared volume, so 9 plus 3 gives 12, which is then clamped
            // to 10.
            onSetVolume(mVolume + delta);
        }

        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) return false;
            String action = intent.getAction();
            // The position defaults to 0 when the extra is absent, and it serves as the start
            // position for PLAY and the target for SEEK.
            long position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
            if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                // Any earlier player is dropped first, so a controller never holds two.
                release();
                // Each play gets a new item id, so requests naming the old item fail with
                // ERROR_INVALID_ITEM_ID.
                mItemId = Integer.toString(++sNextId);
                // PENDING tells onPrepared to start playback, and a PAUSE before preparation turns
                // it into PAUSED so that onPrepared only seeks.
                mState = MediaItemStatus.PLAYBACK_STATE_PENDING;
                mPosition = position;
                mDuration = 0;
                mTimestamp = SystemClock.elapsedRealtime();
                mPlayer = new MediaPlayer();
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                applyVolume();
                try {
                    mPlayer.setDataSource(getContext(), intent.getData());
                    mPlayer.prepareAsync();
                } catch (Exception e) {
                    // The item id stays set, so later status requests report ERROR for this item.
                    release();
                    mState = MediaItemStatus.PLAYBACK_STATE_ERROR;
                    return error(callback, "Cannot play " + intent.getData() + ": " + e.getMessage(),
                            MediaControlIntent.ERROR_UNKNOWN);
                }
            } else if (mItemId == null || (intent.hasExtra(MediaControlIntent.EXTRA_ITEM_ID)
                    && !mItemId.equals(intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID)))) {
                // Every action except PLAY needs a current item, and an item id extra must match
                // it when present, while an absent extra is accepted.
                return error(callback, "No such item", MediaControlIntent.ERROR_INVALID_ITEM_ID);
            } else if (MediaControlIntent.ACTION_SEEK.equals(action)) {
                // Before preparation the position is only stored, and onPrepared seeks to it.
                mPosition = Math.max(0, position);
                mTimestamp = SystemClock.elapsedRealtime();
                if (mPrepared) mPlayer.seekTo((int) mPosition);
            } else if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
                // A PENDING item is only marked PAUSED, which keeps onPrepared from starting it.
                if (mState == MediaItemStatus.PLAYBACK_STATE_PLAYING) mPlayer.pause();
                if (mState == MediaItemStatus.PLAYBACK_STATE_PLAYING || mState == MediaItemStatus.PLAYBACK_STATE_PENDING) {
                    mState = MediaItemStatus.PLAYBACK_STATE_PAUSED;
                }
            } else if (MediaControlIntent.ACTION_RESUME.equals(action)) {
                if (mState == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
                    if (mPrepared) {
                        mPlayer.start();
                        mState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                    } else {
                        // Returning to PENDING makes onPrepared start playback once the player is
                        // ready.
                        mState = MediaItemStatus.PLAYBACK_STATE_PENDING;
                    }
                }
            } else if (MediaControlIntent.ACTION_STOP.equals(action)) {
                // The position is read before release, because updatePosition needs a prepared
                // player.
                updatePosition();
                release();
                mState = MediaItemStatus.PLAYBACK_STATE_CANCELED;
            } else if (!MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
                return false;
            }
            callback.onResult(statusBundle());
            // The item id is cleared only after the reply, so the STOP result still names the
            // stopped item.
            if (MediaControlIntent.ACTION_STOP.equals(action)) mItemId = null;
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;
            mDuration = mp.getDuration();
            mp.seekTo((int) mPosition);
            // An item paused before preparation stays paused at the position it was seeked to.
            if (mState == MediaItemStatus.PLAYBACK_STATE_PENDING) {
                mp.start();
                mState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
            }
        }

        // The final position keeps the time of the end, so a client extrapolating from it sees
        // the position pass the duration.
        @Override
        public void onCompletion(MediaPlayer mp) {
            mState = MediaItemStatus.PLAYBACK_STATE_FINISHED;
            mPosition = mDuration;
            mTimestamp = SystemClock.elapsedRealtime();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(LOG_TAG, "Route player error " + what + "," + extra);
            mState = MediaItemStatus.PLAYBACK_STATE_ERROR;
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        private void updatePosition() {
            // Outside these states the stored pair stands, so a PENDING item reports the start
            // position given with PLAY.
            if (mPrepared && (mState == MediaItemStatus.PLAYBACK_STATE_PLAYING
                    || mState == MediaItemStatus.PLAYBACK_STATE_PAUSED)) {
                mPosition = mPlayer.getCurrentPosition();
                mTimestamp = SystemClock.elapsedRealtime();
            }
        }

        private Bundle statusBundle() {
            updatePosition();
            MediaItemStatus status = new MediaItemStatus.Builder(mState)
                    .setContentPosition(mPosition)
                    .setContentDuration(mDuration)
                    .setTimestamp(mTimestamp)
                    .build();
            Bundle data = new Bundle();
            data.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
            data.putString(MediaControlIntent.EXTRA_ITEM_ID, mItemId);
            data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, status.asBundle());
            return data;
        }

        private boolean error(MediaRouter.ControlRequestCallback callback, String message, int code) {
            Bundle data = new Bundle();
            data.putInt(MediaControlIntent.EXTRA_ERROR_CODE, code);
            callback.onError(message, data);
            return true;
        }

        private void applyVolume() {
            if (mPlayer == null) return;
            // The fixed route plays at full gain, and variable routes get mVolume / 10, so 5 gives
            // 0.5.
            float volume = mRouteId.equals(FIXED_VOLUME_ROUTE_ID) ? 1f : (float) mVolume / VOLUME_MAX;
            mPlayer.setVolume(volume, volume);
        }

        private void release() {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            // The flag is cleared even when there is no player, so the next PLAY waits for its own
            // onPrepared.
            mPrepared = false;
        }
    }
}
