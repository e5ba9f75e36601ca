package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookDetailJobsTest {

    private static final String QUIET = "A widowed schoolteacher returns";
    private static final String REVISITED = "Ten years after her first summer";
    private BookDetailActivity detail;
    private int bookId;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Device.loginAndSearch("/books");
        LibraryActivity library = Device.next(LibraryActivity.class);
        bookId = MainActivity.db.getIdFromPath("The Quiet Lake");
        RecyclerView grid = library.findViewById(R.id.arena2);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (((TextView) item.findViewById(R.id.idbook)).getText().toString().equals(String.valueOf(bookId))) {
                item.findViewById(R.id.link_book).performClick();
            }
        }
        detail = Device.next(BookDetailActivity.class);
        Device.waitFor("description", () -> summary() != null && text(R.id.detail_desc).startsWith(QUIET));
    }

    private String summary() {
        return MainActivity.db.getBookInfo(bookId, "summary", false);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        detail.findViewById(id).performClick();
        Device.idle();
    }

    /** A new search typed in the edit field. */
    private void newSearch(String words) {
        click(R.id.edit_book);
        ((EditText) detail.findViewById(R.id.search_update)).setText(words);
        click(R.id.update_search_again);
    }

    private String opened() {
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    // description and cover from the book site, the other result chosen, its cover kept, its link opened
    @Test
    public void detailShowsSiteResultsAndChangesCover() throws Exception {
        assertEquals("The Quiet Lake", text(R.id.detail_title));
        assertEquals("Margaret Holloway", text(R.id.detail_author));
        assertTrue(summary().endsWith("[https://www.goodreads.com/book/show/1001]"));
        assertEquals("#2", text(R.id.number_found));
        assertTrue(new File(detail.getFilesDir(), "img/test_poster.jpg").exists());
        click(R.id.list_found);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list_bookfiles);
        assertEquals("The Quiet Lake Revisited", list.getAdapter().getItem(1).toString());
        list.performItemClick(null, 1, 1);
        Device.waitFor("second result", () -> text(R.id.detail_desc).startsWith(REVISITED));
        assertTrue(summary().endsWith("[https://www.goodreads.com/book/show/1002]"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.edit_poster).getVisibility());
        click(R.id.edit_poster);
        File poster = new File(detail.getFilesDir(), "img/poster_" + bookId + ".jpg");
        Device.waitFor("cover saved", poster::exists);
        assertEquals("1", MainActivity.db.getBookInfo(bookId, "localposter", true));
        int rgb = ImageIO.read(poster).getRGB(50, 100); // the second result's cover is 3b7a57, the first's 2e5d7a
        assertTrue(Math.abs((rgb >> 8 & 0xff) - 0x7a) < 8 && Math.abs((rgb & 0xff) - 0x57) < 8);
        click(R.id.detail_link);
        assertEquals("https://www.goodreads.com/book/show/1002", opened());
        // a new search with fewer results than the kept choice shows none of them and keeps the description
        newSearch("Northern Lights Road");
        Device.waitFor("search done", () -> "".equals(ReflectionHelpers.getField(detail, "bookSummary")));
        assertTrue(summary().endsWith("[https://www.goodreads.com/book/show/1002]"));
    }

    // rule: the first search leaves out what the title has in parentheses
    @Test
    public void firstSearchLeavesOutParentheses() {
        String title = "The Quiet Lake (Book 1) (Unabridged)";
        MainActivity.db.editBook(bookId, "title", title);
        MainActivity.db.editBook(bookId, "summary", null);
        detail.finish();
        Intent again = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookTitleAuthor", title).putExtra("bookId", bookId);
        detail = Robolectric.buildActivity(BookDetailActivity.class, again).setup().get();
        Device.waitFor("description", () -> summary() != null && text(R.id.detail_desc).startsWith(QUIET));
    }

    // rule: the description is kept in the DB; a second visit shows it without asking the site again
    @Test
    public void descriptionComesFromDbCache() {
        MainActivity.db.editBook(bookId, "summary", "Kept here.[https://www.goodreads.com/book/show/1002]");
        detail.finish();
        Intent again = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookTitleAuthor", "The Quiet Lake").putExtra("bookId", bookId);
        detail = Robolectric.buildActivity(BookDetailActivity.class, again).setup().get();
        Device.waitFor("files", () -> BookDetailActivity.testfiles != null && BookDetailActivity.testfiles.size() == 3);
        assertEquals("Kept here.", text(R.id.detail_desc));
        assertEquals(View.GONE, detail.findViewById(R.id.radar).getVisibility());
        assertEquals("Kept here.[https://www.goodreads.com/book/show/1002]", summary());
        click(R.id.detail_link);
        assertEquals("https://www.goodreads.com/book/show/1002", opened());
    }

    // rule: a title the site does not know gives no result: the search stays open, the stored description is kept
    @Test
    public void unknownTitleGivesNoResult() {
        String before = summary();
        newSearch("Zyxw Unknown");
        Device.waitFor("search reset", () -> text(R.id.search_update).equals("The Quiet Lake"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.search_update).getVisibility());
        assertEquals(before, summary());
        assertTrue(text(R.id.detail_desc).startsWith(QUIET));
    }

    // the description is read aloud in the language it is written in (English)
    @Test
    public void speakerReadsDescriptionAloud() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        click(R.id.speaker);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith(QUIET));
        shadowOf(tts).getUtteranceProgressListener().onDone("SPEECH_FINISHED");
        assertTrue(shadowOf(tts).isShutdown());
    }

    // a new search: the language is identified from the text (German); a language the engine lacks is refused
    @Test
    public void germanDescriptionNeedsGermanVoice() {
        newSearch("Der stille Garten");
        Device.waitFor("new search", () -> text(R.id.detail_desc).startsWith("Ein alter"));
        assertTrue(summary().endsWith("[https://www.goodreads.com/book/show/1005]"));
        assertEquals(View.GONE, detail.findViewById(R.id.search_update).getVisibility());
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        click(R.id.speaker);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Language 'de' is not supported", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tts).getLastSpokenText());
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        click(R.id.speaker);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("de", shadowOf(tts).getCurrentLanguage().getLanguage());
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Ein alter"));
    }

    // the NAS book is downloaded to the phone (the device completes the downloads), then counts as downloaded
    @Test
    public void downloadBookToPhone() throws Exception {
        Device.waitFor("files", () -> BookDetailActivity.testfiles != null && BookDetailActivity.testfiles.size() == 3);
        DownloadManager dm = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager device = shadowOf(dm);
        click(R.id.book_offline);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(0, device.getRequestCount());
        // in single-file mode with the session gone by the confirmation, nothing to download is told
        String sid = PlayerActivity.sid;
        MainActivity.booksAreSingleFile = true;
        PlayerActivity.sid = "expired";
        click(R.id.book_offline);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor("told", () -> detail.getString(R.string.player_no_audio).equals(ShadowToast.getTextOfLatestToast()));
        MainActivity.booksAreSingleFile = false;
        PlayerActivity.sid = sid;
        click(R.id.book_offline);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor("downloads queued", () -> device.getRequestCount() == 3);
        String folder = MainActivity.bBaseDownloadFolderPhone + "/The Quiet Lake";
        for (long id = 0; id < 3; id++) {
            File target = new File(shadowOf(device.getRequest(id)).getDestination().getPath());
            // the sandbox's storage folder changes per test while the app keeps the first one: compare the last two names
            assertEquals(new File(folder).getName(), target.getParentFile().getName());
            assertEquals(new File(folder).getParentFile().getName(), target.getParentFile().getParentFile().getName());
            target.getParentFile().mkdirs();
            Files.copy(Device.fileOf(shadowOf(device.getRequest(id)).getUri().toString()).toPath(), target.toPath());
            detail.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            Device.idle();
        }
        assertEquals("2", MainActivity.db.getBookInfo(bookId, "download", true));
        assertEquals(folder, MainActivity.db.getBookInfo(bookId, "realpath", false));
        assertEquals(R.drawable.downloaded, shadowOf(((ImageView) detail.findViewById(R.id.book_offline)).getDrawable()).getCreatedFromResId());
        MainActivity.isSynology = false;
        LibraryActivity phone = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        phone.findViewById(R.id.library_selection_new).performClick();
        Device.idle();
        assertEquals("Phone", ((TextView) phone.findViewById(R.id.option_synology_phone_text)).getText().toString());
        assertEquals(1, ((RecyclerView) phone.findViewById(R.id.arena2)).getAdapter().getItemCount());
        // its cover was a picture in the NAS folder: a tap still opens it in the player
        RecyclerView grid = phone.findViewById(R.id.arena2);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        Device.waitFor("the player", () -> Device.asked(PlayerActivity.class));
    }
}
