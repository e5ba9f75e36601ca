/*
 * Holds shared constants: player action strings, service state codes, book status codes, book-site
 * search parts and CSS selectors used by Query's scraping, backend endpoint addresses, and
 * foreground service values.
 */
package com.zalrevex.alfabooks.utils;

/*
* Class to help with constants
**/
public class Statics {


    /**
     * Its value equals its name in lowercase.
     */
    public static final String COMMAND_EXAMPLE = "command_example";

    /***
     * app on MAS
     */
    public static String APP_MAS_ID = "YOUR_MAS_APP_ID";


    /***
     * Event app id for casting
     */
    public static String APP_CAST_ID = "YOUR_CAST_APP_ID";


    /**
     * Player command identifiers, each a distinct string under the "music.action." prefix, so any
     * new action needs its own unique value.
     */
    public static class ACTION {
        public final static String MAIN_ACTION = "music.action.main";
        public final static String START_ACTION = "music.action.start";
        public final static String PLAY_ACTION = "music.action.play";
        public final static String PAUSE_ACTION = "music.action.pause";
        public final static String STOP_ACTION = "music.action.stop";
        public final static String SEEK_ACTION = "music.action.seek";
        public final static String DURATION = "music.action.duration";
        public final static String PLAY_PAUSE_ACTION = "music.action.play.pause";
        public final static String SETUP_PLAYSPEED = "music.action.speed";
        public final static String SETUP_TEST = "music.action.test";
        public final static String SEEK_ACTION_10_PLUS = "music.action.seek.plus";
        public final static String SEEK_ACTION_10_MINUS = "music.action.seek.minus";
        public final static String SETUP_BLUETOOTH = "music.action.bt";
        public final static String SETUP_CLIENT = "music.action.client";
    }

    /**
     * Service states are ints spaced by 10, with 0 meaning not yet set up.
     */
    public static class STATE_SERVICE {
        public final static int NOT_INIT = 0;
        public final static int PAUSE = 10;
        public final static int PLAY = 20;
        public final static int PREPARE = 30;
    }

    /**
     * Status codes are strings, so they are compared as text rather than as numbers.
     */
    public static class BOOK_STATUS {
        public final static String SYNCED = "1";
        public final static String SYNOLOGY = "0";
        public final static String PHONE = "2";
    }

    /**
     * A search URL is formed by putting the URL-encoded query between PART1 and PART2, for example
     * "Clean+Code".
     */
    public static String GOODREADS_PART1 = "https://www.goodreads.com/search?utf8=%E2%9C%93&q=";
    public static String GOODREADS_PART2 = "&search_type=books";
    /**
     * CSS selector used both by getTitlesLinksGoodreads for hrefs and by getTitlesGoodreads for
     * outer HTML.
     */
    public static String GOODREADS_BOOK = "a.bookTitle";
    /**
     * getBookSummaryGoodreads takes the text of the first element matching this selector.
     */
    public static String GOODREADS_SUMMARY = "div.BookPageMetadataSection__description";

    /**
     * getImages reads the src of each image matching this selector.
     */
    public static String GOODREADS_IMAGES = "img.bookCover";

    /**
     * APP policy developer website
     */
    public final static String DEVELOPER_APP_POLICY = "https://app-backend.example/audiobooks/policy";

    /**
     * APP writing via developer website
     */
    public final static String DEVELOPER_APP_WRITE = "https://app-backend.example/audiobooks/write";

    /**
     * APP verify version via developer website
     */
    public final static String DEVELOPER_APP_VERSION = "https://app-backend.example/audiobooks/version";


    /**
     * APP payments via developer website
     */
    public final static String DEVELOPER_APP_PAYMENTS = "https://app-backend.example/audiobooks/payments";

    /**
     * APP verify payment via developer website
     */
    public final static String DEVELOPER_APP_VERIFY_PAYMENT = "https://app-backend.example/audiobooks/verifypayment";

    /**
     * APP number of ads days via developer website
     */
    public final static String DEVELOPER_APP_DAYSADS = "https://app-backend.example/audiobooks/numdaysads";

    /**
     * Developer e-mail address
     */
    public final static String DEVELOPER_EMAIL = "developer@mail.example";

    /**
     * APP verify goodreads via developer website
     */
    public final static String DEVELOPER_GOODREADS = "https://app-backend.example/audiobooks/verifygoodreads";


    /**
     * Constants related to the Foreground Service implementation
     */
    public static final String FOREGROUND_CHANNEL_ID = "foreground_channel_id";
    /**
     * These two delay constants are longs; the NOTIFICATION_ID that follows them is an int.
     */
    public static final long DELAY_UPDATE_NOTIFICATION_FOREGROUND_SERVICE = 1000L;
    public static final long DELAY_SHUTDOWN_FOREGROUND_SERVICE = 20000L;
    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 8466503;
}
