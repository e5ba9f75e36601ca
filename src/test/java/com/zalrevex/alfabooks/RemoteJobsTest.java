/*
 * Robolectric tests of remote playback: casting a book to a media route, the app's Bluetooth
 * speaker handling, and the link that serves a phone book to the route. setUp puts the phone on
 * Wi-Fi, resets the static flags that ForegroundService, PlayerActivity and RemotePlayer share,
 * and records every PlayerActivity created afterwards. The helpers run in a set order:
 * openFromLibrary ends the first recorded player, taps the library grid's first cell, builds the
 * player from the started intent and waits for the book to load, and chooseRoute then taps the
 * cast button and picks a route by name. Each test first runs Device.loginAndSearch,
 * Device.searchPhone or Device.launch, because players.get(0) throws when no PlayerActivity has
 * been created since setUp.
 */
package com.zalrevex.alfabooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevex.alfabooks.player.RemotePlayer;
import com.zalrevex.alfabooks.utils.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRouter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    /**
     * chooseRoute matches this name against the chooser rows with equals, and the tests expect it
     * stored under last_saved_remoteplayer, so it must match the route's name exactly.
     */
    private static final String ROUTE = "Fixed volume remote playback route";
    private Application app;
    /**
     * Filled by the lifecycle callback registered in setUp, in creation order, so index 0 is the
     * first PlayerActivity of the test.
     */
    private final List<PlayerActivity> players = new ArrayList<>();
    /**
     * Set by openFromLibrary; tests use it to recreate or destroy the player that the library
     * opened.
     */
    private ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the phone is on Wi-Fi with the address 127.0.0.5, as remote playback needs
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // These statics would otherwise keep a route, speaker or error from an earlier test; each
        // test starts with no remote player, no speaker and no error.
        ForegroundService.mSessionManager.stop();
        ForegroundService.isSetRemotePlayer = false;
        PlayerActivity.homeSpeaker = null;
        PlayerActivity.isBluetoothDeviceSet = PlayerActivity.BluetoothPermitted = false;
        PlayerActivity.BT_SPEAKER = "";
        RemotePlayer.errMessageRemotePlayer = null;
        // Only PlayerActivity instances are recorded; the other callbacks are left empty.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof PlayerActivity) players.add((PlayerActivity) a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Device.setUp();
    }

    /** From the library (already asked for) to the player with its book loaded, as a grid cell tap does. */
    private PlayerActivity openFromLibrary() {
        // PlayerActivity is singleTask: the player that opened Settings does not stay beside the one the library opens
        PlayerActivity first = players.get(0);
        // This player was not built through an ActivityController here, so pause, stop and destroy
        // are driven by hand through the instrumentation and by reflection on Activity's
        // performStop(boolean, String) and performDestroy.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
        ReflectionHelpers.callInstanceMethod(Activity.class, first, "performStop",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "stop"));
        ReflectionHelpers.callInstanceMethod(Activity.class, first, "performDestroy");
        Device.idle();
        LibraryActivity library = Device.next(LibraryActivity.class);
        RecyclerView grid = library.findViewById(R.id.arena2);
        // The grid's adapter is checked for items before any tap, because tapping an empty grid
        // finds no child at index 0.
        Device.waitFor("library grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // read effectively final locals.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other activities
        // are dropped until one for PlayerActivity comes up.
        Device.waitFor("player asked", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null
                && intent[0].getComponent().getClassName().equals(PlayerActivity.class.getName()));
        player = Robolectric.buildActivity(PlayerActivity.class, intent[0]).setup();
        // The later steps need the file list and the service state 30, so the wait covers both,
        // not only the activity's creation.
        Device.waitFor("book loaded", () -> PlayerActivity.bookfiles != null && !PlayerActivity.bookfiles.isEmpty()
                && ForegroundService.getState() == 30);
        return player.get();
    }

    /** The cast button opens the chooser; the user taps the route with that name. */
    private static void chooseRoute(PlayerActivity activity, String name) {
        activity.findViewById(R.id.media_route_button_fake).performClick();
        // Lets the chooser dialog show before getLatestDialog reads it.
        Device.idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        Device.waitFor("routes in the chooser", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName().equals(name)) {
                // The row view comes from the adapter's getView, and position i doubles as the
                // item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.idle();
                return;
            }
        }
        // Reached only when no row's name equals the one asked for.
        throw new AssertionError("no route " + name + " in the chooser");
    }

    /** The MediaPlayer of the selected route's controller: what the remote device plays. */
    private static MediaPlayer routePlayer() {
        // MediaRouter keeps its state in the static sGlobal; the selected route's controller and
        // its MediaPlayer are read from private fields, so renaming either field breaks this
        // helper.
        Object global = ReflectionHelpers.getStaticField(MediaRouter.class, "sGlobal");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(global, "mSelectedRouteController"), "mPlayer");
    }

    private static String source(MediaPlayer mp) {
        // ShadowMediaPlayer's DataSource keeps the set URL or path in its private dataSource
        // field.
        return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
    }

    private static void run(long ms) {
        // Moves the main looper's clock forward by ms, so posted progress updates run, then lets
        // Device.idle finish any other pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Device.idle();
    }

    private static void tap(PlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    // the app's route from the chooser plays the NAS stream; progress, seek and pause pass
    // between phone and route; the disconnect dialog returns to the phone
    @Test
    public void remoteRoutePlaysSeeksPausesAndDisconnects() {
        Device.loginAndSearch("/books");
        PlayerActivity activity = openFromLibrary();
        chooseRoute(activity, ROUTE);
        assertTrue(ForegroundService.isSetRemotePlayer);
        assertEquals(ROUTE, Query.readfromTxt(activity, "last_saved_remoteplayer"));

        // Tapping the poster starts playback, which goes to the chosen route and not to the phone.
        tap(activity, R.id.audio_poster);
        MediaPlayer route = routePlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(route).getState());
        // The route must play the NAS copy of the current file: books/, the book folder's name,
        // then actual_file, under Device.NAS.
        assertEquals(new File(Device.NAS, "books/" + new File(PlayerActivity.bookpath).getName() + "/" + PlayerActivity.actual_file),
                Device.fileOf(source(route)));
        run(1000);
        // After 1000 ms the service's duration mirrors the route's, and the position has advanced
        // at least 900 ms, allowing some slack below the full second.
        assertEquals(route.getDuration(), ForegroundService.current_duration);
        assertTrue(ForegroundService.current_position >= 900);

        // the notification's "back 10 s" goes to the route
        app.startService(new Intent(app, ForegroundService.class).setAction("music.action.seek.minus"));
        Device.idle();
        // A position of about 1000 ms minus 10000 ms would be negative; the route is expected to
        // hold 0.
        assertEquals(0, route.getCurrentPosition());
        // the player's "forward 10 s" goes on playing on the route, 1 s before the file's end
        Device.waitFor("the route's state", () -> MainActivity.isPlaying);
        tap(activity, R.id.next10);
        // The route's player is read again rather than reusing the earlier reference.
        route = routePlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(route).getState());
        // If current_duration were 5000, the route would be expected at 4000 ms and still STARTED.
        assertEquals(ForegroundService.current_duration - 1000, route.getCurrentPosition());

        tap(activity, R.id.audio_poster);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(route).getState());
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, PlayerActivity.currentPlayItem.getState());

        // Tapping the cast button while a route is set asks to disconnect; the positive button
        // confirms.
        tap(activity, R.id.media_route_button_fake);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(ForegroundService.isSetRemotePlayer);
        assertTrue(PlayerActivity.mMediaRouter.getSelectedRoute().isDefault());
        // The route's player is released, and the saved route name is removed so the next player
        // will not reconnect to it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(route).getState());
        assertNull(Query.readfromTxt(activity, "last_saved_remoteplayer"));
    }

    // rule: a player recreated (its route fragment restored) still hears the route chosen
    @Test
    public void recreatedPlayerHearsTheChosenRoute() {
        Device.loginAndSearch("/books");
        openFromLibrary();
        // recreate restores the route fragment in a new activity instance, so chooseRoute is
        // called on player.get(), the new one.
        player.recreate();
        chooseRoute(player.get(), ROUTE);
        assertTrue(ForegroundService.isSetRemotePlayer);
    }

    // the player opened again while the last remote device is there reconnects to it
    @Test
    public void playerReconnectsToTheLastRemoteDevice() {
        Device.loginAndSearch("/books");
        chooseRoute(openFromLibrary(), ROUTE);
        // The whole player lifecycle ends, so the next player has to find the route again from the
        // saved name.
        player.pause().stop().destroy();
        Device.idle();

        // Device.launch opens the player again; the reconnect happens without any tap in the
        // chooser.
        PlayerActivity again = Device.launch();
        Device.waitFor("reconnect", () -> ForegroundService.isSetRemotePlayer
                && PlayerActivity.mMediaRouter.getSelectedRoute().getName().equals(ROUTE));
        assertEquals(ROUTE, Query.readfromTxt(again, "last_saved_remoteplayer"));
    }

    // a book on the phone goes to the route as a link to MyWebServer on port 8080, which serves the file
    @Test
    public void phoneBookIsServedToTheRouteOnPort8080() throws Exception {
        Device.searchPhone();
        PlayerActivity activity = openFromLibrary();
        chooseRoute(activity, ROUTE);
        tap(activity, R.id.audio_poster);

        String link = source(routePlayer());
        File file = new File(PlayerActivity.bookpath, PlayerActivity.actual_file);
        // The link is the Wi-Fi address set in setUp, port 8080, then the file's absolute path
        // with no escaping.
        assertEquals("http://127.0.0.5:8080" + file.getAbsolutePath(), link);
        // what the remote device fetches
        HttpURLConnection c = (HttpURLConnection) new URL(link.replace(" ", "%20")).openConnection();
        // From byte 100 to the end: the server must answer 206 Partial Content with the file's
        // bytes from index 100 onward.
        c.setRequestProperty("Range", "bytes=100-");
        try (InputStream in = c.getInputStream()) {
            byte[] all = Files.readAllBytes(file.toPath());
            assertEquals(206, c.getResponseCode());
            assertArrayEquals(java.util.Arrays.copyOfRange(all, 100, all.length), in.readAllBytes());
        }
    }

    // rule: a route that cannot play the book reports EXTRA_ERROR_CODE and the player goes back to the phone
    @Test
    public void routeErrorFallsBackToThePhone() {
        Device.loginAndSearch("/books");
        PlayerActivity activity = openFromLibrary();
        chooseRoute(activity, ROUTE);
        // the remote device cannot read the stream
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(activity, R.id.audio_poster);
        // The error name is set as soon as playback is tried, before the fallback runs.
        assertEquals("EXTRA_ERROR_CODE", RemotePlayer.errMessageRemotePlayer);
        // The return to the phone happens only after time passes, and it also clears the error
        // name.
        run(1000);
        assertTrue(PlayerActivity.mMediaRouter.getSelectedRoute().isDefault());
        assertFalse(ForegroundService.isSetRemotePlayer);
        assertNull(RemotePlayer.errMessageRemotePlayer);
    }

    /** Bluetooth allowed and the adapter on. */
    private BluetoothAdapter bluetoothOn() {
        // Both permissions are granted before the player starts, so
        // PlayerActivity.BluetoothPermitted can become true.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * The connected flag lets a test tell bonded speakers apart by connection, not by order.
     */
    private static BluetoothDevice device(String address, String name, boolean connected) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setConnected(connected);
        return device;
    }

    // a connected, bonded A2DP speaker becomes the player's route and its name is shown
    @Test
    public void bluetoothSpeakerBecomesTheRoute() {
        BluetoothAdapter adapter = bluetoothOn();
        // The speaker takes the name the shadow MediaRouter gives its Bluetooth route, so the name
        // the player shows and the device agree.
        BluetoothDevice speaker = device("00:11:22:33:44:55", ShadowMediaRouter.BLUETOOTH_DEVICE_NAME, true);
        shadowOf(adapter).setBondedDevices(Set.of(speaker));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The proxy handed out for A2DP; the service is later expected to hold this same instance.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        Device.loginAndSearch("/books");
        PlayerActivity activity = openFromLibrary();

        // the speaker connects: the system adds its audio route and switches to it
        shadowOf((android.media.MediaRouter) app.getSystemService(android.media.MediaRouter.class)).addBluetoothRoute();
        Device.waitFor("speaker route", () -> PlayerActivity.isBluetoothDeviceSet);
        assertEquals(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME, PlayerActivity.BT_SPEAKER);
        assertEquals(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME, ((TextView) activity.findViewById(R.id.castDeviceName)).getText().toString());
        assertTrue(PlayerActivity.mMediaRouter.getSelectedRoute().isBluetooth());
        // A Bluetooth route is not a remote player, so isSetRemotePlayer stays false.
        assertFalse(ForegroundService.isSetRemotePlayer);
        assertSame(a2dp, ReflectionHelpers.getField(Device.service().get(), "bluetoothA2dpProxy"));

        // The same disconnect dialog as for a remote route also ends the Bluetooth route and
        // returns to the default one.
        tap(activity, R.id.media_route_button_fake);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(PlayerActivity.isBluetoothDeviceSet);
        assertTrue(PlayerActivity.mMediaRouter.getSelectedRoute().isDefault());
    }

    // with Bluetooth allowed, the service hears the adapter come on, gets the A2DP proxy and takes
    // the bonded speaker that is connected, not the one that is not
    @Test
    public void adapterTurnedOnHandsTheConnectedSpeakerToTheService() {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice car = device("00:11:22:33:44:01", "Car kit", false);
        BluetoothDevice speaker = device("00:11:22:33:44:02", "Kitchen speaker", true);
        // LinkedHashSet keeps the car kit first, so picking the first bonded device would give the
        // wrong answer; only the connected speaker should be taken.
        shadowOf(adapter).setBondedDevices(new java.util.LinkedHashSet<>(List.of(car, speaker)));
        // With no proxy at first, the service built below starts without one and has to get it
        // from the broadcast.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, null);
        Device.launch();
        assertTrue(PlayerActivity.BluetoothPermitted);
        // the service as the player starts it once Bluetooth is allowed
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();

        assertNull(ReflectionHelpers.getField(service, "bluetoothA2dpProxy"));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // The STATE_ON broadcast makes the service ask for the proxy again and look through the
        // bonded devices.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Device.idle();
        assertSame(a2dp, ReflectionHelpers.getField(service, "bluetoothA2dpProxy"));
        assertEquals("Kitchen speaker", PlayerActivity.BT_SPEAKER);
        assertTrue(PlayerActivity.isBluetoothDeviceSet);
        // the connect permission taken back: the service finds no speaker and goes on
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Device.idle();
        assertFalse(PlayerActivity.isBluetoothDeviceSet);
    }
}
