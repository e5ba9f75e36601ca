package com.zalrevex.alfabooks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zalrevex.alfabooks.MainActivity;
import com.zalrevex.alfabooks.PlayerActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Times of a book from its timetable in the books table, "prefix;d0;d1;...;d(n-1)" with the
 * duration of each file in ms. The database is MainActivity.db.
 */
public class CalculateTime {

    private int bookid = -1;

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on: 83000 gives "01:23", 3723000 gives "1:02:03".
     */
    public String getTimeElapsed(int ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Position in the whole book: the durations of the files before PlayerActivity.current_bookfile
     * plus posMs within the current file.
     */
    public int getStartTime(int posMs, int bookid) {
        int[] durations = getDurations(bookid);
        long start = posMs;
        if (durations != null) {
            for (int i = 0; i < PlayerActivity.current_bookfile && i < durations.length; i++)
                start += durations[i];
        }
        return (int) start;
    }

    // Sum of all durations; 0 when the book has no timetable.
    public int getTotalDuration(int bookid) {
        int[] durations = getDurations(bookid);
        long total = 0;
        if (durations != null) {
            for (int d : durations)
                total += d;
        }
        return (int) total;
    }

    // Whole-book percent of the position in the current file; 0 without a total.
    public int getPercentage(int posMs, int bookid) {
        int total = getTotalDuration(bookid);
        if (total <= 0)
            return 0;
        return (int) (getStartTime(posMs, bookid) * 100L / total);
    }

    // Duration of file fileIndex of the book set by setBookid, 0 when unknown.
    public int getDurationFromTimeTable(int fileIndex) {
        int[] durations = getDurations(bookid);
        if (durations == null || fileIndex < 0 || fileIndex >= durations.length)
            return 0;
        return durations[fileIndex];
    }

    /**
     * True when the stored timetable has a duration for every file: a scan that stopped early or
     * skipped a file leaves fewer entries than PlayerActivity.bookfiles.
     */
    public boolean checkTimeTable(int bookid) {
        int[] durations = getDurations(bookid);
        if (durations == null || durations.length == 0)
            return false;
        return PlayerActivity.bookfiles == null || durations.length == PlayerActivity.bookfiles.size();
    }

    /**
     * Counts the calls in the text file "adcount" and allows an ad on every n-th one.
     */
    public boolean runAd(Activity activity, int n) {
        String saved = Query.readfromTxt(activity, "adcount");
        int count = (saved == null ? 0 : Integer.parseInt(saved)) + 1;
        Query.saveTxtfile(activity, "adcount", String.valueOf(count));
        return count % n == 0;
    }

    // Start of the trial: the time the app was first installed, 0 if unknown.
    public long getLastSavedTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long getDaysBetween(long start, long end) {
        return TimeUnit.MILLISECONDS.toDays(end - start);
    }

    // The durations of the book's timetable, null when it has none or an entry is not a number.
    private int[] getDurations(int bookid) {
        if (MainActivity.db == null)
            return null;
        String timetable = MainActivity.db.getBookInfo(bookid, "timetable", false);
        if (timetable == null)
            return null;
        String[] tt = timetable.split(";");
        int[] durations = new int[Math.max(tt.length - 1, 0)];
        try {
            for (int i = 1; i < tt.length; i++)
                durations[i - 1] = Integer.parseInt(tt[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return durations;
    }
}
