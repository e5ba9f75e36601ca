/*
 * Runs the audiobook player screen. It works out which book is open from stored text values and
 * the database, gets the book's file list from local storage or through a server task, and builds
 * a timetable of file durations when the book has none. Button, seek bar and popup input become
 * action intents sent to ForegroundService, which does the playing. Playback state is shared
 * through static fields on ForegroundService and MainActivity, and a one-second Timer copies it
 * back into the views and the database. A MediaRouter callback, held by a retained discovery
 * fragment, moves output between the phone, remote-playback routes and Bluetooth speakers.
 * onCreate wires the views and binds and starts the service, onResume picks the book and may log
 * in first, and onDestroy stops the service and returns output to the default route.
 */
package com.zalrevex.alfabooks;

import static com.zalrevex.alfabooks.ExtraSettingsActivity.endOfChapter;
import static com.zalrevex.alfabooks.ExtraSettingsActivity.gesturePause;
import static com.zalrevex.alfabooks.ExtraSettingsActivity.readFolderNames;
import static com.zalrevex.alfabooks.ExtraSettingsActivity.setRewind;
import static com.zalrevex.alfabooks.ExtraSettingsActivity.sleepMode;
import static com.zalrevex.alfabooks.ExtraSettingsActivity.sleepminutes;
import static com.zalrevex.alfabooks.ForegroundService.forcePause;
import static com.zalrevex.alfabooks.ForegroundService.isSetRemotePlayer;
import static com.zalrevex.alfabooks.ForegroundService.mSessionManager;
import static com.zalrevex.alfabooks.ForegroundService.playspeed;
import static com.zalrevex.alfabooks.MainActivity.payer;
import static com.zalrevex.alfabooks.MainActivity.screenlocked;
import static com.zalrevex.alfabooks.MainActivity.sleepCounter;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouterParams;

import com.zalrevex.alfabooks.player.Player;
import com.zalrevex.alfabooks.player.PlaylistItem;
import com.zalrevex.alfabooks.player.RemotePlayer;
import com.zalrevex.alfabooks.player.SampleMediaRouteProvider;
import com.zalrevex.alfabooks.utils.Animatoo;
import com.zalrevex.alfabooks.utils.CalculateTime;
import com.zalrevex.alfabooks.utils.PaletteUtils;
import com.zalrevex.alfabooks.utils.Phone;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.zalrevex.alfabooks.utils.Statics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.cast.framework.CastContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.yodo1.mas.error.Yodo1MasError;
import com.yodo1.mas.interstitial.Yodo1MasInterstitialAd;
import com.yodo1.mas.interstitial.Yodo1MasInterstitialAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Many fields are static so that ForegroundService, MainActivity and the static stopTimer can read
 * or reset them without holding this activity; each new instance overwrites them.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * The remote-playback route in use, or the one to reconnect to. It is set by onRouteSelected,
     * onRouteAdded, initHomeSpeaker and setRemotePlayer(true), and setRemotePlayer(false) sets it
     * back to null.
     */
    public static MediaRouter.RouteInfo homeSpeaker;
    /**
     * Name of the selected Bluetooth route, or an empty string when there is none.
     * onRouteUnselected matches routes by this name, and setMediaButton shows it next to the cast
     * icon.
     */
    public static String BT_SPEAKER = "";
    private static final String DISCOVERY_FRAGMENT_TAG = "DiscoveryFragment";
    private Context context;
    public static MediaRouter mMediaRouter;
    private SampleMediaRouteProvider mRouteProvider;
    private MediaRouteSelector mSelector;
    private TextView name, alfabooks, alfabooks_dev, chapters, audio_name, ttltime, starttime, percent, play_speed,
            buf_text, castDeviceName;
    private Button settings, cancel_listbooks, confirm_speed;
    /**
     * The book id captured when a timetable scan starts. It is compared with bookid when the scan
     * ends, so a result is not written to a book that was opened while the scan ran.
     */
    private static int timetableScanBookid;
    // The saved lock state from before login() locked the controls.
    private boolean screenBeforeLogin;
    /**
     * controlsUnlocked is 1 while the controls are unlocked and 0 while locked; lockit keeps it in step.
     */
    public static int static_bookid = -1, current_bookfile = 0, controlsUnlocked = 1;
    private ImageView next, prev, next30, prev30, next10, prev10, library, overlay, overlay_icon, listdown, screenlock,
            pending, sleepmode_icon, media_route_button_fake, pending_buffering, mybook_details;
    private LinearLayout buffering;
    private MediaRouteButton mMediaRouteButton;
    private ProgressBar ttlprogress, pending_progress;
    TelephonyManager tm;
    /**
     * BluetoothPermitted comes from the permission results. isBluetoothDeviceSet is true while a
     * Bluetooth route is selected. isDarkPoster is chosen by setFontsColor and picks the white or
     * the dark variants of every icon.
     */
    static public boolean BluetoothPermitted, isBluetoothDeviceSet, isDarkPoster;
    /**
     * Set when the user leaves the remote player through openDialogRemote. onRouteUnselected then
     * keeps the dropped route in homeSpeaker instead of leaving it null.
     */
    private boolean pressedUnselectRemotePlayer = false;
    /**
     * Limits the automatic reconnect in onRouteAdded to one run per activity. openDialogRemote
     * resets it when the user leaves the remote route, so the saved speaker can be picked up
     * again.
     */
    private boolean homeSpeakerAdded;
    private CastContext castContext;
    private ComponentName mEventReceiver;
    private PendingIntent mMediaPendingIntent;
    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
        }
    };
    private MediaRouter.Callback mMediaRouterCB = new MediaRouter.Callback() {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
            super.onRouteSelected(router, info, reason);

            sendAction("music.action.pause");
            showPlayPauseIcon(true);
            if(info.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                homeSpeaker = info;
                setRemotePlayer(true, homeSpeaker);
                pressedUnselectRemotePlayer = false;
                Log.d("jumping","setRemotePlayer  ON");
            }else
            if(info.isBluetooth()) {
                isBluetoothDeviceSet = true;
                BT_SPEAKER = info.getName();
                sendAction("music.action.bt");
                setMediaButton(isDarkPoster,false);
               Log.d("bluex","onRouteSelected "+info.getName()+" "+info.getDeviceType());

            }
        }


        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
            super.onRouteUnselected(router, info, reason);
            if (info.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                setRemotePlayer(false, null);
                // setRemotePlayer(false) has just set homeSpeaker to null. When the user left on
                // purpose, the route is kept here so it can be chosen again later.
                if (pressedUnselectRemotePlayer) {
                    homeSpeaker = info;
                }
                showPlayPauseIcon(true);
            }

             // Matching is done by name only. While BT_SPEAKER is empty, only a route with an
             // empty name would match.
             if(info.getName().equals(BT_SPEAKER)){
                 isBluetoothDeviceSet = false;
                 BT_SPEAKER = "";
                 setMediaButton(isDarkPoster,true);
                 showPlayPauseIcon(true);
             }

            Log.d("bluex","onRoute UN Selected "+info.getName());
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteRemoved(router, info);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router,info);
            if (storage("last_saved_remoteplayer") != null) {
                if (storage("last_saved_remoteplayer").equals(info.getName())) {
                    if (!homeSpeakerAdded) {
                        homeSpeaker = info;
                        homeSpeakerAdded = true;
                        initHomeSpeaker();
                    }
                }
            }
        }
    };
    private NumberPicker numberPicker;
    private TextView sleepMinutes;
    /**
     * Both animation objects are shared by every fadein and fadeout call, so each call sets their
     * duration and fill mode again before use.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    protected AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    private PopupWindow mPopupBooks, mPopupPlaySpeed;
    /**
     * timer drives the one-second UI refresh started by runTimer, and RunnableSleepTimer drives
     * the sleep countdown label. They are static so that stopTimer and other classes can cancel
     * them.
     */
    public static Timer timer, RunnableSleepTimer;
    private RelativeLayout rel_player;
    /**
     * A weak reference lets the static stopTimer change the play icon without keeping a finished
     * activity alive.
     */
    private static WeakReference<ImageView> overlay_iconRef;
    /**
     * total_bookfiles mirrors bookfiles.size() after a load. bookid is the database id of the open
     * book, and 0 or less sends the user to settings.
     */
    private int total_bookfiles = 0, bookid = 0, mobileDisplayHeight;
    /**
     * isDownloadedBook is true when the book's database "download" field is "2". Such books play
     * from files on the device and skip the online check on play.
     */
    private boolean hasAd,isDownloadedBook = false;
    private TextView text_new_update;
    private ListView list_bookfiles;
    public TextView desc;
    private ImageView audio_poster, backgroundImageView;
    private Server nas;
    public SeekBar filebar;
    public static ServiceConnection serviceConnection;
    /**
     * runTimer does nothing while this is false, so the refresh cannot start before the service
     * connection reports bound.
     */
    private static boolean isServiceBound;
    private final String LOG_TAG = "PlayerActivity";
    /**
     * While true, and only when no timetable exists, updatePlayerUI leaves the seek bar's max and
     * progress alone. It is set during a drag and for 1.5 s after a file change, so a stale
     * service duration does not reset the bar.
     */
    private boolean bWait = false;
    /**
     * onPause sets interuptGetTimeTable while a timetable is still missing. The scan keeps running
     * but then only hides its progress views. runningTimeTable is true only while a scan's worker
     * is running.
     */
    private boolean interuptGetTimeTable, runningTimeTable = false;
    /**
     * bookpath is the stored "bookpath" value, a folder path whose last segment is the book name.
     * The string "null" counts as missing.
     */
    public static String bookpath = "", realpath = "";
    public static int ttlDuration;
    /**
     * bookfiles holds the ordered file names of the open book, and current_bookfile indexes into
     * it.
     */
    public static List<String> bookfiles;
    public static List<Integer> booktimes;
    CalculateTime ct = new CalculateTime();
    public static String actual_file,sid="";
    String[] extensions = new String[]{
            "mp3"
    };
    /**
     * Durations in milliseconds, one for each file whose metadata could be read.
     * saveTimeTableToDatabase trusts the list only when its size equals bookfiles.size().
     */
    private List<Integer> timeBookfilesList = null;
    private String timeTableText = null, remotePlayerName = null;
    private BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;
    public static String titleAuthor;
    public static String author;
    private static final int BT_PERMISSION_REQUEST_CODE = 1141, BT_CONNECT_PERMISSION_REQUEST_CODE = 1145;
    DatabaseHelper db;
    public static PlaylistItem currentPlayItem;
    ExecutorService executorService;
    ForegroundService fs;
    private ForegroundService myService;


    @Override
    protected void onStart() {
        super.onStart();


        new CheckTrialTask().execute();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        requestBTperms();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the cast player from the saved state, which requires Player to be Serializable.
        // When the Bundle has no such entry, mUniPlayer becomes null and setRemotePlayer creates a
        // new one.
        if (savedInstanceState != null) {
            mUniPlayer = (com.zalrevex.alfabooks.player.Player) savedInstanceState.getSerializable("mUniPlayer");
        }

        setContentView(R.layout.activity_main);
        Phone.applySmartPadding(this,R.id.rel_player);
        context = getApplicationContext();

        audio_name = findViewById(R.id.audio_name);
        audio_poster = findViewById(R.id.audio_poster);
        overlay = findViewById(R.id.overlay_image);
        overlay_icon = findViewById(R.id.overlay_icon);
        overlay_iconRef = new WeakReference<>(overlay_icon);
        ttltime = findViewById(R.id.ttltime);
        starttime = findViewById(R.id.starttime);
        settings = findViewById(R.id.settings);
        desc = findViewById(R.id.description);
        filebar = findViewById(R.id.filebar);
        ttlprogress = findViewById(R.id.ttlprogress);
        chapters = findViewById(R.id.chapters);
        percent = findViewById(R.id.percent);
        prev = findViewById(R.id.prev);
        next = findViewById(R.id.next);
        pending = findViewById(R.id.pending);
        pending_progress = findViewById(R.id.pending_progress);
        name = findViewById(R.id.name);
        alfabooks = findViewById(R.id.alfabooks);
        alfabooks_dev = findViewById(R.id.alfabooks_dev);
        library = findViewById(R.id.library);
        listdown = findViewById(R.id.listdown);
        screenlock = findViewById(R.id.screenlock);
        sleepmode_icon = findViewById(R.id.sleepmode);
        sleepMinutes = findViewById(R.id.sleepMinutes);
        prev10 = findViewById(R.id.prev10);
        prev30 = findViewById(R.id.prev30);
        next10 = findViewById(R.id.next10);
        next30 = findViewById(R.id.next30);
        text_new_update = findViewById(R.id.text_new_update);
        buffering = findViewById(R.id.buffering);
        pending_buffering = findViewById(R.id.pending_buffering);
        rel_player = findViewById(R.id.rel_player);
        mMediaRouteButton = findViewById(R.id.media_route_button);
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        backgroundImageView = findViewById(R.id.background);
        ttlprogress.setMax(100);

        castDeviceName = findViewById(R.id.castDeviceName);

        media_route_button_fake = findViewById(R.id.media_route_button_fake);
        mybook_details = findViewById(R.id.mybook_details);
        play_speed = findViewById(R.id.play_speed);
        buf_text = findViewById(R.id.buf_text);


        // hasAd follows the load result. Opening an ad pauses local playback but not a remote
        // player. Closing an ad writes a statistics entry, opens the library and loads the next
        // ad. A failed open reloads at once.
        Yodo1MasInterstitialAd.getInstance().setAdListener(new Yodo1MasInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(@NonNull Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
                hasAd = true;
            }

            @Override
            public void onInterstitialAdFailedToLoad(@NonNull Yodo1MasInterstitialAd yodo1MasInterstitialAd, @NonNull Yodo1MasError yodo1MasError) {
                hasAd = false;
            }

            @Override
            public void onInterstitialAdOpened(@NonNull Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
                if (MainActivity.isPlaying==true && ForegroundService.isSetRemotePlayer==false){
                    sendAction("music.action.pause");
                    showPlayPauseIcon(true);
                }

            }

            @Override
            public void onInterstitialAdFailedToOpen(@NonNull Yodo1MasInterstitialAd yodo1MasInterstitialAd, @NonNull Yodo1MasError yodo1MasError) {
                yodo1MasInterstitialAd.loadAd(PlayerActivity.this);
            }

            @Override
            public void onInterstitialAdClosed(@NonNull Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
                Query.writeStatistics("https://backend.example/audiobooks/write", "commercial:2"+" " + Server.bLogin,tm.getNetworkCountryIso());
                gotoLibrary();
                yodo1MasInterstitialAd.loadAd(PlayerActivity.this);

            }
        });

        Yodo1MasInterstitialAd.getInstance().loadAd(this);

        // The visible cast icon is an ImageView, and openDialogRemote decides between offering to
        // leave the current output and showing the route chooser.
        media_route_button_fake.setOnClickListener(v->{
                openDialogRemote();

        });


        // Создаем маршрутизатор медиатрансляций и сохраняем ссылку на него.
        mMediaRouter = MediaRouter.getInstance(PlayerActivity.this);
        // The app's own routes are published while the player exists.
        mRouteProvider = new SampleMediaRouteProvider(PlayerActivity.this);
        mMediaRouter.addProvider(mRouteProvider);
        // Allows the router to transfer a remote session back to the phone, as needed when leaving
        // a speaker.
        mMediaRouter.setRouterParams(
                new MediaRouterParams.Builder().setTransferToLocalEnabled(true).build());

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);


        // Селектор маршрутов для удаленного воспроизведения и живого аудио.
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .build();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A plain instance created here, not the bound service; this activity uses it only to call
        // runTimerSleep.
        fs = new ForegroundService();


        // Проверяем, что фрагмент является зарегистрированным поставщиком и слушателем обратного вызова.
        DiscoveryFragment fragment = (DiscoveryFragment) fragmentManager
                .findFragmentByTag(DISCOVERY_FRAGMENT_TAG);
        // The fragment survives recreation, but its callback and selector are plain fields. They
        // are set again in both branches; a restored fragment takes the callback when it is created.
        if (fragment == null) {
            fragment = new DiscoveryFragment();
            fragment.setCallback(mMediaRouterCB);
            fragment.setRouteSelector(mSelector);
            fragmentManager.beginTransaction()
                    .add(fragment, DISCOVERY_FRAGMENT_TAG)
                    .commit();
        } else {
            fragment.setCallback(mMediaRouterCB);
            fragment.setRouteSelector(mSelector);
        }

        // Download limits and paths are read from stored text values into static Server fields
        // before the Server helper is built.
        Server.webapiDownloadVer = Query.readfromTxt(this, "max_download");
        Server.webapiDownloadPath = Query.readfromTxt(this, "path_download");
        nas = new Server(this);
        db = new DatabaseHelper(getApplicationContext());
        booktimes = new ArrayList<>();

        // The stored "account" value must have at least four ';'-separated fields, since only
        // parts[3], the base folder, is read. Credentials come from encrypted preferences, and any
        // failure to open them stops the app with a RuntimeException.
        if (storage("account") != null) {
            String[] parts;
            parts = storage("account").split(";");
            try {
                Server.bAddress = Query.getEncryptedSharedPreferences(getApplicationContext()).getString("address","address");
                Server.bLogin = Query.getEncryptedSharedPreferences(getApplicationContext()).getString("login","login");
                Server.bPassword = Query.getEncryptedSharedPreferences(getApplicationContext()).getString("pass","password");
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Server.bBaseFolder = parts[3];
        }


        // When no playing track is recorded, a placeholder track "EMPTY" at position 0 is stored
        // and both indices are reset, so later reads of the playing track find a value.
        if (db.playingTrack() == null || db.playingTrack().equals("")) {
            db.setPlayingPosition("EMPTY", 0, false);
            current_bookfile = 0;
            ForegroundService.current_position = 0;
        }

//BIND SERVICE HERE
        Intent serviceIntent = new Intent(getApplicationContext(), ForegroundService.class);

        // The connection object is static and built only when the field is empty, so later
        // activities in the same process reuse it. Its callbacks set myService and the bound flag.
        if(serviceConnection==null) {
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ForegroundService.MyServiceBinder binder = (ForegroundService.MyServiceBinder) service;
                    myService = binder.getService();
                    isServiceBound = true;

                }

                public void onServiceDisconnected(ComponentName arg0) {
                    isServiceBound = false;
                }
            };
        }
        serviceIntent.putExtras(new Bundle());
        // Binding with BIND_AUTO_CREATE creates the service if needed. Starting it as a foreground
        // service with "music.action.start" keeps it alive apart from the binding.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        //display metrics
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mobileDisplayHeight = dm.heightPixels;
        serviceIntent.setAction("music.action.start");

        ContextCompat.startForegroundService(context, serviceIntent);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction("music.action.bt");
            }
        });

        // Server.taskGetPostersFinished has three states. Null or true fades the library button in
        // at once. False polls every second on the UI thread until the flag becomes true, then
        // fades in and cancels its own timer.
        if(Server.taskGetPostersFinished==null){
            fadein(library);
        }else
        if(Server.taskGetPostersFinished==false){
            Timer libraryFadeTimer[]=new Timer[1];
            libraryFadeTimer[0]=new Timer();
            libraryFadeTimer[0].schedule(new TimerTask() {


                @Override
                public void run() {
                    runOnUiThread(() -> {

                        if(Server.taskGetPostersFinished==true) {
                            fadein(library);
                            libraryFadeTimer[0].cancel();
                            libraryFadeTimer[0] = null;
                        }
                    });
                }
            }, 0, 1000);
        }else
            fadein(library);

        // Tapping the poster toggles playback, but only for a logged-in session or a downloaded
        // book. A streamed book needs a connection. NOT_INIT starts the refresh timer and
        // buffering banner for local output, PLAY pauses, and PREPARE or PAUSE resumes.
        audio_poster.setOnClickListener(v -> {
            clickEffect(true);

            if ((MainActivity.isLogged || isDownloadedBook)) {

                // With a timetable, the stored position of the book replaces the service position
                // before the state is read. This lets resuming continue from the saved point.
                if (timetableOK()){
                    ForegroundService.current_position = Integer.parseInt(db.getBookInfo(static_bookid, "position", true));
                    db.setPlayingPosition(actual_file, ForegroundService.current_position, true);
                }

                int state = ForegroundService.getState();
                if (!Query.isOnline(context)&&!isDownloadedBook){
                    toastMessage("Internet connection needed!");
                    return;
                }
                if (state == Statics.STATE_SERVICE.NOT_INIT) {
                    Log.d(LOG_TAG, "___________NOT INIT___");
                    if(!isSetRemotePlayer) {
                        runTimer();
                        showBufferingLogging(true, true);
                    }
                }else

                if (state == Statics.STATE_SERVICE.PLAY) {
                    showPlayPauseIcon(true);
                    sendAction("music.action.pause");
                    showBufferingLogging(false, true);
                }else

                if (state == Statics.STATE_SERVICE.PREPARE || state == Statics.STATE_SERVICE.PAUSE) {
                    // Without a timetable there is no trusted duration, so playback starts from
                    // the beginning of the file.
                    if (!timetableOK()){
                        ForegroundService.current_position=0;
                    }
                    if(!isSetRemotePlayer) {
                    showBufferingLogging(true, true);
                    sendAction("music.action.play");
                    }else {
                   // For a remote player, the current file and position are sent first, then play.
                   // The speed is reset to 1.0x, as the speed popup is not offered for remote
                   // output. After 1 s a reported "EXTRA_ERROR_CODE" sends output back to the
                   // phone route.
                   remotePlayerSkipToPosition();
                   sendAction("music.action.play");
                   Query.saveTxtfile(this,"speed",String.valueOf(1.f));
                   play_speed.setText("1.0x");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                   if (RemotePlayer.errMessageRemotePlayer!=null)
                                   if (RemotePlayer.errMessageRemotePlayer.equals("EXTRA_ERROR_CODE")) {
                                       setDefaultRouter();
                                       RemotePlayer.errMessageRemotePlayer = null;
                                   }
                                        }
                                    }, 1000);
                    }
                    runTimer();

                }
                // A timed sleep countdown, one not tied to the end of a chapter, restarts from
                // full on every poster tap.
                if (ExtraSettingsActivity.sleepMode && !ExtraSettingsActivity.endOfChapter) {
                    fs.runTimerSleep();
                    startSleepTimer();
                }
            }

        });

        // Needs the stored "folders" JSON with a "values" array. Each entry loses every "<base>/"
        // part. For example, with base folder "audio", the entry "audio/Tolkien" becomes
        // "Tolkien". An interstitial is shown when ads are on, CalculateTime allows it and one is
        // loaded; otherwise the library opens directly.
        library.setOnClickListener(v -> {
            if (storage("folders") != null) {
                JsonObject jsonObject = JsonParser.parseString(storage("folders")).getAsJsonObject();
                JsonArray itemsArray = jsonObject.getAsJsonArray("values");
                SettingsActivity.dataList = new ArrayList<>();
                for (int i1 = 0; i1 < itemsArray.size(); i1++) {
                    JsonElement element = itemsArray.get(i1);
                    String item = element.getAsString();
                    SettingsActivity.dataList.add(item.replace(Server.bBaseFolder+"/",""));
                }

                hasAd=Yodo1MasInterstitialAd.getInstance().isLoaded();
                if (MainActivity.ads && ct.runAd(this,4)){
                    if (hasAd) {
                        Yodo1MasInterstitialAd.getInstance().showAd(this, "Player");
                        Log.d("loadedad", "hasAD Player");
                    } else {
                        Query.writeStatistics("https://backend.example/audiobooks/write", "commercial:2X" + " " + Server.bLogin,tm.getNetworkCountryIso());
                        Log.d("loadedad", "hasAD ----NO");
                        gotoLibrary();
                    }
                }else{
                gotoLibrary();
                }

            } else toastMessage("Please search folders in Settings.");

        });


        // While not logged in and the book is not downloaded, the isSynology flag shows a
        // "Logging.." toast instead of opening settings. Every other case opens settings.
        settings.setOnClickListener(v -> {
            if(!MainActivity.isLogged && !isDownloadedBook ) {
                if(MainActivity.isSynology)
                toastMessage("Logging..");
                else {
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                    Animatoo.animateZoom(this);
                }
            }
            else {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                Animatoo.animateZoom(this);
            }
            }

        );

        // Changing files needs a timetable, because the seek bar range and totals come from it.
        // The 10 s and 30 s jumps also need playback to be running.
        prev.setOnClickListener(v -> {
            if (timetableOK())
                playPrev(0);
            clickEffect(false);
        });

        next.setOnClickListener(v -> {
            if (timetableOK())
                playNext();
            clickEffect(false);
        });

        prev10.setOnClickListener(v -> {
            if (timetableOK())
                if (MainActivity.isPlaying)
                    playPrev(10);
        });
        prev30.setOnClickListener(v -> {
            if (timetableOK())
                if (MainActivity.isPlaying)
                    playPrev(30);
        });
        next10.setOnClickListener(v -> {
            if (timetableOK())
                if (MainActivity.isPlaying)
                    playNextRewind(10);
        });
        next30.setOnClickListener(v -> {
            if (timetableOK())
                if (MainActivity.isPlaying)
                    playNextRewind(30);
        });

        // A user drag writes the new position straight into the service's static field, updates
        // the label, moves a playing remote player, sends "music.action.seek", saves the book and
        // restarts the refresh. A non-user change during PLAY means audio is arriving, so the
        // buffering banner is hidden.
        filebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar s, int position, boolean fromUser) {
                if(fromUser) {
                    ForegroundService.current_position =position;
                    filebar.setProgress(position);
                    desc.setText(ct.getTimeElapsed(ForegroundService.current_position));
                    if (MainActivity.isPlaying)
                        remotePlayerSkipToPosition();
                    sendAction("music.action.seek");
                    db.updateActiveBook();
                    runTimer();
                }else
                if (ForegroundService.getState() == Statics.STATE_SERVICE.PLAY){
                    if (buffering.getVisibility() == View.VISIBLE)
                        showBufferingLogging(false, true);
                }



            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                // At the start of a drag, the bar's range is set to the current file's duration
                // and bWait stops the refresh from changing it until the drag ends.
                bWait=true;
                if (ForegroundService.current_duration>0)
                    filebar.setMax(ForegroundService.current_duration);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                bWait=false;
            }
        });


        // controlsUnlocked picks the new lock state. lockit saves it under "screen", and onResume restores it
        // from there.
        screenlock.setOnClickListener(v -> {
            // screenlocked takes the old state: with the controls locked (0) it becomes true, and
            // lockit(false) unlocks them. With the controls unlocked (1) it becomes false, and
            // lockit(true) locks them.
            if (controlsUnlocked == 0)
                screenlocked = true;
            else
                screenlocked = false;

            lockit(!screenlocked);
            Log.d(LOG_TAG, "audio:screenlocked2:" + screenlocked);
        });
        // Turning sleep off hides the label and cancels both the UI countdown and the service's
        // sleep timer. Turning it on starts both. Either way the elapsed counter restarts at 0 and
        // the new mode is saved under "sleepmode".
        sleepmode_icon.setOnClickListener(v -> {
            if (sleepMode) {
                sleepMinutes.setVisibility(View.INVISIBLE);
                sleepMode = false;
                if (RunnableSleepTimer != null) {
                    RunnableSleepTimer.cancel();
                }

                if (ForegroundService.timersleep != null) {
                    ForegroundService.timersleep.cancel();
                }


            } else {

                sleepMinutes.setVisibility(View.VISIBLE);
                sleepMode = true;
                fs.runTimerSleep();
                startSleepTimer();
            }

            sleepCounter = 0;
            Query.saveExtra(this, "sleepmode", sleepMode);
        });

        // The speed popup is offered only for local playback.
        play_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSetRemotePlayer==false)
                popupPlaySpeed();
            }
        });
        // The file list opens only for books with more than one file and a ready timetable.
        audio_name.setOnClickListener(v -> {
            if (total_bookfiles > 1 && timetableOK())
                popupListBookFiles();
        });

        // Single-file books pass the file name as the title. Other books pass the database name of
        // the book.
        mybook_details.setOnClickListener(v -> {
            Intent intent = new Intent(context, BookDetailActivity.class);
            intent.putExtra("bookId", bookid);
            if (MainActivity.booksAreSingleFile)
            intent.putExtra("bookTitleAuthor", actual_file);
            else
            intent.putExtra("bookTitleAuthor", db.getBookNameFromId(bookid));


            startActivity(intent);
            Animatoo.animateFade(this);

        });

        // Extra settings default to "0;0;0;0;0", all off. Each flag is on when its stored value is
        // anything but "0", except folder names, which need exactly "1".
        MainActivity.sleepCounter = 0;
        if (Query.storageExtra(this, "all") == null) {
            Query.saveTxtfile(this, "extra", "0;0;0;0;0");
            gesturePause = false;
            sleepMode = false;
            setRewind = false;
            endOfChapter = false;
            readFolderNames = false;
        } else {
            gesturePause = !Query.storageExtra(this, "facedown").equals("0");
            sleepMode = !Query.storageExtra(this, "sleepmode").equals("0");
            setRewind = !Query.storageExtra(this, "rewind").equals("0");
            endOfChapter = !Query.storageExtra(this, "endChapter").equals("0");
            readFolderNames = Query.storageExtra(this, "foldername").equals("1");
        }


        Intent intent = getIntent();
        String passedArg = intent.getStringExtra("start");

        if(passedArg!=null ) {
            passedArg.equals("clicked");
            // Both checks run setMediaButton, first with small true and then with small false, so
            // the second call decides the state that stays.
            if (passedArg.equals("mediabutton")) {

                if (intent.getIntExtra("mediabutton_empty", 0) == 1) {
                    setMediaButton(isDarkPoster, true);
                } else setMediaButton(isDarkPoster, true);

                if (intent.getIntExtra("mediabutton_full", 0) == 1) {
                    setMediaButton(isDarkPoster, false);
                } else setMediaButton(isDarkPoster, false);
            }
        }



        Log.d(LOG_TAG, "___________END OF ONCREATE___");
    }

    /**
     * With notification policy access, switches the phone to priority-only interruptions and
     * returns true. Without it, opens the system page for granting that access and returns false.
     */
    private boolean checkSilentModePermission() {
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager.isNotificationPolicyAccessGranted()) {
            mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            return true;

        } else {
            startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            return false;
        }
    }


    /**
     * Unbinds only while bound and clears the flag, so a second call does nothing.
     */
    public void unbindService()
    {
        if (this.isServiceBound)
        {
            this.unbindService(serviceConnection);
            isServiceBound = false;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "***************ON PAUSE PLAYER******************** " + MainActivity.isPlaying);
        if(!timetableOK()){
            Log.d(LOG_TAG,"interupt IT TIMETABLE ***********");
            interuptGetTimeTable=true;

        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("confirmed")) {
            if (intent.hasExtra("timetable")) {
                Query.saveTxtfile(this, "timetable", intent.getStringExtra("timetable"));
            }
            name.setText(getTitleAuthorBook());
            name.requestLayout();
            ttlDuration = 0;
            if (intent.getStringExtra("confirmed").equals("Yes0")) {
                filebar.setProgress(0);
                desc.setText("00:00");
            }
            if (!timetableOK()) {
                percent.setVisibility(View.INVISIBLE);

            }
        }
        if (intent.hasExtra("bluetoothplay")) {
            Log.d(LOG_TAG,"newintent-playing:"+MainActivity.isPlaying);
            runTimer();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (intent.getStringExtra("bluetoothplay").equals("yes")) {
                        showPlayPauseIcon(false);
                    }else showPlayPauseIcon(true);
                }
            }, 1000);

        }

        if (MainActivity.isPlaying)
            runTimer();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ViewGroup.LayoutParams paramsC = audio_poster.getLayoutParams();
        ViewGroup.LayoutParams paramsO = overlay.getLayoutParams();
        ViewGroup.LayoutParams paramsN = next.getLayoutParams();
        ViewGroup.LayoutParams paramsP = settings.getLayoutParams();
        ViewGroup.LayoutParams paramsS = screenlock.getLayoutParams();


        int settingsHeight = paramsP.height;
        int screenLockHeight = paramsS.height;
        int nextHeight = paramsN.height;

    }

    /**
     * Divides by the system density and truncates. For example, 300 px at density 2.0 gives 150
     * dp, and 301 px also gives 150.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "***************ON RESUME PLAYER******************** bookpath:" + storage("bookpath"));

        if ((bookpath = storage("bookpath")) == null || bookpath.equals("null")) {
            gotoSettings();
        } else {
            if (storage("actid") != null) {
                bookid = Integer.parseInt(storage("actid"));
                static_bookid = bookid;
            } else {
                Intent i = getIntent();
                if (i != null && i.hasExtra("id")) {
                    bookid = i.getIntExtra("id", -1);
                } else
                    bookid = db.getIdFromPath(getAudiobookName());
            }

            if (bookid <= 0) {
                gotoSettings();
            } else {
                setPoster();
            }

            // Whether a book may open depends on the mode: with isSynology set, a book whose
            // "download" field is "2" goes to the library, and without it a book whose field is
            // "0" does.
            if (db.getBookInfo(bookid, "download", true) != null) {
                if (db.getBookInfo(bookid, "download", true).equals("0") && !MainActivity.isSynology) { //if SF then excluded
                    gotoLibrary();
                    return;
                }
                if (db.getBookInfo(bookid, "download", true).equals("2") && MainActivity.isSynology) { //if online then excluded
                    gotoLibrary();
                    return;
                }
            }

            static_bookid = bookid;
            ct.setBookid(bookid);

            // A book with no "download" field goes to settings. Otherwise isDownloadedBook is set
            // from that field before login and loading, which both depend on it.
            if (bookid > 0) {
                if (db.getBookInfo(bookid, "download", true) == null) {
                    gotoSettings();
                    return;
                } else isDownloadedBook = db.getBookInfo(bookid, "download", true).equals("2");
            } else isDownloadedBook = false;



            Log.d(LOG_TAG, "__BOOKID___:" + bookid + " bookpath:" + bookpath + " down:" + isDownloadedBook);
            if ((storage("account") == null) && MainActivity.isSynology) {
                gotoSettings();
                return;
            }
            // Login is tried only when online; offline, the session stays logged out.
            if (!MainActivity.isLogged && MainActivity.isSynology) {
                if (Query.isOnline(context))
                    login();
            }

            // Downloaded books read their files from storage right away. A streamed book is
            // fetched from the server only while nothing is playing and only with isSynology set,
            // so playback of the current list is not disturbed.
            if (isDownloadedBook) {//local or synology
                inititalizeBook(true);
            } else {
                if (bookpath != null && !bookpath.equals("") && !MainActivity.isPlaying) {
                    if (MainActivity.isSynology)
                        new GetBookTask().execute();

                }
            }

            if (MainActivity.isPlaying)
                runTimer();

            // The stored "screen" value, "on" or "off", brings back the lock state across
            // restarts.
            if (storage("screen") != null) {
                MainActivity.screenlocked = storage("screen").equals("on");
                lockit(MainActivity.screenlocked);
            }

            // The sleep label shows "END" for end-of-chapter mode and otherwise the configured
            // minutes until the countdown updates it.
            String sleep_time = "" + sleepminutes;
            if (endOfChapter) sleep_time = "END";
            sleepMinutes.setText(sleep_time);
            if (sleepMode) {
                sleepMinutes.setVisibility(View.VISIBLE);
            } else {
                sleepMinutes.setVisibility(View.INVISIBLE);
            }
            // The stored speed becomes ForegroundService.playspeed, and the label is built from
            // it; for example 1.5 gives "1.5x".
            String speedText=Query.readfromTxt(this,"speed");
            if (speedText!=null)
            playspeed = Float.parseFloat(speedText);

            speedText = String.valueOf(ForegroundService.playspeed);
            speedText=speedText.replace("f","");
            speedText=speedText+"x";
            play_speed.setText(speedText);
            showRewinds(setRewind);
            author = getAuthor();
            updateUISleepTimer();
            // Waits 1 s so the router reports its current route, then reconciles state. The phone
            // route gives local mode and the small icon. A Bluetooth route gives local mode and
            // the full icon. Any other route gives remote mode, unless homeSpeaker is null, in
            // which case output falls back to the phone.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isBluetoothDeviceSet) {
                        sendAction("music.action.bt");
                    }


                    if (mMediaRouter!=null && (mMediaRouter.getSelectedRoute().isDefault() || mMediaRouter.getSelectedRoute().isBluetooth())) {


                            if(mMediaRouter.getSelectedRoute().isBluetooth())
                                setMediaButton(isDarkPoster, false);
                            else
                            setMediaButton(isDarkPoster, true);
                            isSetRemotePlayer = false;
                    } else {
                            setMediaButton(isDarkPoster, false);
                            isSetRemotePlayer = true;
                            if (homeSpeaker==null) {
                                setDefaultRouter();
                                setMediaButton(isDarkPoster, true);
                            }
                    }
                }
            }, 1000);

            Log.d(LOG_TAG, "___________END OF ONRESUME  ___");
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "___________STOP PLAYERACTIVITY  ___");
    }



    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "*************ONDESTROY PLAYERACTIVITY");
        sendAction("music.action.stop");
        unbindService();

        stopService(new Intent(getApplicationContext(), ForegroundService.class));

        if(db!=null)
        db.updateActiveBook();

        if (mSessionManager!=null)
        mSessionManager.stop();

        if(mMediaRouter!=null) {
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            mMediaRouter.removeCallback(mMediaRouterCB);
            mMediaRouter.removeProvider(mRouteProvider);
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // finishAffinity closes every activity of this task, not only the player.
        super.onBackPressed();
        Log.d(LOG_TAG, "***************onBackPressed******************** ");
        finishAffinity();
        finish();
    }


    /**
     * With getBooks true, the file list is read from local storage by folder name; with false, it
     * uses the list GetBookTask has already put in bookfiles. An empty list shows a message and
     * opens settings.
     */
    private void inititalizeBook(boolean getBooks) {

        if (getBooks) {//local android
            bookfiles = new Phone().getBooks(getAudiobookName());

        }

        total_bookfiles = bookfiles.size();

        if (total_bookfiles == 0) {
            toastMessage(getResources().getString(R.string.player_no_audio));
            gotoSettings();
            return;
        }
        // The stored position must be a numeric string, or parseInt throws. A stored file name
        // that is not in the list falls back to the first file.
        ForegroundService.current_position = Integer.parseInt(db.getBookInfo(bookid, "position", true));
        current_bookfile = foundIndex(db.getBookInfo(bookid, "actualfile", false));

        if (current_bookfile==-1) {
            current_bookfile = 0;
            Log.d(LOG_TAG, "POZOR: vynulovalo current BOOK ******************");
        }

        actual_file = bookfiles.get(current_bookfile);
        name.setText(getTitleAuthorBook());
        name.requestLayout();
        audio_name.setText(actual_file);
        audio_name.requestLayout();


        // Without a timetable, totals, percent, speed and jump buttons are hidden and the progress
        // views shown until getTimeTable finishes. With one, the UI is filled and the file's
        // duration comes from the timetable.
        if (!timetableOK()) {
            ttltime.setVisibility(View.GONE);
            percent.setVisibility(View.GONE);
            pending.setVisibility(View.VISIBLE);
            play_speed.setVisibility(View.INVISIBLE);
            pending_progress.setVisibility(View.VISIBLE);
            pending_progress.requestLayout();
            filebar.setProgress(0);
            desc.setText("00:00");
            desc.requestLayout();
            prev10.setVisibility(View.INVISIBLE);
            prev30.setVisibility(View.INVISIBLE);
            next10.setVisibility(View.INVISIBLE);
            next30.setVisibility(View.INVISIBLE);

            getTimeTable();
        } else {
            ttltime.setVisibility(View.VISIBLE);
            percent.setVisibility(View.VISIBLE);
            play_speed.setVisibility(View.VISIBLE);
            updatePlayerUI(actual_file, ForegroundService.current_position);
            ForegroundService.current_duration = ct.getDurationFromTimeTable(current_bookfile);
        }
        play_speed.requestLayout();

        if (total_bookfiles > 1)
            listdown.setVisibility(View.VISIBLE);
        else
            listdown.setVisibility(View.INVISIBLE);

        // A single-file book has nowhere to go, so the previous and next buttons fade out.
        if (total_bookfiles == 1) {
            fadeout(next);
            fadeout(prev);
        } else {
            next.setVisibility(View.VISIBLE);
            prev.setVisibility(View.VISIBLE);
        }

        overlay_icon.setVisibility(View.VISIBLE);

    }

    /**
     * Waits 1.8 s so discovery has listed routes. On Wi-Fi only, and only while the phone route is
     * selected and homeSpeaker is set, it selects the route that has the saved name and supports
     * remote playback. When several routes share that name, each is selected in turn and the last
     * one stays.
     */
    private void initHomeSpeaker(){
        new Handler().postDelayed(() -> {

            if (Query.isWIFI(this)) {
                String wasConnected = "0";
                if (homeSpeaker != null) wasConnected = "1";
                Log.d(LOG_TAG, "*** initHomeSpeaker():mMediaRouter is PHONE " + mMediaRouter.getSelectedRoute().isDefault() + " " + wasConnected);
                if (mMediaRouter.getSelectedRoute().isDefault() && homeSpeaker != null) {
                    for (int i = 0; i < mMediaRouter.getRoutes().size(); i++) {
                        if ((mMediaRouter.getRoutes().get(i).getName().equals(homeSpeaker.getName())) && (mMediaRouter.getRoutes().get(i).supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))) {
                            mMediaRouter.selectRoute(mMediaRouter.getRoutes().get(i));
                            homeSpeaker = mMediaRouter.getRoutes().get(i);
                            Log.d(LOG_TAG, "*** AUTOMATIC route selected by: " + homeSpeaker.getName());
                            setRemotePlayer(true, mMediaRouter.getRoutes().get(i));
                            pressedUnselectRemotePlayer = false;
                        }
                    }
                }

            }

        }, 1800);
    }

    /**
     * The screenlock button itself is not disabled here, so it stays usable to unlock. Every other
     * control follows the lock state, which is also saved under "screen".
     */
    private void lockit(Boolean locked) {
        filebar.setEnabled(!locked);
        prev.setEnabled(!locked);
        next.setEnabled(!locked);
        prev10.setEnabled(!locked);
        prev30.setEnabled(!locked);
        next10.setEnabled(!locked);
        next30.setEnabled(!locked);
        settings.setEnabled(!locked);
        library.setEnabled(!locked);
        audio_poster.setEnabled(!locked);
        sleepmode_icon.setEnabled(!locked);
        audio_name.setEnabled(!locked);
        mMediaRouteButton.setClickable(!locked);
        media_route_button_fake.setClickable(!locked);
        mybook_details.setClickable(!locked);

        controlsUnlocked = locked ? 0 : 1;
        if (locked) {
            screenlock.setImageResource(R.drawable.screenlock_on);
            Query.saveTxtfile(this, "screen", "on");
        } else {
            screenlock.setImageResource(R.drawable.screenlock_off);
            Query.saveTxtfile(this, "screen", "off");
        }
        play_speed.setClickable(!locked);
        screenlock.requestLayout();
    }


    /**
     * Cancels any earlier timer so only one refresh runs. From 1 s on, every second on the UI
     * thread, it copies the service position into the views and database while the screen is
     * resumed. It also moves to the next file when a remote player reports completion, whether or
     * not the screen is resumed.
     */
    private void runTimer() {

if(isServiceBound) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
            timer = new Timer();
            timer.schedule(new TimerTask() {


                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if (isActivityActive()) {
                            updatePlayerUI(actual_file, ForegroundService.current_position);

                            if (db != null) {
                                db.setPlayingPosition(actual_file, ForegroundService.current_position,true);
                            }
                            showPlayPauseIcon(!MainActivity.isPlaying);
                        }
                        if (ForegroundService.onCompletionRemotePlayer&&ForegroundService.isSetRemotePlayer){
                            ForegroundService.onCompletionRemotePlayer=false;
                            playNext();
                        }


                        Log.d("testX:", "runTimer " + MainActivity.isPlaying + " time:" + ct.getTimeElapsed(ForegroundService.current_position));

                    });
                }
            }, 1000, 1000);

    }

}

    /**
     * Callable from other classes: cancels the refresh and posts the play icon to the main thread.
     * It does nothing when no timer is running, and the icon is skipped once its view has been
     * collected.
     */
    public static void stopTimer(){
        if(timer!=null){
            timer.cancel();
            timer=null;
            if (overlay_iconRef != null) {

                // Получаем оверлейную иконку
                ImageView icon = overlay_iconRef.get();
                if (icon != null) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Устанавливаем соответствующее изображение
                            if (isDarkPoster) {
                                icon.setImageResource(R.drawable.play_w);
                            } else {
                                icon.setImageResource(R.drawable.play);
                            }
                        }
                    });

                }
            }

            Log.d("testX:", "stopTimer() " +MainActivity.isPlaying );
        }
    }

    public boolean isActivityActive() {
        return this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }


    /**
     * Shows the overlay as tap feedback. Poster taps also shrink the image by 10 px on each side.
     * After 700 ms the padding returns and the overlay hides, while the play or pause icon stays.
     */
    private void clickEffect(Boolean setPadding) {
        overlay.setVisibility(View.VISIBLE);
        overlay_icon.setVisibility(View.VISIBLE);

        if (setPadding)
            audio_poster.setPadding(10, 10, 10, 10);

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if (setPadding)
                    audio_poster.setPadding(0, 0, 0, 0);
                overlay.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(r, 700);

    }


    /**
     * true shows the play icon, meaning playback is stopped. That is why runTimer passes
     * !MainActivity.isPlaying.
     */
    private void showPlayPauseIcon(boolean play) {
        if (play) {
            if (isDarkPoster) {
                overlay_icon.setImageResource(R.drawable.play_w);
            } else {
                overlay_icon.setImageResource(R.drawable.play);
            }
        } else {
            if (isDarkPoster) {
                overlay_icon.setImageResource(R.drawable.pause_w);
            } else {
                overlay_icon.setImageResource(R.drawable.pause);
            }
        }
        overlay_icon.setVisibility(View.VISIBLE);

    }


    /**
     * The position is reset before the range check, so it becomes 0 even when there is no next
     * file. For example, with 5 files at index 4, the index becomes 5, is set back to 4, and
     * nothing new plays.
     */
    private void playNext() {
        current_bookfile++;
        ForegroundService.current_position = 0;
        if (current_bookfile >= 0 && current_bookfile < total_bookfiles) {
            actual_file = bookfiles.get(current_bookfile);
            audio_name.setText(actual_file);
            audio_name.requestLayout();
            chapters.setText(getResources().getString(R.string.player_chapter) + " " + (current_bookfile + 1) + " " + getResources().getString(R.string.player_chapter2) + " " + bookfiles.size());
            chapters.requestLayout();
            filebar.setProgress(0);
            desc.setText("00:00");
            desc.requestLayout();
            remotePlayerSkipToPosition();
            // After remotePlayerSkipToPosition sends "music.action.client", play waits 1.1 s for
            // the remote client. bWait then holds the seek bar for 1.5 s while the new duration
            // arrives.
            if(isSetRemotePlayer){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendAction("music.action.play");
                        }
                    }, 1100);

            }else
            sendAction("music.action.play");

            bWait=true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bWait=false;
                }
            }, 1500);

        } else {
            current_bookfile = bookfiles.size() - 1;
            if (current_bookfile < 0) {
                current_bookfile = 0;
            }
        }
        runTimer();
    }

    /**
     * Clamps to 1 s before the end. For example, position 100000 ms, duration 105000 ms and a 10 s
     * jump give 110000, which is too far, so the position becomes 104000.
     */
    private void playNextRewind(int sec) {

        int newPosition = ForegroundService.current_position + sec * 1000;
        if (newPosition > ForegroundService.current_duration) {
            ForegroundService.current_position = ForegroundService.current_duration - 1000;
        } else {
            ForegroundService.current_position = newPosition;
        }
        remotePlayerSkipToPosition();
        sendAction("music.action.seek");

        desc.setText(ct.getTimeElapsed(ForegroundService.current_position));
        desc.requestLayout();
    }

    /**
     * sec 0 moves to the previous file from its start; before the first file the index stays at 0
     * and nothing plays. Other values jump back and stop at 0, so 25000 ms minus 30 s gives 0.
     */
    private void playPrev(int sec) {
        if (sec == 0) {
            current_bookfile--;
            ForegroundService.current_position = 0;

            if (current_bookfile >= 0 && current_bookfile < total_bookfiles) {
                actual_file = bookfiles.get(current_bookfile);
                audio_name.setText(actual_file);
                audio_name.requestLayout();
                chapters.setText(getResources().getString(R.string.player_chapter) + " " + (current_bookfile + 1) + " " + getResources().getString(R.string.player_chapter2) + " " + bookfiles.size());
                chapters.requestLayout();
                filebar.setProgress(0);
                desc.setText("00:00");
                desc.requestLayout();
                bWait = true;
                remotePlayerSkipToPosition();
                sendAction("music.action.play");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bWait=false;
                    }
                }, 1500);
            } else {
                current_bookfile = 0;
            }
        } else {
            ForegroundService.current_position = ForegroundService.current_position - sec * 1000;
            if (ForegroundService.current_position < 0)
                ForegroundService.current_position = 0;
            remotePlayerSkipToPosition();
            sendAction("music.action.seek");
            desc.setText(ct.getTimeElapsed(ForegroundService.current_position));
            desc.requestLayout();
        }

        runTimer();
    }

    /**
     * INVISIBLE rather than GONE keeps the layout from shifting when the jump buttons are toggled.
     */
    private void showRewinds(boolean show) {
        if (show) {
            prev10.setVisibility(View.VISIBLE);
            prev30.setVisibility(View.VISIBLE);
            next10.setVisibility(View.VISIBLE);
            next30.setVisibility(View.VISIBLE);
        } else {
            prev10.setVisibility(View.INVISIBLE);
            prev30.setVisibility(View.INVISIBLE);
            next10.setVisibility(View.INVISIBLE);
            next30.setVisibility(View.INVISIBLE);
        }
        prev10.requestLayout();
        prev30.requestLayout();
        next10.requestLayout();
        next30.requestLayout();
    }


    /**
     * Chapter text reads "n of total" with a 1-based n. The elapsed time, the book's start offset
     * and the total come from CalculateTime, and the percent bar updates only when the total is
     * above 0.
     */
    private void updatePlayerUI(String actual_file, int position) {
        if (bookfiles != null)
        chapters.setText(getResources().getString(R.string.player_chapter) + " " + (current_bookfile + 1) + " " + getResources().getString(R.string.player_chapter2) + " " + bookfiles.size());

        audio_name.setText(actual_file);
        audio_name.requestLayout();
        desc.setText(ct.getTimeElapsed(position));
        starttime.setText("" + ct.getTimeElapsed(ct.getStartTime(position, bookid)));

        ttlDuration = ct.getTotalDuration(bookid);
        ttltime.setText(ct.getTimeElapsed(ttlDuration));

        if (ttlDuration > 0) {
            percent.setText(ct.getPercentage(ForegroundService.current_position, bookid) + "%");
            ttlprogress.setProgress(ct.getPercentage(ForegroundService.current_position, bookid));
            percent.requestLayout();
            ttlprogress.requestLayout();

        }



        // Entry 0 of the stored timetable is the path or file name, so file i's duration is entry
        // i+1. For example, with "path;120000;95000" and file index 1, the bar max becomes 95000.
        if (timetableOK()) {
            String[] tt = db.getBookInfo(bookid, "timetable", false).split(";");
            if(current_bookfile+1<tt.length&&current_bookfile>=0){
                filebar.setMax(Integer.parseInt(tt[current_bookfile+1]));
            }
            filebar.setProgress(position);

        } else
        if(bWait==false) {
            if (ForegroundService.current_duration > 0) {
                filebar.setMax(ForegroundService.current_duration);
                filebar.setProgress(position);
            } else {
                filebar.setMax(0);
                filebar.setProgress(0);
            }
        }


    }

    /**
     * Only for timed sleep. For example, 30 minutes with a counter of 125 s gives 1800000 − 125000
     * = 1675000 ms left, formatted by getTimeElapsed.
     */
    private void updateUISleepTimer(){
        if(sleepMode&&!endOfChapter) {
            int sleep_full=sleepminutes*60*1000;
            int sleep_elapsed=sleepCounter*1000;
            int sleep_left=sleep_full-sleep_elapsed;
            sleepMinutes.setText(ct.getTimeElapsed(sleep_left));
        }
    }

    /**
     * Keeps one countdown timer at most. It ticks every second from now, posts each update to the
     * UI thread, and cancels itself once the service sets forcePause.
     */
    private void startSleepTimer() {
        if(RunnableSleepTimer!=null) {
            RunnableSleepTimer.cancel();
            RunnableSleepTimer=null;
        }
            RunnableSleepTimer = new Timer();
            RunnableSleepTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUISleepTimer();
                        }
                    });

                    if (forcePause) {

                        this.cancel();
                    }
                }
            }, 0, 1000);


    }

    /**
     * The popup is as tall as the screen minus 50 dp and is shown after the layout pass via post.
     * Picking a file starts it from 0, saves the choice, closes the popup and sends play, after
     * moving a remote player.
     */
    private void popupListBookFiles() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_list_bookfiles, null);

        mPopupBooks = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupBooks.setElevation(5.0f);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y - SettingsActivity.dpToPx(50);
        mPopupBooks.setHeight(height);


        rel_player.post(() -> {
            mPopupBooks.showAtLocation(rel_player, Gravity.CENTER, 0, 0);


            cancel_listbooks = popupView.findViewById(R.id.cancel_listbooks);
            list_bookfiles = popupView.findViewById(R.id.list_bookfiles);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_white_text, bookfiles);
            list_bookfiles.setAdapter(adapter);
            list_bookfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String selectedFromList = adapter.getItem(position);
                    toastMessage(selectedFromList);
                    current_bookfile = position;
                    ForegroundService.current_position = 0;
                    actual_file = selectedFromList;
                    runTimer();
                    audio_name.setText(actual_file);
                    audio_name.requestLayout();
                    chapters.setText(getResources().getString(R.string.player_chapter) + " " + (current_bookfile + 1) + " " + getResources().getString(R.string.player_chapter2) + " " + bookfiles.size());
                    chapters.requestLayout();
                    filebar.setProgress(0);
                    desc.setText("00:00");
                    desc.requestLayout();
                    db.setPlayingPosition(actual_file, ForegroundService.current_position, true);
                    mPopupBooks.dismiss();
                    remotePlayerSkipToPosition();
                    sendAction("music.action.play");

                }
            });

            cancel_listbooks.setOnClickListener(v -> {
                mPopupBooks.dismiss();
            });
        });

    }

    /**
     * The height is 300 dp rounded to pixels; at density 2.75 that is 825.5, which becomes 825.
     * Picker indices 0 to 6 map to val, and the picker opens on index 2, "1.0", whatever the
     * current speed.
     */
    private void popupPlaySpeed() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_playspeed, null);

        mPopupPlaySpeed = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupPlaySpeed.setElevation(5.0f);
        int dimensionInDp = 300;
        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        int dimensionInPixel = (int) (dimensionInDp * scale + 0.5f);
        mPopupPlaySpeed.setHeight(dimensionInPixel);


        rel_player.post(new Runnable() {
            @Override
            public void run() {
                mPopupPlaySpeed.showAtLocation(rel_player, Gravity.CENTER, 0, 0);

                numberPicker = popupView.findViewById(R.id.numberPicker);
                confirm_speed = popupView.findViewById(R.id.confirm_speed);
                String val [] = {"0.5", "0.8", "1.0", "1.2", "1.5", "1.7", "2.0"};
                numberPicker.setDisplayedValues(val);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(6);
                numberPicker.setValue(2);
                confirm_speed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Confirming sets the shared speed, updates the label, tells the service
                        // with "music.action.speed" and saves the value for the next onResume.
                        playspeed=Float.parseFloat(val[numberPicker.getValue()]);
                        Log.d(LOG_TAG, "playspeed:"+playspeed);
                        play_speed.setText(val[numberPicker.getValue()]+"x");
                        play_speed.requestLayout();

                        sendAction("music.action.speed");
                        Query.saveTxtfile(PlayerActivity.this,"speed", String.valueOf(playspeed));
                        mPopupPlaySpeed.dismiss();
                    }
                });
            }
        });

    }

    private void gotoLibrary() {

        startActivity(new Intent(this, LibraryActivity.class));

    }

    private void gotoSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Reads every file's duration on one worker thread. The text is saved after each success, so
     * partial progress survives. Its format is "<path or first file>;d1;d2;...", in milliseconds.
     * A file whose metadata fails, including a missing duration, is skipped, so the text can have
     * fewer entries than there are files.
     */
    private void getTimeTable() {
        if (timeBookfilesList != null)
            timeBookfilesList.clear();

        timeBookfilesList = new ArrayList<>();
        interuptGetTimeTable=false;

        executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                runningTimeTable=true;
                pending_progress.setMax(bookfiles.size());
                StringBuilder stringBuilder = new StringBuilder();
                // Single-file books key their timetable by the first file name; other books use
                // the folder path.
                stringBuilder.append(MainActivity.booksAreSingleFile ? bookfiles.get(0) : bookpath).append(";");
                timetableScanBookid = bookid;

                Log.d(LOG_TAG, "getTimeTable():" + bookfiles.size() + ",isDownloadedBook:" + isDownloadedBook + " BOOK:" + bookpath + "/" + bookfiles.get(0));
                for (int i = 0; i < bookfiles.size(); i++) {

                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                    try {
                        // Streamed books read metadata over the server link, and downloaded books
                        // read it from a path. With isSynology set the path is under bookpath;
                        // otherwise it uses the database "realpath" of the book.
                        if (!isDownloadedBook) {
                            mediaMetadataRetriever.setDataSource(Server.getAudioLink(bookpath + "/" + bookfiles.get(i)), new HashMap<>());
                        } else {
                            String path = bookpath + "/" + bookfiles.get(i);
                            if (!MainActivity.isSynology)
                                path = db.getBookInfo(bookid, "realpath", false) + "/" + bookfiles.get(i);
                            mediaMetadataRetriever.setDataSource(path);
                        }
                        // The first file's album and artist are stored as "title\nauthor" for
                        // getAuthor and getTitleFromAudio, and only when both are present.
                        if (i == 0) {
                            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            String author = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if (title != null && author != null) {
                                Query.saveBookTitle(PlayerActivity.this, "book_"+bookid, title + "\n" + author);
                            }

                        }

                        System.gc();
                        int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        try {
                            mediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        timeBookfilesList.add(duration);

                        if (i == bookfiles.size() - 1)
                            stringBuilder.append(duration);
                        else
                            stringBuilder.append(duration).append(";");


                        timeTableText = stringBuilder.toString();
                        Query.saveTxtfile(PlayerActivity.this, "timetable", timeTableText);


                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    pending_progress.setProgress(i);
                }
                //set UI elements back on UI thread
                saveTimeTableToDatabase();
                // The UI work runs on the main thread. Unless the scan was interrupted, the
                // pending views fade out, the timetable and poster are written to the book if it
                // is still the open one, and totals appear; a total of 0 asks the user to search
                // folders again.
                handler.post(() -> {
                    runningTimeTable=false;
                    if (!interuptGetTimeTable) {
                        fadeout(pending);
                        if(timetableScanBookid==bookid) {
                            if (!isDownloadedBook) {
                                db.updateNewBook(bookid, bookpath + "/" + Server.poster, storage("timetable"));
                            } else {
                                db.updateNewBook(bookid, null, storage("timetable"));
                            }
                        }

                        pending_progress.setVisibility(View.INVISIBLE);
                        play_speed.setVisibility(View.VISIBLE);
                        ttlDuration = ct.getTotalDuration(bookid);
                        Log.d(LOG_TAG, "ttlDuration:" + ttlDuration);
                        if (ttlDuration == 0) {
                            toastMessage(getResources().getString(R.string.player_run_search_folders));
                        }

                            percent.setText(ct.getPercentage(ForegroundService.current_position, bookid) + "%");
                            ttltime.setText(ct.getTimeElapsed(ttlDuration));
                            ttltime.setVisibility(View.VISIBLE);
                            percent.setVisibility(View.VISIBLE);
                            name.setText(getTitleAuthorBook());
                            name.requestLayout();

                            showRewinds(setRewind);
                            try{
                                // Drops anything else still queued on this handler, so no later
                                // post from this scan runs.
                                handler.removeCallbacksAndMessages(null);
                            }catch (Exception e){
                                e.printStackTrace();
                            }




                    } else {
                        pending.setVisibility(View.INVISIBLE);
                        pending_progress.setVisibility(View.INVISIBLE);
                        play_speed.setVisibility(View.VISIBLE);
                        pending_progress.requestLayout();
                        pending.requestLayout();
                        play_speed.requestLayout();
                    }
                });


            }
        });
        executorService.shutdownNow();
        executorService=null;
    }


    /**
     * True when CalculateTime accepts the stored timetable of the open book; most controls and
     * restores depend on it.
     */
    private boolean timetableOK() {
            return ct.checkTimeTable(bookid);
        }

    /**
     * Overwrites the stored timetable only when every file produced a duration, so a partly failed
     * scan never replaces it. Example: 12 files with 11 durations leaves "timetable" as written by
     * the loop. Streaming books also refresh their database row with the poster path and the
     * timetable, while the scanned book is still the open one.
     */
    private void saveTimeTableToDatabase() {
        if (timeBookfilesList != null && (timeBookfilesList.size() == bookfiles.size())) {
            StringBuilder stringBuilder = new StringBuilder();
            // Same format as the scan builds, in file order. After the loop, timetable holds the
            // full text.
            stringBuilder.append(MainActivity.booksAreSingleFile ? bookfiles.get(0) : bookpath).append(";");
            String timetable = null;
            for (int j = 0; j < bookfiles.size(); j++) {
                if (j == bookfiles.size() - 1)
                    stringBuilder.append(timeBookfilesList.get(j));
                else
                    stringBuilder.append(timeBookfilesList.get(j)).append(";");

                timetable = stringBuilder.toString();
            }
            Query.saveTxtfile(this, "timetable", timetable);
        }

        // Like the scan's own result, it is written only while the scanned book is still open.
        if (!isDownloadedBook && timetableScanBookid == bookid) {
            db.updateNewBook(bookid, bookpath + "/" + Server.poster, storage("timetable")); //refresh book info and save timetable
            ttlDuration = ct.getTotalDuration(bookid);
        }
    }

    /**
     * All four credentials are required. Controls stay locked and the "logging" banner shows until
     * LoginTask finishes, which gives the controls back the lock state saved before.
     */
    private void login() {
        if (Server.bAddress == null || Server.bBaseFolder == null || Server.bLogin == null || Server.bPassword == null) {
            return;
        }
        // Read before lockit(true) below, because lockit saves "on" under "screen" and would hide
        // the user's real choice.
        screenBeforeLogin = "on".equals(storage("screen"));
        lockit(true);
        showBufferingLogging(true,false);
        new LoginTask().execute();

    }

    private class LoginTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String sid_saved;
            int sid_saved_date = 0;
            String date = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            if ((sid_saved = storage("sid_date")) != null) {
                // An empty saved time counts as 0, so the old session counts as expired.
                if (sid_saved.equals("")) sid_saved = "0";
                sid_saved_date = Integer.parseInt(sid_saved);
                if ((Integer.parseInt(date) - sid_saved_date) < TimeUnit.DAYS.toSeconds(1) && (storage("sid") != null)) {
                    sid = storage("sid");
                    MainActivity.isLogged = true;
                } else {
                    if (storage("sid") != null) {
                        // logout() ends the session held in sid, empty in a new process
                        sid = storage("sid");
                        nas.logout();
                    }
                }
            }
            if (!MainActivity.isLogged) {
                String did = storage("did");
                if (did != null) {
                    nas.loginOTPwithoutEntryPIN(did);
                } else {
                    String newSid = nas.getSid();
                    // onPostExecute reads the answer from sid, "2factor" included
                    sid = newSid;
// Only a real session id is saved with its time; "2factor" and empty answers are not saved, so the
// next login asks again.
if(newSid!=null && !newSid.equals("") && !newSid.equals("2factor")){
    Query.saveTxtfile(PlayerActivity.this, "sid", sid);
    date = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    Query.saveTxtfile(PlayerActivity.this, "sid_date", date);
}
                }
            }

            // After login, the same task checks the server's version number. A number above 52
            // shows the update banner, which opens the URI when tapped and hides itself.
            if (Query.webExists("https://backend.example/audiobooks/version")){
                int server_version=Integer.parseInt(Query.fetchHttpList("https://backend.example/audiobooks/version"));
                if (52<server_version)
                    runOnUiThread(()->{
                        text_new_update.setVisibility(View.VISIBLE);
                        text_new_update.setOnClickListener(v->{
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrevex.alfabooks"));
                            startActivity(i);
                            text_new_update.setVisibility(View.GONE);
                        });


                    });
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(final String msg) {
            lockit(screenBeforeLogin);
            // An empty, "2factor" or "error_login" session opens settings, with the one-time-code
            // flag for "2factor". A valid one hides the banner and opens the library or settings
            // when no book is stored, or loads the book's files when isSynology is set.
            if (sid == null || sid.equals("") || sid.equals("2factor") || sid.startsWith("error_login") ) {
                Log.d(LOG_TAG, "*** NOT ASSIGNED !");
                MainActivity.isLogged = false;
                Intent i = new Intent(PlayerActivity.this, SettingsActivity.class);
                if (sid!=null) {
                    if (sid.equals("2factor"))
                        i.putExtra("OTP", true);
                }

                startActivity(i);

            } else {
                showBufferingLogging(false,false);
                MainActivity.isLogged = true;
                if (storage("bookpath") == null) {
                    if (db.countOfRecords()>0) {
                        Intent i = new Intent(getApplicationContext(), LibraryActivity.class);
                        // Builds the folder list for the library only when it is still empty, the
                        // same way the library button does, and marks the poster task as done so
                        // the library button shows at once.
                        if (storage("folders") != null && SettingsActivity.dataList==null) {
                            JsonObject jsonObject = JsonParser.parseString(storage("folders")).getAsJsonObject();
                            JsonArray itemsArray = jsonObject.getAsJsonArray("values");
                            SettingsActivity.dataList = new ArrayList<>();
                            for (int j = 0; j < itemsArray.size(); j++) {
                                JsonElement element = itemsArray.get(j);
                                String item = element.getAsString();
                                SettingsActivity.dataList.add(item.replace(Server.bBaseFolder+"/", ""));
                            }
                            Server.taskGetPostersFinished=true;
                        }

                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(i);
                    }
                }else {
                    if (MainActivity.isSynology)
                        new PlayerActivity.GetBookTask().execute();
                }

                // Reapplies the saved lock state, the one the user had before login() locked the controls.
                if (storage("screen") != null) {
                    MainActivity.screenlocked = storage("screen").equals("on");
                    lockit(MainActivity.screenlocked);
                }


            }
        }
    }

    /**
     * Fetches the open book's file list from the server in the background. "LOGINFAIL" takes
     * priority over "ERROR", so a logged-out session is reported as a login failure even when the
     * list is empty.
     */
    private class GetBookTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
                String result = "OK";
                bookfiles = nas.getBook(bookid);
                if (bookfiles == null || bookfiles.size()==0){
                    Log.e(LOG_TAG, "error NO BOOKFILES "+ bookpath+"__"+MainActivity.isLogged);
                    result = "ERROR";
                }



            if (!MainActivity.isLogged) {
                return "LOGINFAIL";}
            else
            return result;
        }

        @Override
        protected void onPostExecute(final String msg) {
            // Zero files open settings with a message for the case. Any file list loads the book
            // without reading storage.
            total_bookfiles = bookfiles == null ? 0 : bookfiles.size();

            if (total_bookfiles > 1)
                listdown.setVisibility(View.VISIBLE);
                else
                listdown.setVisibility(View.INVISIBLE);

            if (total_bookfiles == 0) {
                if (MainActivity.isLogged) {
                    if (msg.equals("ERROR")) {
                        Log.e(LOG_TAG, "BOOKTASK ERROR BOOKFILES num:" + total_bookfiles);
                        toastMessage(getResources().getString(R.string.player_no_audio));
                    }

                } else {
                    toastMessage("Login failed!");

                }
                gotoSettings();
            } else {

                inititalizeBook(false);

            }
        }
    }

    /**
     * The same banner serves buffering and login; the flag picks the text. Hiding clears its
     * animation and removes it from the layout.
     */
    private void showBufferingLogging(boolean show, boolean isBuffering) {
if(isBuffering==true){
    buf_text.setText(getString(R.string.player_buffer));
}else buf_text.setText(getString(R.string.player_logger));

if (show){
    fadein(buffering);
}else {
    buffering.clearAnimation();
    buffering.setVisibility(View.GONE);
    buffering.requestLayout();
}

    }

    /**
     * Called from CheckTrialTask on a background thread because it reads the server. The day limit
     * defaults to "2" when the server is unreachable or answers empty. It returns true when a time
     * was saved and fewer days have passed; for example, 1 day against 2 gives true.
     */
    public boolean trialmode() {

        String ads_ok="2";
        if (Query.webExists("https://backend.example/audiobooks/numdaysads"))
            ads_ok = Query.fetchHttpList("https://backend.example/audiobooks/numdaysads");

        if (ads_ok.equals(""))
            ads_ok="2";
        CalculateTime ct = new CalculateTime();
        if ((ct.getLastSavedTime(getApplicationContext()) > 0) && (CalculateTime.getDaysBetween(ct.getLastSavedTime(getApplicationContext()), System.currentTimeMillis()) < Integer.parseInt(ads_ok)))
            return true;
        else
            return false;
    }

    /**
     * With both fields the text is "title\nauthor"; with one, that one; with neither, null. With
     * folder names on, a single-file book shows its file name minus the last four characters, so
     * "Dune.mp3" gives "Dune", and other books show the folder name.
     */
    private String getTitleAuthorBook() {
        String title=db.getBookInfo(bookid,"title",false);
        String author=db.getBookInfo(bookid,"author",false);
        if (title!=null&&author!=null) {
            titleAuthor = title+"\n"+author;
        }else
        if(title==null){
            titleAuthor = author;
        }else
        if(author==null){
            titleAuthor = title;
        }


        if (readFolderNames) {
            if (MainActivity.booksAreSingleFile && actual_file.length() > 5) {
                return actual_file.substring(0, actual_file.length() - 4);
            }
            return getAudiobookName();
        }
        return titleAuthor;
    }


    /**
     * Returns the text after the first line separator of the stored "title\nauthor", so
     * "Dune\nHerbert" gives "Herbert". Text without a separator comes back whole, and missing text
     * gives null.
     */
    private String getAuthor() {
        titleAuthor = Query.readBookTitle(this, "book_" + bookid);

        String linebreak = System.getProperty("line.separator");//get newline
        if (titleAuthor != null && linebreak != null && titleAuthor.contains(linebreak)) {
            int pos = titleAuthor.indexOf(linebreak) + 1; //get pos where is first newline
            return titleAuthor.substring(pos);
        }

        return titleAuthor;
    }

    /**
     * Returns the text up to and including the first separator, so "Dune\nHerbert" gives "Dune\n".
     */
    private String getTitleFromAudio() {
        titleAuthor = Query.readBookTitle(this, "book_" + bookid);

        String linebreak = System.getProperty("line.separator");//get newline
        if (titleAuthor != null && linebreak != null && titleAuthor.contains(linebreak)) {
            int pos = titleAuthor.indexOf(linebreak) + 1; //get pos where is first newline
            return titleAuthor.substring(0, pos);
        }

        return titleAuthor;
    }


    /**
     * Returns the last path segment: "/books/Dune" gives "Dune", a path ending in "/" gives an
     * empty string, and a null bookpath gives null.
     */
    public static String getAudiobookName() {//getBook@MainFolder
        String name_detailed = null;
        if (bookpath != null) {
            if (bookpath.contains("/"))
                name_detailed = bookpath.substring(bookpath.lastIndexOf("/") + 1);
            else name_detailed = bookpath;
        }
        return name_detailed;

    }

    /**
     * Counts as silent only when the ringer is silent and policy access is missing; with access
     * granted, checkSilentModePermission switches to priority mode and this returns false.
     */
    private boolean isSilentMode() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            if (!checkSilentModePermission())
                return true;
        }
        return false;
    }



    /**
     * Returns the first exact match, or -1 when the name is absent or null.
     */
    private int foundIndex(String filename){
        for (int i=0;i < bookfiles.size();i++){
            if(bookfiles.get(i).equals(filename))
                return i;
        }
        return -1;
    }


    /**
     * Visibility goes to GONE as the fade starts, and fill-after is off so the view does not keep
     * the faded state.
     */
    private void fadeout(ImageView imageView) {
        fadeOut.setDuration(1000);
        imageView.startAnimation(fadeOut);
        fadeOut.setFillAfter(false);
        imageView.setVisibility(View.GONE);
    }


    /**
     * Visibility is not changed; fill-after keeps the view at full opacity once the fade ends.
     */
    private void fadein(ImageView imageView) {
        fadeIn.setDuration(1000);
        imageView.startAnimation(fadeIn);
        fadeIn.setFillAfter(true);

    }

    /**
     * This overload makes the layout visible and starts the animated wait image; it runs no alpha
     * fade.
     */
    private void fadein(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);


        Glide.with(this)
                .asGif()
                .load(R.drawable.pending_images)
                .into(pending_buffering);

        pending_buffering.requestLayout();

    }


    //Toast messages
    public void toastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads a named text value kept by Query; the callers treat null as "never saved".
     */
    private String storage(String nameOfFile) {
        return Query.readfromTxt(this, nameOfFile);
    }

    /**
     * Chooses the image name in this order: the shared poster ("poster.jpg", or the book's own
     * when its "localposter" is "1"), then "poster_temp.jpg", then "poster_<id>.jpg". That file is
     * shown, and its dominant colors make the background gradient and decide the text colors.
     */
    private void setPoster() {

        Bitmap bm = null;
        int bookid = this.bookid;

        if (new File(getFilesDir(), "img/poster.jpg").exists()) {
            SettingsActivity.posterSelected = "poster.jpg";

            if (db.getBookInfo(bookid, "localposter", true) != null)
                if (db.getBookInfo(bookid, "localposter", true).equals("1"))
                    if (bookid >= 0)
                        SettingsActivity.posterSelected = "poster_" + bookid + ".jpg";

        } else if (new File(getFilesDir(), "img/poster_temp.jpg").exists()) {
            SettingsActivity.posterSelected = "poster_temp.jpg";

        } else
        if (bookid >= 0) {
            SettingsActivity.posterSelected = "poster_" + bookid + ".jpg";
        } else
            SettingsActivity.posterSelected = "sample";

        if(SettingsActivity.posterSelected.equals("sample")&&bookid >= 0)
            SettingsActivity.posterSelected = "poster_" + bookid + ".jpg";


            File imgFile = new File(getFilesDir() + "/img/", SettingsActivity.posterSelected);

        if (imgFile.exists()) {

            FileInputStream in = null;
            try {
                in = new FileInputStream(imgFile);
                bm = BitmapFactory.decodeStream(in);
                in.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Picasso.get().load(R.drawable.sample_sharp).into(audio_poster);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Caches are skipped because poster files keep their names when replaced, and a cached
            // copy would show the old image.
            Glide.with(context).load(new File(getFilesDir() + "/img/", SettingsActivity.posterSelected)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(audio_poster);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int height = dm.heightPixels;
            int width = dm.widthPixels;


            try {
            Bitmap gradientBitmap = PaletteUtils.getDominantGradient(bm,height,width);
                backgroundImageView.setImageBitmap(gradientBitmap);
                setFontsColor();
            }catch( IllegalArgumentException e){
                    e.printStackTrace();
            }

        } else {
            // Without a poster file the default gradient and placeholder are shown, and the text
            // colors still follow PaletteUtils.hexcolor.
            backgroundImageView.setImageResource(R.drawable.gradient_back);
            backgroundImageView.requestLayout();
            Glide.with(context).load(new File(getFilesDir() + "/img/", "EMPTY")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate().placeholder(R.drawable.sample_sharp).into(audio_poster);
            setFontsColor();
        }



    }


    /**
     * Uses the luma weights 0.299, 0.587 and 0.114. Pure red gives 1 − 76.245/255 ≈ 0.701, so it
     * is dark. Gray 128 gives about 0.498, so it is light.
     */
    public boolean isDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    /**
     * Sets isDarkPoster, which every later icon choice reads, and colors all text, bars and icons
     * for the poster's brightness.
     */
    private void setFontsColor() {

        if (isDark(Color.parseColor(PaletteUtils.hexcolor))) {

            int colorYellow = Color.parseColor("#FFEB3B");
            int colorWhite = Color.parseColor("#FFFFFF");
            isDarkPoster=true;

            //Set text fonts for Black background poster
            alfabooks.setTextColor(colorYellow);
            alfabooks_dev.setTextColor(colorYellow);
            name.setTextColor(colorWhite);
            name.requestLayout();
            chapters.setTextColor(colorWhite);
            audio_name.setTextColor(colorWhite);
            starttime.setTextColor(colorWhite);
            ttltime.setTextColor(colorWhite);
            desc.setTextColor(colorWhite);
            percent.setTextColor(colorWhite);
            ttlprogress.getProgressDrawable().setColorFilter(colorWhite, android.graphics.PorterDuff.Mode.SRC_IN);
            pending_progress.getProgressDrawable().setColorFilter(colorWhite, android.graphics.PorterDuff.Mode.SRC_IN);

            Glide.with(PlayerActivity.this)
                    .asGif()
                    .load(R.drawable.waiting_white)
                    .into(pending);
            pending.requestLayout();

            listdown.setBackgroundResource(R.drawable.shrink_down_icon_w);
            prev.setImageResource(R.drawable.prev_w2);
            next.setImageResource(R.drawable.next_w2);
            filebar.getIndeterminateDrawable().setColorFilter(0xFFB5B4B8, PorterDuff.Mode.SRC_IN);
            filebar.getProgressDrawable().setColorFilter(0xFFB5B4B8, PorterDuff.Mode.SRC_IN);
            filebar.getProgressDrawable().setColorFilter(0xFFB5B4B8, PorterDuff.Mode.SRC_IN);
            filebar.getThumb().setColorFilter(0xFFB5B4B8, PorterDuff.Mode.SRC_IN);
            sleepMinutes.setTextColor(0xFF00FF00); //Green color
            prev30.setImageResource(R.drawable.prev30w);
            prev10.setImageResource(R.drawable.prev10w);
            next30.setImageResource(R.drawable.next30w);
            next10.setImageResource(R.drawable.next10w);
            mybook_details.setImageResource(R.drawable.mybookw);
            play_speed.setTextColor(0xFFB5B4B8);


        } else {
            isDarkPoster=false;
            int selectedBlue = Color.BLUE;

            alfabooks.setTextColor(selectedBlue);
            alfabooks_dev.setTextColor(selectedBlue);
            name.setTextColor(selectedBlue);
            name.requestLayout();
            chapters.setTextColor(selectedBlue);
            audio_name.setTextColor(selectedBlue);
            starttime.setTextColor(selectedBlue);
            ttltime.setTextColor(selectedBlue);
            desc.setTextColor(selectedBlue);
            percent.setTextColor(selectedBlue);
            ttlprogress.getProgressDrawable().setColorFilter(selectedBlue, android.graphics.PorterDuff.Mode.SRC_IN);
            pending_progress.getProgressDrawable().setColorFilter(selectedBlue, android.graphics.PorterDuff.Mode.SRC_IN);

            Glide.with(PlayerActivity.this)
                    .asGif()
                    .load(R.drawable.waitingx_blue)
                    .into(pending);
            pending.requestLayout();


            listdown.setBackgroundResource(R.drawable.shrink_down_icon);
            prev.setImageResource(R.drawable.prev2);
            next.setImageResource(R.drawable.next2);
            filebar.getIndeterminateDrawable().setColorFilter(0xFF3700B3, PorterDuff.Mode.SRC_IN);
            filebar.getProgressDrawable().setColorFilter(0xFF3700B3, PorterDuff.Mode.SRC_IN);
            filebar.getProgressDrawable().setColorFilter(0xFF3700B3, PorterDuff.Mode.SRC_IN);
            filebar.getThumb().setColorFilter(0xFF3700B3, PorterDuff.Mode.SRC_IN);

            sleepMinutes.setTextColor(Color.BLACK);
            prev30.setImageResource(R.drawable.prev30);
            prev10.setImageResource(R.drawable.prev10);
            next30.setImageResource(R.drawable.next30);
            next10.setImageResource(R.drawable.next10);
            mybook_details.setImageResource(R.drawable.mybookb);
            play_speed.setTextColor(0xFF3700B3);

        }
    }

    /**
     * For a selected remote route or a Bluetooth device, it asks whether to leave it; yes pauses
     * playback when it is running and falls back to local output. Otherwise it shows the route
     * chooser filtered by mSelector.
     */
    private void openDialogRemote() {

        if (isSetRemotePlayer && !mMediaRouter.getSelectedRoute().isDefault()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PlayerActivity.this);
            builder.setMessage(getString(R.string.player_exit_remote) + "\n" + mMediaRouter.getSelectedRoute().getName() + " ?");
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.player_yes),
                    (dialog, id) -> {


                        if (mMediaRouter != null) {
                            if (MainActivity.isPlaying) sendAction("music.action.pause");
                            setRemotePlayer(false, null);
                            pressedUnselectRemotePlayer = true;
                        }
                        // Clearing the flag lets onRouteAdded reconnect to the saved speaker
                        // again.
                        homeSpeakerAdded = false;
                    });

            builder.setNegativeButton(getString(R.string.player_no),
                    (dialog, id) -> dialog.cancel());

            android.app.AlertDialog alertDialog = builder.show();
            TextView textView = alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
            alertDialog.show();
        }else
        if (isBluetoothDeviceSet ) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PlayerActivity.this);
            builder.setMessage(getString(R.string.player_exit_remote) + "\n" + mMediaRouter.getSelectedRoute().getName() + " ?");
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.player_yes),
                    (dialog, id) -> {


                        if (mMediaRouter != null) {
                            if (MainActivity.isPlaying) sendAction("music.action.pause");
                            setRemotePlayer(false, null);
                            isBluetoothDeviceSet = false;
                            setMediaButton(isDarkPoster,true);
                        }

                    });

            builder.setNegativeButton(getString(R.string.player_no),
                    (dialog, id) -> dialog.cancel());

            android.app.AlertDialog alertDialog = builder.show();
            TextView textView = alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
            alertDialog.show();
        } else {

            MediaRouteChooserDialog chooserDialog = new MediaRouteChooserDialog(this, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);

            chooserDialog.setRouteSelector(mSelector);
            chooserDialog.setCanceledOnTouchOutside(true);
            chooserDialog.show();
        }
    }


    /**
     * A retained headless fragment that keeps route discovery running with this activity's
     * callback and selector while it is started.
     */
    public static final class DiscoveryFragment extends MediaRouteDiscoveryFragment {
        private MediaRouter.Callback mCallback = null;
        public void setCallback(MediaRouter.Callback callback) {
            this.mCallback = callback;
        }

        @Override
        public MediaRouter.Callback onCreateCallback() {
            // Restored with its activity, the fragment is created before setCallback: it takes the
            // new player's callback.
            if (mCallback == null && getActivity() instanceof PlayerActivity) {
                mCallback = ((PlayerActivity) getActivity()).mMediaRouterCB;
            }
            return this.mCallback;
        }

        @Override
        public int onPrepareCallbackFlags() {
            int flags = super.onPrepareCallbackFlags();
            // Also receive events for routes that do not match the selector.
            return flags | MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS;
        }
    }

    /**
     * "yes", meaning inside the trial days, turns ads off. "no" turns them on unless the user has
     * paid.
     */
    private class CheckTrialTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            if (trialmode())return "yes";
            else return "no";
        }
        @Override
        protected void onPostExecute(final String msg) {
            if (msg.equals("yes")) {
                MainActivity.ads=false;
                Log.d(LOG_TAG, "Should have ADS false");
            }
            if (msg.equals("no")) {
                if (payer==false)
                    MainActivity.ads=true;
                Log.d(LOG_TAG, "Should have ADS TRUE");
            }
        }
    }

    /**
     * small picks the outline icon and false the full one, but the route checks below decide the
     * final image. With no Wi-Fi and no Bluetooth device, the button hides and remote mode is
     * cleared. A selected remote route, or a permitted Bluetooth speaker, shows the full icon with
     * its name.
     */
    private void setMediaButton(boolean isDarkPoster, boolean small){
        media_route_button_fake.setVisibility(View.VISIBLE);
        castDeviceName.setVisibility(View.VISIBLE);
        if (isDarkPoster) {
            castDeviceName.setTextColor(Color.WHITE);
            if (small)
                media_route_button_fake.setImageResource(R.drawable.cast_button_white);
            else media_route_button_fake.setImageResource(R.drawable.cast_button_white_full);
        } else {
            castDeviceName.setTextColor(Color.BLACK);
            if (small)
                media_route_button_fake.setImageResource(R.drawable.cast_button_black);
            else media_route_button_fake.setImageResource(R.drawable.cast_button_black_full);
        }

        if (!Query.isWIFI(context) && !isBluetoothDeviceSet){
            media_route_button_fake.setVisibility(View.INVISIBLE);
            castDeviceName.setVisibility(View.INVISIBLE);
            isSetRemotePlayer=false;
            Log.d(LOG_TAG, "WIFI NOT  ___");
        }
        if (mMediaRouter!=null && mMediaRouter.getSelectedRoute().isSelected() && !mMediaRouter.getSelectedRoute().isDefault()&&isSetRemotePlayer) {
            if (isDarkPoster) {
                media_route_button_fake.setImageResource(R.drawable.cast_button_white_full);
            } else media_route_button_fake.setImageResource(R.drawable.cast_button_black_full);
            castDeviceName.setText(mMediaRouter.getSelectedRoute().getName());

            castDeviceName.setVisibility(View.VISIBLE);
        }else {
            if (isDarkPoster) {
                media_route_button_fake.setImageResource(R.drawable.cast_button_white);
            } else media_route_button_fake.setImageResource(R.drawable.cast_button_black);
            castDeviceName.setText("");
        }

        if (BluetoothPermitted && isBluetoothDeviceSet && !BT_SPEAKER.equals("")) {
            if (isDarkPoster) {
                media_route_button_fake.setImageResource(R.drawable.cast_button_white_full);
            } else media_route_button_fake.setImageResource(R.drawable.cast_button_black_full);
            castDeviceName.setText(BT_SPEAKER);
            castDeviceName.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Every action goes through one PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so
     * each call replaces the stored action before sending. From Android 12 on the intent must
     * declare mutability. A cancelled send is only logged.
     */
    private void sendAction(String action) {
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction(action);

        int actionFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent playbackIntent = PendingIntent.getService(context, 0, intent, actionFlag);
        try {
            playbackIntent.send();

        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * A count of 1 means only the phone route exists, so the button hides.
     */
    private void updateCastButtonVisibility(View castButton, int numberOfRoutes) {

        if (numberOfRoutes == 1) {
            castButton.setVisibility(View.GONE);
        } else {
            castButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public Resources.Theme getTheme() {
        return super.getTheme();
    }



    /**
     * Only in remote mode: stops the current session, sets an out-of-range index back to the first
     * file at 0, then sends "music.action.client" so the service sends the current file and
     * position to the remote player.
     */
    private void remotePlayerSkipToPosition(){
        if(isSetRemotePlayer==true){
            mSessionManager.stop();
            if (current_bookfile<0 || current_bookfile>=total_bookfiles) {
            current_bookfile = 0;
                ForegroundService.current_position=0;
            if (bookfiles!=null && bookfiles.size()>0)
            actual_file = bookfiles.get(current_bookfile);
            }
            sendAction("music.action.client");
        }
    }



    //Cast part:
    private com.zalrevex.alfabooks.player.Player mUniPlayer;



    /**
     * route must be non-null when connecting, since it is read at once. One player is created and
     * reused for later routes. The route name is saved only for a real remote route, which is what
     * onRouteAdded looks for. Leaving deletes that name, clears homeSpeaker and selects the phone
     * route.
     */
    private void setRemotePlayer(boolean connect,MediaRouter.RouteInfo route){

            if (connect) {
                isSetRemotePlayer=true;
                if (route.isDefault())
                    isSetRemotePlayer = false;


                if (mUniPlayer == null) {
                    mUniPlayer = com.zalrevex.alfabooks.player.Player.create(PlayerActivity.this,route);
                    mUniPlayer.updatePresentation();
                }

                if (route != null) {
                    mUniPlayer.connect(route);
                }
                homeSpeaker=route;
                remotePlayerName=route.getName();


                mSessionManager.setPlayer(mUniPlayer);
                mSessionManager.unsuspend();
                setMediaButton(isDarkPoster, false);
                if (isSetRemotePlayer) {
                    Query.saveTxtfile(PlayerActivity.this, "last_saved_remoteplayer", route.getName());

                }



            } else {
                isSetRemotePlayer=false;
                setMediaButton(isDarkPoster, true);
                Query.removeFile(PlayerActivity.this, "text/last_saved_remoteplayer");
                homeSpeaker=null;
                Log.d(LOG_TAG,"SET homeSpeaker = null;");

                 // Selecting the default route makes the router report the old route as unselected
                 // to mMediaRouterCB.
                 mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            }

        // With a timetable, the current file and position are saved after every switch, so
        // playback can continue from there.
        if (timetableOK()) {
            db.setPlayingPosition(actual_file, ForegroundService.current_position,true);
        }
    }

    /**
     * Uses the shared router instance and acts only when another route is selected, then marks
     * playback as local.
     */
    private void setDefaultRouter(){

                MediaRouter mediaRouter=MediaRouter.getInstance(PlayerActivity.this);
                MediaRouter.RouteInfo mediaRouteInfo = mediaRouter.getSelectedRoute();
                Log.d(LOG_TAG,"+++++++++setDefaultRouter() "+mediaRouteInfo.getName());
                Log.d("bluex","+++++++++setDefaultRouter() "+mediaRouteInfo.getName());
                if (!mediaRouteInfo.isDefault()) {
                    mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                    ForegroundService.isSetRemotePlayer=false;
                }



    }

    /**
     * BLUETOOTH_SCAN is requested only on Android 12 and later. Any failure is logged and
     * rethrown, and requestBTperms turns it into a RuntimeException.
     */
    public void requestPermissionBT() throws Exception {
      try {
          // Получаем текущую версию Android.
          int currentapiVersion = android.os.Build.VERSION.SDK_INT;
          if (currentapiVersion >= android.os.Build.VERSION_CODES.S) {

              ActivityCompat.requestPermissions(PlayerActivity.this,
                      new String[]{Manifest.permission.BLUETOOTH_SCAN},
                      BT_PERMISSION_REQUEST_CODE);
          }

      }catch (Exception e){
          e.printStackTrace();
          throw e;
      }
    }
    public void requestPermissionBTconnect() throws Exception {
      try {
          // Получаем текущую версию Android.
          int currentapiVersion = android.os.Build.VERSION.SDK_INT;
          if (currentapiVersion >= android.os.Build.VERSION_CODES.S) {

              ActivityCompat.requestPermissions(PlayerActivity.this,
                      new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                      BT_CONNECT_PERMISSION_REQUEST_CODE);
          }

      }catch (Exception e){
          e.printStackTrace();
          throw e;
      }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BT_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                Log.d(LOG_TAG, "BT Granted");
                BluetoothPermitted=true;

            } else {
                // permission denied
                Log.d(LOG_TAG, "BT Ignored");
                BluetoothPermitted=false;
            }
        }

        if (requestCode == BT_CONNECT_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                Log.d(LOG_TAG, "BT co Granted");
                BluetoothPermitted=true;

            } else {
                // permission denied
                Log.d(LOG_TAG, "BT co Ignored");
                BluetoothPermitted=false;
            }
        }
    }

    /**
     * A missing scan permission is requested; otherwise discovery starts. A missing connect
     * permission is requested; otherwise BluetoothPermitted is set at once.
     */
    private void requestBTperms(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissionBT();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        } else {
            bluetoothAdapter.startDiscovery();
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissionBTconnect();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            BluetoothPermitted=true;
        }

    }

    // Pads the player layout so it stays clear of the status and navigation bars.
    private void hide_upper_bar() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rel_player), (v, insetsCompat) -> {
            Insets statusBars = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
            // The top padding is 80% of the status bar height, truncated; a 60 px bar gives 48 px.
            v.setPadding(0, (int) (statusBars.top * 0.8), 0, navigationBars.bottom);
            return insetsCompat;
        });
    }

}
