/*
 * Lets the user pick the NAS or the phone as the book source, log in to the NAS, choose a base
 * folder and fill the book database, sharing all of this through static fields of MainActivity,
 * Server and PlayerActivity. A NAS login builds Server's address and credentials from the fields,
 * resolves a QuickConnect ID first when one is typed, and then runs LoginTask. If the NAS asks for
 * a two-factor code, the code popup opens, and its OTPTask ends in loggedIn just as a plain login
 * does. loggedIn stores the session and credentials and, when a base folder is known, starts
 * SearchTask. SearchTask lists the books in the background while progressRunnable polls Server's
 * counters every half second on the main thread and opens LibraryActivity once the listing and any
 * cover reading are done.
 */
package com.zalrevex.alfabooks;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zalrevex.alfabooks.utils.Phone;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.zalrevex.alfabooks.utils.quickconnect.Util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Setup screen: source (NAS or phone), NAS login with two-factor code, base folder, book search
 * and logout.
 */
public class SettingsActivity extends AppCompatActivity {

    public static String posterSelected;
    /**
     * Book paths with the base folder and its slash cut off, rebuilt by each search that finds
     * something; progressRunnable reads its size once the search itself has finished.
     */
    public static List<String> dataList;
    /**
     * Both are set to null before each QuickConnect resolution in login().
     */
    public static String QuickIdURL;
    public static String QuickIdPort;

    private static final String LOG_TAG = "PlayerActivity";

    private RelativeLayout rel_settings;
    private LinearLayout lin_synology_login, lin_base_folder;
    private ImageView login_icon, logout, extra;
    private EditText edit_address, port, edit_login, edit_password, edit_base_folder;
    private CheckBox checkBox_https, checkBox_port;
    private Button confirm, folders, selected_book;
    private TextView option_synology, option_phone, question, text_test, count_books, privacy_text, setting_singleFileBooks;
    private ProgressBar progress1, pending_progress_settings;
    private PopupWindow mPopupOTP;

    /**
     * Bound to this activity; it runs the login, two-factor login, logout, folder listing and
     * cover reading against the NAS.
     */
    private Server nas;
    /**
     * Tied to the main looper, so progressRunnable may update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from onPreExecute to onPostExecute of SearchTask; it blocks a second search and tells
     * progressRunnable which phase it is showing.
     */
    private boolean searching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Phone.applySmartPadding(this, R.id.rel_settings);

        rel_settings = (RelativeLayout) findViewById(R.id.rel_settings);
        lin_synology_login = (LinearLayout) findViewById(R.id.lin_synology_login);
        lin_base_folder = (LinearLayout) findViewById(R.id.lin_base_folder);
        option_synology = (TextView) findViewById(R.id.option_synology);
        option_phone = (TextView) findViewById(R.id.option_phone);
        login_icon = (ImageView) findViewById(R.id.login_icon);
        logout = (ImageView) findViewById(R.id.logout);
        extra = (ImageView) findViewById(R.id.extra);
        question = (TextView) findViewById(R.id.question);
        edit_address = (EditText) findViewById(R.id.edit_address);
        port = (EditText) findViewById(R.id.port);
        edit_login = (EditText) findViewById(R.id.edit_login);
        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_base_folder = (EditText) findViewById(R.id.edit_base_folder);
        checkBox_https = (CheckBox) findViewById(R.id.checkBox_https);
        checkBox_port = (CheckBox) findViewById(R.id.checkBox_port);
        confirm = (Button) findViewById(R.id.confirm);
        folders = (Button) findViewById(R.id.folders);
        selected_book = (Button) findViewById(R.id.selected_book);
        text_test = (TextView) findViewById(R.id.text_test);
        count_books = (TextView) findViewById(R.id.count_books);
        privacy_text = (TextView) findViewById(R.id.privacy_text);
        setting_singleFileBooks = (TextView) findViewById(R.id.setting_singleFileBooks);
        progress1 = (ProgressBar) findViewById(R.id.progress1);
        pending_progress_settings = (ProgressBar) findViewById(R.id.pending_progress_settings);

        nas = new Server(this);
        // Must run before showSource and the listeners, because it may set Server.bBaseFolder from
        // the saved account line and fills the login fields.
        fillFields();
        showSource();
        // The logged state comes from MainActivity, so a session made elsewhere shows here as
        // logged on.
        showLogged(MainActivity.isLogged);

        option_synology.setOnClickListener(v -> setSource(true));
        option_phone.setOnClickListener(v -> {
            setSource(false);
            // the phone's audio folder can only be read with this permission
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{permission}, 1);
        });

        // NAS: log in, then search the base folder when one is chosen. Phone: search the phone.
        confirm.setOnClickListener(v -> {
            if (MainActivity.isSynology) login();
            else search();
        });

        folders.setOnClickListener(v -> {
            // Choosing a folder lists the NAS, which needs a live session.
            if (!MainActivity.isLogged) {
                text_test.setText(R.string.settings_credentials_in);
                return;
            }
            Intent intent = new Intent(this, FoldersActivity.class);
            // The extra carries the base folder as it was before the choice, possibly null;
            // handleIntent skips the search when an incoming "folder" equals the "original_folder"
            // of the same intent.
            intent.putExtra("original_folder", Server.bBaseFolder);
            // FoldersActivity compares its folders with the base folder
            if (Server.bBaseFolder == null) Server.bBaseFolder = "";
            startActivity(intent);
        });

        // The local session is cleared in onPostExecute whatever the NAS answered to the logout.
        logout.setOnClickListener(v -> new LogoutTask().execute());

        selected_book.setOnClickListener(v -> {
            // The argument picks the record type: 2 is the one searchPhone writes phone books
            // with, and 0 is passed for the NAS.
            if (MainActivity.db.checkCountOfRecords(MainActivity.isSynology ? 0 : 2) > 0) gotoLibrary();
            else text_test.setText(R.string.settings_please_search);
        });

        extra.setOnClickListener(v -> startActivity(new Intent(this, ExtraSettingsActivity.class)));
        question.setOnClickListener(v -> startActivity(new Intent(this, LeaveMessageActivity.class)));
        privacy_text.setOnClickListener(v -> startActivity(new Intent(this, PolicyActivity.class)));

        // Only the first creation handles the launch intent, so a recreated activity doesn't
        // reopen the code popup or search again.
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest intent after a relaunch.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending tick so it can't update views or open the library after the activity is
        // gone.
        handler.removeCallbacks(progressRunnable);
        // A popup still showing on destroy would outlive its activity's window.
        if (mPopupOTP != null) mPopupOTP.dismiss();
        super.onDestroy();
    }

    /**
     * "OTP" comes from the player's login when the NAS asks for a two-factor code; "folder" comes
     * from FoldersActivity and becomes the base folder. A new base folder is searched at once.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("OTP", false)) popupOTP();
        if (intent.hasExtra("folder")) {
            String folder = intent.getStringExtra("folder");
            Server.bBaseFolder = folder;
            edit_base_folder.setText(folder);
            // Stores the new folder in the "account" line; saveAccount writes nothing for an empty
            // folder.
            saveAccount();
            // Example: original "/books" and returned "/books" gives no search; returned "/audio"
            // starts one.
            if (!folder.equals(intent.getStringExtra("original_folder"))) search();
        }
    }

    /**
     * Uses the system display density: 10 dp at density 2.75 gives 27.5, truncated to 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void fillFields() {
        // The line is "address;login;https;basefolder"; the address is the text as typed, and the
        // base folder is taken only when a fourth field exists.
        String account = Query.readfromTxt(this, "account");
        String typed = null;
        if (account != null) {
            String[] parts = account.split(";");
            typed = parts[0];
            edit_address.setText(typed);
            if (parts.length > 3) Server.bBaseFolder = parts[3];
        }
        if (Server.bBaseFolder != null) edit_base_folder.setText(Server.bBaseFolder);
        // parseBoolean gives false for a missing file or any text but "true", so the box then
        // starts unchecked.
        checkBox_https.setChecked(Boolean.parseBoolean(Query.readfromTxt(this, "https")));
        try {
            SharedPreferences prefs = Query.getEncryptedSharedPreferences(getApplicationContext());
            edit_login.setText(prefs.getString("login", ""));
            edit_password.setText(prefs.getString("pass", ""));
            // the port is shown only for an address typed by hand, not for a resolved QuickConnect ID
            Uri saved = Uri.parse(prefs.getString("address", ""));
            // getPort() is -1 when the saved address has no port. Example: saved host "nas" with
            // port 5001 and "nas" typed fills 5001 and checks the box; a typed QuickConnect ID
            // never equals the resolved host, so the port field is left alone.
            if (saved.getPort() > 0 && typed != null && typed.equals(saved.getHost())) {
                checkBox_port.setChecked(true);
                port.setText(String.valueOf(saved.getPort()));
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.e(LOG_TAG, "encrypted preferences", e);
        }
        // Shown only while books are read as single files.
        setting_singleFileBooks.setVisibility(MainActivity.booksAreSingleFile ? View.VISIBLE : View.GONE);
    }

    private void setSource(boolean synology) {
        MainActivity.isSynology = synology;
        // Persisted as "yes"/"no" in the "serveron" file.
        Query.saveTxtfile(this, "serveron", synology ? "yes" : "no");
        showSource();
    }

    private void showSource() {
        boolean synology = MainActivity.isSynology;
        lin_synology_login.setVisibility(synology ? View.VISIBLE : View.GONE);
        lin_base_folder.setVisibility(synology ? View.VISIBLE : View.GONE);
        // The chosen option is drawn fully opaque, the other dimmed to 0.4.
        option_synology.setAlpha(synology ? 1f : 0.4f);
        option_phone.setAlpha(synology ? 0.4f : 1f);
        confirm.setText(synology ? R.string.settings_confirm : R.string.settings_search_folders);
        // Phone mode has no login, so the status line shows the folder that will be searched.
        text_test.setText(synology ? "" : getString(R.string.settings_phone_folder) + "\n" + MainActivity.bBaseDownloadFolderPhone);
    }

    private void showLogged(boolean logged) {
        login_icon.setImageResource(logged ? R.drawable.logged_on : R.drawable.logged_off);
        // INVISIBLE rather than GONE keeps the row's layout from shifting.
        logout.setVisibility(logged ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds scheme://host[:port] from the fields. A QuickConnect ID is first resolved to the NAS
     * address, then the login runs.
     */
    private void login() {
        // Trims the text and drops trailing slashes: "nas//" becomes "nas".
        String host = edit_address.getText().toString().trim().replaceAll("/+$", "");
        String login = edit_login.getText().toString().trim();
        // an address typed with its scheme sets the https box
        if (host.startsWith("http://") || host.startsWith("https://")) {
            checkBox_https.setChecked(host.startsWith("https://"));
            host = host.substring(host.indexOf("://") + 3);
            edit_address.setText(host);
        }
        if (host.isEmpty() || login.isEmpty()) {
            text_test.setText(R.string.settings_assign_correctly);
            return;
        }
        if (host.contains(" ")) {
            text_test.setText(R.string.settings_no_spaces);
            return;
        }
        boolean https = checkBox_https.isChecked();
        String portText = port.getText().toString().trim();
        Server.bAddress = (https ? "https://" : "http://") + host + (checkBox_port.isChecked() && !portText.isEmpty() ? ":" + portText : "");
        Server.bLogin = login;
        Server.bPassword = edit_password.getText().toString();
        Server.isHttps = https;
        // Saved so fillFields can restore the box on the next start.
        Query.saveTxtfile(this, "https", String.valueOf(https));

        text_test.setText("");
        pending_progress_settings.setVisibility(View.VISIBLE);
        if (Util.isQuickConnectId(host)) {
            // Cleared so values from an earlier resolution aren't read as this one's.
            QuickIdURL = null;
            QuickIdPort = null;
            new Util.GetQuickConnectURLTask() {
                @Override
                protected void onPostExecute(String bAddress) {
                    super.onPostExecute(bAddress);
                    // An empty answer means the ID couldn't be resolved; LoginTask runs only after
                    // a resolution succeeds.
                    if (bAddress.equals("")) {
                        pending_progress_settings.setVisibility(View.GONE);
                        text_test.setText(R.string.settings_quickconnect_nogood);
                    } else {
                        text_test.setText(R.string.settings_quickconnect_ok);
                        new LoginTask().execute();
                    }
                }
            }.execute(String.valueOf(https), host);
        } else {
            new LoginTask().execute();
        }
    }

    private class LoginTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // getSid does network work, so it runs off the main thread.
            return nas.getSid();
        }

        @Override
        protected void onPostExecute(String result) {
            pending_progress_settings.setVisibility(View.GONE);
            // "2factor" opens the code popup. An "error_login_" code goes to getErrorText as it
            // is. An empty answer falls back to Server.resultOfGetSid, or to the address when that
            // is null. Anything else is taken as the session id.
            if (result.equals("2factor")) {
                popupOTP();
            } else if (result.startsWith("error_login_")) {
                loginFailed(result);
            } else if (result.equals("")) {
                loginFailed(Server.resultOfGetSid != null ? Server.resultOfGetSid : Server.bAddress);
            } else {
                loggedIn(result);
            }
        }
    }

    private void loginFailed(String answer) {
        // Clears the shared logged flag so the folder button and NAS search refuse to run until a
        // new login.
        MainActivity.isLogged = false;
        showLogged(false);
        text_test.setText(nas.getErrorText(answer));
    }

    /**
     * Keeps the session like the player's login does, and the credentials for the next start.
     */
    private void loggedIn(String sid) {
        // The player reads the session from PlayerActivity.sid; "sid_date" keeps the login time in
        // seconds.
        PlayerActivity.sid = sid;
        MainActivity.isLogged = true;
        Query.saveTxtfile(this, "sid", sid);
        // Example: 12,345,678 ms becomes 12,345 s.
        Query.saveTxtfile(this, "sid_date", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
        try {
            // apply() writes in the background without blocking the UI thread.
            Query.getEncryptedSharedPreferences(getApplicationContext()).edit()
                    .putString("address", Server.bAddress)
                    .putString("login", Server.bLogin)
                    .putString("pass", Server.bPassword)
                    .apply();
        } catch (GeneralSecurityException | IOException e) {
            Log.e(LOG_TAG, "encrypted preferences", e);
        }
        saveAccount();
        showLogged(true);
        text_test.setText(R.string.settings_login_success);
        // A base folder already known is searched right after login; without one the user is asked
        // to pick a folder.
        if (Server.bBaseFolder != null && !Server.bBaseFolder.equals("")) search();
        else text_test.append("\n" + getString(R.string.settings_select_folder));
    }

    // "address;login;https;basefolder"; the player needs the base folder, so without it nothing is saved
    private void saveAccount() {
        if (Server.bBaseFolder == null || Server.bBaseFolder.equals("")) return;
        // The address saved is the field text without its scheme, not Server.bAddress, so a
        // QuickConnect ID is stored as the ID.
        Query.saveTxtfile(this, "account", edit_address.getText().toString().trim() + ";"
                + edit_login.getText().toString().trim() + ";" + checkBox_https.isChecked() + ";" + Server.bBaseFolder);
    }

    private void popupOTP() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_otp, null);
        // Focusable, so the code field can take keyboard input.
        mPopupOTP = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupOTP.setElevation(5.0f);
        EditText digits = popupView.findViewById(R.id.digits);
        CheckBox checkBox_trusted = popupView.findViewById(R.id.checkBox_trusted);
        Button send_digits = popupView.findViewById(R.id.send_digits);
        Button cancel_digits = popupView.findViewById(R.id.cancel_digits);

        send_digits.setOnClickListener(v -> {
            String code = digits.getText().toString().trim();
            // An empty code leaves the popup open and sends nothing.
            if (code.isEmpty()) return;
            mPopupOTP.dismiss();
            pending_progress_settings.setVisibility(View.VISIBLE);
            // The "trust this device" choice is read at send time and travels with the task.
            new OTPTask(checkBox_trusted.isChecked()).execute(code);
        });
        cancel_digits.setOnClickListener(v -> mPopupOTP.dismiss());
        // Posted so the popup is shown once rel_settings is attached; when handleIntent calls this
        // from onCreate, the view has no window yet.
        rel_settings.post(() -> mPopupOTP.showAtLocation(rel_settings, Gravity.CENTER, 0, 0));
    }

    private class OTPTask extends AsyncTask<String, Integer, String> {
        private final boolean trusted;

        OTPTask(boolean trusted) {
            this.trusted = trusted;
        }

        @Override
        protected String doInBackground(String... code) {
            // The code is sent as an int, and the trust flag as "true"/"false".
            return nas.loginOTP(Integer.parseInt(code[0]), String.valueOf(trusted));
        }

        @Override
        protected void onPostExecute(String sid) {
            pending_progress_settings.setVisibility(View.GONE);
            if (sid == null || sid.equals("")) {
                // String.valueOf turns a missing result into the text "null" for getErrorText.
                loginFailed(String.valueOf(Server.resultOfGetSid));
                return;
            }
            // with "trust this device" the player logs in with the device token next time
            if (trusted && MainActivity.did != null) Query.saveTxtfile(SettingsActivity.this, "did", MainActivity.did);
            loggedIn(sid);
        }
    }

    private class LogoutTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return nas.logout();
        }

        @Override
        protected void onPostExecute(String result) {
            // The files are removed whatever logout returned, so the next start has no stored
            // session or device token.
            Query.removeFile(SettingsActivity.this, "text/sid");
            Query.removeFile(SettingsActivity.this, "text/sid_date");
            Query.removeFile(SettingsActivity.this, "text/did");
            PlayerActivity.sid = "";
            MainActivity.did = null;
            MainActivity.isLogged = false;
            showLogged(false);
        }
    }

    private void search() {
        // One search at a time; a click during a search is ignored.
        if (searching) return;
        // A NAS search needs a session; the phone needs none.
        if (MainActivity.isSynology && !MainActivity.isLogged) {
            text_test.setText(R.string.settings_credentials_in);
            return;
        }
        new SearchTask().execute();
    }

    /**
     * Fills the DB with the books of the base folder (NAS) or of the phone's audiobook folder, keeps
     * their paths as "folders" and in dataList, and reads the NAS covers. progressRunnable opens the
     * library when all is done.
     */
    private class SearchTask extends AsyncTask<String, Integer, List<String>> {
        @Override
        protected void onPreExecute() {
            // searching is set here on the UI thread before the background work starts, so the
            // first tick already shows the listing phase.
            searching = true;
            text_test.setText("");
            progress1.setVisibility(View.VISIBLE);
            count_books.setVisibility(View.VISIBLE);
            handler.post(progressRunnable);
        }

        @Override
        protected List<String> doInBackground(String... params) {
            if (!MainActivity.isSynology) return searchPhone();
            MainActivity.db.removeSingleVsRegular();
            // Lists either one entry per book file or one per sub-folder, as set for single-file
            // books.
            return MainActivity.booksAreSingleFile ? nas.getSingleFileBooks() : nas.getSubdirectories();
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            // Cleared before the checks below, so progressRunnable moves on to the cover or finish
            // phase at its next tick.
            searching = false;
            if (paths == null || paths.isEmpty()) {
                // With nothing found the polling stops here and never opens the library.
                handler.removeCallbacks(progressRunnable);
                progress1.setVisibility(View.GONE);
                count_books.setVisibility(View.GONE);
                text_test.setText(R.string.settings_no_data);
                return;
            }
            // Stored as JSON of the form {"values":[path, ...]}.
            Query.saveTxtfile(SettingsActivity.this, "folders", new Gson().toJson(Collections.singletonMap("values", paths)));
            String base = (MainActivity.isSynology ? Server.bBaseFolder : MainActivity.bBaseDownloadFolderPhone) + "/";
            dataList = new ArrayList<>();
            // Example: base "/books" and path "/books/Tale" leave "Tale".
            for (String path : paths) dataList.add(path.replace(base, ""));

            if (MainActivity.isSynology && !MainActivity.booksAreSingleFile) {
                // Covers are read only for NAS folder books; progressRunnable waits until
                // Server.taskGetPostersFinished becomes true, and getPosters gets its own copy of
                // the list.
                Server.taskGetPostersFinished = false;
                nas.getPosters(new ArrayList<>(dataList));
            } else {
                // Nothing more to read, so the next tick opens the library.
                Server.taskGetPostersFinished = true;
            }
        }
    }

    // Every sub-folder of the phone's audiobook folder that holds audio files is a book.
    private List<String> searchPhone() {
        List<String> found = new ArrayList<>();
        // listFiles() is null when the folder is missing or unreadable, which ends in the "no
        // data" message.
        File[] dirs = new File(MainActivity.bBaseDownloadFolderPhone).listFiles();
        if (dirs == null) return found;
        // Folder for the cover images, made before any cover is saved.
        new File(getFilesDir(), "img").mkdirs();
        // Counts every entry, files too, and each is counted below before the directory check, so
        // the bar reaches its end.
        Server.folderSize = dirs.length;
        Server.folderActual = 0;
        for (File dir : dirs) {
            Server.folderActual++;
            if (!dir.isDirectory()) continue;
            // The audio files of this sub-folder; a folder without any is not a book.
            List<String> files = new Phone().getBooks(dir.getName());
            if (files.isEmpty()) continue;
            found.add(dir.getAbsolutePath());
            // AddData answers true only for a new row; its cover comes from the first audio file
            if (MainActivity.db.AddData(dir.getName(), files.get(0), 0, 0, "EMPTY", "", 0, dir.getAbsolutePath(), 2)) {
                try {
                    // The cover is stored under the row id found by the folder name and type 2.
                    nas.saveLocalImage(dir.getAbsolutePath() + "/" + files.get(0), MainActivity.db.getIdSpecial(dir.getName(), 2));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return found;
    }

    /**
     * Runs every 500 ms on the main thread. While searching it shows folders done over folders
     * total. After that it shows covers read until the cover task has finished. Then it shows the
     * book count and opens the library.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (searching) {
                // At least 1, so a count of 0 never gives the bar a maximum of 0.
                progress1.setMax(Math.max(Server.folderSize, 1));
                progress1.setProgress(Server.folderActual);
                count_books.setText(Server.folderActual + " / " + Server.folderSize);
            } else if (!Boolean.TRUE.equals(Server.taskGetPostersFinished)) {
                progress1.setMax(Math.max(dataList.size(), 1));
                progress1.setProgress(Server.readingPosterNumber);
                count_books.setText(getString(R.string.settings_read_images) + " " + Server.readingPosterNumber + " / " + dataList.size());
            } else {
                progress1.setVisibility(View.GONE);
                count_books.setText(dataList.size() + " " + getString(R.string.settings_books));
                // Returns without posting again, so the polling ends here.
                gotoLibrary();
                return;
            }
            handler.postDelayed(this, 500);
        }
    };

    private void gotoLibrary() {
        Intent intent = new Intent(this, LibraryActivity.class);
        // The "new" extra tells LibraryActivity it follows a fresh search or the library button.
        intent.putExtra("new", "yes");
        startActivity(intent);
    }
}
