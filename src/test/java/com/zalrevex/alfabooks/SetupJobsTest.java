package com.zalrevex.alfabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrevex.alfabooks.utils.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    // job 1: a new install opens the Settings screen
    @Test
    public void launchWithoutAccountOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
        Device.next(PlayerActivity.class);
        Device.next(SettingsActivity.class);
        assertEquals("yes", Query.readfromTxt(main, "serveron"));
    }

    // jobs 3 and 6: login, then the search of the base folder fills the library
    @Test
    public void loginAndSearchFillTheLibrary() {
        SettingsActivity settings = Device.loginAndSearch("/books");
        Device.next(LibraryActivity.class);
        assertEquals(2, (int) MainActivity.db.checkCountOfRecords(0));
        assertTrue(Query.readfromTxt(settings, "folders").contains("/books/The Quiet Lake"));
    }
}
