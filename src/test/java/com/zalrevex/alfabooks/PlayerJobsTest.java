/*
 * Checks what happens when the player opens: the NAS session is reused or renewed, the two-factor
 * and trusted-device logins, a failed login, the timetable scan, the update banner, the ad trial
 * and the cover colours. It also holds helpers that PlaybackJobsTest imports. resetPlayer clears
 * the statics, openFromLibrary lays out the grid and taps a book's cell, and restart starts the
 * app again with its files and database kept. setUp sets the backend's version to 52 and its ad
 * day count to 2, and turns ads on. It sets firstInstallTime to 0 rather than to now, so each test
 * changes only what it needs before opening a book.
 */
package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevex.alfabooks.utils.PaletteUtils;
import com.zalrevex.alfabooks.utils.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Standins;

/** Player: login when the player opens, loading a book, cover colours, banner, trial and ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackJobsTest.DeviceMediaPlayer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerJobsTest {
    /**
     * The book's folder on the device's NAS directory; durations and the cover are read from its
     * files directly.
     */
    static final File QUIET_LAKE = new File(Device.NAS, "books/The Quiet Lake");

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        resetPlayer();
        Standins.backend.version = 52;
        Standins.backend.numDaysAds = 2;
        MainActivity.ads = true;
        installedDaysAgo(0);
    }

    /** The player's and service's static state left by an earlier test. */
    static void resetPlayer() {
        // Statics outlive each test, so every field the player, service and MainActivity read at
        // start is set back. Unlocked controls and no screen lock leave every button usable.
        PlayerActivity.stopTimer();
        PlayerActivity.current_bookfile = 0;
        PlayerActivity.controlsUnlocked = 1;
        PlayerActivity.bookpath = "";
        PlayerActivity.actual_file = null;
        PlayerActivity.bookfiles = null;
        ForegroundService.current_position = 0;
        ForegroundService.current_duration = 0;
        ForegroundService.playspeed = 1f;
        ForegroundService.forcePause = false;
        MainActivity.isPlaying = false;
        MainActivity.screenlocked = false;
        MainActivity.sleepCounter = 0;
    }

    /** Logs alice in, then opens the book as the library does, by its grid cell. */
    static PlayerActivity openBook(String name) {
        Device.loginAndSearch("/books");
        return openFromLibrary(Device.next(LibraryActivity.class), name);
    }

    static PlayerActivity openFromLibrary(LibraryActivity library, String name) {
        RecyclerView grid = library.findViewById(R.id.arena2);
        // Without a measure and layout the grid has no child views. A 4000 px tall area lays out a
        // cell for each book these tests use.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Cell text is the title, a line break, then the author, so the match is on the start
            // of the text.
            if (((TextView) cell.findViewById(R.id.name)).getText().toString().startsWith(name)) {
                cell.performClick();
                Device.waitFor("the player", () -> Device.asked(PlayerActivity.class));
                PlayerActivity player = Device.next(PlayerActivity.class);
                // Returns only once the timetable has been scanned and the total time is visible.
                Device.waitFor("the timetable", () -> text(player, R.id.ttltime).length() > 0 && view(player, R.id.ttltime).getVisibility() == View.VISIBLE);
                return player;
            }
        }
        // Fails the test with the missing book's name.
        throw new AssertionError("no book " + name + " in the library");
    }

    /** The app is started again later: statics are gone, files and DB stay. Returns the player once its login ended. */
    static PlayerActivity restart() {
        // Login statics are cleared as after a real restart. The NAS request log is emptied so
        // that later checks see only this start's requests.
        MainActivity.isLogged = false;
        PlayerActivity.sid = "";
        PlayerActivity.controlsUnlocked = 1;
        Standins.nas.requests.clear();
        PlayerActivity player = Device.launch();
        // Ends when either Settings was opened for a new login or the buffering view went away.
        Device.waitFor("the login", () -> Device.asked(SettingsActivity.class) || view(player, R.id.buffering).getVisibility() != View.VISIBLE);
        return player;
    }

    static View view(PlayerActivity player, int id) {
        return player.findViewById(id);
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static int durationOf(File book, String file) {
        // Read from the MP3 file itself, so the checks hold for whatever files the book folder
        // has.
        return Device.Mp3.read(new File(book, file)).durationMs;
    }

    static String mmss(int ms) {
        // Minutes do not wrap into hours: 3725000 ms gives "62:05".
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private static void installedDaysAgo(int days) {
        Application app = RuntimeEnvironment.getApplication();
        // 0 sets the install time to 0 rather than to now; 3 sets it to now minus 259200000 ms.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                days == 0 ? 0 : System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private static String nasAsked() {
        // One string, so a failed contains check prints every request in its message.
        return String.join("\n", Standins.nas.requests);
    }

    private void saveSidDate(PlayerActivity player, long secondsAgo) {
        // Seconds since the epoch, back-dated: one day plus 60 s ago is past the one-day reuse the
        // session tests rely on.
        Query.saveTxtfile(player, "sid_date", String.valueOf(System.currentTimeMillis() / 1000 - secondsAgo));
    }

    /** bob logs in on the Settings screen with his two-factor code; the search then opens the library. */
    private LibraryActivity loginBob(SettingsActivity settings, boolean trusted) {
        // Takes away the library started by the earlier search, so the library returned at the end
        // is the one opened after the code login.
        Device.next(LibraryActivity.class);
        ((EditText) settings.findViewById(R.id.edit_login)).setText(Device.OTP_USER);
        ((EditText) settings.findViewById(R.id.edit_password)).setText("secret2");
        settings.findViewById(R.id.confirm).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The code popup opens only after the NAS has answered the password login, hence the wait.
        Device.waitFor("the code popup", () -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.digits)).setText(Device.OTP);
        ((CheckBox) popup.findViewById(R.id.checkBox_trusted)).setChecked(trusted);
        // With trusted checked the login saves a device token in "did"; unchecked saves none.
        popup.findViewById(R.id.send_digits).performClick();
        Device.waitFor("the library", () -> Device.asked(LibraryActivity.class));
        return Device.next(LibraryActivity.class);
    }

    // a NAS book's files are listed, their durations scanned into the timetable, ID3 album/artist shown
    @Test
    public void openingABookScansItsTimetable() {
        PlayerActivity player = openBook("The Quiet Lake");
        int d0 = durationOf(QUIET_LAKE, "01 Chapter One.mp3"), d1 = durationOf(QUIET_LAKE, "02 Chapter Two.mp3");
        int d2 = durationOf(QUIET_LAKE, "10 Chapter Ten.mp3");
        // The timetable is the book's path and then each file's length in ms, joined by ';', in
        // file order.
        assertEquals("/books/The Quiet Lake;" + d0 + ";" + d1 + ";" + d2, MainActivity.db.getBookInfo(PlayerActivity.static_bookid, "timetable", false));
        assertEquals(List.of("01 Chapter One.mp3", "02 Chapter Two.mp3", "10 Chapter Ten.mp3"), PlayerActivity.bookfiles);
        // The title and the author, taken from the ID3 tags, are stored per book under "book_"
        // plus its id.
        assertEquals("The Quiet Lake\nMargaret Holloway", Query.readBookTitle(player, "book_" + PlayerActivity.static_bookid));
        assertEquals("The Quiet Lake\nMargaret Holloway", text(player, R.id.name));
        assertEquals("01 Chapter One.mp3", text(player, R.id.audio_name));
        // The total time is the sum of the three file lengths.
        assertEquals(mmss(d0 + d1 + d2), text(player, R.id.ttltime));
        assertEquals("0%", text(player, R.id.percent));
    }

    // a session id saved under a day ago is used without a new login; a version above 52 shows the banner, its tap opens the store
    @Test
    public void sessionUnderADayOldIsReusedAndNewVersionShown() {
        String saved = Query.readfromTxt(openBook("The Quiet Lake"), "sid");
        // A backend version above 52 shows the update banner.
        Standins.backend.version = 53;
        PlayerActivity player = restart();
        assertTrue(MainActivity.isLogged);
        assertEquals(saved, PlayerActivity.sid);
        // A session under a day old sends no login to the NAS.
        assertFalse(nasAsked(), nasAsked().contains("method=login"));
        Device.waitFor("the banner", () -> view(player, R.id.text_new_update).getVisibility() == View.VISIBLE);
        view(player, R.id.text_new_update).performClick();
        // The banner tap starts a view intent to the app's store page and then hides the banner.
        Intent store = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalrevex.alfabooks", store.getDataString());
        assertEquals(View.GONE, view(player, R.id.text_new_update).getVisibility());
    }

    // an older session is logged out and a new one is saved; version 52 shows no banner
    @Test
    public void sessionOlderThanADayIsReplaced() {
        PlayerActivity first = openBook("The Quiet Lake");
        String old = Query.readfromTxt(first, "sid");
        // A day plus a minute makes the saved session too old to reuse.
        saveSidDate(first, TimeUnit.DAYS.toSeconds(1) + 60);
        PlayerActivity player = restart();
        // The old session is logged out with its own sid, and a password login follows.
        assertTrue(nasAsked(), nasAsked().contains("method=logout&session=FileStation&_sid=" + old));
        assertTrue(nasAsked(), nasAsked().contains("method=login&account=alice&passwd=secret"));
        assertTrue(MainActivity.isLogged);
        assertEquals(PlayerActivity.sid, Query.readfromTxt(first, "sid"));
        // The new sid and its date are saved, the date within the last minute.
        assertTrue(Long.parseLong(Query.readfromTxt(first, "sid_date")) > System.currentTimeMillis() / 1000 - 60);
        // version 52 is not above 52
        assertEquals(View.GONE, view(player, R.id.text_new_update).getVisibility());
    }

    // a trusted device logs in with its device token `did`, without a code
    @Test
    public void trustedDeviceLogsInWithItsToken() {
        SettingsActivity settings = Device.loginAndSearch("/books");
        // Logs in through the code popup with trusted checked, so a device token is stored.
        PlayerActivity first = openFromLibrary(loginBob(settings, true), "The Quiet Lake");
        String did = Query.readfromTxt(first, "did");
        assertTrue(did != null && !did.isEmpty());
        // Two days old forces a new login on restart.
        saveSidDate(first, TimeUnit.DAYS.toSeconds(2));
        restart();
        // The saved token goes along with the password login, so no code is asked for.
        assertTrue(nasAsked(), nasAsked().contains("account=bob&passwd=secret2&device_name=ALFABOOKS&device_id=" + did));
        assertTrue(MainActivity.isLogged);
        assertFalse(Device.asked(SettingsActivity.class));
    }

    // two-factor without a device token opens Settings asking for the code
    @Test
    public void twoFactorOpensSettingsForTheCode() {
        SettingsActivity settings = Device.loginAndSearch("/books");
        PlayerActivity first = openFromLibrary(loginBob(settings, false), "The Quiet Lake");
        // Without trusted, no device token is saved.
        assertNull(Query.readfromTxt(first, "did"));
        saveSidDate(first, TimeUnit.DAYS.toSeconds(2));
        restart();
        assertFalse(MainActivity.isLogged);
        assertTrue(Device.asked(SettingsActivity.class));
        SettingsActivity again = Device.next(SettingsActivity.class);
        // Settings is opened with the OTP extra set and the code popup already showing.
        assertTrue(again.getIntent().getBooleanExtra("OTP", false));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    // a password changed on the NAS since the last start fails the login and opens Settings
    @Test
    public void changedPasswordOpensSettings() throws Exception {
        PlayerActivity first = openBook("The Quiet Lake");
        // A wrong password is written into the encrypted preferences, as if the password had
        // changed on the NAS.
        Query.getEncryptedSharedPreferences(first.getApplicationContext()).edit().putString("pass", "old-secret").commit();
        saveSidDate(first, TimeUnit.DAYS.toSeconds(2));
        restart();
        assertFalse(MainActivity.isLogged);
        SettingsActivity settings = Device.next(SettingsActivity.class);
        assertFalse(settings.getIntent().getBooleanExtra("OTP", false));
        // no session: logged-out state, and the folder button does not go on to the folder chooser
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.logout).getVisibility());
        settings.findViewById(R.id.folders).performClick();
        assertFalse(Device.asked(FoldersActivity.class));
    }

    // ads are off while fewer days than the backend's numdaysads passed since install; with ads on every 4th
    // library tap would show an interstitial, none loads, so the library opens and the miss is sent to the backend
    @Test
    public void trialDaysAndTheInterstitial() {
        // Installed 3 days ago with a threshold of 4: 3 is under 4, so ads go off.
        installedDaysAgo(3);
        Standins.backend.numDaysAds = 4;
        openBook("The Quiet Lake");
        Device.waitFor("trial on", () -> !MainActivity.ads);
        // With 3 days and a threshold of 3 the trial is over; a freshly built player checks again
        // and turns ads back on.
        Standins.backend.numDaysAds = 3;
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Device.waitFor("trial over", () -> MainActivity.ads);
        assertFalse(MainActivity.payer);
        Standins.backend.received.clear();
        // Only the fourth library tap would show an interstitial. None loads, so each tap still
        // opens the library.
        for (int tap = 1; tap <= 4; tap++) {
            view(player, R.id.library).performClick();
            Device.next(LibraryActivity.class);
        }
        Device.waitFor("the statistics", () -> !Standins.backend.received.isEmpty());
        // Only one message is sent, the missed ad, and it carries the user and the app version 52.
        assertEquals(1, Standins.backend.received.size());
        assertTrue(Standins.backend.received.get(0), Standins.backend.received.get(0)
                .matches("backend\\.example/audiobooks/write/.*\\[\\(\\+\\)commercial:2X alice]\\[alice\\(52\\)].*"));
    }

    // the cover's dominant colour makes the gradient background and picks light or dark texts
    @Test
    public void coverColoursTheScreen() {
        PlayerActivity player = openBook("The Quiet Lake");
        // The palette's hex string is the colour the screen was built from.
        int dominant = Color.parseColor(PaletteUtils.hexcolor);
        Bitmap cover = BitmapFactory.decodeFile(new File(QUIET_LAKE, "cover.jpg").getPath());
        int middle = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        // Shifts 0, 8 and 16 compare the blue, green and red channels of the cover's middle pixel,
        // each within 8.
        for (int shift : new int[]{0, 8, 16}) {
            assertTrue(PaletteUtils.hexcolor, Math.abs((middle >> shift & 0xFF) - (dominant >> shift & 0xFF)) < 8);
        }
        Bitmap background = ((BitmapDrawable) ((ImageView) view(player, R.id.background)).getDrawable()).getBitmap();
        // The gradient starts with the dominant colour at the top and ends darker in the blue
        // channel at the bottom.
        assertEquals(dominant, background.getPixel(0, 0));
        assertTrue(Color.blue(background.getPixel(0, background.getHeight() - 1)) < Color.blue(dominant));
        // this cover is dark: light texts
        assertTrue(PlayerActivity.isDarkPoster);
        // On a dark cover the name turns white, and the app name gets the colour asserted below.
        assertEquals(Color.WHITE, ((TextView) view(player, R.id.name)).getCurrentTextColor());
        assertEquals(0xFFFFEB3B, ((TextView) view(player, R.id.alfabooks)).getCurrentTextColor());
    }
}
