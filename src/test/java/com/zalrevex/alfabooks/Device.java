package com.zalrevex.alfabooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.zalrevex.alfabooks.utils.Server;

import standin.Standins;

/**
 * What the phone and the network give the app under Robolectric: the stand-in servers (started once per JVM),
 * the keystore, the media the players and the metadata reader see (read from the stand-in's files), the phone's
 * Audiobooks folder, and the system's part in starting activities and the service.
 */
public final class Device {
    public static final File NAS = new File("src/test/resources/nas").getAbsoluteFile();
    public static final File PHONE_BOOKS = new File("src/test/resources/phone").getAbsoluteFile();
    public static final String USER = "alice", PASSWORD = "secret", OTP_USER = "bob", OTP = "012345";
    public static final String QUICKCONNECT_ID = "alfanas";
    private static boolean serversUp;
    private static ServiceController<ForegroundService> service;
    private static final java.util.List<Intent> STARTED = new java.util.ArrayList<>();

    private Device() { }

    /** Called before each test: servers, keystore and media for this sandbox. */
    public static void setUp() throws Exception {
        if (!serversUp) {
            Standins.start("folder=" + NAS, "port=0", "httpsport=0",
                    "users=" + USER + ":" + PASSWORD + "," + OTP_USER + ":secret2:" + OTP, "quickconnect=" + QUICKCONNECT_ID);
            serversUp = true;
        }
        Standins.nas.requests.clear();
        Standins.backend.received.clear();
        FakeAndroidKeyStore.install();
        if (System.getProperty("applog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = fileOf(ReflectionHelpers.getField(source, "dataSource"));
            return file == null ? null : new ShadowMediaPlayer.MediaInfo(Mp3.read(file).durationMs, 0);
        });
        DeviceMediaSession.metadata = null;
        // a new install: the app keeps its session and source in static fields
        MainActivity.isLogged = false;
        MainActivity.isSynology = true;
        MainActivity.booksAreSingleFile = false;
        PlayerActivity.sid = "";
        Server.bAddress = Server.bLogin = Server.bPassword = Server.bBaseFolder = null;
        Server.taskGetPostersFinished = null;
        SettingsActivity.dataList = null;
        PlayerActivity.static_bookid = -1;
        // the media router outlives the test's application; a new process has none yet
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        PlayerActivity.mMediaRouter = null;
        service = null;
        STARTED.clear();
        service();
    }

    public static String nasAddress() {
        return "http://127.0.0.1:" + Standins.nasPort;
    }

    /** The local file a data source (NAS download link, local web server link, file uri or path) names. */
    public static File fileOf(String source) {
        if (source == null) return null;
        String path;
        if (source.contains("SYNO.FileStation.Download")) {
            String encoded = source.substring(source.indexOf("path=%5B%22") + 11);
            path = URLDecoder.decode(encoded.substring(0, encoded.indexOf("%22%5D")), StandardCharsets.UTF_8);
            File file = new File(NAS, path.startsWith("/") ? path : "/" + path);
            return file.exists() ? file : null;
        }
        if (source.startsWith("http://") && source.contains(":8080/")) {
            path = source.substring(source.indexOf(":8080/") + 5);
        } else if (source.startsWith("file://")) {
            path = source.substring(7);
        } else {
            path = source;
        }
        File file = new File(URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8));
        return file.exists() ? file : null;
    }

    /** Copies the test books into the phone's Audiobooks folder. */
    public static void putPhoneBooks() throws IOException {
        Path target = Paths.get(MainActivity.bBaseDownloadFolderPhone);
        try (var files = Files.walk(PHONE_BOOKS.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(PHONE_BOOKS.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else if (!Files.exists(to)) Files.copy(p, to);
            }
        }
    }

    /** Lets the app run (its clock going on with real time) until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the NAS was asked " + Standins.nas.requests);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One round of the system: the main looper, then any start request for the service. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (ForegroundService.class.getName().equals(start.getComponent().getClassName())) {
                service().withIntent(start).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's ForegroundService, created on first use and bindable by the activities. */
    public static ServiceController<ForegroundService> service() {
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(ForegroundService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ForegroundService.class), service.get().onBind(new Intent()));
        }
        return service;
    }

    /** True once the app has asked for the activity (system screens such as permission requests are passed over). */
    public static boolean asked(Class<? extends Activity> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // the shadow hands back the latest first: keep the order of asking
        int at = STARTED.size();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) STARTED.add(at, intent);
        }
        return !STARTED.isEmpty() && expected.getName().equals(STARTED.get(0).getComponent().getClassName());
    }

    /** Starts the next activity the app asked for, as the system would, and returns it. */
    public static <T extends Activity> T next(Class<T> expected) {
        if (!asked(expected)) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", the app asked for " + STARTED);
        }
        T activity = Robolectric.buildActivity(expected, STARTED.remove(0)).setup().get();
        idle();
        return activity;
    }

    /** A tap on the app's icon: the launcher starts MainActivity, which opens the player. */
    public static PlayerActivity launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return next(PlayerActivity.class);
    }

    /** The first start of a new install: the player sends it on to the Settings screen. */
    public static SettingsActivity firstStart() {
        launch();
        return next(SettingsActivity.class);
    }

    /** A new install choosing the phone: the books of its Audiobooks folder are searched; the app then asks for the library. */
    public static void searchPhone() throws IOException {
        putPhoneBooks();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        SettingsActivity settings = firstStart();
        settings.findViewById(R.id.option_phone).performClick();
        settings.findViewById(R.id.confirm).performClick();
        waitFor("phone search", () -> asked(LibraryActivity.class));
    }

    /**
     * A new install set up as a user does it on the Settings screen: NAS address, login and password,
     * then the base folder handed back by the folder chooser, whose search fills the library.
     */
    public static SettingsActivity loginAndSearch(String baseFolder) {
        SettingsActivity settings = firstStart();
        ((android.widget.EditText) settings.findViewById(R.id.edit_address)).setText(nasAddress());
        ((android.widget.EditText) settings.findViewById(R.id.edit_login)).setText(USER);
        ((android.widget.EditText) settings.findViewById(R.id.edit_password)).setText(PASSWORD);
        settings.findViewById(R.id.confirm).performClick();
        waitFor("login", () -> MainActivity.isLogged);
        Intent chosen = new Intent(settings, SettingsActivity.class).putExtra("folder", baseFolder);
        ReflectionHelpers.callInstanceMethod(settings, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, chosen));
        waitFor("search", () -> asked(LibraryActivity.class));
        return settings;
    }

    /** Duration and ID3 tags of an MP3 file: what the device's decoder and metadata reader report. */
    public static final class Mp3 {
        public int durationMs;
        public final Map<String, String> text = new HashMap<>();
        public byte[] picture;

        private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

        public static Mp3 read(File file) {
            Mp3 mp3 = new Mp3();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] all = new byte[(int) in.length()];
                in.readFully(all);
                int tagEnd = 0;
                if (all.length > 10 && all[0] == 'I' && all[1] == 'D' && all[2] == '3') {
                    tagEnd = 10 + ((all[6] & 0x7f) << 21 | (all[7] & 0x7f) << 14 | (all[8] & 0x7f) << 7 | (all[9] & 0x7f));
                    for (int p = 10; p + 10 < tagEnd && all[p] != 0; ) {
                        String id = new String(all, p, 4, StandardCharsets.ISO_8859_1);
                        int size = (all[p + 4] & 0xff) << 24 | (all[p + 5] & 0xff) << 16 | (all[p + 6] & 0xff) << 8 | (all[p + 7] & 0xff);
                        int body = p + 10;
                        if (id.equals("APIC")) {
                            int q = body + 1;
                            while (all[q] != 0) q++;
                            q += 2;
                            while (all[q] != 0) q++;
                            mp3.picture = java.util.Arrays.copyOfRange(all, q + 1, body + size);
                        } else if (id.startsWith("T")) {
                            mp3.text.put(id, decodeText(all, body, size));
                        }
                        p = body + size;
                    }
                }
                int f = tagEnd;
                while (f + 1 < all.length && !((all[f] & 0xff) == 0xff && (all[f + 1] & 0xe0) == 0xe0)) f++;
                boolean mpeg1 = (all[f + 1] & 0x18) == 0x18;
                int kbps = (mpeg1 ? KBPS_V1 : KBPS_V2)[(all[f + 2] & 0xf0) >> 4];
                mp3.durationMs = (int) ((all.length - f) * 8L / kbps);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("not an MP3 file: " + file, e);
            }
            return mp3;
        }

        private static String decodeText(byte[] b, int start, int size) {
            switch (b[start]) {
                case 1: return new String(b, start + 1, size - 1, StandardCharsets.UTF_16).replace("\0", "");
                case 3: return new String(b, start + 1, size - 1, StandardCharsets.UTF_8).replace("\0", "");
                default: return new String(b, start + 1, size - 1, StandardCharsets.ISO_8859_1).replace("\0", "");
            }
        }
    }
}
