/*
 * Plays audiobook files as a foreground media service, either locally through a MediaPlayer or,
 * when isSetRemotePlayer is set, through the shared SessionManager on a remote route. Requests
 * arrive as music.action.* intents in onStartCommand, as media-session and media-button callbacks,
 * and from audio focus, gravity sensor and Bluetooth A2DP callbacks; most of them lead to
 * destroyPlayer, initPlayer and play, or to makePlayRemote and makePauseRemote. Local playback is
 * asynchronous: play prepares, onPrepared seeks to current_position and starts, and onCompletion
 * moves on to the next file. A self-rescheduling tick refreshes metadata, remote progress, the
 * notification and the sleep-timer pause. Position, state and routing live in static fields shared
 * with PlayerActivity, MainActivity and ExtraSettingsActivity.
 */
package com.zalrevex.alfabooks;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import com.zalrevex.alfabooks.player.MyWebServer;
import com.zalrevex.alfabooks.player.PlaylistItem;
import com.zalrevex.alfabooks.player.SessionManager;
import com.zalrevex.alfabooks.utils.BluetoothA2DPRequester;
import com.zalrevex.alfabooks.utils.BluetoothBroadcastReceiver;
import com.zalrevex.alfabooks.utils.CalculateTime;
import com.zalrevex.alfabooks.utils.PaletteUtils;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.zalrevex.alfabooks.utils.Statics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service instance is itself the MediaPlayer's error, prepared, buffering and completion
 * listener, the audio focus listener, the gravity sensor listener and the target of both Bluetooth
 * callbacks, so all those events land on the methods below.
 */
public class ForegroundService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, SensorEventListener, BluetoothBroadcastReceiver.Callback, BluetoothA2DPRequester.Callback {


    private static final String TAG = "PlayerActivity";
    /**
     * Only play() synchronizes on this lock, around resetting mPlayer, setting its data source and
     * starting asynchronous preparation.
     */
    private final Object mLock = new Object();
    /**
     * Cleared in onPrepared once a file has finished preparing; the class never sets it to true
     * itself.
     */
    public static boolean playNext = false;
    /**
     * Holds the delayed shutdown posted by the pause action and by onError; play() removes every
     * callback on this handler, which cancels a pending shutdown when playback starts again.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runs only mTimerUpdateRunnable. Each place that starts the tick first removes all callbacks
     * here, so repeated starts do not stack several chains and multiply the tick rate.
     */
    private final Handler mTimerUpdateHandler = new Handler();
    /**
     * Acquired by lockCPU with a ten-minute timeout and set back to null by unlockCPU.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Acquired by lockWiFi without a timeout, so it stays held until unlockWiFi runs from
     * destroyPlayer or the delayed shutdown.
     */
    private WifiManager.WifiLock mWiFiLock;
    private MediaSessionCompat mediaSession;
    private Intent notificationIntent;
    /**
     * Recomputed by getPlayablelink from PlayerActivity's book fields at creation and at the start
     * of every play().
     */
    private Uri mPlayUri;
    /**
     * Replaced by a new builder on each initMediaSessionMetadata call; setMediaPlaybackState
     * reuses the latest builder, so the custom seek actions added there remain on every state it
     * publishes.
     */
    PlaybackStateCompat.Builder playbackstateBuilder;
    /**
     * Inflated once in onCreate; prepareNotification changes its texts, button icon, click target
     * and progress bar on each call.
     */
    RemoteViews mRemoteViews;
    /**
     * Dotted address of the Wi-Fi interface, computed once in onCreate and used by getPlayablelink
     * to build links to the local web server for downloaded books on a remote route.
     */
    private String localIP;
    /**
     * One static session manager for the remote route, shared with other classes; onDestroy stops
     * it but never replaces it.
     */
    public static final SessionManager mSessionManager = new SessionManager("app");
    /**
     * Selects the remote path in nearly every control method; onPlay resets it to false when the
     * device is neither on Wi-Fi nor using a Bluetooth device.
     */
    public static boolean isSetRemotePlayer = false;
    /**
     * Set by updateProgressRemote when the extrapolated remote position passes the duration, and
     * cleared by makePlayRemote.
     */
    public static boolean onCompletionRemotePlayer = false;
    /**
     * One of the Statics.STATE_SERVICE values; static so getState() can be read without a service
     * reference, and switched on by prepareNotification to pick the notification button.
     */
    private static int mStateService;
    /**
     * True when the last transient focus loss interrupted playback; onAudioFocusChange reads it on
     * focus gain to decide whether to keep playing.
     */
    boolean bAudioFocusLossTransientbyPlaying;
    /**
     * Holds the remote playlist copied from mSessionManager by updateRemotePlaylist; only its
     * first item is used.
     */
    private PlaylistAdapter mPlayListItems;
    /**
     * Static so that a new runTimerSleep call can find and cancel the timer left by an earlier
     * one.
     */
    public static Timer timersleep;
    /**
     * Counts ticks while playing, on both the local path and in updateProgressRemote, so the
     * notification is rebuilt every tenth tick rather than on each one.
     */
    private int cSeconds = 0;
    CalculateTime ctService = new CalculateTime();
    /**
     * Both in milliseconds and shared with other classes; seeks, onPrepared and the remote
     * position extrapolation all read and write them.
     */
    public static int current_position, current_duration;
    /**
     * Set by the sleep-timer task once the countdown ends, consumed and cleared by the tick
     * (local) or updateProgressRemote (remote) when they pause.
     */
    public static boolean forcePause;
    int notificationId = (int) System.currentTimeMillis();
    /**
     * A single builder reused by every prepareNotification call, so settings from one call stay in
     * place unless a later call overwrites them.
     */
    NotificationCompat.Builder notification;
    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;
    DatabaseHelper db;
    /**
     * Applied to the local player in play() and by the speed action; makePlayRemote resets it to
     * 1.0.
     */
    public static float playspeed = 1.00f;
    private Sensor mGravitySensor;
    /**
     * Last reported orientation, kept so onSensorChanged acts only when the phone flips, not on
     * every sensor event.
     */
    private boolean mFacingDown;
    private SensorManager mSensorManager;
    private Bitmap artwork;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stored by onA2DPProxyReceived and closed in onDestroy.
     */
    private BluetoothA2dp bluetoothA2dpProxy;
    // The local web server started on Wi-Fi, stopped with the service.
    private MyWebServer myServer;

    /**
     * Periodic tick that keeps the session, notification, remote progress and sleep timer in step
     * with playback.
     */
    private Runnable mTimerUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            // Reposting before doing any work keeps the loop alive until some code clears
            // mTimerUpdateHandler's callbacks.
            mTimerUpdateHandler.postDelayed(this, Statics.DELAY_UPDATE_NOTIFICATION_FOREGROUND_SERVICE);

            // Republishes title, percentage, artwork and the position-bearing playback state on
            // each tick while playing.
            if (MainActivity.isPlaying) {
                initMediaSessionMetadata();
            }

            // Does nothing unless the remote route is active.
            updateProgressRemote();


            // Only the local player is polled here; the remote position comes from
            // updateProgressRemote.
            if (mPlayer != null && mPlayer.isPlaying()) {
                current_position = mPlayer.getCurrentPosition();
                MainActivity.isPlaying = true;
                cSeconds = cSeconds + 1;
                // Starting from zero, the tenth tick makes cSeconds 10, 10 / 10 equals 1, the
                // notification is rebuilt and the counter returns to zero.
                if (cSeconds / 10 == 1) {
                    mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                    cSeconds = 0;
                }

                // Sleep-timer pause for local playback. The end-of-chapter variant is handled in
                // onCompletion instead, so this path runs only when that option is off.
                if (ExtraSettingsActivity.sleepMode) {
                    if (!ExtraSettingsActivity.endOfChapter) {
                        // Saves the position, stops PlayerActivity's timer, releases the player
                        // and resets both sleepCounter and forcePause, so a new countdown needs a
                        // fresh runTimerSleep call.
                        if (forcePause) {
                            Log.d("mytest", "remote Mobil: " + ExtraSettingsActivity.sleepMode + " " + forcePause);
                            mStateService = Statics.STATE_SERVICE.PAUSE;
                            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);
                            mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());

                            if (mPlayer != null) {
                                mPlayer.pause();
                                if (db != null)
                                    db.setPlayingPosition(PlayerActivity.actual_file, mPlayer.getCurrentPosition(), true);
                                PlayerActivity.stopTimer();
                            }
                            MainActivity.isPlaying = false;
                            destroyPlayer();
                            MainActivity.sleepCounter = 0;
                            forcePause = false;
                        }
                    }
                }

            } else {
                // On the remote route, MainActivity.isPlaying is left to updateProgressRemote,
                // because mPlayer is null there.
                if (!isSetRemotePlayer) {
                    MainActivity.isPlaying = false;
                }
            }


        }
    };


    /**
     * Releases both locks, leaves the foreground and stops the service; posted with a delay on
     * mHandler so a play() in between can cancel it.
     */
    private final Runnable mDelayedShutdown = () -> {
        unlockWiFi();
        unlockCPU();
        stopForeground(true);
        stopSelf();
    };

    private final IBinder mBinder = new MyServiceBinder();
    /**
     * Null whenever no local player exists; destroyPlayer always sets it back to null.
     */
    private MediaPlayer mPlayer;

    /**
     * Handles transport controls from the media session, its controllers and, through handleIntent
     * in onStartCommand, media-button intents.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            // Playback starts only with audio focus granted; a delayed grant also returns here and
            // later arrives as a focus gain.
            if (!successfullyRetrievedAudioFocus()) {
                return;
            }

            // Without Wi-Fi or a Bluetooth device a remote route cannot be used, so playback falls
            // back to local and the default route is selected, or the router is fetched when
            // PlayerActivity has none yet.
            if (!Query.isWIFI(getApplicationContext()) && !PlayerActivity.isBluetoothDeviceSet) {
                isSetRemotePlayer = false;
                if (PlayerActivity.mMediaRouter != null) {

                    PlayerActivity.mMediaRouter.selectRoute(PlayerActivity.mMediaRouter.getDefaultRoute());
                } else {
                    PlayerActivity.mMediaRouter = MediaRouter.getInstance(getApplicationContext());
                }

            }


            // Clearing before posting keeps a single chain of ticks running.
            try {
                mTimerUpdateHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mTimerUpdateHandler.postDelayed(mTimerUpdateRunnable, 0);
            mediaSession.setActive(true);

            // Local playback always rebuilds the player, so preparation starts from
            // current_position in onPrepared.
            if (isSetRemotePlayer) {
                makePlayRemote();
            } else {
                destroyPlayer();
                initPlayer();
                play();
            }

            mStateService = Statics.STATE_SERVICE.PLAY;
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaSession);

        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG, "onPause()");

            // Acts only when playing. The local path saves current_position, which the tick last
            // copied from the player.
            if (MainActivity.isPlaying) {

                if (mPlayer != null) {

                    mPlayer.pause();
                    if (db != null)
                        db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                } else {
                    if (isSetRemotePlayer) {
                        makePauseRemote();
                    }
                }

            }

            mStateService = Statics.STATE_SERVICE.PAUSE;
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);

        }

        @Override
        public void onFastForward() {
            super.onFastForward();

        }

        @Override
        public void onRewind() {
            super.onRewind();

        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            "command_example".equalsIgnoreCase(command);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Custom actions come from the seek buttons published by initMediaSessionMetadata and
            // the notification; each moves 10000 ms, for example 65000 becomes 75000.
            if ("music.action.seek.plus".equals(action)) {

                Log.d(TAG, "onSEEK()10");
                int newPosition = current_position + 10000;

                if (isSetRemotePlayer) {
                    mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), newPosition);
                } else {
                    if (mPlayer != null) {
                        current_position = newPosition;
                        mPlayer.seekTo(current_position);
                        // After the seek completes the listener waits 200 ms and starts the
                        // player, so a seek resumes playback whether or not it was playing before.
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            mPlayer.start();
                        });
                    }
                }


            }


            if ("music.action.seek.minus".equals(action)) {


                Log.d(TAG, "onSEEK()-10");
                int newPosition = current_position - 10000;

                if (isSetRemotePlayer) {
                    mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), newPosition);
                } else {
                    if (mPlayer != null) {
                        // Backward seeks are clamped locally: at 4000 ms the target of -6000
                        // becomes 0.
                        if (newPosition < 0) newPosition = 0;
                        current_position = newPosition;
                        mPlayer.seekTo(current_position);
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            mPlayer.start();
                        });

                    }
                }


            }
        }

        // pos is in milliseconds. The local path does not update current_position; the tick copies
        // it back from the player while playing.
        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Log.d(TAG, "onSEEK()");

            if (isSetRemotePlayer) {
                mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), pos);
                Log.d(TAG, "onSEEK() " + ctService.getTimeElapsed((int) pos));
            } else {
                if (mPlayer != null) {

                    mPlayer.seekTo((int) pos);
                    mPlayer.setOnSeekCompleteListener(mp -> {
                        SystemClock.sleep(200);
                        mPlayer.start();
                    });
                }
            }


        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d(TAG, "onSkipToNext");
            int newPosition = current_position + 10000;


            if (isSetRemotePlayer) {
                mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), newPosition);
            } else {
                if (mPlayer != null) {
                    current_position = newPosition;
                    mPlayer.seekTo(current_position);
                    mPlayer.setOnSeekCompleteListener(mp -> {
                        SystemClock.sleep(200);
                        mPlayer.start();
                    });
                }
            }


        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d(TAG, "onSkipToPrevious");
            int newPosition = current_position - 10000;


            if (isSetRemotePlayer) {
                mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), newPosition);
            } else {
                if (mPlayer != null) {
                    if (newPosition < 0) newPosition = 0;
                    current_position = newPosition;
                    mPlayer.seekTo(current_position);
                    mPlayer.setOnSeekCompleteListener(mp -> {
                        SystemClock.sleep(200);
                        mPlayer.start();
                    });
                }
            }


        }

        // Only ACTION_DOWN key events are handled, so a single press acts once. Handled keys
        // return true; any other key code returns false without passing it to the superclass.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {


            String intentAction = mediaButtonEvent.getAction();
            Log.w(TAG, "intentAction:" + intentAction);
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
            Log.w(TAG, "KeyCode():" + event.getKeyCode());

            int keyCode = event.getKeyCode();
            switch (keyCode) {
                // The play key always takes the local path, rebuilding the player even when a
                // remote route is set, and asks PlayerActivity to come forward with "yes".
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.w(TAG, "play......");

                    destroyPlayer();
                    initPlayer();
                    play();
                    mStateService = Statics.STATE_SERVICE.PLAY;
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaSession);
                    launchPlayerActivitySafely("yes");

                    return true;
                // Pause and stop do the same thing: pause, save the position and publish the
                // paused state; the service keeps running.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.w(TAG, "pause......");
                    if (MainActivity.isPlaying) {
                        if (mPlayer != null) {

                            mPlayer.pause();
                            if (db != null)
                                db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                        }

                    }
                    mStateService = Statics.STATE_SERVICE.PAUSE;
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);
                    launchPlayerActivitySafely("no");
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (MainActivity.isPlaying) {
                        if (mPlayer != null) {

                            mPlayer.pause();
                            if (db != null)
                                db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                        }

                    }
                    mStateService = Statics.STATE_SERVICE.PAUSE;
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);
                    launchPlayerActivitySafely("no");
                    return true;
                // Consumed so the default session handling does not act on them.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // consumed without action
                    return true;
                // Fast forward and rewind only seek the local player; with no local player they
                // are consumed without effect.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    int forwardPosition = current_position + 10000;


                    if (mPlayer != null) {


                        current_position = forwardPosition;
                        mPlayer.seekTo(current_position);
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            mPlayer.start();
                        });
                    }


                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // As with the other backward seeks, a target below zero is clamped, for
                    // example 3000 ms minus 10000 gives 0.
                    int rewindPosition = current_position - 10000;
                    if (rewindPosition < 0) rewindPosition = 0;


                    if (mPlayer != null) {

                        current_position = rewindPosition;
                        mPlayer.seekTo(current_position);
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            mPlayer.start();
                        });
                    }

                    return true;
                default:
                    break;
            }
            return false;


        }

    };

    /**
     * Reacts to A2DP playing-state broadcasts: when the sink reports it is playing, a new local
     * player is created and play() loads the current file. Connection-state changes are only read.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.w(TAG, "receive intent for action : " + action);
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING) == BluetoothA2dp.STATE_PLAYING) {
                    Log.d(TAG, "A2DP start playingX");
                    initPlayer();
                    play();
                } else {
                    Log.d(TAG, "A2DP stop playingX");
                }
            }
        }
    };

    /**
     * Builds the foreground notification from the current state, book and position. It needs
     * mRemoteViews, the builder, mediaSession and db, so it must only run after onCreate.
     */
    private Notification prepareNotification() {
        // From Android 12 on, a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // All these PendingIntents use request code 0; their different actions keep them apart, so
        // FLAG_UPDATE_CURRENT does not overwrite one with another.
        Intent iPause = new Intent(this, ForegroundService.class);
        iPause.setAction("music.action.pause");
        PendingIntent pausePI = PendingIntent.getService(this, 0, iPause, pendingFlags);
        Intent iPlay = new Intent(this, ForegroundService.class);
        iPlay.setAction("music.action.play");
        PendingIntent playPI = PendingIntent.getService(this, 0, iPlay, pendingFlags);
        Intent iPrev = new Intent(this, ForegroundService.class);
        iPrev.setAction("music.action.seek.minus");
        PendingIntent.getService(this, 0, iPrev, pendingFlags);
        Intent iNext = new Intent(this, ForegroundService.class);
        iNext.setAction("music.action.seek.plus");
        PendingIntent.getService(this, 0, iNext, pendingFlags);

        // The bundled sample drawable is used when no poster is chosen; otherwise the poster file
        // under files/img is decoded and shrunk with compressBitmap.
        if (SettingsActivity.posterSelected == null || SettingsActivity.posterSelected.equals("sample")) {
            artwork = ((BitmapDrawable) getResources().getDrawable(R.drawable.sample)).getBitmap();
        } else {
            artwork = BitmapFactory.decodeFile(getFilesDir() + "/" + "img" + "/" + SettingsActivity.posterSelected);
            if (SettingsActivity.posterSelected != null) {
                artwork = compressBitmap(artwork);
            }
        }


        // PAUSE shows a play button that sends the play action; PLAY and PREPARE show a pause
        // button that sends the pause action, and PREPARE also shows the progress bar.
        switch (getState()) {
            case Statics.STATE_SERVICE.PAUSE:

                mRemoteViews.setViewVisibility(R.id.ui_notification_progress_bar, View.INVISIBLE);
                mRemoteViews.setOnClickPendingIntent(R.id.ui_notification_player_button, playPI);
                mRemoteViews.setImageViewResource(R.id.ui_notification_player_button, R.drawable.ic_play_arrow_white);


                break;
            case Statics.STATE_SERVICE.PLAY:

                mRemoteViews.setViewVisibility(R.id.ui_notification_progress_bar, View.INVISIBLE);
                mRemoteViews.setOnClickPendingIntent(R.id.ui_notification_player_button, pausePI);
                mRemoteViews.setImageViewResource(R.id.ui_notification_player_button, R.drawable.ic_pause_white);

                break;
            case Statics.STATE_SERVICE.PREPARE:
                mRemoteViews.setViewVisibility(R.id.ui_notification_progress_bar, View.VISIBLE);
                mRemoteViews.setOnClickPendingIntent(R.id.ui_notification_player_button, pausePI);
                mRemoteViews.setImageViewResource(R.id.ui_notification_player_button, R.drawable.ic_pause_white);
                break;
            default:
                break;
        }


        // Tapping the notification opens PlayerActivity through notificationIntent, created in
        // onCreate.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.getController().getMetadata().getDescription();
        // The book name is read from the database's bookpath column, and ctService is pointed at
        // the same book so the percentage matches it.
        String namebook = db.getBookInfo(PlayerActivity.static_bookid, "bookpath", false);
        ctService.setBookid(PlayerActivity.static_bookid);


        // Falls back from author to titleAuthor to an empty string, so the text never shows
        // "null".
        String author = PlayerActivity.author;
        if (author == null) {
            author = PlayerActivity.titleAuthor;
            if (author == null) {
                author = "";
            }
        }

        mRemoteViews.setTextViewText(R.id.audiobook_name, namebook + "\n" + author);
        mRemoteViews.setTextViewText(R.id.percentage_book, ctService.getPercentage(current_position, PlayerActivity.static_bookid) + "%");
        String textline1 = namebook;
        String textline2 = ctService.getPercentage(current_position, PlayerActivity.static_bookid) + "%" + "  " + author;

        // On Android 12 and later the decorated media style is driven by the media session, with
        // the first session action shown in the compact view and no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification.setContentIntent(pendingIntent)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSilent(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_books_mini2)
                    .setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0))
                    .setAutoCancel(true)
                    .setOngoing(true);
        } else {

            // Before Android 12 the custom layout is used directly, colorized with the colour in
            // PaletteUtils.hexcolor and showing the artwork as large icon.
            notification.setCustomContentView(mRemoteViews)
                    .setSmallIcon(R.drawable.ic_books_mini2)
                    .setContentTitle(textline1)
                    .setContentText(textline2)
                    .setLargeIcon(artwork)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    .setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle()
                            .setMediaSession(mediaSession.getSessionToken()))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setColor(Color.parseColor(PaletteUtils.hexcolor))
                    .setColorized(true)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // Asks the system to show the foreground notification at once instead of deferring it.
        notification.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return notification.build();
    }

    /**
     * Publishes a coarse state for play or pause and mirrors it into MainActivity.isPlaying; a
     * null session is ignored.
     */
    private void setMediaPlaybackState(int state, MediaSessionCompat mediaSession) {

        if (mediaSession != null) {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
                MainActivity.isPlaying = true;
            } else {
                playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
                MainActivity.isPlaying = false;
            }

            // Position is marked unknown here; initMediaSessionMetadata publishes the real
            // position with a timestamp on each tick while playing.
            playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
            mediaSession.setPlaybackState(playbackstateBuilder.build());
        }

    }


    /**
     * Static so other classes can read the service state without a binder.
     */
    public static int getState() {
        return mStateService;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            // The player is started first. If the last transient loss happened while paused, it is
            // paused again at once and the flag is set, so a later gain keeps playing.
            case AudioManager.AUDIOFOCUS_GAIN:

                Log.d(TAG, "AUDIOFOCUS_GAIN");


                if (mPlayer != null) {
                    mPlayer.start();
                    MainActivity.isPlaying = true;
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaSession);
                    if (!bAudioFocusLossTransientbyPlaying) {
                        mPlayer.pause();
                        MainActivity.isPlaying = false;
                        bAudioFocusLossTransientbyPlaying = true;
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);
                    }

                }


                break;
            // A permanent loss pauses local playback; the remote route is not paused here.
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AUDIOFOCUS_LOSS");

                if (MainActivity.isPlaying) {

                    if (mPlayer != null) {
                        mPlayer.pause();
                    }

                }

                MainActivity.isPlaying = false;

                break;
            // Records whether playback was running when focus left, which decides on the next gain
            // whether playback continues.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (mPlayer != null) {
                    mPlayer.pause();
                }

                if (MainActivity.isPlaying) {
                    bAudioFocusLossTransientbyPlaying = true;
                } else {
                    bAudioFocusLossTransientbyPlaying = false;
                }

                MainActivity.isPlaying = false;
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);

                break;
            // Because the request sets setWillPauseWhenDucked(true), the system leaves this case
            // to the app; this code only logs it and playback continues unchanged.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                Log.d(TAG, "AUDIOFOCUS_LOSSTRANSIENT_CAN_DUCK");
                break;
        }

    }

    /**
     * Builds a fresh media focus request each call with this service as listener. It relies on
     * MainActivity.mAudioManager, which initMediaSession sets in onCreate. A delayed grant counts
     * as false here; the focus later comes through onAudioFocusChange.
     */
    private boolean successfullyRetrievedAudioFocus() {

        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this)
                .build();


        int result = MainActivity.mAudioManager.requestAudioFocus(focusRequest);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }


    /**
     * Every bind receives the same local binder, so clients can call getService() on it.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }


    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package may browse.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        // No further calls will be made to other media browsing methods.
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        // Browsing not allowed
        result.sendResult(null);
    }

    /**
     * Starts or reorders PlayerActivity only when this process is in the foreground, passing "yes"
     * or "no" in the bluetoothplay extra; a cancelled PendingIntent is only logged.
     */
    private void launchPlayerActivitySafely(String whichButtonPlay) {
        if (isAppInForeground(getApplicationContext())) {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("bluetoothplay", whichButtonPlay);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlags);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "Failed to launch PlayerActivity: " + e.getMessage());
            }
        }
    }

    /**
     * Opens PlayerActivity on top of its task when the app is visible; otherwise it only logs.
     */
    private void handleNotificationClick() {
        if (isAppInForeground(this)) {
            Intent launchIntent = new Intent(this, PlayerActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        } else {
            Log.w("ForegroundService", "Skipping PlayerActivity launch \u2013 app not visible");
        }

    }

    /**
     * getMyMemoryState fills in the importance of this app's own process, so the check concerns
     * this app only.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Order matters: db must exist before getPlayablelink and the metadata, and initMediaSession
     * must run before any notification is built because prepareNotification reads mediaSession.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        mStateService = Statics.STATE_SERVICE.NOT_INIT;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        db = new DatabaseHelper(getApplicationContext());
        mPlayUri = getPlayablelink();
        mTimerUpdateHandler.postDelayed(mTimerUpdateRunnable, 0);
        String NOTIFICATION_CHANNEL_ID = "foreground_channel_id";
        // The channel is created only when missing, since the app cannot change the settings of an
        // existing channel.
        NotificationChannel channel = mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

        if (channel == null) {
            String channelName = getString(R.string.text_value_radio_notification);
            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        notification = null;
        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        notificationIntent = new Intent(this, PlayerActivity.class);


        mRemoteViews = new RemoteViews(getPackageName(), R.layout.radio_notification_2);


        initMediaSession();


        // The SessionManager callback below only logs status and item changes.
        mPlayListItems = new PlaylistAdapter();

        mSessionManager.setCallback(new SessionManager.Callback() {
            @Override
            public void onStatusChanged() {
                if (mSessionManager != null) {
                    String sess = mSessionManager.getSessionStatus(mSessionManager.getSessionId()).getSessionState();
                    Log.d("jump", "SessionManager status changed:" + sess);


                }

            }

            @Override
            public void onItemChanged(PlaylistItem item) {
                Log.d("jump", "SessionManager Item CH:" + item.getItemId() + "," + item.getStatus().getPlaybackState());
            }
        });

        // Any failure reading the Wi-Fi address is printed and leaves localIP null.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int myIp = wifiInfo.getIpAddress();
            // WifiInfo gives the address with the first octet in the lowest byte, so the low byte
            // is printed first; a low byte of 10 becomes the first field.
            localIP = (myIp & 0xFF) + "." + ((myIp >> 8) & 0xFF) + "." + ((myIp >> 16) & 0xFF) + "."
                    + ((myIp >> 24) & 0xFF);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // The local web server is started only if the device is on Wi-Fi when the service is
        // created, and onDestroy stops it.
        if (Query.isWIFI(getApplicationContext()))
        {
            myServer = new MyWebServer();
            try {
                myServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        final BluetoothManager bluetoothManager =
                getSystemService(BluetoothManager.class);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Bluetooth is set up only when PlayerActivity allows it and the adapter is on;
        // onBluetoothConnected starts the A2DP proxy request.
        if (PlayerActivity.BluetoothPermitted) {
            if (bluetoothAdapter.isEnabled()) {
                onBluetoothConnected();
                BluetoothBroadcastReceiver.register(this, this);
            }
        }


    }


    /**
     * Reads the key event from the intent extras and only logs for the play key (when
     * BLUETOOTH_CONNECT is granted and an A2DP device is connected) and the pause key.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {

                Log.d(TAG, "PLAY......");
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            Log.d(TAG, "PAUSE......");
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky restart delivers; the service then stops instead of
        // running with no book to play.
        if (intent == null) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }


        // Media-button intents are routed to mMediaSessionCallback. The action switch below still
        // runs for every intent, and passes them over.
        MediaButtonReceiver.handleIntent(mediaSession, intent);


        String action = intent.getAction();
        switch (action) {

            // Queues the current file on the remote route and loads its saved position.
            case "music.action.client":
                updateRemotePlaylist(false);
                break;
            // On a remote route the item queued by "music.action.client" is resumed from
            // current_position, but only while playing.
            case "music.action.seek":


                // This seeks to the shared current_position, which the sender sets before starting
                // this action. Playback resumes only if it was already playing. On a remote route
                // the item queued again by "music.action.client" is played from that position.
                if (!isSetRemotePlayer) {
                    if (mPlayer != null) {
                        mPlayer.seekTo(current_position);
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            if (MainActivity.isPlaying) {
                                mPlayer.start();
                            }

                        });
                    }
                } else if (MainActivity.isPlaying && mSessionManager.getCurrentItem() != null) {
                    mSessionManager.getCurrentItem().setPosition(current_position);
                    mSessionManager.resume();
                }

                break;
            // Speed changes apply at once only while playing; otherwise play() applies playspeed
            // when the next file is prepared.
            case "music.action.speed":
                if (mPlayer != null) {

                    if (MainActivity.isPlaying) {
                        mPlayer.pause();
                        mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(playspeed));
                        mPlayer.start();
                    }

                }

                break;

            // Rebuilds the notification and registers the gravity sensor for face-down pausing
            // before starting playback on the active route.
            case "music.action.play":

                Log.i(TAG, "Clicked Play action ");

                mStateService = Statics.STATE_SERVICE.PLAY;
                mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                if (mGravitySensor != null) {
                    mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }

                // The remote path takes the locks itself because no local player is created, and
                // initPlayer is where they are otherwise taken.
                if(isSetRemotePlayer){

                    lockWiFi();
                    lockCPU();

                    makePlayRemote();
                }else {

                    destroyPlayer();
                    initPlayer();
                    play();
                }


                break;
            case "music.action.bt":
                onBluetoothConnected();
                break;
            case "music.action.test":
                break;
            // Enters the foreground in the PREPARE state; from Android 10 the media playback
            // service type is given with it.
            case "music.action.start":

                mStateService = Statics.STATE_SERVICE.PREPARE;
                setMediaPlaybackState(PlaybackStateCompat.STATE_NONE, mediaSession);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                }


                break;

            // Saves the position for whichever route is active, releases the local player and
            // schedules the delayed shutdown, which the next play() cancels by clearing mHandler.
            case "music.action.pause":

                mStateService = Statics.STATE_SERVICE.PAUSE;
                Log.i(TAG, "Clicked Pause " + isSetRemotePlayer + " " + ctService.getTimeElapsed(current_position));
                if (isSetRemotePlayer) {
                    if (db != null)
                        db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                    if (PlayerActivity.currentPlayItem != null)
                        PlayerActivity.currentPlayItem.setPosition(current_position);
                    mSessionManager.pause();
                    mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                } else {
                    if (mPlayer != null) {
                        mPlayer.pause();
                        if (db != null)
                            db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                    }
                }
                PlayerActivity.stopTimer();
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);
                mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                destroyPlayer();
                mHandler.postDelayed(mDelayedShutdown, 8466503L);
                break;

            // Saves the position, tears down the player, tick and sensor, removes every
            // notification of the app and stops the service.
            case "music.action.stop":
                Log.i(TAG, "Received Stop Intent XXXXX");
                db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                destroyPlayer();
                try {
                    mTimerUpdateHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(this);
                    mSensorManager = null;
                }

                PlayerActivity.stopTimer();
                stopForeground(true);
                NotificationManagerCompat.from(getApplicationContext()).cancelAll();
                stopSelf();
                break;
            case "music.action.seek.plus": {


                // Same 10-second jump as the custom action, reached from the notification's seek
                // intents.
                int newPosition = current_position + 10000;


                if (isSetRemotePlayer) {

                    mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), newPosition);
                } else {
                    if (mPlayer != null) {
                        current_position = newPosition;
                        mPlayer.seekTo(current_position);
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            mPlayer.start();
                        });
                    }
                }

                break;
            }
            case "music.action.seek.minus": {


                int newPosition = current_position - 10000;


                if (isSetRemotePlayer) {
                    mSessionManager.seek(PlayerActivity.currentPlayItem.getItemId(), newPosition);
                } else {
                    if (mPlayer != null) {
                        if (newPosition < 0) newPosition = 0;
                        current_position = newPosition;
                        mPlayer.seekTo(current_position);
                        mPlayer.setOnSeekCompleteListener(mp -> {
                            SystemClock.sleep(200);
                            mPlayer.start();
                        });
                    }
                }

                break;
            }
            // Already handled by MediaButtonReceiver.handleIntent above.
            case Intent.ACTION_MEDIA_BUTTON:
                break;
            // Any action not listed, including "music.action.test" being absent from senders,
            // would stop the service here.
            default:
                stopForeground(true);
                stopSelf();
                break;
        }


        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Releases in turn the local player, the A2DP proxy, the Bluetooth receiver, the web server,
     * audio focus, the tick, the media session, the sensor listener and the remote session.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        destroyPlayer();
        if (bluetoothA2dpProxy != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dpProxy);
            bluetoothA2dpProxy = null;
        }
        BluetoothBroadcastReceiver.unregister(this);
        if (myServer != null) myServer.stop();


        mStateService = Statics.STATE_SERVICE.NOT_INIT;
        MainActivity.mAudioManager.abandonAudioFocus(this);

        try {
            mTimerUpdateHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaSession != null) {
            mediaSession.setCallback(null);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }


        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        mSessionManager.stop();
        Log.d(TAG, "---FORE ON DESTROY   XXXXX");

    }


    /**
     * Resets and releases the player, setting it to null even when release fails, then always
     * drops both locks; callers that want to play again must call initPlayer.
     */
    private void destroyPlayer() {
        if (mPlayer != null) {
            try {

                mPlayer.reset();
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                mPlayer = null;
            }


        }
        unlockWiFi();
        unlockCPU();
    }


    /**
     * Releases the player, schedules the shutdown and shows the paused notification. Returning
     * false reports the error as not handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Player onError() what:" + what);
        destroyPlayer();
        mHandler.postDelayed(mDelayedShutdown, Statics.DELAY_SHUTDOWN_FOREGROUND_SERVICE);
        mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
        mStateService = Statics.STATE_SERVICE.PAUSE;
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Creates a player with media audio attributes and this service as its listeners, then takes
     * the Wi-Fi and CPU locks so streaming continues with the screen off.
     */
    private void initPlayer() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        mPlayer = new MediaPlayer();
        mPlayer.setAudioAttributes(audioAttributes);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        lockWiFi();
        lockCPU();
    }

    /**
     * Starts local playback of the current file. Clearing mHandler cancels a pending delayed
     * shutdown, and the tick is restarted as a single chain.
     */
    private void play() {
        try {
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mTimerUpdateHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        mTimerUpdateHandler.postDelayed(mTimerUpdateRunnable, 0);

        // The link is recomputed here so a file change in PlayerActivity.actual_file takes effect.
        mPlayUri = getPlayablelink();

        // Preparation is asynchronous; onPrepared does the seek and start. Any failure here
        // releases the player and leaves it null.
        synchronized (mLock) {
            try {
                if (mPlayer == null) {
                    initPlayer();
                }


                mPlayer.reset();
                mPlayer.setVolume(1f, 1f);
                mPlayer.setDataSource(this, mPlayUri);
                mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(playspeed));
                mPlayer.prepareAsync();
            } catch (Exception e) {
                destroyPlayer();
                e.printStackTrace();
            }
        }


        // "_B_" wins over "_R_" because the Bluetooth check runs second.
        String routeSuffix = "";

        if (isSetRemotePlayer) {
            routeSuffix = "_R_";
        }
        if (PlayerActivity.isBluetoothDeviceSet) {
            routeSuffix = "_B_";
        }

        // Only the last path segment of bookpath is reported, so a bookpath of "Books/Title" with
        // Bluetooth gives "PLAY:Title_B_"; a path without a slash is reported whole, with no route
        // suffix.
        if (PlayerActivity.bookpath != null && PlayerActivity.bookpath.contains("/")) {
            Query.writeStatistics("https://stats.example/audiobooks/write", "PLAY:" + PlayerActivity.bookpath.substring(PlayerActivity.bookpath.lastIndexOf("/") + 1) + routeSuffix, "xx");
        } else
            Query.writeStatistics("https://stats.example/audiobooks/write", "PLAY:" + PlayerActivity.bookpath, "xx");


    }

    /**
     * Runs once the file is ready: it seeks to current_position, keeps the CPU awake through the
     * player, starts only with audio focus, and saves the position.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        mStateService = Statics.STATE_SERVICE.PLAY;
        mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
        try {
            mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (Exception e) {
            e.printStackTrace();
        }


        playNext = false;


        current_duration = mPlayer.getDuration();
        // current_position is 0 after onCompletion, so a new file starts at its beginning;
        // otherwise playback resumes where the shared position points.
        mPlayer.seekTo(current_position);

        // Without focus the player stays prepared but silent and the state is left unchanged.
        if (successfullyRetrievedAudioFocus()) {
            mPlayer.start();
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaSession);
            mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
        }


        db.setPlayingPosition(PlayerActivity.actual_file, mPlayer.getCurrentPosition(), true);

    }

    /**
     * Advances to the next file of the book and resets the position to 0.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.d(TAG, "Player completed()");

        PlayerActivity.current_bookfile++;
        current_position = 0;
        // Example with 5 files: finishing index 2 moves to index 3 and plays it; finishing index 4
        // gives 5, which is out of range.
        if (PlayerActivity.current_bookfile >= 0 && PlayerActivity.current_bookfile < PlayerActivity.bookfiles.size()) {
            PlayerActivity.actual_file = PlayerActivity.bookfiles.get(PlayerActivity.current_bookfile);
            mStateService = Statics.STATE_SERVICE.PREPARE;
            mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
            Log.i(TAG, "Clicked Play onCompletion" + PlayerActivity.current_bookfile);
            destroyPlayer();

            // Continues with the next file unless the sleep timer is set to stop at the end of a
            // chapter; then it pauses, saves position 0 for the new file and stops the service.
            if (!ExtraSettingsActivity.sleepMode) {
                initPlayer();
                play();
            } else {
                if (!ExtraSettingsActivity.endOfChapter) {
                    initPlayer();
                    play();
                } else {
                    mStateService = Statics.STATE_SERVICE.PAUSE;
                    MainActivity.isPlaying = false;
                    mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                    db.setPlayingPosition(PlayerActivity.bookfiles.get(PlayerActivity.current_bookfile), current_position, true);
                    PlayerActivity.stopTimer();

                    stopForeground(true);
                    stopSelf();

                }
            }


        } else {
            // At the end of the book the index is clamped to the last file, position 0 is saved
            // for it and the service stops.
            PlayerActivity.current_bookfile = PlayerActivity.bookfiles.size() - 1;
            if (PlayerActivity.current_bookfile < 0) PlayerActivity.current_bookfile = 0;
            db.setPlayingPosition(PlayerActivity.bookfiles.get(PlayerActivity.current_bookfile), current_position, true);
            //force pause
            MainActivity.isPlaying = false;
            mStateService = Statics.STATE_SERVICE.PAUSE;
            destroyPlayer();
            PlayerActivity.stopTimer();
            stopForeground(true);
            stopSelf();
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }


    /**
     * Does nothing while a lock is held; the ten-minute timeout means the CPU lock ends by itself
     * unless a later call takes a new one after it lapses.
     */
    private void lockCPU() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                Log.d(TAG, "WakeLock already held");
                return;
            }

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ForegroundService");
            mWakeLock.acquire(10 * 60 * 1000L); // max 10 minutos
            Log.d(TAG, "WakeLock acquired");
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire WakeLock: " + e.getMessage());
        }
    }

    /**
     * The field is nulled even when release fails, so the next lockCPU creates a fresh lock.
     */
    private void unlockCPU() {
        if (mWakeLock != null) {
            try {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                    Log.d(TAG, "WakeLock released");
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to release WakeLock: " + e.getMessage());
            } finally {
                mWakeLock = null;
            }
        }
    }

    /**
     * A high-performance Wi-Fi lock keeps streaming throughput up while the screen is off; a
     * missing WifiManager leaves the field null.
     */
    private void lockWiFi() {
        try {
            if (mWiFiLock != null && mWiFiLock.isHeld()) {
                Log.d(TAG, "WiFiLock already held");
                return;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                mWiFiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ForegroundService");
                mWiFiLock.acquire();
                Log.d(TAG, "WiFiLock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire WiFiLock: " + e.getMessage());
        }
    }

    /**
     * As in unlockCPU, the field is cleared in finally so the next lockWiFi creates a new lock.
     */
    private void unlockWiFi() {
        if (mWiFiLock != null) {
            try {
                if (mWiFiLock.isHeld()) {
                    mWiFiLock.release();
                    Log.d(TAG, "WiFiLock released");
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to release WiFiLock: " + e.getMessage());
            } finally {
                mWiFiLock = null;
            }
        }
    }

    /**
     * Counts seconds in MainActivity.sleepCounter on a background timer; with sleepminutes 30 the
     * limit is 1800, and reaching it sets forcePause and cancels the task. The counter is not
     * reset here, so a non-zero starting value shortens the wait.
     */
    public void runTimerSleep() {

        if (timersleep != null) {
            timersleep.cancel();
            timersleep = null;
        }


        timersleep = new Timer();

        int sleepTotalSeconds = 60 * ExtraSettingsActivity.sleepminutes;

        timersleep.schedule(new TimerTask() {
            @Override
            public void run() {

                Log.d("mytest", "runTimerSleep: " + MainActivity.sleepCounter + " " + sleepTotalSeconds);
                MainActivity.sleepCounter = MainActivity.sleepCounter + 1;
                if (MainActivity.sleepCounter >= sleepTotalSeconds) {
                    forcePause = true;
                    cancel();
                }

            }
        }, 0, 1000);


    }



    /**
     * Picks the source of the current file: a streaming link for books not downloaded, an absolute
     * path for local playback of a downloaded one, or a link through the local web server for a
     * downloaded book on a remote route.
     */
    private Uri getPlayablelink() {
        Uri returnLink = null;

        Boolean isOfflineBook = false;
        // A positive book id counts as downloaded when its download column equals "2"; without a
        // book id it counts as downloaded unless MainActivity.isSynology is set.
        if (PlayerActivity.static_bookid > 0)
        isOfflineBook = db.getBookInfo(PlayerActivity.static_bookid, "download", true) != null && db.getBookInfo(PlayerActivity.static_bookid, "download", true).equals("2");
        else if (!MainActivity.isSynology) isOfflineBook = true;
        if (!isOfflineBook) {

            String currentFile = PlayerActivity.bookpath + "/" + PlayerActivity.actual_file;
            returnLink = Uri.parse(Server.getAudioLink(currentFile));

        } else {
            File currentFile = new File(PlayerActivity.bookpath + "/" + PlayerActivity.actual_file);


            if (isSetRemotePlayer) {

                String SERVERADDRESS = "http://" + localIP + ":" + 8080;

                if(checkPermissionForReadExternalStorage()) {

                    returnLink = Uri.parse(SERVERADDRESS + currentFile.getAbsolutePath());
                }
            } else
                returnLink = Uri.parse(currentFile.getAbsolutePath());
        }
        return returnLink;
    }


    /**
     * Android 13 and later use the audio-media permission; older versions use external storage
     * read.
     */
    public boolean checkPermissionForReadExternalStorage() {
        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result = this.getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            result = this.getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Sends the pause action back to this service so the same pause path as the notification
     * button runs.
     */
    private void pause(){

        Intent myintent = new Intent(getApplicationContext(), ForegroundService.class);
        myintent.setAction("music.action.pause");
        int pendingFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, myintent, pendingFlags);
        try {

            pendingIntent.send();

        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }



    }


    /**
     * Creates the media session and publishes its token. It also sets MainActivity.mAudioManager,
     * which focus requests and onDestroy depend on.
     */
    private void initMediaSession() {
        MainActivity.mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // MediaButtonReceiver is named as the media button component so key presses while the app
        // is in the background still reach this session.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaNotification", mediaButtonReceiver, null);
        mediaSession.setCallback(mMediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mediaButtonIntent = new Intent( Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);


        PendingIntent mbrIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        } else
        {
            mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }



        mediaSession.setMediaButtonReceiver(mbrIntent);
        // MediaBrowserServiceCompat needs the session token before browser clients can connect.
        setSessionToken(mediaSession.getSessionToken());
        if (mediaSession != null && PlayerActivity.mMediaRouter!= null)
            PlayerActivity.mMediaRouter.setMediaSessionCompat(mediaSession);
        mediaSession.setActive(true);

        // Locally the system stream volume applies; on a remote route volume keys go to the
        // provider from getVolumeProvider.
        if (!isSetRemotePlayer && mediaSession != null) {
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        } else {
            mediaSession.setPlaybackToRemote(getVolumeProvider());
        }


        MediaControllerCompat mediaController = new MediaControllerCompat(this, mediaSession.getSessionToken());
        mediaController.registerCallback(mMediaControllerCompatCallback);

        playbackstateBuilder = new PlaybackStateCompat.Builder();


        // Publishes metadata and an initial paused state, which also clears
        // MainActivity.isPlaying.
        initMediaSessionMetadata();
        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);

    }

    /**
     * Rebuilds metadata and the full playback state from the database and shared position. It runs
     * on each tick while playing, so every call decodes the poster again.
     */
    private void initMediaSessionMetadata() {


        String bookpath = db.getBookInfo(PlayerActivity.static_bookid, "bookpath", false);
        String title = db.getBookInfo(PlayerActivity.static_bookid, "title", false);
        String finaltitle = title;

        if (finaltitle == null)
            finaltitle = bookpath;

        // For single-file Synology books the title is the real path with the base folder and its
        // slash removed.
        if (MainActivity.booksAreSingleFile && MainActivity.isSynology && title != null)
            finaltitle = db.getBookInfo(PlayerActivity.static_bookid, "realpath", false).replace(Server.bBaseFolder + "/", "");


        String authorOnly = PlayerActivity.author;

        String author = db.getBookInfo(PlayerActivity.static_bookid, "author", false);

        if (authorOnly == null && author != null)
            authorOnly = author;

        if (authorOnly == null)
        {
            authorOnly ="";
        }
        final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        // The artist line carries the percentage and author, for example "42%  " followed by the
        // author, so controllers show progress.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ctService.getPercentage(current_position, PlayerActivity.static_bookid) + "%" + "  " + authorOnly);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Test Album");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, finaltitle);

        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, current_duration);
        if (SettingsActivity.posterSelected != null)
        {
            Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir() + "/" + "img" + "/" + SettingsActivity.posterSelected);
            bitmap = compressBitmap(bitmap);

            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

        }


        if (mediaSession != null) {


            mediaSession.setMetadata(mediaSession.getController().getMetadata());
            mediaSession.setMetadata(metadataBuilder.build());

            PlaybackStateCompat.CustomAction seekminus = new PlaybackStateCompat.CustomAction.Builder(
                    "music.action.seek.minus", "Previous", R.drawable.prev10w).build();
            PlaybackStateCompat.CustomAction seekplus = new PlaybackStateCompat.CustomAction.Builder(
                    "music.action.seek.plus", "Next", R.drawable.next10w).build();
            PlaybackStateCompat.CustomAction point = new PlaybackStateCompat.CustomAction.Builder(
                    "something", "nothing",R.drawable.ic_point_b).build();

            int state;
            // The playing state tracks MainActivity.isPlaying, which the tick and remote updates
            // keep current.
            state = MainActivity.isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

            // The timestamp from elapsedRealtime lets controllers extrapolate the seek bar between
            // the one-second updates. A new builder carries the four custom actions once.
            playbackstateBuilder = new PlaybackStateCompat.Builder();
            playbackstateBuilder.setState(state, current_position, 1.0f, SystemClock.elapsedRealtime())
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
                    .addCustomAction(seekminus)
                    .addCustomAction(seekplus)
                    .addCustomAction(point)
                    .addCustomAction(point)
            ;

            mediaSession.setPlaybackState(playbackstateBuilder.build());
        }


    }



    /**
     * On a remote route, queues the current file's link, copies the playlist and makes its first
     * item current, with the saved position and the current time as timestamp for later
     * extrapolation.
     */
    private void updateRemotePlaylist(boolean isfullPlaylist) {

        if (isSetRemotePlayer) {

            if (PlayerActivity.bookfiles == null)
                return;


            mSessionManager.add(getPlayablelink(), "audio/mpeg");

            mPlayListItems.clear();
            List<PlaylistItem> newItems = mSessionManager.getPlaylist();

            for (PlaylistItem item : newItems) {
                mPlayListItems.add(item);
            }
            PlayerActivity.currentPlayItem = mPlayListItems.getItem(0);
            // The saved position is parsed from the database's position column.
            PlayerActivity.currentPlayItem.setPosition(Integer.parseInt(db.getBookInfo(PlayerActivity.static_bookid, "position", true)));
            PlayerActivity.currentPlayItem.setTimestamp(SystemClock.elapsedRealtime());


        }


    }


    /**
     * Reacts to playback-state changes of the session's own controller; null states are ignored.
     */
    private final MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            if (state == null) {
                return;
            }

            state.getState();
        }
    };

    /**
     * A relative volume control with maximum 1 and level 0; raise and lower only log.
     */
    private VolumeProviderCompat getVolumeProvider() {

        return new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE,  /*max volume*/1,  /*initial volume level*/0) {
                    @Override
                    public void onAdjustVolume(int direction) {
                        if (direction == AudioManager.ADJUST_RAISE) {
                            //increase volume

                            Log.d(TAG, "------clicked up");

                        } else if (direction == AudioManager.ADJUST_LOWER) {

                            Log.d(TAG, "------clicked down");

                        }
                    }
                };
    }


    /**
     * Saves the position for the file at current_bookfile, pauses the remote session, stops the
     * timer and publishes the paused state; it does nothing without a remote route or session.
     */
    private void makePauseRemote() {
        if (isSetRemotePlayer) {
            if (mediaSession != null) {


                db.setPlayingPosition(PlayerActivity.bookfiles.get(PlayerActivity.current_bookfile), current_position, true);
                mSessionManager.pause();
                PlayerActivity.stopTimer();
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);

                mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                mStateService = Statics.STATE_SERVICE.PAUSE;
            }
        }

    }

    /**
     * Resumes the remote item from the saved database position, publishing the playing state; the
     * tick chain is restarted first.
     */
    private void makePlayRemote() {

        if (isSetRemotePlayer) {
            if (mediaSession != null) {


                try {
                    mTimerUpdateHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTimerUpdateHandler.postDelayed(mTimerUpdateRunnable, 0);
                initMediaSessionMetadata();
                current_position = Integer.parseInt(db.getBookInfo(PlayerActivity.static_bookid, "position", true));


                // Without a current remote item the saved position is loaded but nothing resumes
                // and the state is left as it was.
                if (mSessionManager.getCurrentItem() != null) {
                    mSessionManager.getCurrentItem().setPosition(current_position);
                    if (successfullyRetrievedAudioFocus()) {
                        mSessionManager.resume();
                        Log.d(TAG, "getPlayablelink4:RESUME");
                    }


                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaSession);
                    mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());

                    if (db != null)
                        db.setPlayingPosition(PlayerActivity.actual_file, current_position, true);
                    onCompletionRemotePlayer = false;
                    mStateService = Statics.STATE_SERVICE.PLAY;
                }


                // Remote playback always runs at normal speed.
                playspeed = 1.0f;


                String routeSuffix = "";

                if (isSetRemotePlayer) {
                    routeSuffix = "_R_";
                }
                if (PlayerActivity.isBluetoothDeviceSet) {
                    routeSuffix = "_B_";
                }


                if (PlayerActivity.bookpath.contains("/")) {
                    Query.writeStatistics("https://stats.example/audiobooks/write", "PLAY:" + PlayerActivity.bookpath.substring(PlayerActivity.bookpath.lastIndexOf("/") + 1) + routeSuffix, "xx");
                } else
                    Query.writeStatistics("https://stats.example/audiobooks/write", "PLAY:" + PlayerActivity.bookpath, "xx");


            }
        }


    }

    /**
     * Estimates remote progress, mirrors it into the shared position, duration and play state,
     * handles the sleep-timer pause and detects the end of the file.
     */
    private void updateProgressRemote() {
        if (isSetRemotePlayer) {
            PlaylistItem currentPlayItem = PlayerActivity.currentPlayItem;
            if (currentPlayItem != null) {
                int state = currentPlayItem.getState();
                // Refreshes status from the remote device before the item's duration and position
                // are read.
                mSessionManager.updateStatus();
                long duration = currentPlayItem.getDuration();

                // Duration 0 means no status yet, so nothing changes. While playing, position is
                // the last known one plus time elapsed since its timestamp: 60000 with a timestamp
                // 5000 ms old gives 65000.
                if (duration > 0) {
                    // extrapolate the position from the last known one while playing
                    int position = (int) currentPlayItem.getPosition() + (int) (MainActivity.isPlaying
                            ? SystemClock.elapsedRealtime() - currentPlayItem.getTimestamp() : 0L);
                    current_duration = (int) currentPlayItem.getDuration();
                    current_position = position;

                    if (mSessionManager.getCurrentItem() != null) {
                        currentPlayItem.setPosition(position);
                        mSessionManager.getCurrentItem().setPosition(position);
                    }

                    // 1 = playing
                    if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                        MainActivity.isPlaying = true;
                        cSeconds = cSeconds + 1;
                        if (cSeconds / 10 == 1) {
                            mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                            cSeconds = 0;
                        }
                    } else {
                        MainActivity.isPlaying = false;
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaSession);
                        mNotificationManager.notify(Statics.NOTIFICATION_ID_FOREGROUND_SERVICE, prepareNotification());
                    }

                    // Remote counterpart of the tick's sleep-timer pause; it also resets the
                    // counter and flag.
                    if (ExtraSettingsActivity.sleepMode && forcePause && !ExtraSettingsActivity.endOfChapter) {
                        makePauseRemote();
                        MainActivity.sleepCounter = 0;
                        forcePause = false;
                    }

                    // After 1400 ms, a position past the duration while playing marks completion,
                    // or pauses instead when the sleep timer stops at chapter ends.
                    new Handler().postDelayed(() -> {
                        if (current_position > current_duration && MainActivity.isPlaying) {
                            Log.d(TAG, "ON COMPLETION: " + PlayerActivity.actual_file + " "
                                    + ctService.getTimeElapsed(current_position) + "/"
                                    + ctService.getTimeElapsed(current_duration));
                            if (!ExtraSettingsActivity.sleepMode) {
                                onCompletionRemotePlayer = true;
                            } else if (!ExtraSettingsActivity.endOfChapter) {
                                onCompletionRemotePlayer = true;
                            } else {
                                makePauseRemote();
                            }
                        }
                    }, 1400);
                }
            }
        }
    }

    /**
     * This returns null for null input. Otherwise it scales down in steps of 0.1 of the original
     * size, starting at 0.5, and no lower than 0.1.
     */
    public static Bitmap compressBitmap(Bitmap originalBitmap) {
        if (originalBitmap == null) {
            return null;
        }

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // A 600x600 image has 360000 pixels, times 2 gives 720000, below 1048576, so it is
        // returned unscaled; 1000x1000 gives 2000000, the ratio drops to 0.4, 400x400 times 2.5
        // gives 400000, and 400x400 is returned.
        float ratio = 0.5f;

        int newWidth = originalWidth;
        int newHeight = originalHeight;

        // Shrink by steps of 0.1 of the original size until below about one megapixel, down to 0.1
        while (ratio > 0.15f && newWidth * newHeight * (1.0f / ratio) > 1048576f) {
            ratio -= 0.1f;
            newWidth = (int) (originalWidth * ratio);
            newHeight = (int) (originalHeight * ratio);
        }

        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    /**
     * Used here only as a list holder for the remote playlist.
     */
    private final class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
        PlaylistAdapter() {
            super(ForegroundService.this, R.layout.popup_list_bookfiles);
        }



    }

    /**
     * Gives bound clients in the same process a direct reference to the service.
     */
    class MyServiceBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    @Override
    public void onBluetoothError() {
        Log.e(TAG, "There was an error enabling the Bluetooth Adapter.");
    }

    /**
     * Asks BluetoothA2DPRequester for the A2DP profile proxy; the result comes back in
     * onA2DPProxyReceived.
     */
    @Override
    public void onBluetoothConnected() {
        new BluetoothA2DPRequester(this).request(this, bluetoothAdapter);
    }

    /**
     * Keeps the proxy for onDestroy, finds the first connected bonded device, calls connect on the
     * proxy through reflection and selects the media route whose name equals that device's name.
     */
    @Override
    public void onA2DPProxyReceived(BluetoothA2dp proxy) {

        this.bluetoothA2dpProxy = proxy;
        final Method connect = getConnectMethodBT();
        final BluetoothDevice device = findConnectedBondedDevice(bluetoothAdapter);
        // Without BLUETOOTH_CONNECT nothing is connected or routed.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

            return;
        }


        Log.w("bluex", "***** onA2DPProxyReceived ********** playing:" +proxy.isA2dpPlaying(device) + " " + PlayerActivity.BT_SPEAKER);
        if (connect != null && device != null) {
            try {
                connect.setAccessible(true);
                connect.invoke(proxy, device);

                // Route playback to the connected Bluetooth speaker
                if (PlayerActivity.isBluetoothDeviceSet)
                    for (MediaRouter.RouteInfo route : PlayerActivity.mMediaRouter.getRoutes()) {
                        if (route.getName().equals(PlayerActivity.BT_SPEAKER)) {
                            PlayerActivity.mMediaRouter.selectRoute(route);
                            return;
                        }
                    }


            } catch (InvocationTargetException e) {
                Log.e(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. " + e.toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Illegal Access! " + e.toString());
            }
        }

    }

    /**
     * connect is looked up by reflection as a declared method of BluetoothA2dp; when it is missing
     * null is returned and no connection is attempted.
     */
    private Method getConnectMethodBT() {
        Method connect = null;
        try {
            connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }

        return connect;
    }

    /**
     * isConnected is called through reflection; any failure is rethrown as IllegalStateException.
     */
    private boolean isConnectedBT(final BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("isConnected").invoke(device);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Records the name of the first connected bonded device in PlayerActivity.BT_SPEAKER and sets
     * isBluetoothDeviceSet. With no such device, or Bluetooth not permitted, the flag is cleared.
     */
    private BluetoothDevice findConnectedBondedDevice(final BluetoothAdapter adapter) {

        if (PlayerActivity.BluetoothPermitted) {
            for (BluetoothDevice device : Objects.requireNonNull(getBondedDevices(adapter))) {
                if (isConnectedBT(device)) {
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                        // Here the method returns null without clearing isBluetoothDeviceSet.
                        return null;
                    }
                    PlayerActivity.BT_SPEAKER = device.getName();
                    PlayerActivity.isBluetoothDeviceSet = true;
                    Log.d("bluex", "BT_SPEAKER:" + PlayerActivity.BT_SPEAKER);

                    return device;
                }
            }
        }
        PlayerActivity.isBluetoothDeviceSet = false;
        Log.w(TAG, String.format("Unable to find device with name %s.", PlayerActivity.BT_SPEAKER));
        return null;
    }

    /**
     * Returns an empty set when BLUETOOTH_CONNECT is missing or the adapter returns null, so
     * callers can loop over it.
     */
    private Set<BluetoothDevice> getBondedDevices(final BluetoothAdapter adapter) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

            return new HashSet<BluetoothDevice>();
        }

        final Set<BluetoothDevice> bluetoothDevices = adapter.getBondedDevices();
        return (bluetoothDevices != null) ? bluetoothDevices : new HashSet<BluetoothDevice>();
    }


    /**
     * Pauses on the transition to face down, when playing and the gesture setting is on, then
     * brings PlayerActivity forward with "no".
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor == mGravitySensor) {


            // The gravity z value is strongly negative when the screen faces the floor; only
            // values below the threshold count.
            boolean facingDown = event.values[2] < -9.316318f;

            // Events with an unchanged orientation are ignored, so lying face down pauses only
            // once.
            if (facingDown == mFacingDown) {
                return;
            }

            mFacingDown = facingDown;
            if (mFacingDown) {
                Log.i(TAG, "DOWN");

                if (MainActivity.isPlaying) {

                    if (ExtraSettingsActivity.gesturePause) {
                        if (isSetRemotePlayer)
                        {
                            makePauseRemote();
                        } else {
                            // Local pause goes through the pause action so position saving and the
                            // delayed shutdown apply.
                            pause();
                        }
                        launchPlayerActivitySafely("no");

                    }
                }

            } else {
                Log.i(TAG, "UP");
            }


        }

    }

}
