/*
 * Robolectric tests of first start, login to the NAS, the base-folder search that fills the
 * library, and logout, all driven through SettingsActivity. type fills address, login and password
 * and taps confirm, shown reads the status line, and waitForText polls until a string resource
 * appears in it. Each test then checks the statics on MainActivity and PlayerActivity, the values
 * read through Query.readfromTxt, the encrypted preferences, the database row counts and the
 * requests that Standins.nas and Standins.quickConnect recorded. The tests count NAS rows with
 * checkCountOfRecords(0) and phone rows with checkCountOfRecords(2).
 */
package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;

import javax.net.ssl.SSLContext;

import standin.HttpStandin;
import standin.Standins;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static SettingsActivity openSettings() {
        // Device.firstStart is expected to return the Settings screen that a new install opens.
        return Device.firstStart();
    }

    private static void type(SettingsActivity s, String address, String login, String password) {
        ((EditText) s.findViewById(R.id.edit_address)).setText(address);
        ((EditText) s.findViewById(R.id.edit_login)).setText(login);
        ((EditText) s.findViewById(R.id.edit_password)).setText(password);
        // Confirm logs in with whatever the fields hold, so a test retries by calling type again
        // with new values.
        s.findViewById(R.id.confirm).performClick();
    }

    private static String shown(SettingsActivity s) {
        return ((TextView) s.findViewById(R.id.text_test)).getText().toString();
    }

    private static void waitForText(SettingsActivity s, int id) {
        String expected = s.getString(id);
        // contains rather than equals, so other text in the status line does not fail the wait.
        Device.waitFor(expected, () -> shown(s).contains(expected));
    }

    // a new install opens the Settings screen
    @Test
    public void launchWithoutAccountOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
        // The launch opens the player first and then Settings; Device.next is called in that
        // order.
        Device.next(PlayerActivity.class);
        Device.next(SettingsActivity.class);
        // A new install defaults to the NAS source and to books made of several files.
        assertEquals("yes", Query.readfromTxt(main, "serveron"));
        assertEquals("no", Query.readfromTxt(main, "singleFileBooks"));
        assertFalse(MainActivity.payer);
    }

    // the source chosen on the Settings screen is kept in `serveron`
    @Test
    public void chooseSourceIsKept() {
        SettingsActivity s = openSettings();
        // Choosing the phone stores "no" in serveron and hides the NAS login fields.
        s.findViewById(R.id.option_phone).performClick();
        assertEquals("no", Query.readfromTxt(s, "serveron"));
        assertFalse(MainActivity.isSynology);
        assertEquals(View.GONE, s.findViewById(R.id.lin_synology_login).getVisibility());
        s.findViewById(R.id.option_synology).performClick();
        assertEquals("yes", Query.readfromTxt(s, "serveron"));
        assertTrue(MainActivity.isSynology);
    }

    // login, then the search of the base folder fills the library with its covers
    @Test
    public void loginAndSearchFillTheLibrary() throws Exception {
        SettingsActivity settings = Device.loginAndSearch("/books");
        LibraryActivity library = Device.next(LibraryActivity.class);
        // The base folder holds two books, so the grid shows two cells and the database has two
        // NAS rows.
        assertEquals(2, ((RecyclerView) library.findViewById(R.id.arena2)).getAdapter().getItemCount());
        assertEquals(2, (int) MainActivity.db.checkCountOfRecords(0));
        assertTrue(Query.readfromTxt(settings, "folders").contains("/books/The Quiet Lake"));
        assertEquals(PlayerActivity.sid, Query.readfromTxt(settings, "sid"));
        // The account is stored as address, user, false and base folder, joined by semicolons.
        assertEquals("127.0.0.1:" + Standins.nasPort + ";alice;false;/books", Query.readfromTxt(settings, "account"));
        SharedPreferences prefs = Query.getEncryptedSharedPreferences(settings);
        assertEquals(Device.USER, prefs.getString("login", null));
        assertEquals(Device.PASSWORD, prefs.getString("pass", null));
        assertEquals(Device.nasAddress(), prefs.getString("address", null));
        // A fresh Settings screen fills its fields back from what the login stored.
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("127.0.0.1:" + Standins.nasPort, ((EditText) next.findViewById(R.id.edit_address)).getText().toString());
        assertEquals(Device.PASSWORD, ((EditText) next.findViewById(R.id.edit_password)).getText().toString());
        // a cover file in the folder, an embedded cover in the first audio file
        int lake = MainActivity.db.getIdFromPath("The Quiet Lake"), road = MainActivity.db.getIdFromPath("Northern Lights Road");
        // A cover file in the folder is kept as a NAS path in posterlink.
        assertEquals("/books/The Quiet Lake/cover.jpg", MainActivity.db.getBookInfo(lake, "posterlink", false));
        // An embedded cover sets localposter to "1" and is written to img/poster_<id>.jpg under
        // the files directory.
        assertEquals("1", MainActivity.db.getBookInfo(road, "localposter", true));
        assertTrue(new File(settings.getFilesDir(), "img/poster_" + road + ".jpg").length() > 0);
    }

    // https and a port typed in their own fields (the NAS served over TLS here)
    @Test
    public void loginOverHttpsWithPort() throws Exception {
        // Standins.tls is private, so it is called by reflection with the keystore path.
        SSLContext tls = ReflectionHelpers.callStaticMethod(Standins.class, "tls", ReflectionHelpers.ClassParameter.from(String.class, "stubs/standin.p12"));
        // The server closes when the try block ends; its port is read back with getPort rather
        // than fixed in the test.
        try (HttpStandin https = new HttpStandin(0, tls, Standins.nas)) {
            SettingsActivity s = openSettings();
            ((CheckBox) s.findViewById(R.id.checkBox_https)).setChecked(true);
            ((CheckBox) s.findViewById(R.id.checkBox_port)).setChecked(true);
            ((EditText) s.findViewById(R.id.port)).setText(String.valueOf(https.getPort()));
            type(s, "127.0.0.1", Device.USER, Device.PASSWORD);
            Device.waitFor("login", () -> MainActivity.isLogged);
            // The https box and the port field give the scheme and port of the base address.
            assertEquals("https://127.0.0.1:" + https.getPort(), Server.bAddress);
            assertEquals("true", Query.readfromTxt(s, "https"));
            waitForText(s, R.string.settings_select_folder);
        }
    }

    // user mistakes: an empty login, then a wrong password (DSM error 400)
    @Test
    public void emptyLoginAndWrongPasswordAreTold() {
        SettingsActivity s = openSettings();
        type(s, Device.nasAddress(), "", Device.PASSWORD);
        // An empty login is told at once without any network call, so no wait is needed before the
        // assertion.
        assertEquals(s.getString(R.string.settings_assign_correctly), shown(s));
        type(s, Device.nasAddress(), Device.USER, "wrong");
        // A wrong password is told only after the NAS answers, so this one is waited for.
        waitForText(s, R.string.settings_correct_login);
        assertFalse(MainActivity.isLogged);
        assertNull(Query.readfromTxt(s, "sid"));
    }

    // DSM error 403: the code popup; a wrong code is told, the right one with "trust this device" keeps `did`
    @Test
    public void twoFactorCodeAndTrustedDevice() {
        SettingsActivity s = openSettings();
        type(s, Device.nasAddress(), Device.OTP_USER, "secret2");
        // This user needs a second-factor code, so login stops at the code popup instead of
        // completing.
        PopupWindow otp = waitForOtpPopup();
        ((EditText) otp.getContentView().findViewById(R.id.digits)).setText("999999");
        otp.getContentView().findViewById(R.id.send_digits).performClick();
        Device.waitFor("wrong code told", () -> shown(s).contains("Failed to authenticate"));
        assertFalse(MainActivity.isLogged);
        // the box is not ticked: no device token is asked for
        assertFalse(String.join("\n", Standins.nas.requests).contains("enable_device_token=yes"));

        // Confirming again must show a new popup; the first one is not reused.
        s.findViewById(R.id.confirm).performClick();
        PopupWindow again = waitForOtpPopup();
        assertTrue(again != otp);
        ((EditText) again.getContentView().findViewById(R.id.digits)).setText(Device.OTP);
        ((CheckBox) again.getContentView().findViewById(R.id.checkBox_trusted)).setChecked(true);
        again.getContentView().findViewById(R.id.send_digits).performClick();
        Device.waitFor("login", () -> MainActivity.isLogged);
        assertEquals(PlayerActivity.sid, Query.readfromTxt(s, "sid"));
        String did = Query.readfromTxt(s, "did");
        assertTrue(did != null && !did.isEmpty());
        assertEquals(did, MainActivity.did);
    }

    private static PopupWindow waitForOtpPopup() {
        Device.waitFor("code popup", () -> {
            // The latest popup counts only once it is showing and holds the digits field, so other
            // popups do not end the wait.
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.digits) != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    // a QuickConnect ID is resolved to the NAS address; an unknown ID is told
    @Test
    public void quickConnectIdResolvesToNas() {
        SettingsActivity s = openSettings();
        // An ID the resolver does not know is told and leaves the user logged out.
        type(s, "nosuchid", Device.USER, Device.PASSWORD);
        waitForText(s, R.string.settings_quickconnect_nogood);
        assertFalse(MainActivity.isLogged);
        // This ID is also told as not good.
        type(s, "alfa%nas", Device.USER, Device.PASSWORD);
        waitForText(s, R.string.settings_quickconnect_nogood);

        type(s, Device.QUICKCONNECT_ID, Device.USER, Device.PASSWORD);
        Device.waitFor("login", () -> MainActivity.isLogged);
        assertEquals(Device.nasAddress(), Server.bAddress);
        // The resolver must have been asked with the ID in its serverID field.
        assertTrue(Standins.quickConnect.requests.stream().anyMatch(r -> r.contains("\"serverID\":\"" + Device.QUICKCONNECT_ID + "\"")));
    }

    // DSM error 408: a base folder missing on the NAS finds no books and opens no library
    @Test
    public void missingBaseFolderFindsNoBooks() {
        SettingsActivity s = openSettings();
        type(s, Device.nasAddress(), Device.USER, Device.PASSWORD);
        Device.waitFor("login", () -> MainActivity.isLogged);
        Intent chosen = new Intent(s, SettingsActivity.class).putExtra("folder", "/gone");
        // onNewIntent is called by reflection with a folder extra, as the folder picker would
        // deliver it.
        ReflectionHelpers.callInstanceMethod(s, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, chosen));
        waitForText(s, R.string.settings_no_data);
        // No books are found, so the library is never asked for and the database stays empty.
        assertFalse(Device.asked(LibraryActivity.class));
        assertEquals(0, (int) MainActivity.db.countOfRecords());
        // with the session gone too, and so no list from before, the scan still finds nothing
        PlayerActivity.sid = "";
        // With the session emptied there is no list to fall back on, so getSubdirectories returns
        // null.
        assertNull(new Server(s).getSubdirectories());
    }

    // rule: a repeated search keeps one row per book
    @Test
    public void repeatedSearchKeepsOneRowPerBook() {
        SettingsActivity s = Device.loginAndSearch("/books");
        Device.next(LibraryActivity.class);
        // Confirm starts the same search a second time; the row count must still be two.
        s.findViewById(R.id.confirm).performClick();
        Device.waitFor("second search", () -> Device.asked(LibraryActivity.class));
        assertEquals(2, (int) MainActivity.db.countOfRecords());
    }

    // books in the phone's Audiobooks folder become rows with download=2 and a cover
    @Test
    public void phoneBooksBecomeRows() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Puts books in the phone's Audiobooks folder; reading them needs the audio permission
        // granted above.
        Device.putPhoneBooks();
        SettingsActivity s = openSettings();
        s.findViewById(R.id.option_phone).performClick();
        s.findViewById(R.id.confirm).performClick();
        Device.waitFor("phone search", () -> Device.asked(LibraryActivity.class));
        // Phone books are counted under 2 and found by getIdSpecial with the same value.
        assertEquals(1, (int) MainActivity.db.checkCountOfRecords(2));
        int id = MainActivity.db.getIdSpecial("Small Stories", 2);
        assertTrue(new File(s.getFilesDir(), "img/poster_" + id + ".jpg").length() > 0);
        assertTrue(Query.readfromTxt(s, "folders").contains("Small Stories"));
    }

    // rule: phone and NAS searches each keep the other's rows
    @Test
    public void phoneAndNasRowsStaySeparate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Device.putPhoneBooks();
        SettingsActivity s = Device.loginAndSearch("/books");
        Device.next(LibraryActivity.class);
        s.findViewById(R.id.option_phone).performClick();
        s.findViewById(R.id.confirm).performClick();
        Device.waitFor("phone search", () -> Device.asked(LibraryActivity.class));
        Device.next(LibraryActivity.class);
        s.findViewById(R.id.option_synology).performClick();
        s.findViewById(R.id.confirm).performClick();
        Device.waitFor("NAS search", () -> Device.asked(LibraryActivity.class));
        // Three searches run, NAS then phone then NAS; each keeps the other's rows, giving two NAS
        // rows and one phone row.
        assertEquals(2, (int) MainActivity.db.checkCountOfRecords(0));
        assertEquals(1, (int) MainActivity.db.checkCountOfRecords(2));
    }

    // logout ends the session on the NAS and forgets it
    @Test
    public void logoutEndsSession() {
        SettingsActivity s = openSettings();
        type(s, Device.nasAddress(), Device.USER, Device.PASSWORD);
        Device.waitFor("login", () -> MainActivity.isLogged);
        String sid = PlayerActivity.sid;
        assertEquals(View.VISIBLE, s.findViewById(R.id.logout).getVisibility());
        // Logout is only visible while logged in and turns invisible afterwards.
        s.findViewById(R.id.logout).performClick();
        Device.waitFor("logout", () -> !MainActivity.isLogged);
        // The session is cleared in memory and in storage, and the logout request sent to the NAS
        // carried the old sid.
        assertEquals("", PlayerActivity.sid);
        assertNull(Query.readfromTxt(s, "sid"));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.logout).getVisibility());
        assertTrue(Standins.nas.requests.stream().anyMatch(r -> r.contains("method=logout") && r.contains(sid)));
    }

    // Server rule, DSM error 119: a session the NAS ended makes the book's listing (getBook) fail the login
    @Test
    public void expiredSessionOpensSettings() throws Exception {
        Device.loginAndSearch("/books");
        LibraryActivity library = Device.next(LibraryActivity.class);
        // The session is ended on the NAS directly, so the app still holds a sid the NAS no longer
        // accepts.
        new URL(Device.nasAddress() + "/webapi/auth.cgi?api=SYNO.API.Auth&version=6&method=logout&_sid=" + PlayerActivity.sid)
                .openStream().close();
        RecyclerView grid = library.findViewById(R.id.arena2);
        // measure(0, 0) means an unspecified size; the layout that follows creates the view
        // holders so position 0 can be tapped.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.idle();
        Device.next(PlayerActivity.class);
        // Opening the book makes the listing request fail on the ended session; the toast is shown
        // and the login flag drops.
        Device.waitFor("login failed", () -> ShadowToast.showedToast("Login failed!"));
        assertFalse(MainActivity.isLogged);
    }
}
