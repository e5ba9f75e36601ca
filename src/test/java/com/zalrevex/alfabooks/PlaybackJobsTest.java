/*
 * Plays books through the player screen and its foreground service, then checks what the service's
 * MediaPlayer, the static fields of PlayerActivity, MainActivity and ForegroundService, and the
 * book database hold afterwards. Each test starts from Device.setUp and
 * PlayerJobsTest.resetPlayer, registers a gravity sensor, and opens a book by tapping its library
 * grid cell. It then drives the app with view clicks, seek bar drags, popup pickers, media
 * buttons, audio focus changes and sensor events. The service's private player and media session
 * are read by reflection, so the helpers depend on the field names "mPlayer" and "mediaSession".
 * The DeviceMediaPlayer shadow is shared with PlayerJobsTest through @Config.
 */
package com.zalrevex.alfabooks;

import static com.zalrevex.alfabooks.PlayerJobsTest.QUIET_LAKE;
import static com.zalrevex.alfabooks.PlayerJobsTest.durationOf;
import static com.zalrevex.alfabooks.PlayerJobsTest.mmss;
import static com.zalrevex.alfabooks.PlayerJobsTest.openFromLibrary;
import static com.zalrevex.alfabooks.PlayerJobsTest.text;
import static com.zalrevex.alfabooks.PlayerJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.zalrevex.alfabooks.utils.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import standin.Standins;

/** Player: playing, file changes, skips, speed, sleep timer, lock and face-down pause, notification and session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackJobsTest.DeviceMediaPlayer.class)
public class PlaybackJobsTest {

    /** A device's MediaPlayer keeps its playback parameters (Robolectric's gives null). */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        /**
         * Every shadowed MediaPlayer starts at speed 1. A player that nobody has set a speed on
         * therefore reads as normal speed, which matches ForegroundService.playspeed after
         * resetPlayer.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        /**
         * Returns the stored object itself rather than null. Code that reads the current params
         * before changing the speed then works, and playbackSpeedPopup can read 1.5 back.
         */
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        /**
         * Kept per shadow instance. The speed check after a file change therefore sees whatever
         * speed was applied to the player the service holds at that moment.
         */
        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /**
     * Fields are rebuilt for each test, so every test gets its own gravity sensor.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);

    @Before
    public void setUp() throws Exception {
        // Device.setUp must run first. resetPlayer then clears the player and service statics,
        // which survive from one test to the next in the same JVM.
        Device.setUp();
        PlayerJobsTest.resetPlayer();
        // The sensor is added before any player opens, so the app can find a gravity sensor to
        // listen to when it starts; screenLockAndFaceDown sends its events through this one.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravity);
    }

    /**
     * Each call logs in and searches "/books", then returns the library that the search started.
     */
    private static LibraryActivity library() {
        Device.loginAndSearch("/books");
        return Device.next(LibraryActivity.class);
    }

    /**
     * Opens the book without playing it; its timetable is already shown when this returns.
     */
    private static PlayerActivity quietLake() {
        return openFromLibrary(library(), "The Quiet Lake");
    }

    /**
     * The cover tap starts playback, but MainActivity.isPlaying only turns true later, so the
     * helper waits for it before handing back the player.
     */
    private static PlayerActivity playQuietLake() {
        PlayerActivity player = quietLake();
        click(player, R.id.audio_poster);
        Device.waitFor("playing", () -> MainActivity.isPlaying);
        return player;
    }

    /**
     * Device.service() must already have a started service. The field reads null once the service
     * has let its player go, as sleepAtTheEndOfTheChapter checks.
     */
    private static MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(Device.service().get(), "mPlayer");
    }

    /** What the service's player was given to play. */
    private static String source() {
        // A NAS book gives a download URL here, while a book on the phone gives a file path.
        return ReflectionHelpers.getField(shadowOf(mediaPlayer()).getDataSource(), "dataSource");
    }

    private static String playing() {
        // Only the last path segment is compared, so a URL source and a local path can both be
        // checked by file name.
        return Device.fileOf(source()).getName();
    }

    private static void click(PlayerActivity player, int id) {
        // Device.idle runs the work the click posted, so state checked right after a click is
        // already settled.
        view(player, id).performClick();
        Device.idle();
    }

    private static View popup() {
        // Every popup in these tests (file list, speed, sleep) is read through this, so the popup
        // must be the last one opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void pickFile(PlayerActivity player, int index) {
        // A tap on the file name opens the file list.
        click(player, R.id.audio_name);
        ListView files = popup().findViewById(R.id.list_bookfiles);
        // performItemClick needs an item view, so the adapter builds the one at that index. Index
        // 1 is the second file, "02 Chapter Two.mp3", which starts playing.
        files.performItemClick(files.getAdapter().getView(index, null, files), index, index);
        Device.idle();
    }

    /** A finger moving the seek bar's thumb. */
    private static void drag(PlayerActivity player, int position) {
        // Position is in milliseconds: a drag to 1500 ends at 1500 ms and shows as "00:01".
        SeekBar bar = (SeekBar) view(player, R.id.filebar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, change with fromUser true, then stop, in the order a finger gives them. Whatever
        // the player does on touch, move or release runs as it would on a device.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(position);
        listener.onProgressChanged(bar, position, true);
        listener.onStopTrackingTouch(bar);
        Device.idle();
    }

    /** What the system does with a media button while the service's session is active. */
    private static void mediaButton(int keyCode) {
        // The session must be active, so a service that is already playing is needed.
        MediaSessionCompat session = ReflectionHelpers.getField(Device.service().get(), "mediaSession");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Calls the framework session's non-public dispatchMediaButton, naming the system UI as
        // the caller, with a single ACTION_DOWN key event, the way the platform routes a hardware
        // button.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("com.android.systemui", 1, 1000)),
                ClassParameter.from(Intent.class, button));
        Device.idle();
    }

    private static int savedPosition() {
        // The position is stored as text and parsed here; savedFile reads the file name for the
        // same book id.
        return Integer.parseInt(MainActivity.db.getBookInfo(PlayerActivity.static_bookid, "position", true));
    }

    private static String savedFile() {
        return MainActivity.db.getBookInfo(PlayerActivity.static_bookid, "actualfile", false);
    }

    private static ExtraSettingsActivity extraSettings() {
        // A fresh settings screen per call. Its switches change settings the player reads when it
        // opens, so tests use it before openFromLibrary.
        return Robolectric.buildActivity(ExtraSettingsActivity.class).setup().get();
    }

    /** Sleep switched on in the extra settings, its popup set to minutes or the end of the chapter. */
    private static void sleepAfter(int minutes, boolean endOfChapter) {
        // The sleep switch is turned on first; the minutes popup is then opened from "sleep
        // after".
        ExtraSettingsActivity extra = extraSettings();
        extra.findViewById(R.id.switch_sleep).performClick();
        extra.findViewById(R.id.text_sleep_after).performClick();
        Device.idle();
        ((NumberPicker) popup().findViewById(R.id.numberPicker)).setValue(minutes);
        ((CheckBox) popup().findViewById(R.id.checkBox_fnish_chapter)).setChecked(endOfChapter);
        // The picker and checkbox are set before confirm, because the popup's values are taken at
        // confirm.
        popup().findViewById(R.id.confirm_sleep).performClick();
    }

    // a cover tap streams from the NAS and sends the statistics, the position is saved every second, a tap pauses, the next resumes there
    @Test
    public void coverTapPlaysPausesAndResumes() {
        // Plays straight from the NAS, so the source is the FileStation download URL and not a
        // local file.
        PlayerActivity player = playQuietLake();
        assertTrue(source().contains("SYNO.FileStation.Download"));
        assertEquals("01 Chapter One.mp3", playing());
        // The position is saved while playing, so it turns above 0 after about a second.
        Device.waitFor("a saved position", () -> savedPosition() > 0);
        click(player, R.id.audio_poster);
        assertFalse(MainActivity.isPlaying);
        assertEquals(10, ForegroundService.getState());
        // Read after the pause, so the resumed position must be at least this value.
        int saved = savedPosition();
        click(player, R.id.audio_poster);
        Device.waitFor("playing again", () -> MainActivity.isPlaying);
        assertTrue(mediaPlayer().getCurrentPosition() >= saved);
        assertTrue(Standins.backend.received.toString(), Standins.backend.received.stream()
                .anyMatch(s -> s.startsWith("stats.example/audiobooks/write/") && s.contains("PLAY:The Quiet Lake]")));
    }

    // a book of the phone's Audiobooks folder plays from its local file
    @Test
    public void phoneBookPlaysItsLocalFile() throws Exception {
        // Fills the library from the phone's Audiobooks folder instead of the NAS.
        Device.searchPhone();
        PlayerActivity player = openFromLibrary(Device.next(LibraryActivity.class), "Small Stories");
        click(player, R.id.audio_poster);
        Device.waitFor("playing", () -> MainActivity.isPlaying);
        // A phone book is given to the player as its plain file path under the phone download
        // folder.
        assertEquals(new File(MainActivity.bBaseDownloadFolderPhone, "Small Stories/01 Morning.mp3").getPath(), source());
    }

    // next / previous (not before the first nor past the last), the file list, the next file at the end of one, a stop at the end of the book
    @Test
    public void fileChanges() {
        PlayerActivity player = quietLake();
        // Next switches to the second file; the chapter line counts files from 1, "Part 2 of 3".
        click(player, R.id.next);
        assertEquals("02 Chapter Two.mp3", playing());
        assertEquals("Part 2 of 3", text(player, R.id.chapters));
        click(player, R.id.prev);
        assertEquals("01 Chapter One.mp3", playing());
        // Previous on the first file keeps index 0 and its name.
        click(player, R.id.prev);
        assertEquals(0, PlayerActivity.current_bookfile);
        assertEquals("01 Chapter One.mp3", text(player, R.id.audio_name));
        pickFile(player, 1);
        assertEquals("02 Chapter Two.mp3", playing());
        // After picking file 1, the end of that file hands over to file 2, the last one, while
        // playing continues.
        Device.waitFor("the next file", () -> PlayerActivity.current_bookfile == 2 && MainActivity.isPlaying);
        assertEquals("10 Chapter Ten.mp3", playing());
        // Next on the last file does not move; the file stays "10 Chapter Ten.mp3".
        click(player, R.id.next);
        assertEquals("10 Chapter Ten.mp3", PlayerActivity.actual_file);
        // When the last file ends, playback stops with the same service state the pause tests
        // check.
        Device.waitFor("the end of the book", () -> !MainActivity.isPlaying && ForegroundService.getState() == 10);
        assertEquals(2, PlayerActivity.current_bookfile);
        // Index 2 is kept, and the service has stopped itself.
        assertTrue(shadowOf(Device.service().get()).isStoppedBySelf());
    }

    // skips act only while playing, forward stops 1 s before the end, back at 0; the seek bar moves the player
    @Test
    public void skipsAndTheSeekBar() {
        LibraryActivity library = library();
        // The "move seconds" switch makes the skip buttons visible in the player opened after it.
        extraSettings().findViewById(R.id.switch_move_seconds).performClick();
        PlayerActivity player = openFromLibrary(library, "The Quiet Lake");
        assertEquals(View.VISIBLE, view(player, R.id.next30).getVisibility());
        // A skip while paused does nothing, so the service's position stays 0.
        click(player, R.id.next30);
        assertEquals(0, ForegroundService.current_position);
        click(player, R.id.audio_poster);
        Device.waitFor("playing", () -> MainActivity.isPlaying && mediaPlayer().isPlaying());
        int d0 = durationOf(QUIET_LAKE, "01 Chapter One.mp3");
        // Forward stops 1 s before the end: with a first file of 9000 ms the player lands at 8000
        // ms and shows "00:08".
        click(player, R.id.next30);
        assertEquals(d0 - 1000, mediaPlayer().getCurrentPosition());
        assertEquals(mmss(d0 - 1000), text(player, R.id.description));
        // Back from d0 - 1000 lands at 0 and does not go below the start of the file.
        click(player, R.id.prev10);
        assertEquals(0, mediaPlayer().getCurrentPosition());
        drag(player, 1500);
        // The seek bar's range is the file's length in milliseconds.
        assertEquals(d0, ((SeekBar) view(player, R.id.filebar)).getMax());
        assertEquals(1500, mediaPlayer().getCurrentPosition());
        assertEquals("00:01", text(player, R.id.description));
    }

    // CalculateTime as the player uses it: on the 3rd file, elapsed "mm:ss", book time from the start, percent, total
    @Test
    public void bookTimeAndPercentOnALaterFile() {
        PlayerActivity player = quietLake();
        // Picking file index 2 starts it, and the cover tap right after pauses it, so the drag
        // happens while paused.
        pickFile(player, 2);
        click(player, R.id.audio_poster);
        assertFalse(MainActivity.isPlaying);
        drag(player, 1500);
        // The pattern matches an empty text or "00:00", so the wait ends once the book time has
        // been filled in.
        Device.waitFor("the timer", () -> !text(player, R.id.starttime).matches("|00:00"));
        int before = durationOf(QUIET_LAKE, "01 Chapter One.mp3") + durationOf(QUIET_LAKE, "02 Chapter Two.mp3");
        int total = before + durationOf(QUIET_LAKE, "10 Chapter Ten.mp3");
        assertEquals("00:01", text(player, R.id.description));
        // Book time counts from the start of the book: the two earlier files' lengths plus the
        // 1500 ms into the third.
        assertEquals(mmss(before + 1500), text(player, R.id.starttime));
        // Integer percent: if before is 20000 and total 30000, 21500 * 100 / 30000 = 71, shown as
        // "71%".
        assertEquals((before + 1500) * 100 / total + "%", text(player, R.id.percent));
        assertEquals(mmss(total), text(player, R.id.ttltime));
        // The drag saved both the position in the file and the file name, even though nothing is
        // playing.
        assertEquals(1500, savedPosition());
        assertEquals("10 Chapter Ten.mp3", savedFile());
    }

    // the speed popup sets the playing speed, keeps it in "speed", and the next file plays at it
    @Test
    public void playbackSpeedPopup() {
        PlayerActivity player = playQuietLake();
        click(player, R.id.play_speed);
        ((NumberPicker) popup().findViewById(R.id.numberPicker)).setValue(4);
        popup().findViewById(R.id.confirm_speed).performClick();
        Device.idle();
        assertEquals("1.5x", text(player, R.id.play_speed));
        // The speed is kept in the "speed" text store as well as applied to the player.
        assertEquals("1.5", Query.readfromTxt(player, "speed"));
        assertEquals(1.5f, mediaPlayer().getPlaybackParams().getSpeed(), 0f);
        // After a file change the service's player still reports 1.5.
        click(player, R.id.next);
        assertEquals(1.5f, mediaPlayer().getPlaybackParams().getSpeed(), 0f);
    }

    // a sleep timer in minutes counts down on the player and pauses when it runs out
    @Test
    public void sleepTimerPausesAfterItsMinutes() {
        LibraryActivity library = library();
        // the first run's saved default agrees with its switches: no sleep at the end of the chapter
        assertEquals("0", Query.storageExtra(library, "endChapter"));
        sleepAfter(5, false);
        PlayerActivity player = openFromLibrary(library, "The Quiet Lake");
        assertEquals(View.VISIBLE, view(player, R.id.sleepMinutes).getVisibility());
        click(player, R.id.audio_poster);
        // "04:5x" proves the five-minute countdown is running and at least a second has passed.
        Device.waitFor("the countdown", () -> text(player, R.id.sleepMinutes).matches("04:5\\d"));
        // the five minutes pass (the timer counts real seconds)
        MainActivity.sleepCounter = 299;
        Device.waitFor("the sleep pause", () -> !MainActivity.isPlaying);
        assertEquals(10, ForegroundService.getState());
        // The pause puts the counter back to 0.
        assertEquals(0, MainActivity.sleepCounter);
    }

    // sleep at the end of the chapter stops when the file ends, saved at the start of the next one
    @Test
    public void sleepAtTheEndOfTheChapter() {
        LibraryActivity library = library();
        sleepAfter(30, true);
        PlayerActivity player = openFromLibrary(library, "The Quiet Lake");
        // With the end-of-chapter option, the player shows "END" instead of minutes.
        assertEquals("END", text(player, R.id.sleepMinutes));
        click(player, R.id.audio_poster);
        Device.waitFor("playing", () -> MainActivity.isPlaying);
        // Playback stops when the first file ends, not after the 30 minutes.
        Device.waitFor("the end of the chapter", () -> !MainActivity.isPlaying);
        // The book has already moved on to the next file, saved at position 0, and the service has
        // let its player go.
        assertEquals(1, PlayerActivity.current_bookfile);
        assertEquals("02 Chapter Two.mp3", savedFile());
        assertEquals(0, savedPosition());
        assertNull(mediaPlayer());
    }

    // the screen lock disables the controls and is kept in "screen"; face down pauses with the gesture on, face up does not
    @Test
    public void screenLockAndFaceDown() {
        LibraryActivity library = library();
        // The gesture pause switch must be on before the player opens, or face down would not
        // pause.
        extraSettings().findViewById(R.id.switch_gestPause).performClick();
        PlayerActivity player = openFromLibrary(library, "The Quiet Lake");
        click(player, R.id.screenlock);
        // All six controls, including the seek bar and the library and settings buttons, are
        // disabled while locked.
        for (int id : new int[]{R.id.audio_poster, R.id.next, R.id.prev, R.id.filebar, R.id.library, R.id.settings}) {
            assertFalse(view(player, id).isEnabled());
        }
        assertEquals("on", Query.readfromTxt(player, "screen"));
        // a restart with this NAS book comes back locked, and the first tap unlocks
        player = PlayerJobsTest.restart();
        assertFalse(view(player, R.id.audio_poster).isEnabled());
        click(player, R.id.screenlock);
        assertTrue(view(player, R.id.audio_poster).isEnabled());
        assertEquals("off", Query.readfromTxt(player, "screen"));
        click(player, R.id.audio_poster);
        Device.waitFor("playing", () -> MainActivity.isPlaying);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gravity along +z means face up, and playback goes on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0f, 0f, 9.8f}).build());
        Device.idle();
        assertTrue(MainActivity.isPlaying);
        // A negative z reading means face down, which pauses with the same state a cover-tap pause
        // gives.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0f, 0.3f, -9.79f}).build());
        Device.idle();
        assertFalse(MainActivity.isPlaying);
        assertEquals(10, ForegroundService.getState());
    }

    // the foreground notification opens the player; session metadata; media buttons and audio focus pause and resume
    @Test
    public void notificationSessionAndFocus() {
        playQuietLake();
        ForegroundService service = Device.service().get();
        // The test checks the exact id the service used for its foreground notification.
        assertEquals(8466503, shadowOf(service).getLastForegroundNotificationId());
        // A tap on the notification opens PlayerActivity.
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // The metadata is set some time after playback starts, hence the wait.
        Device.waitFor("the session's metadata", () -> DeviceMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE) != null);
        assertEquals("The Quiet Lake", DeviceMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The artist line puts the book's percent before the author.
        assertEquals("0%  Margaret Holloway", DeviceMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        MediaControllerCompat controller = new MediaControllerCompat(app, service.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        // Besides play state, the session offers four custom actions.
        assertEquals(4, controller.getPlaybackState().getCustomActions().size());
        // Pause and play arrive as system media buttons, and the controller's state follows them.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(MainActivity.isPlaying);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(MainActivity.isPlaying && mediaPlayer().isPlaying());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A short focus loss pauses both the app flag and the MediaPlayer, and a regained focus
        // resumes both.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MainActivity.isPlaying || mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MainActivity.isPlaying && mediaPlayer().isPlaying());
        // A lasting focus loss also pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(MainActivity.isPlaying || mediaPlayer().isPlaying());
        // a media button handed to the service by the media button receiver leaves the service running
        Device.service().withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 2);
        // A media button handed to the service as a start command does not make the service stop
        // itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // a cover of twelve megapixels is shrunk for the notification to a tenth of its size
        assertEquals(400, ForegroundService.compressBitmap(android.graphics.Bitmap.createBitmap(4000, 3000, android.graphics.Bitmap.Config.ARGB_8888)).getWidth());
    }
}
