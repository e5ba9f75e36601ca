/*
 * Robolectric tests of the extra-settings, message and privacy screens, driven through clicks
 * while stored text files and static flags are read back. setUp resets the static switches of
 * MainActivity and ExtraSettingsActivity before Device.setUp, because those statics outlive any
 * one activity and would carry over between tests. The helpers click a view and take the next
 * activity of a given class from Device, call Device.idle before reading the latest popup, and
 * toggle a switch and then call Device.idle before anything is checked.
 */
package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.zalrevex.alfabooks.utils.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Standins;

@RunWith(RobolectricTestRunner.class)
public class ExtraJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new process: the switches, the sleep timer and the ad state start from their defaults
        MainActivity.gravitySensorExists = true;
        MainActivity.ads = false;
        MainActivity.payer = false;
        ExtraSettingsActivity.gesturePause = ExtraSettingsActivity.sleepMode = ExtraSettingsActivity.setRewind = false;
        ExtraSettingsActivity.endOfChapter = ExtraSettingsActivity.readFolderNames = false;
        // Thirty minutes is the starting sleep time that the popup test changes to 20.
        ExtraSettingsActivity.sleepminutes = 30;
        Device.setUp();
    }

    /** A new install opens on the Settings screen. */
    private static SettingsActivity launch() {
        return Device.firstStart();
    }

    /**
     * Clicks the view with the given id and returns the next activity of the requested class. The
     * generic return lets calls chain, for example player to settings to extra.
     */
    private static <T extends android.app.Activity> T open(android.app.Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return Device.next(screen);
    }

    /**
     * Registers a TYPE_GRAVITY sensor with Robolectric's SensorManager shadow, so the
     * gesture-pause switch can be turned on.
     */
    private static void addGravitySensor() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    private static PopupWindow popup() {
        // Device.idle runs first, so a popup opened by the preceding click is in place before the
        // latest popup window is read.
        Device.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void toggle(ExtraSettingsActivity extra, int id) {
        ((Switch) extra.findViewById(id)).performClick();
        Device.idle();
    }

    // each switch is kept at its index of `extra` and read back by the next launch
    @Test
    public void switchesAreKeptInExtraAndReadBackAtLaunch() {
        addGravitySensor();
        SettingsActivity settings = launch();
        ExtraSettingsActivity extra = open(settings, R.id.extra, ExtraSettingsActivity.class);
        // A new extra file has five semicolon-separated 0/1 fields. Each toggle below flips one:
        // index 0 for gesture pause, 1 for sleep, 2 for rewind and 4 for folder names. Index 3
        // stays 0, and endOfChapter is read back false.
        assertEquals("0;0;0;0;0", Query.readfromTxt(extra, "extra"));
        toggle(extra, R.id.switch_gestPause);
        assertEquals("1;0;0;0;0", Query.readfromTxt(extra, "extra"));
        toggle(extra, R.id.switch_sleep);
        assertEquals("1;1;0;0;0", Query.readfromTxt(extra, "extra"));
        toggle(extra, R.id.switch_move_seconds);
        assertEquals("1;1;1;0;0", Query.readfromTxt(extra, "extra"));
        toggle(extra, R.id.switch_read_name_folders);
        assertEquals("1;1;1;0;1", Query.readfromTxt(extra, "extra"));

        // Clearing the statics means the assertion after Device.launch can pass only if the launch
        // reads the flags back from the stored extra file.
        ExtraSettingsActivity.gesturePause = ExtraSettingsActivity.sleepMode = ExtraSettingsActivity.setRewind = false;
        ExtraSettingsActivity.readFolderNames = false;
        Device.launch();
        assertTrue(ExtraSettingsActivity.gesturePause && ExtraSettingsActivity.sleepMode && ExtraSettingsActivity.setRewind
                && !ExtraSettingsActivity.endOfChapter && ExtraSettingsActivity.readFolderNames);
    }

    // rule: an older four-field `extra` gets the folder-names field appended; without a gravity
    // sensor the face-down switch is refused and told
    @Test
    public void olderExtraGetsFolderNamesAndFaceDownNeedsASensor() {
        SettingsActivity settings = launch();
        // Writes the four-field form before the screen opens; the first toggle then shows that a
        // fifth field was appended after the existing four.
        Query.saveTxtfile(settings, "extra", "0;0;0;0");
        ExtraSettingsActivity extra = open(settings, R.id.extra, ExtraSettingsActivity.class);
        toggle(extra, R.id.switch_read_name_folders);
        assertEquals("0;0;0;0;1", Query.readfromTxt(extra, "extra"));
        toggle(extra, R.id.switch_read_name_folders);
        assertEquals("0;0;0;0;0", Query.readfromTxt(extra, "extra"));

        // No gravity sensor was added in this test. Turning gesture pause on shows the toast,
        // leaves the switch unchecked and changes neither the static nor field 0.
        toggle(extra, R.id.switch_gestPause);
        assertEquals(extra.getString(R.string.extra_no_gravity), ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) extra.findViewById(R.id.switch_gestPause)).isChecked());
        assertFalse(ExtraSettingsActivity.gesturePause);
        assertEquals("0;0;0;0;0", Query.readfromTxt(extra, "extra"));
    }

    // the sleep popup sets the minutes (tapping a preset) or the end of the chapter
    @Test
    public void sleepPopupSetsMinutesOrEndOfChapter() {
        ExtraSettingsActivity extra = open(launch(), R.id.extra, ExtraSettingsActivity.class);
        TextView sleepAfter = extra.findViewById(R.id.text_sleep_after);
        sleepAfter.performClick();
        PopupWindow popup = popup();
        // tim20 picks the twenty-minute preset. confirm_sleep then stores 20 in the sleepminutes
        // file and rewrites the label.
        popup.getContentView().findViewById(R.id.tim20).performClick();
        popup.getContentView().findViewById(R.id.confirm_sleep).performClick();
        assertEquals(20, ExtraSettingsActivity.sleepminutes);
        assertEquals("20", Query.readfromTxt(extra, "sleepminutes"));
        assertEquals("Sleep after 20 minutes", sleepAfter.getText().toString());
        // endChapter is read through Query.storageExtra, not readfromTxt, and stays 0 after
        // minutes are chosen.
        assertEquals("0", Query.storageExtra(extra, "endChapter"));

        sleepAfter.performClick();
        popup = popup();
        ((CheckBox) popup.getContentView().findViewById(R.id.checkBox_fnish_chapter)).setChecked(true);
        popup.getContentView().findViewById(R.id.confirm_sleep).performClick();
        assertTrue(ExtraSettingsActivity.endOfChapter);
        assertEquals("1", Query.storageExtra(extra, "endChapter"));
        assertEquals(extra.getString(R.string.extra_sleep_chapter), sleepAfter.getText().toString());
        assertFalse(popup.isShowing());
    }

    // the Bluetooth options popup opens the playing book's details or the accessibility settings
    @Test
    public void bluetoothOptionsOpenBookDetailsOrAccessibility() {
        // A playing book is needed: log in, search /books, tap the first grid cell and wait until
        // the player has a book id.
        Device.loginAndSearch("/books");
        LibraryActivity library = Device.next(LibraryActivity.class);
        RecyclerView grid = library.findViewById(R.id.arena2);
        // The grid fills after the search returns, so the test polls with Device.waitFor instead
        // of asserting at once.
        Device.waitFor("library grid", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Device.waitFor("player asked", () -> Device.asked(PlayerActivity.class));
        PlayerActivity player = Device.next(PlayerActivity.class);
        Device.waitFor("book loaded", () -> PlayerActivity.static_bookid > 0);
        // Player to Settings to Extra, so the extra screen is reached while a book is loaded.
        ExtraSettingsActivity extra = open(open(player, R.id.settings, SettingsActivity.class), R.id.extra, ExtraSettingsActivity.class);

        // lin5 opens the Bluetooth options popup. bt_download starts BookDetailActivity with the
        // playing book's id and its title text.
        extra.findViewById(R.id.lin5).performClick();
        popup().getContentView().findViewById(R.id.bt_download).performClick();
        BookDetailActivity detail = Device.next(BookDetailActivity.class);
        assertEquals(PlayerActivity.static_bookid, detail.getIntent().getIntExtra("bookId", 0));
        assertEquals("Northern Lights Road", detail.getIntent().getStringExtra("bookTitleAuthor"));

        extra.findViewById(R.id.lin5).performClick();
        PopupWindow popup = popup();
        // bt_mono starts the system accessibility settings and closes the popup.
        popup.getContentView().findViewById(R.id.bt_mono).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(popup.isShowing());
    }

    // with no Play Store the billing client reports unavailable: no product can be bought, no
    // rewarded ad is loaded, and the user stays unpaid with ads on
    @Test
    public void removeAdsStaysUnpaidWithoutBillingOrAd() {
        SettingsActivity settings = launch();
        // setUp reset MainActivity.ads to false, so this waits until the launch turns it on.
        Device.waitFor("ads decided", () -> MainActivity.ads);
        ExtraSettingsActivity extra = open(settings, R.id.extra, ExtraSettingsActivity.class);
        // Reads the screen's private billingClient by reflection and waits until it leaves
        // CONNECTING before checking that it is not ready.
        BillingClient billing = ReflectionHelpers.getField(extra, "billingClient");
        Device.waitFor("billing answer", () -> billing.getConnectionState() != BillingClient.ConnectionState.CONNECTING);
        assertFalse(billing.isReady());

        extra.findViewById(R.id.contribute).performClick();
        // All four product buttons are tapped. None may start an activity or change the paid
        // state, and no backend request may contain payments.
        for (int id : new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3}) {
            extra.findViewById(id).performClick();
        }
        Device.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(MainActivity.ads);
        assertFalse(MainActivity.payer);
        assertTrue(Standins.backend.received.stream().noneMatch(r -> r.contains("payments")));
    }

    // a category and a text open the e-mail chooser with subject and body
    @Test
    public void messageOpensEmailChooser() {
        LeaveMessageActivity message = open(launch(), R.id.question, LeaveMessageActivity.class);
        message.findViewById(R.id.radio_idea).performClick();
        ((EditText) message.findViewById(R.id.edit_message)).setText("Please add bookmarks");
        message.findViewById(R.id.send_mail).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        // The subject Alfabooks/Idea is URL-encoded, with the slash as %2F, and the body follows
        // it as the next query parameter.
        assertTrue(uri.toString().startsWith("mailto:feedback@mail.example?subject=Alfabooks%2FIdea&body="));
        // Decoding the whole URI recovers the typed text from the encoded body.
        assertTrue(Uri.decode(uri.toString()).contains("Please add bookmarks"));
    }

    // rules: no category, or fewer than 6 characters, is told and nothing is sent; 6 characters are enough
    @Test
    public void messageNeedsCategoryAndSixCharacters() {
        LeaveMessageActivity message = open(launch(), R.id.question, LeaveMessageActivity.class);
        EditText text = message.findViewById(R.id.edit_message);
        // The text is long enough but no category is chosen, so the category toast shows and no
        // activity starts.
        text.setText("A long enough text");
        message.findViewById(R.id.send_mail).performClick();
        assertEquals(message.getString(R.string.leave_jednapolozka), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        message.findViewById(R.id.radio_error).performClick();
        // "short" has five characters, one under the minimum, so the length toast shows.
        text.setText("short");
        message.findViewById(R.id.send_mail).performClick();
        assertEquals(message.getString(R.string.leave_5pismen), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // "crash!" has exactly six characters, the smallest accepted length; with the error
        // category the subject becomes Alfabooks/Error.
        text.setText("crash!");
        message.findViewById(R.id.send_mail).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getData().toString().contains("subject=Alfabooks%2FError"));
    }

    // the privacy link shows the policy, its HTML rendered as text
    @Test
    public void policyShowsThePrivacyText() {
        LeaveMessageActivity message = open(launch(), R.id.question, LeaveMessageActivity.class);
        PolicyActivity policy = open(message, R.id.privacy_link, PolicyActivity.class);
        String shown = ((TextView) policy.findViewById(R.id.mytext)).getText().toString();
        // The shown text must equal the policy string parsed by Html.fromHtml in legacy mode, and
        // no '<' may remain, so the tags are rendered rather than shown raw.
        assertEquals(Html.fromHtml(policy.getString(R.string.policy), Html.FROM_HTML_MODE_LEGACY).toString(), shown);
        assertTrue(shown.startsWith("Privacy policy"));
        assertFalse(shown.contains("<"));
    }
}
