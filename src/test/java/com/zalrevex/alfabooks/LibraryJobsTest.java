package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private LibraryActivity library;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        PlayerActivity.static_bookid = 0;
        Device.loginAndSearch("/books");
        library = Device.next(LibraryActivity.class);
    }

    /** The names the grid shows, first line only (the title). */
    private List<String> shown() {
        RecyclerView grid = library.findViewById(R.id.arena2);
        Device.idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString().split("\n")[0]);
        }
        return names;
    }

    private View child(String title) {
        int index = shown().indexOf(title);
        return ((RecyclerView) library.findViewById(R.id.arena2)).getChildAt(index);
    }

    private List<String> tab(int id) {
        library.findViewById(id).performClick();
        return shown();
    }

    private void search(String text) {
        library.findViewById(R.id.search_book).performClick();
        ((EditText) library.findViewById(R.id.edit_searchit)).setText(text);
    }

    private int id(String book) {
        return MainActivity.db.getIdFromPath(book);
    }

    // a fling across the screen switches the tabs (new -> finished -> new)
    @Test
    public void flingSwitchesTabs() {
        fling(800, 100);
        assertEquals(List.of(), shown());
        fling(100, 800);
        assertEquals(List.of("Northern Lights Road", "The Quiet Lake"), shown());
    }

    private void fling(float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        library.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 500, 0));
        library.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        library.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, toX, 500, 0));
    }

    // new books on the "new" tab from the NAS, search by name, a tap opens the book in the player
    @Test
    public void libraryListsSearchesAndOpensBook() {
        assertEquals(List.of("Northern Lights Road", "The Quiet Lake"), shown());
        assertEquals("Synology", ((TextView) library.findViewById(R.id.option_synology_phone_text)).getText().toString());
        assertEquals(List.of(), tab(R.id.library_selection_actuals));
        tab(R.id.library_selection_new);
        search("quiet");
        assertEquals(List.of("The Quiet Lake"), shown());
        RecyclerView grid = library.findViewById(R.id.arena2);
        grid.getChildAt(0).performClick();
        Device.waitFor("player", () -> Device.asked(PlayerActivity.class));
        PlayerActivity player = Device.next(PlayerActivity.class);
        Intent started = player.getIntent();
        assertEquals(id("The Quiet Lake"), started.getIntExtra("id", 0));
        assertEquals("/books/The Quiet Lake", PlayerActivity.bookpath);
        assertTrue(new java.io.File(library.getFilesDir(), "img/poster.jpg").exists());
        // back in the library the book in the player is current and marked
        assertEquals(List.of("The Quiet Lake"), tab(R.id.library_selection_actuals));
        assertEquals(Color.BLUE, ((TextView) child("The Quiet Lake").findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(List.of("Northern Lights Road"), tab(R.id.library_selection_new));
        assertEquals(Color.WHITE, ((TextView) child("Northern Lights Road").findViewById(R.id.name)).getCurrentTextColor());
    }

    // rule: tabs follow the progress (>97 finished, 1..97 current, 0 new) and the book in the player is current
    @Test
    public void tabsFollowProgressAndCurrentBook() {
        MainActivity.db.editBook(id("The Quiet Lake"), "percentage", "50");
        MainActivity.db.editBook(id("Northern Lights Road"), "percentage", "98");
        assertEquals(List.of("The Quiet Lake"), tab(R.id.library_selection_actuals));
        assertEquals(List.of("Northern Lights Road"), tab(R.id.library_selection_finished));
        assertEquals(List.of(), tab(R.id.library_selection_new));
        // the book in the player counts as current at 0 % and comes first, 97 % is still current
        MainActivity.db.editBook(id("The Quiet Lake"), "percentage", "97");
        MainActivity.db.editBook(id("Northern Lights Road"), "percentage", "0");
        MainActivity.db.editBook(id("Northern Lights Road"), "title", "Zebra Road");
        PlayerActivity.static_bookid = id("Northern Lights Road");
        assertEquals(List.of("Zebra Road", "The Quiet Lake"), tab(R.id.library_selection_actuals));
        assertEquals(List.of(), tab(R.id.library_selection_new));
    }

    // rule: a cover that cannot be loaded still opens the book in the player
    @Test
    public void bookWhoseCoverFailsStillOpens() {
        // a book on the phone whose cover file is gone
        MainActivity.db.editBook(id("The Quiet Lake"), "download", "2");
        MainActivity.db.editBook(id("The Quiet Lake"), "posterlink", new java.io.File(library.getFilesDir(), "img/gone.jpg").getPath());
        MainActivity.isSynology = false;
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertEquals(List.of("The Quiet Lake"), tab(R.id.library_selection_new));
        RecyclerView grid = library.findViewById(R.id.arena2);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        Device.waitFor("player", () -> Device.asked(PlayerActivity.class));
    }

    // rule: search matches title or author, two words in either order; one letter does not search; no match empties the grid
    @Test
    public void searchByNameTitleAuthorAndWordOrder() {
        search("Holloway");
        assertEquals(List.of("The Quiet Lake"), shown());
        search("Road Northern");
        assertEquals(List.of("Northern Lights Road"), shown());
        search("q");
        assertEquals(List.of("Northern Lights Road"), shown());
        search("Dune");
        assertEquals(List.of(), shown());
    }
}
