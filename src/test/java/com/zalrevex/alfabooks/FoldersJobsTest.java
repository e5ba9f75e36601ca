/*
 * Robolectric tests of the folder chooser reached from the Settings screen. They run against the
 * NAS and backend from Standins after setUp logs in with Device's account. Each test opens
 * FoldersActivity, waits until the listing shows the expected path and row count, and taps rows by
 * their shown text. On save it hands the intent back to Settings as the system would, then checks
 * the base folder, the database rows and the stored text files.
 */
package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Standins;

@RunWith(RobolectricTestRunner.class)
public class FoldersJobsTest {

    /**
     * backToSettings replaces this when the chosen folder arrives in a new Settings activity, so
     * later steps use the screen that is actually open.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        settings = Device.firstStart();
        ((EditText) settings.findViewById(R.id.edit_address)).setText(Device.nasAddress());
        ((EditText) settings.findViewById(R.id.edit_login)).setText(Device.USER);
        ((EditText) settings.findViewById(R.id.edit_password)).setText(Device.PASSWORD);
        settings.findViewById(R.id.confirm).performClick();
        // Waits on the static login flag before any test clicks on, because the login finishes
        // after confirm returns.
        Device.waitFor("login", () -> MainActivity.isLogged);
    }

    private FoldersActivity openFolders() {
        settings.findViewById(R.id.folders).performClick();
        FoldersActivity folders = Device.next(FoldersActivity.class);
        // The root of the NAS lists two rows; the tests tap books and single there.
        waitForListing(folders, "/", 2);
        return folders;
    }

    private static void waitForListing(FoldersActivity folders, String path, int rows) {
        ListView list = folders.findViewById(R.id.folders_selectable);
        // Path label and row count must match together, so the wait cannot pass on the listing of
        // the previous folder.
        Device.waitFor("listing of " + path, () -> path.equals(text(folders, R.id.actual_path))
                && list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // taps the row showing the text, as the user does
    private static void tap(ListView list, String shown) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row from the adapter rather than reading on-screen children, so rows
            // that are not laid out still count. performItemClick then fires the list's item
            // listener.
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textview)).getText().toString().equals(shown)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // Fails the test when no row has exactly that text.
        throw new AssertionError("no row " + shown);
    }

    // the system hands the chosen folder to the open Settings screen when it is singleTask, else to a new one
    private void backToSettings(FoldersActivity folders) throws Exception {
        Intent intent = shadowOf(folders).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(folders.isFinishing());
        // onNewIntent is protected, so it is called by reflection with the started intent.
        if (folders.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            ReflectionHelpers.callInstanceMethod(settings, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        } else {
            // The field now points to the new activity, so later taps hit it.
            settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        }
    }

    // browse shares and subfolders, go up, save; the chosen folder is searched and the library opens
    @Test
    public void browseGoUpAndSaveBaseFolder() throws Exception {
        FoldersActivity folders = openFolders();
        ListView list = folders.findViewById(R.id.folders_selectable);
        tap(list, "books");
        // /books lists three rows, and back_folder returns to the root's two.
        waitForListing(folders, "/books", 3);
        folders.findViewById(R.id.back_folder).performClick();
        waitForListing(folders, "/", 2);
        tap(list, "books");
        waitForListing(folders, "/books", 3);
        folders.findViewById(R.id.save_folder).performClick();
        backToSettings(folders);
        Device.waitFor("search", () -> Device.asked(LibraryActivity.class));
        // Saving /books sets Server.bBaseFolder and adds two books. The account file holds
        // address, user, false and folder, separated by semicolons.
        assertEquals("/books", Server.bBaseFolder);
        assertEquals(2, (int) MainActivity.db.checkCountOfRecords(0));
        assertEquals("127.0.0.1:" + Standins.nasPort + ";alice;false;/books", Query.readfromTxt(settings, "account"));
    }

    // a leaf folder has no subfolders: the user is told and the listing stays
    @Test
    public void leafFolderIsToldAndListingStays() {
        FoldersActivity folders = openFolders();
        ListView list = folders.findViewById(R.id.folders_selectable);
        tap(list, "books");
        waitForListing(folders, "/books", 3);
        // Empty Folder has no subfolders. The toast shows, a request containing perm still reaches
        // the NAS, and the path stays /books with only that one toast.
        tap(list, "Empty Folder");
        Device.waitFor("toast", () -> ShadowToast.showedToast(folders.getString(R.string.folders_no_subfolders)));
        Device.waitFor("permission check", () -> Standins.nas.requests.stream().anyMatch(r -> r.contains("perm")));
        assertEquals("/books", text(folders, R.id.actual_path));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // saved folders: a declined change keeps the folder saved, the bin deletes it, picking the base folder goes back
    @Test
    public void savedFoldersPickAndDelete() throws Exception {
        FoldersActivity folders = openFolders();
        tap(folders.findViewById(R.id.folders_selectable), "books");
        waitForListing(folders, "/books", 3);
        folders.findViewById(R.id.save_folder).performClick();
        backToSettings(folders);
        Device.waitFor("search", () -> Device.asked(LibraryActivity.class));
        Device.next(LibraryActivity.class);

        folders = openFolders();
        ListView saved = folders.findViewById(R.id.folders_saved);
        assertEquals(1, saved.getAdapter().getCount());
        // Saving while a folder is already saved asks for confirmation. Declining still adds the
        // root to the saved list, making two entries, and the database keeps its two books.
        folders.findViewById(R.id.save_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(2, saved.getAdapter().getCount());
        assertEquals(2, (int) MainActivity.db.checkCountOfRecords(0));

        // Row 1 is the root just saved; its bin removes it from the list and from the database
        // folders.
        View row = saved.getAdapter().getView(1, null, saved);
        assertEquals("/", ((TextView) row.findViewById(R.id.textview)).getText().toString());
        row.findViewById(R.id.bin).performClick();
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals(1, MainActivity.db.getFolders().getCount());

        // Tapping the saved /books returns it to Settings as the folder extra, the same as the
        // current base folder.
        tap(saved, "/books");
        backToSettings(folders);
        assertEquals("/books", settings.getIntent().getStringExtra("folder"));
        Device.idle();
        assertFalse("the same base folder is not searched again", Device.asked(LibraryActivity.class));
    }

    // single-file mode switch, its help popup, a share of audio files chosen and searched as books, twice
    @Test
    public void singleFileModeChoosesAndSearchesShare() throws Exception {
        FoldersActivity folders = openFolders();
        ((Switch) folders.findViewById(R.id.switch_singlefilebooks)).performClick();
        // Turning the switch on sets the static flag and writes yes to singleFileBooks at once.
        assertTrue(MainActivity.booksAreSingleFile);
        assertEquals("yes", Query.readfromTxt(folders, "singleFileBooks"));
        folders.findViewById(R.id.question_singlefiles).performClick();
        Device.idle();
        PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(help.isShowing());
        help.getContentView().findViewById(R.id.cancel_question).performClick();
        assertFalse(help.isShowing());

        // In single-file mode the tap checks the share for audio files, so the wait is on the path
        // label alone.
        tap(folders.findViewById(R.id.folders_selectable), "single");
        Device.waitFor("audio check", () -> "/single".equals(text(folders, R.id.actual_path)));
        folders.findViewById(R.id.save_folder).performClick();
        backToSettings(folders);
        Device.waitFor("search", () -> Device.asked(LibraryActivity.class));
        // Two MP3 files become two books, and the folders file lists each file's path.
        assertEquals(2, (int) MainActivity.db.checkCountOfRecords(0));
        assertTrue(MainActivity.db.checkActualFileExists("Small Stories.mp3"));
        assertTrue(Query.readfromTxt(settings, "folders").contains("/single/Northern Lights Road.mp3"));
        // a repeated search adds no row twice
        Device.next(LibraryActivity.class);
        // Confirm reruns the search; countOfRecords staying at 2 shows that the existing files
        // were not added again.
        settings.findViewById(R.id.confirm).performClick();
        Device.waitFor("second search", () -> Device.asked(LibraryActivity.class));
        assertEquals(2, (int) MainActivity.db.countOfRecords());
    }

    // single-file mode: a leaf folder without audio files is told
    @Test
    public void singleFileLeafWithoutAudioIsTold() {
        FoldersActivity folders = openFolders();
        ((Switch) folders.findViewById(R.id.switch_singlefilebooks)).performClick();
        ListView list = folders.findViewById(R.id.folders_selectable);
        tap(list, "books");
        waitForListing(folders, "/books", 3);
        tap(list, "Empty Folder");
        // Waits for any toast, then checks that it is the no-audio text, not the no-subfolders
        // text seen in normal mode.
        Device.waitFor("toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(folders.getString(R.string.player_no_audio), ShadowToast.getTextOfLatestToast());
        assertEquals("/books", text(folders, R.id.actual_path));
    }
}
