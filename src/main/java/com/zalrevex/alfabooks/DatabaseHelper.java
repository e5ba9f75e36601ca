/*
 * Stores audiobooks, scanned folders and the one currently playing track with its position in
 * SQLite. Lookups match a path column chosen by BookColumn against a path built by SetPath, and
 * both follow MainActivity's static booksAreSingleFile and isSynology flags. Those flags must
 * therefore be set before any call and stay the same between inserts and later lookups. The valid
 * column holds a reading state (0 none, 1 active, 2 in progress, 3 finished), which updateDB_new,
 * updateNewBook and updateNewBookPhone recompute around the book whose id is
 * PlayerActivity.static_bookid. Playback progress goes through setPlayingPosition into the playing
 * table and, when asked, through updateActiveBook into that book's row.
 */
package com.zalrevex.alfabooks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrevex.alfabooks.utils.CalculateTime;
import com.zalrevex.alfabooks.utils.Server;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so every
     * schema change added later needs its own oldVersion < n block there.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String BOOKS = "books";
    private static final String FOLDERS = "folders";
    private static final String ID = "id";
    private static final String BOOKPATH = "bookpath";
    private static final String POSITION = "position";
    private static final String PERCENTAGE = "percentage";
    private static final String POSTERLINK = "posterlink";
    private static final String VALID = "valid";
    private static final String REALPATH = "realpath";
    private static final String LOCALPOSTER = "localposter";
    private static final String SUMMARY = "summary";
    private static final String DOWNLOAD = "download";
    private static final String ACTUALFILE = "actualfile";
    private static final String PLAYING = "playing";
    private static final String TIMETABLE = "timetable";
    private static final String FOLDERS_PATH = "path";
    private static final String FOLDERS_STATUS = "status";
    private static final String AUTHOR = "author";
    private static final String TITLE = "title";
    private final String LOG_TAG = "DATABASEX";
    /**
     * These ALTER statements are run only by onUpgrade; their column types match the ones onCreate
     * declares, so upgraded and fresh databases end up with the same columns.
     */
    private static final String DATABASE_ALTER_BOOKS_LOCALPOSTER = "ALTER TABLE " + BOOKS + " ADD COLUMN " + LOCALPOSTER + " INT DEFAULT 0;";
    private static final String DATABASE_ALTER_BOOKS_SUMMARY = "ALTER TABLE " + BOOKS + " ADD COLUMN " + SUMMARY + " TEXT;";
    private static final String DATABASE_ALTER_BOOKS_DOWNLOAD = "ALTER TABLE " + BOOKS + " ADD COLUMN " + DOWNLOAD + " INT DEFAULT 0;";
    private static final String DATABASE_ALTER_BOOKS_AUTHOR = "ALTER TABLE " + BOOKS + " ADD COLUMN " + AUTHOR + " TEXT;";
    private static final String DATABASE_ALTER_BOOKS_TITLE = "ALTER TABLE " + BOOKS + " ADD COLUMN " + TITLE + " TEXT;";
    /**
     * Used only by updateActiveBook, to turn the current playback position into a percentage.
     */
    CalculateTime ct = new CalculateTime();

    public DatabaseHelper(Context context) {
        // The database file is named after the books table; a null factory gives default cursors.
        super(context, BOOKS, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The fresh-install schema equals version 7 after every upgrade step. The id is the first
        // column, which is why other methods read it with cursor.getInt(0). The column is declared
        // as "ID" while queries use "id"; SQLite matches column names case-insensitively.
        db.execSQL("CREATE TABLE " + BOOKS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOKPATH + " TEXT, " + ACTUALFILE + " TEXT, " + POSITION + " INT, " + PERCENTAGE + " INT, " + POSTERLINK + " TEXT, " + TIMETABLE + " TEXT, " + VALID + " INT, " + REALPATH + " TEXT, " + LOCALPOSTER + " INT, " + SUMMARY + " TEXT, " + DOWNLOAD + " INT," + AUTHOR + " TEXT, " + TITLE + " TEXT)");
        // Holds at most one row, kept that way by setPlayingPosition; playingTrack reads column 1
        // (actualfile) and playingPosition reads column 2 (position) by index.
        db.execSQL("CREATE TABLE " + PLAYING + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " + ACTUALFILE + " TEXT, " + POSITION + " INT)");
        Log.d("PlayerActivity", "1old," + "new");
        db.execSQL("CREATE TABLE " + FOLDERS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " + FOLDERS_PATH + " TEXT, " + FOLDERS_STATUS + " INT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("PlayerActivity", "2old" + oldVersion + "," + "new" + newVersion);

        // The steps add up: a database at version 4 runs all three blocks in order, while one at
        // version 5 runs only the version 6 and 7 blocks.
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE " + FOLDERS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " + FOLDERS_PATH + " TEXT, " + FOLDERS_STATUS + " INT)");
        }
        if (oldVersion < 6) {
            db.execSQL(DATABASE_ALTER_BOOKS_LOCALPOSTER);
            db.execSQL(DATABASE_ALTER_BOOKS_SUMMARY);
            db.execSQL(DATABASE_ALTER_BOOKS_DOWNLOAD);
        }
        if (oldVersion < 7) {
            db.execSQL(DATABASE_ALTER_BOOKS_AUTHOR);
            db.execSQL(DATABASE_ALTER_BOOKS_TITLE);
        }

    }


    /**
     * Returns true when an insert succeeded or a poster update ran. db.update returns a row count
     * (0 or more), so an update that matched no row still counts as success. The result is false
     * when the row was skipped or db.insert returned -1.
     */
    public boolean AddData(String bookpath, String actualfile, Integer position, Integer percentage, String posterlink, String timetable, Integer valid, String realpath, Integer download) {
        long resultBooks = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BOOKPATH, bookpath);
        values.put(ACTUALFILE, actualfile);
        values.put(POSITION, position);
        values.put(PERCENTAGE, percentage);
        values.put(POSTERLINK, posterlink);
        values.put(TIMETABLE, timetable);
        values.put(VALID, valid);
        values.put(REALPATH, realpath);
        values.put(DOWNLOAD, download);

        // In single-file mode the base folder prefix is stripped first, because for download 0
        // checkCountOfExistsSpecial passes the path through SetPath, which adds a base folder
        // prefix again before matching.
        if (MainActivity.booksAreSingleFile) {
            Integer cursorCount;

            if (MainActivity.isSynology) {
                cursorCount = checkCountOfExistsSpecial(realpath.replace(Server.bBaseFolder + "/", ""), download);
            } else {
                cursorCount = checkCountOfExistsSpecial(realpath.replace(Server.bBaseFolder + "/", ""), download);
            }
            // Only a path and download pair not stored yet is inserted; an existing single-file
            // row is left untouched.
            if (cursorCount == 0) {
                resultBooks = db.insert(BOOKS, null, values);
            }
        } else {
            Integer cursorCount;

            if (MainActivity.isSynology) {
                cursorCount = checkCountOfExistsSpecial(bookpath, download);
            } else {
                cursorCount = checkCountOfExistsSpecial(realpath, download);
            }

            // In folder mode a new book is inserted, and for an existing one only the poster link
            // may change.
            if (cursorCount == 0) {
                resultBooks = db.insert(BOOKS, null, values);
            } else {
                // Existing book: only refresh its poster link
                if (!posterlink.equals("EMPTY")) {
                    ContentValues values_poster = new ContentValues();
                    values_poster.put(POSTERLINK, posterlink);
                    // The existing row is found again from the last path segment of bookpath
                    // (getAudiobookName, then getIdFromPath). If nothing matches, the id is -1 and
                    // getBookInfo returns null, so no update happens.
                    if (getBookInfo(getIdFromPath(getAudiobookName(bookpath)), DOWNLOAD, true) != null) {
                        // A call with download 0 must not overwrite the poster of a row stored
                        // with download 2; any nonzero download, or a stored value other than "2",
                        // allows the update.
                        if ((download != 0) || (!getBookInfo(getIdFromPath(getAudiobookName(bookpath)), DOWNLOAD, true).equals("2"))) {
                            resultBooks = db.update(BOOKS, values_poster, ID + " = " + getIdFromPath(getAudiobookName(bookpath)), null);
                        }
                    }
                }
            }
        }


        return resultBooks != -1;
    }

    /**
     * Nothing happens when folderList is null or empty. The order of updates matters, because
     * later ones overwrite earlier ones. Non-downloaded rows reset to 0, then percentage 98 or
     * more becomes 3 and 1 to 97 becomes 2 for every row whatever its download value, and the
     * active book is set to 1 last so it always wins. Example: 50% gives 2, 99% gives 3, 0% with
     * download 0 gives 0.
     */
    public void updateDB_new(List<String> folderList, Boolean changedFolders) {
        if (folderList != null) {
            if (!folderList.isEmpty()) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues valuesNone = new ContentValues();
                valuesNone.put("valid", 0);
                db.update(BOOKS, valuesNone, "download=0", null);
                // The same ContentValues is reused; put replaces the earlier value of valid.
                valuesNone.put("valid", 3);
                db.update(BOOKS, valuesNone, "percentage > 97", null);
                valuesNone.put("valid", 2);
                db.update(BOOKS, valuesNone, "percentage > 0 AND percentage < 98", null);
                ContentValues valuesActive = new ContentValues();
                valuesActive.put("valid", 1);
                db.update(BOOKS, valuesActive, ID + " = " + PlayerActivity.static_bookid, null);
            }
        }
    }

    /**
     * Deletes only non-downloaded rows (download=0) that belong to the other storage mode. In
     * single-file mode the pattern has no wildcard, so every row whose bookpath differs from
     * Server.bBaseFolder is removed, ignoring ASCII case. In folder mode rows whose bookpath
     * starts with "/" are removed.
     */
    public void removeSingleVsRegular() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (MainActivity.booksAreSingleFile) {
            db.delete(BOOKS, BOOKPATH + " NOT LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(Server.bBaseFolder)) + " AND download=0", null);
        } else {
            db.delete(BOOKS, BOOKPATH + " LIKE ? AND download=0", new String[]{"/%"});
        }
    }

    /**
     * Returns 1 if any row matches and 0 otherwise, not a real count. The column is bookpath only
     * for Synology in folder mode, and realpath in every other case. For download 0 the path goes
     * through SetPath; in both cases "//" collapses to "/". LIKE without wildcards still ignores
     * ASCII case, and any % or _ in a file name acts as a wildcard.
     */
    private Integer checkCountOfExistsSpecial(String bookPathname, int download) {
        Integer cursorCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery;
        String col = "";
        if (MainActivity.isSynology && (!MainActivity.booksAreSingleFile)) {
            col = BOOKPATH;
        } else {
            col = REALPATH;
        }
        selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + col + " like " + DatabaseUtils.sqlEscapeString(SetPath(bookPathname).replace("//", "/")) + " AND download=" + download;

        // Downloaded entries are matched on the raw path without any base prefix; for example,
        // download 2 with "a//b" is compared as "a/b".
        if (download > 0) {
            selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + col + " like " + DatabaseUtils.sqlEscapeString(bookPathname.replace("//", "/")) + " AND download=" + download;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor == null) {
            return cursorCount;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return cursorCount;
        }
        cursor.close();
        return 1;
    }

    /**
     * Gives the same 0/1 result, but the column comes from BookColumn, so single-file mode uses
     * realpath even for Synology, and "//" is not collapsed.
     */
    public Integer checkCountOfExists(String bookPathname, int download) {
        Integer cursorCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + BookColumn() + " like " + DatabaseUtils.sqlEscapeString(SetPath(bookPathname)) + " AND download=" + download;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor == null) {
            return cursorCount;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return cursorCount;
        }
        cursor.close();
        return 1;
    }

    /**
     * Matches actualfile in any row, whatever its download value.
     */
    public boolean checkActualFileExists(String actualfilename) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + ACTUALFILE + " like " + DatabaseUtils.sqlEscapeString(String.valueOf(actualfilename));
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Returns the id of the first matching row, or 0 when none matches; SQLite AUTOINCREMENT ids
     * start at 1, so 0 never names a real row.
     */
    public Integer getIdSpecial(String bookPathname, int download) {
        Integer cursorCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + BookColumn() + " like " + DatabaseUtils.sqlEscapeString(SetPath(bookPathname)) + " AND download=" + download;
        Log.d("PlayerActivity", "DBgetIdSpecial:" + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor == null) {
            return cursorCount;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return cursorCount;
        }
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * True when at least one row with this download value has some progress (percentage above 0).
     */
    public boolean hasSomeBookPercentage(int download) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + PERCENTAGE + ">0 AND download=" + download;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public void deleteOneRecord(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(BOOKS, ID + "=" + id, null);
    }

    /**
     * Removes only non-downloaded rows; downloaded books survive.
     */
    public void clearDatabaseSynology() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + BOOKS + " WHERE download=0");
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getDBData() {
        String selectQuery = "SELECT * FROM " + BOOKS;
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(selectQuery, null);
    }

    /**
     * The cursor holds id at index 0 and bookpath at index 1.
     */
    public Cursor getAllids() {
        String selectQuery = "SELECT " + ID + "," + BOOKPATH + " FROM " + BOOKS;
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(selectQuery, null);
    }

    /**
     * valid 1 is read as the range 1 to 2 (active or in progress); any other value is matched
     * exactly. downloadedonly chooses download=2 over download=0, so rows with other download
     * values are never returned. Returns null if the query throws.
     */
    public Cursor getBooksValid(int valid, boolean downloadedonly) {
        Cursor res = null;
        String where = "";
        if (!downloadedonly) {
            where = " AND download=0";
        } else {
            where = " AND download=2";
        }
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            if (valid == 1) {
                res = db.rawQuery("SELECT * FROM " + BOOKS + " WHERE " + VALID + ">0 AND " + VALID + "<3" + where, null);
            } else {
                res = db.rawQuery("SELECT * FROM " + BOOKS + " WHERE " + VALID + " = " + valid + where, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Clears every folder's status, then inserts the path with status 1 only if no row matches it,
     * so an already known folder stays at 0. Example: with A(1) and B(0), setNewFolder("C") leaves
     * A 0, B 0, C 1, while setNewFolder("A") leaves all of them at 0.
     */
    public void setNewFolder(String folderpath) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + FOLDERS;
            Cursor cursor = db.rawQuery(selectQuery, null);
            boolean isnewfolder = true;
            ContentValues valuesNone = new ContentValues();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    valuesNone.put("status", 0);
                    db.update(FOLDERS, valuesNone, null, null);
                    String folderSl = "SELECT * FROM " + FOLDERS + " WHERE " + FOLDERS_PATH + " like " + DatabaseUtils.sqlEscapeString(folderpath);
                    Cursor cursor2 = db.rawQuery(folderSl, null);
                    if (cursor2 != null && cursor2.getCount() <= 0) {
                        isnewfolder = true;
                        cursor2.close();
                    } else {
                        isnewfolder = false;
                        if (cursor2 != null) cursor2.close();
                    }
                }
                cursor.close();
            }
            // The reused ContentValues has its status overwritten to 1 and the path added before
            // the insert.
            if (isnewfolder) {
                valuesNone.put("status", 1);
                valuesNone.put("path", folderpath);
                db.insert(FOLDERS, null, valuesNone);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Resets every status to 0, then deletes rows whose path is exactly equal, case-sensitive (=
     * rather than LIKE).
     */
    public void deleteFolder(String folderpath) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + FOLDERS;
            Cursor cursor = db.rawQuery(selectQuery, null);
            ContentValues valuesNone = new ContentValues();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    valuesNone.put("status", 0);
                    db.update(FOLDERS, valuesNone, null, null);
                }
            }
            db.delete(FOLDERS, "path=" + DatabaseUtils.sqlEscapeString(String.valueOf(folderpath)), null);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor getFolders() {
        Cursor res = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            res = db.rawQuery("SELECT * FROM folders", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * count is the number of spaces inside the trimmed text, for example "jane doe" gives 8 - 7 =
     * 1. For exactly one space the words are also tried in reverse order, but only against the
     * path column. Example: "jane doe" becomes "%jane%doe%" for path, author and title, plus
     * "%doe%jane%" for the path. All input is passed as bound arguments, and download selects the
     * downloaded or the streamed set.
     */
    public Cursor search(String searchtext, boolean downloadedonly) {
        Cursor res = null;

        SQLiteDatabase db = this.getReadableDatabase();

        int count = searchtext.trim().length() - searchtext.replaceAll(" ", "").length();
        String where = "";
        if (downloadedonly) {
            where = " AND download=2";
        } else {
            where = " AND download=0";
        }
        String wildcardText;
        if (count == 1) {
            String[] parts;
            String part1 = "";
            String part2 = "";
            String full = "";
            parts = searchtext.split(" ");
            part1 = parts[0];
            part2 = parts[1];
            // Also match the two words in reversed order
            full = part2 + "%" + part1;

            wildcardText = searchtext.replace(" ", "%");

            res = db.rawQuery("select * from " + BOOKS + " where (" + BookColumn() + " like ? OR " + BookColumn() + " like ? OR " + AUTHOR + " like ? OR " + TITLE + " like ?)" + where, new String[]{"%" + wildcardText + "%", "%" + full + "%", "%" + wildcardText + "%", "%" + wildcardText + "%"});
        } else {
            wildcardText = searchtext.replace(" ", "%");
            res = db.rawQuery("select * from " + BOOKS + " where (" + BookColumn() + " like ? OR " + AUTHOR + " like ? OR " + TITLE + " like ?)" + where, new String[]{"%" + wildcardText + "%", "%" + wildcardText + "%", "%" + wildcardText + "%"});
        }

        // The returned cursor stays open for the caller.
        Log.d(LOG_TAG, "datacount:" + wildcardText + "," + res.getCount());
        return res;
    }


    /**
     * Counts every row, whatever its download value.
     */
    public Integer countOfRecords() {
        Integer cursorCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + BOOKS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor == null) {
            return cursorCount;
        }
        if (cursor.getCount() > 0) {
            cursorCount = cursor.getCount();
        }
        cursor.close();
        return cursorCount;
    }

    /**
     * Chooses realpath for single-file books and bookpath for folder books; every path lookup
     * relies on this and SetPath agreeing with how AddData stored the row.
     */
    private String BookColumn() {
        if (MainActivity.booksAreSingleFile) {
            return REALPATH;
        } else {
            return BOOKPATH;
        }
    }

    /**
     * Adds a base folder prefix only in single-file mode: the phone download folder normally, or
     * Server.bBaseFolder for Synology. Example: "x.mp3" becomes bBaseDownloadFolderPhone +
     * "/x.mp3". In folder mode the path is returned unchanged.
     */
    private String SetPath(String bookpathname) {
        if (MainActivity.booksAreSingleFile) {
            if (!MainActivity.isSynology) {
                bookpathname = MainActivity.bBaseDownloadFolderPhone + "/" + bookpathname;
            } else {
                bookpathname = Server.bBaseFolder + "/" + bookpathname;
            }
        }
        return bookpathname;
    }

    /**
     * Unlike the check methods, returns the real number of rows with this download value, or 0.
     */
    public Integer checkCountOfRecords(Integer downloadValue) {
        Integer cursorCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "";
        where = " WHERE " + DOWNLOAD + "=" + downloadValue;
        String selectQuery = "SELECT * FROM " + BOOKS + where;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor == null) {
            return cursorCount;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return cursorCount;
        } else {
            cursorCount = cursor.getCount();
            cursor.close();
            return cursorCount;
        }
    }

    /**
     * Strips the base folder for the current mode, then keeps only the text after the last "/".
     * Example: "B/author/book" with base "B" gives "author/book" and then "book". String.replace
     * removes every occurrence of the prefix, not only a leading one. Null input gives null.
     */
    public String getAudiobookName(String fullpath) {
        String result = null;
        if (fullpath != null) {
            if (MainActivity.isSynology) {
                result = fullpath.replace(Server.bBaseFolder + "/", "");
            } else {
                result = fullpath.replace(MainActivity.bBaseDownloadFolderPhone + "/", "");
            }

            if (result.contains("/")) {
                result = result.substring(result.lastIndexOf("/") + 1, result.length());
            }
        }
        return result;
    }


    /**
     * The column name is used as given. With no row for this id, the update simply changes
     * nothing; exceptions are printed and swallowed.
     */
    public void editBook(int id, String column, String value) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + ID + "=" + id;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                ContentValues cv = new ContentValues();
                cv.put(column, value);
                db.update(BOOKS, cv, ID + " = " + id, null);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a value only when exactly one row matches the path, across all download values, so a
     * book stored both streamed and downloaded gives null. With isInt set, the value is read as an
     * int and turned into a string. An unknown column makes getColumnIndexOrThrow throw, which is
     * caught and gives null.
     */
    public String getColumnVal(String bookpathname, String columnname, Boolean isInt) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + BookColumn() + " like " + DatabaseUtils.sqlEscapeString(SetPath(bookpathname));
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    String columnValue = null;
                    if (isInt) {
                        columnValue = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(columnname)));
                    } else {
                        columnValue = cursor.getString(cursor.getColumnIndexOrThrow(columnname));
                    }
                    cursor.close();
                    return columnValue;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns realpath or bookpath depending on the mode, or null when the id does not match
     * exactly one row.
     */
    public String getBookNameFromId(int id) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + ID + "=" + id;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    String columnValue = null;
                    cursor.moveToFirst();
                    if (MainActivity.booksAreSingleFile) {
                        columnValue = cursor.getString(cursor.getColumnIndexOrThrow(REALPATH));
                    } else {
                        columnValue = cursor.getString(cursor.getColumnIndexOrThrow(BOOKPATH));
                    }
                    cursor.close();
                    return columnValue;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The finally block also closes the cursor when the column lookup throws. A null result for an
     * unknown id, for example -1, is what lets AddData skip its poster update.
     */
    public String getBookInfo(int id, String colname, boolean isInt) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + ID + "=" + id;
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    String columnValue = null;
                    cursor.moveToFirst();
                    if (isInt) {
                        columnValue = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(colname)));
                    } else {
                        columnValue = cursor.getString(cursor.getColumnIndexOrThrow(colname));

                    }

                    cursor.close();
                    return columnValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Uses exact equality (case-sensitive), unlike the LIKE lookups elsewhere, and returns -1 for
     * null input or no match.
     */
    public int getIdFromPath(String fullbookpath) {
        if (fullbookpath != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + BookColumn() + "=" + DatabaseUtils.sqlEscapeString(SetPath(fullbookpath));

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int id = cursor.getInt(0);
                    cursor.close();
                    return id;
                }
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns the id of the first row whose actualfile matches through LIKE, or -1.
     */
    public int getIdFromActualFile(String fileActualFile) {
        if (fileActualFile != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + ACTUALFILE + " like " + DatabaseUtils.sqlEscapeString(fileActualFile);

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int id = cursor.getInt(0);
                    cursor.close();
                    return id;
                }
                cursor.close();
            }
        }
        return -1;
    }


    /**
     * First demotes every row with valid below 3 (active and in progress) to 0, so finished books
     * keep 3. Then it marks the given book active and writes the current file from PlayerActivity
     * and the position from ForegroundService. A null posterlink keeps the stored one, but
     * timetable is always written, even when null.
     */
    public void updateNewBook(int static_bookid, String posterlink, String timetable) {
        SQLiteDatabase db = this.getWritableDatabase();
        // This cursor is only checked for null before the bulk update; its rows are never read.
        String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + VALID + "<3" + "";

        Cursor cursor = db.rawQuery(selectQuery, null);
        ContentValues values = new ContentValues();
        if (cursor != null) {
            values.put(VALID, 0);
            db.update(BOOKS, values, VALID + " < 3", null);
        }
        cursor.close();


        String selectQuery2 = "SELECT * FROM " + BOOKS + " WHERE " + ID + "=" + static_bookid;

        Cursor cursor2 = db.rawQuery(selectQuery2, null);
        ContentValues values2 = new ContentValues();
        if (cursor2 != null) {
            values2.put(ACTUALFILE, PlayerActivity.actual_file);
            values2.put(POSITION, ForegroundService.current_position);
            if (posterlink != null) {
                values2.put(POSTERLINK, posterlink);
            }
            values2.put(TIMETABLE, timetable);
            values2.put(VALID, 1);
            db.update(BOOKS, values2, ID + " = " + static_bookid, null);

        }
        cursor2.close();
    }

    /**
     * Same demotion as updateNewBook, but only the poster link and the active mark are written;
     * file and position are left as stored.
     */
    public void updateNewBookPhone(int static_bookid, String posterlink) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + BOOKS + " WHERE " + VALID + "<3" + "";

        Cursor cursor = db.rawQuery(selectQuery, null);
        ContentValues values = new ContentValues();
        if (cursor != null) {
            values.put(VALID, 0);
            db.update(BOOKS, values, VALID + " < 3", null);
        }
        cursor.close();
        String selectQuery2 = "SELECT * FROM " + BOOKS + " WHERE " + ID + "=" + static_bookid;
        Cursor cursor2 = db.rawQuery(selectQuery2, null);
        ContentValues values2 = new ContentValues();
        if (cursor2 != null) {
            if (posterlink != null) {
                values2.put(POSTERLINK, posterlink);
            }

            values2.put(VALID, 1);
            db.update(BOOKS, values2, ID + " = " + static_bookid, null);

        }
        cursor2.close();
    }


    /**
     * Takes the book id, file and position from static playback fields rather than parameters, so
     * those must be current when this runs.
     */
    public void updateActiveBook() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values2 = new ContentValues();
        values2.put(ACTUALFILE, PlayerActivity.actual_file);
        values2.put(POSITION, ForegroundService.current_position);
        values2.put(PERCENTAGE, ct.getPercentage(ForegroundService.current_position, PlayerActivity.static_bookid));
        db.update(BOOKS, values2, ID + " = " + PlayerActivity.static_bookid, null);
    }

    /**
     * Returns the position of the first playing row, or 0 when the table is empty or the query
     * fails.
     */
    public int playingPosition() {
        int pos = 0;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + PLAYING;

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    pos = cursor.getInt(2);
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }

    /**
     * Returns the file of the first playing row, or an empty string when there is none.
     */
    public String playingTrack() {
        String track = "";

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + PLAYING;

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    track = cursor.getString(1);
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return track;
    }

    /**
     * Keeps the playing table at one row. The update has no where clause and overwrites every row,
     * and the insert happens only when the table is empty. updateActiveBook runs outside the try
     * block and uses static fields, not these arguments, and its exceptions reach the caller.
     */
    public void setPlayingPosition(String actualFile, int position, boolean alsoUpdateActiveBook) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT * FROM " + PLAYING;
            Cursor cursor = db.rawQuery(selectQuery, null);
            ContentValues values2 = new ContentValues();
            values2.put(ACTUALFILE, actualFile);
            values2.put(POSITION, position);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.update(PLAYING, values2, null, null);
            } else {
                db.insert(PLAYING, null, values2);

            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (alsoUpdateActiveBook) {
            updateActiveBook();
        }
    }
}
