/*
 * Talks to a NAS web API over HTTP to log in, look up the paths and versions of the auth, list and
 * download endpoints, and walk a base folder to register audiobooks in the local database. The
 * login methods produce a session id that the listing calls read from PlayerActivity.sid. getSid
 * first calls setApiPaths, so getApiPathOrVersion can return stored endpoint values instead of its
 * defaults. Listing methods build URLs from the static bAddress and bBaseFolder and parse the JSON
 * reply. They add BookModel rows through MainActivity.db and pull tags and embedded cover art from
 * one audio file per book. Progress and results reach other screens through public static fields
 * such as folderSize, folderActual, readingPosterNumber, allposters and taskGetPostersFinished.
 */
package com.zalrevex.alfabooks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrevex.alfabooks.BookModel;
import com.zalrevex.alfabooks.DatabaseHelper;
import com.zalrevex.alfabooks.MainActivity;
import com.zalrevex.alfabooks.PlayerActivity;
import com.zalrevex.alfabooks.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state is static, so every instance shares the connection settings, session results
 * and progress counters. An instance holds only the Context used to reach an Activity for stored
 * text values, files and resources.
 */
public class Server {

    private final Context context;
    /**
     * Set by getDirsFromJson while it scans a listing: true once any entry name is an audio name.
     * getSubdirectories reads it right after each call to decide whether to keep that folder.
     */
    private Boolean folderHasAudio;
    /**
     * Re-read from the stored "https" text value on every construction. Boolean.parseBoolean gives
     * true only for "true" in any letter case, so null or any other text gives false.
     */
    public static Boolean isHttps = false;
    private static final String LOG_TAG = "PlayerActivity";

    public static String newBookPath;
    public static String newBookActualFile;
    /**
     * Name of an image found by getBook for a book other than the one open in the player, or a
     * copy of poster for the open book.
     */
    public static String newBookposter;
    /**
     * bAddress is the URL prefix placed before /webapi/ in every request. bBaseFolder is both the
     * folder that gets listed and the prefix stripped from paths to form book names and real
     * paths.
     */
    public static String bAddress;
    public static String bLogin;
    public static String bPassword;
    public static String bBaseFolder;
    /**
     * Set to a message when a listing returns nothing or a reply lacks data. getBaseFolder clears
     * it before each of its requests.
     */
    public static String errorMessage;
    public static String webapiSSLException;
    /**
     * Grows while getSubdirectories walks it: subfolders found are appended to the end, so the
     * same index loop visits them too, giving a breadth-first walk of the whole tree.
     */
    static List<String> totallist;
    /**
     * Folder list handed to getPosters and read later by getAllPosters on the background thread.
     */
    static List<String> listOffolders = null;
    public static List<String> newBookFiles;
    public static boolean newBookFilesReady;
    public static JSONObject jsonobject;
    /**
     * Result of the last background poster scan; null until a scan finishes, and null as well when
     * that scan had no folder list.
     */
    public static List<String> allposters = null;
    /**
     * null before any getPosters call, false while a scan runs, true once onPostExecute has run.
     */
    public static Boolean taskGetPostersFinished = null;
    /**
     * Progress counter that each listing method resets to zero and then increases as it works.
     */
    public static int readingPosterNumber = 0;
    /**
     * Raw reply of the latest getSid or loginOTP request, or null when that request returned
     * nothing.
     */
    public static String resultOfGetSid = null;
    /**
     * folderSize is the expected number of books and folderActual the number of folder listings
     * that held data; both are read as progress values.
     */
    public static int folderSize = 0;
    public static int folderActual = 0;
    /**
     * Image file name from the folder of the book open in the player, or "sample" when that folder
     * holds no image.
     */
    public static String poster;

    /**
     * Set only by a successful setApiPaths call. Until both are set, getAudioLink returns the text
     * "null".
     */
    public static String webapiDownloadPath;
    public static String webapiDownloadVer;

    public Server(Context ctx) {
        context = ctx;
        //https check
        String substring = Query.readfromTxt(getActivity(context), "https");
        isHttps = Boolean.parseBoolean(substring);
    }

    /**
     * Returns the full paths of folders under bBaseFolder that directly hold audio files. It
     * returns null when bAddress is unset, the device is offline, the base listing fails, or there
     * is no session and no earlier list. With a session it lists the base folder, then walks
     * totallist by index while appending subfolders, so nested folders of any depth are visited.
     * Each getDirsFromJson call also stores book rows and covers. Without a session it returns the
     * earlier totallist and only recounts it.
     */
    public List<String> getSubdirectories() {
        String mainFolderEn;
        // Reset here so that the poster counter describes only this walk.
        readingPosterNumber = 0;
        if (Server.bAddress != null ) {
            if (Query.isOnline(getActivity(context))) {
                mainFolderEn = EncodingUtil.convertHtml(Server.bBaseFolder);
                List deletelist = new ArrayList<String>();

                // Only a non-empty session id triggers new network listings.
                if (PlayerActivity.sid != null && !PlayerActivity.sid.equals("")) {
                    // The first listing is of the base folder itself. Its result seeds the list
                    // that the loop below extends.
                    totallist = getDirsFromJson(Server.bBaseFolder);
                    if (totallist == null) {
                        return totallist;
                    }
                    //get all folders actual
                    folderSize = totallist.size();
                    folderActual = 0;
                    List linkslist;

                    if (totallist != null) {
                        // Starts at 1 and grows by one for each folder that holds audio.
                        readingPosterNumber = 1;
                        // The bound is re-read on every pass, so entries appended inside the loop
                        // are visited as well. Example: the base holds A and B, and A holds A1. At
                        // g=0, A is listed and A1 is appended (size 3); B is visited at g=1 and A1
                        // at g=2.
                        for (int g = 0; g < totallist.size(); g++) {
                            // A listing that fails says nothing of audio: no flag from the folder before.
                            folderHasAudio = false;
                            linkslist = getDirsFromJson(totallist.get(g));
                            int size = 0;
                            if (linkslist != null) {
                                size = linkslist.size();
                                // Appending the children lets the loop descend without recursion.
                                // The list is cleared afterwards because its contents now live in
                                // totallist.
                                totallist.addAll(linkslist);
                                linkslist.clear();
                            }
                            // A folder without audio is marked for removal, and folderSize grows
                            // by its subfolder count minus the folder itself. Example: folderSize
                            // 2 and a folder with 3 subfolders and no audio gives 2 + 3 - 1 = 4.
                            if(folderHasAudio) {
                                readingPosterNumber++;
                            }else{
                                deletelist.add(totallist.get(g));
                                folderSize = folderSize + size -1;
                            }
                        }
                    }
                } else if (totallist == null) {
                    // No session and no earlier list: there is nothing to list.
                    return null;
                }

                //remove folders without audio files
                for (Iterator<String> iterator = totallist.iterator(); iterator.hasNext(); ) {
                    String route = iterator.next();
                    if (deletelist.contains(route)) {
                        // Remove the current element from the iterator and the list.
                        iterator.remove();
                        Log.d("databesex", "DEL:" + route);
                    }
                }
               // The exact final count replaces the running estimate built in the loop.
               folderSize = totallist.size();
            }else{
                return null;
            }
        }else{
            return null;
        }
        return totallist;
    }

    /**
     * Lists one folder and returns true as soon as a non-directory entry has an audio name. It
     * returns false for an empty folder, a reply without data, or a parse failure. Here the
     * session id goes into the URL without the surrounding %22 quotes that the other listings use.
     */
    public Boolean linkHasAudioFiles(String linkname) {
        String encodedPath = EncodingUtil.convertHtml(linkname);

        Boolean result = false;
        String server = Server.bAddress;
        String apiPath = getApiPathOrVersion("list",true);
        String apiVer = getApiPathOrVersion("list",false);
        String link = server+ "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list&folder_path=%22" + encodedPath + "%22&limit=20000&_sid=" + PlayerActivity.sid;
        String resString = Query.fetchHttpList(link);

        try {
            // This assigns the shared static jsonobject, so the reply stays visible to other
            // methods after the call.
            jsonobject = new JSONObject(resString);
            if (jsonobject.has("data")) {
                String data = jsonobject.getString("data");

                JSONObject dataObject = new JSONObject(data);
                String files = dataObject.getString("files");
                JSONArray jsonarray = new JSONArray(files);

                for (int i = 0; i < jsonarray.length(); i++) {
                    // Directories are skipped, and the first audio file ends the scan through the
                    // early return.
                    if (jsonarray.getJSONObject(i).getString("isdir").equals("false")) {
                        result = ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("name"));
                        if(result) return result;
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("HTTPx:", "Problem parsing the JSON results", e);
        }
        return result;
    }

    /**
     * Lists linkName and returns the paths of its subfolders: an empty list when there are none,
     * or null when the request returns nothing or the reply lacks data. As side effects it sets
     * folderHasAudio, adds book rows for linkName, and saves tags and cover art from its first
     * audio file.
     */
    private List<String> getDirsFromJson(String linkName){

        List<String> foldersString = null;
        String apiPath = null;
        String apiVer = null;
        Boolean newPoster = false;
        String encodedPath = EncodingUtil.convertHtml(linkName);

        String server = Server.bAddress;
        apiPath = getApiPathOrVersion("list",true);
        apiVer = getApiPathOrVersion("list",false);

        // Path and session id are each wrapped in %22, an encoded double quote, around the value.
        String link = server+ "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list&folder_path=%22" + encodedPath + "%22&limit=20000&_sid=%22" + PlayerActivity.sid+"%22";

        String resString = Query.fetchHttpList(link);

        if (resString == null) {
            Server.errorMessage = "No data found!";
        } else {
            try {
                jsonobject = new JSONObject(resString);
                if (jsonobject.has("data")) {
                    String data = jsonobject.getString("data");

                    JSONObject dataObject = new JSONObject(data);
                    String files = dataObject.getString("files");

                    JSONArray jsonarray = new JSONArray(files);

                    foldersString = new ArrayList<String>();
                    // Reset before the scan so that the flag describes only this folder.
                    folderHasAudio=false;

                    for (int i = 0; i < jsonarray.length(); i++) {
                        // Only directory entries go into the returned list; files are checked only
                        // by name below.
                        if (jsonarray.getJSONObject(i).getString("isdir").equals("true")) {
                            foldersString.add(jsonarray.getJSONObject(i).getString("path"));
                         }
                        if(ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("name"))){
                            folderHasAudio=true;
                         }

                        // AddData is called once per image file, each time with that image as
                        // poster, so a folder with two images makes two calls. Example: under base
                        // /books, linkName /books/Author/Title gives the book name Title and the
                        // real path Author/Title.
                        if(ExtUtil.isImage(jsonarray.getJSONObject(i).getString("name"))){
                            String posterpath = jsonarray.getJSONObject(i).getString("path");
                            BookModel bm = new BookModel(
                                    getAudiobookName(linkName), ""
                                    , Integer.parseInt("0"), Integer.parseInt("0")
                                    , posterpath, "",
                                    Integer.parseInt("0"), linkName.replace(bBaseFolder + "/", ""));
                            MainActivity.db.AddData(bm.getBookpath(), bm.getActualfile(), bm.getPosition(), bm.getPercentage(),
                                    bm.getPoster(), bm.getTimetable(), Integer.parseInt("0"), bm.getRealpath(), Integer.parseInt("0"));
                            newPoster = true;
                        }
                    }
                    // A folder with audio but no image still gets a row, with poster "EMPTY".
                    // getSingleFileBooks tests for that same marker.
                    if (!newPoster && folderHasAudio) {
                        BookModel bm = new BookModel(
                                getAudiobookName(linkName), ""
                                , Integer.parseInt("0"), Integer.parseInt("0")
                                , "EMPTY", "",
                                Integer.parseInt("0"), linkName.replace(bBaseFolder + "/", ""));
                        MainActivity.db.AddData(bm.getBookpath(), bm.getActualfile(), bm.getPosition(), bm.getPercentage(),
                                bm.getPoster(),bm.getTimetable(),
                                Integer.parseInt("0"), bm.getRealpath(),Integer.parseInt("0"));
                    }
                    //read metadata and cover from the first audio file only
                    Boolean firstAudioDone = false;
                    // Only the first audio entry is used. The loop keeps running but does nothing
                    // after the flag is set, because the book id is looked up by book name, which
                    // is the same for every file.
                    for (int i = 0; i < jsonarray.length(); i++) {
                        if (ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("path")) && firstAudioDone==false) {
                            int bookid=MainActivity.db.getIdFromPath(getAudiobookName(linkName));
                            saveLocalImageFromAudio(jsonarray.getJSONObject(i).getString("path"),bookid);
                            firstAudioDone=true;
                        }
                    }

                    // Counts only listings whose reply held data, as progress against folderSize.
                    folderActual++;
             }
            } catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
                //no data
                if (jsonobject != null) {
                    if (!jsonobject.has("data")) {
                        errorMessage = "No data found!";
                        Log.d("HTTPx:", "No data found!");
                    }
                }
            }
        }
        return foldersString;
    }

    /**
     * Treats each audio file directly in bBaseFolder as a book of its own. It lists the base
     * folder once, adds a row for each audio file not stored yet, and returns the full paths of
     * all audio files found, new or already stored. It returns null when bAddress is unset, the
     * device is offline, the request returns nothing, or the reply lacks data.
     */
    public List<String> getSingleFileBooks(){
        String mainFolderEn = null;
        readingPosterNumber = 0;

        List<String> foldersString = null;
        String apiPath = null;
        String apiVer = null;

        if (Server.bAddress != null ) {
            if(Query.isOnline(getActivity(context))) {
                mainFolderEn = EncodingUtil.convertHtml(Server.bBaseFolder);

                String server = Server.bAddress;
                apiPath = getApiPathOrVersion("list", true);
                apiVer = getApiPathOrVersion("list", false);

                String link = server + "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list&folder_path=%22" + mainFolderEn + "%22&limit=20000&_sid=%22" + PlayerActivity.sid + "%22";

                String resString = Query.fetchHttpList(link);

                if (resString == null) {
                    Server.errorMessage = "No data found!";
                } else {
                    try {
                        jsonobject = new JSONObject(resString);
                        if (jsonobject.has("data")) {
                            String data = jsonobject.getString("data");

                            JSONObject dataObject = new JSONObject(data);
                            String files = dataObject.getString("files");
                            JSONArray jsonarray = new JSONArray(files);

                            foldersString = new ArrayList<String>();
                            folderHasAudio = false;
                            // In this mode folderSize counts only the newly added files.
                            folderSize = 0;

                            for (int i = 0; i < jsonarray.length(); i++) {
                                if ((jsonarray.getJSONObject(i).getString("isdir").equals("false") && ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("name")))){
                                    // The relative path is the key for duplicates. Example:
                                    // /books/a.mp3 under base /books becomes a.mp3, and a row with
                                    // that actual file stops a second insert.
                                    String actualfile = jsonarray.getJSONObject(i).getString("path").replace(Server.bBaseFolder + "/", "");
                                    if(!MainActivity.db.checkActualFileExists(actualfile)){
                                        Log.d("DATA1","Server link in:" + actualfile);
                                        // The book path is the base folder itself, and the real
                                        // path is the full file path.
                                        BookModel bm = new BookModel(
                                                Server.bBaseFolder, actualfile
                                                , Integer.parseInt("0"), Integer.parseInt("0")
                                                , "EMPTY", "",
                                                Integer.parseInt("0"),jsonarray.getJSONObject(i).getString("path"));
                                         MainActivity.db.AddData(bm.getBookpath(), bm.getActualfile(), bm.getPosition(), bm.getPercentage(),
                                                 bm.getPoster(),bm.getTimetable(),
                                                Integer.parseInt("0"), bm.getRealpath(),Integer.parseInt("0"));
                                        folderSize++;
                                    }
                                    foldersString.add(jsonarray.getJSONObject(i).getString("path"));

                                }
                            }

                            // The second pass reads covers only for rows whose poster is still
                            // "EMPTY". A bookid of zero or below means no row was found, so that
                            // file is skipped. readingPosterNumber counts every entry, audio or
                            // not.
                            for (int i = 0; i < jsonarray.length(); i++) {
                                if (ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("path"))) {
                                    int bookid = MainActivity.db.getIdFromPath(jsonarray.getJSONObject(i).getString("path").replace(Server.bBaseFolder + "/", ""));
                                    //only when no poster is stored yet
                                    if(bookid>0) {
                                        if(MainActivity.db.getBookInfo(bookid,"posterlink",false).equals("EMPTY")) {
                                            saveLocalImageFromAudio(jsonarray.getJSONObject(i).getString("path"), bookid);
                                        }
                                    }
                                }
                                readingPosterNumber++;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("HTTPx:", "Problem parsing the JSON results", e);
                        //no data
                        if (jsonobject != null) {
                            if (!jsonobject.has("data")) {
                                errorMessage = "No data found!";
                                Log.d("HTTPx:", "No data found!");
                            }
                        }
                    }
                }
                return foldersString;
            }
        }
        return null;
    }

    private void retrieveTitleAuthor(String path, int bookid){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if(MainActivity.isSynology){
                retriever.setDataSource(path, new HashMap<String, String>());
            }else{ retriever.setDataSource(path);}

            String title = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            String author = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            if(title!=null && author!=null){
                Log.d("DATABASEX", title + " ** " + author);
            }
            System.gc();
            try {
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * listOffolders is set before the task starts so that the background thread reads this list.
     * Callers poll taskGetPostersFinished and then read allposters.
     */
    public void getPosters(List<String> array) {
        listOffolders = array;
        taskGetPostersFinished = false;
        new GetPostersTask().execute(); //use async task for the tasks;
    }

    /**
     * doInBackground runs the network scan off the main thread, and onPostExecute raises the
     * finished flag on the main thread.
     */
    private class GetPostersTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            taskGetPostersFinished = false;
            // The empty list is at once replaced by the scan result, which is null when no folder
            // list was given.
            allposters = new ArrayList<String>();
            allposters = getAllPosters();

            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            taskGetPostersFinished = true;
        }
    }

    /**
     * Returns the file names needed to play book index. In single-file mode that is only the
     * book's own file, and the first match ends the scan. Otherwise it is every audio file in the
     * book's folder. It also records a poster name: into poster when index is the book open in the
     * player, else into newBookposter.
     */
    public List<String> getBook(int index) {
        String apiPath = getApiPathOrVersion("list",true);
        String apiVer = getApiPathOrVersion("list",false);
        String listPath = bAddress + "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list&folder_path=%22";
        String folder = "";

        DatabaseHelper db = new DatabaseHelper(getActivity(context));
        // The real path comes from a new DatabaseHelper, while the actual file name below is read
        // through MainActivity.db.
        String realPath = db.getBookInfo(index,"realpath",false);
        folder = Server.bBaseFolder+"/" + realPath;

        if(MainActivity.booksAreSingleFile){
            folder = Server.bBaseFolder;
        }

            // Strips "/volume1/" through "/volume8/" anywhere in the path. Example:
            // "/volume1/books/Title" becomes "books/Title".
            for(int z = 1; z<9; z++){
            folder = folder.replace("/volume"+z+"/","");
            }

        String encodedPath = EncodingUtil.convertHtml(folder);
        String resString = Query.fetchHttpList(listPath + encodedPath + "%22&limit=20000&_sid=%22" + PlayerActivity.sid+"%22");
        List<String> FileNames = new ArrayList<>();
        Boolean posterFound = false;

        if (resString != null) {
            try {
                // A reply that mentions an error with code 119 clears MainActivity.isLogged,
                // whether or not the rest of it parses.
                if(resString.contains("error") && resString.contains("\"code\":119")) MainActivity.isLogged=false;

                JSONObject jsonobject = new JSONObject(resString);
                // optString gives an empty string when data is missing, so a reply without data
                // returns the empty list without parsing further.
                String data = jsonobject.optString("data");
                //only when data has values, means that there are files in folder
                if (!data.isEmpty()) {
                    JSONObject dataObject = new JSONObject(data);
                    String files = dataObject.optString("files");
                    JSONArray jsonarray = new JSONArray(files);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        if (MainActivity.booksAreSingleFile) {
                            if(jsonarray.getJSONObject(i).getString("name").equals(MainActivity.db.getBookInfo(index,"actualfile",false))){
                                FileNames.add(jsonarray.getJSONObject(i).getString("name"));
                                return FileNames;
                            }
                        } else {
                            if (ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("name"))) {
                                FileNames.add(jsonarray.getJSONObject(i).getString("name"));
                            }
                        }

                        // Every image overwrites the previous one, so the last image in the
                        // listing wins. In single-file mode only images listed before the matching
                        // file are seen.
                        if(ExtUtil.isImage(jsonarray.getJSONObject(i).getString("path"))){
                            if(index==PlayerActivity.static_bookid){
                                poster=jsonarray.getJSONObject(i).getString("name");
                            }else {
                                newBookposter = jsonarray.getJSONObject(i).getString("name");
                            }
                            posterFound = true;
                        }
                    }
                    // After the loop, the open book gets "sample" when no image was seen.
                    // Otherwise newBookposter is made to match poster.
                    if (index == PlayerActivity.static_bookid) {
                        if (posterFound == false) {
                            poster = "sample";
                        } else {
                            newBookposter = poster;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
            }
        }
        return FileNames;
    }

    /**
     * For each folder in listOffolders, lists bBaseFolder/folder and adds one book row. Its poster
     * is the first image path found, or "EMPTY" when there is none. The returned list holds one
     * such entry per folder whose listing parsed, in folder order. Each folder's first audio file
     * then supplies tags and cover. Returns null when listOffolders is null.
     */
    public List<String> getAllPosters() {
        String server = Server.bAddress;
        String apiPath = getApiPathOrVersion("list",true);
        String apiVer = getApiPathOrVersion("list",false);
        String listPath = server + "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list&folder_path=%22";
        List<String> foldersString;
        String folder = "";
        Boolean posterFound = false;
        List<String> folderspath  = listOffolders;

        if(folderspath==null )return null;

        foldersString = new ArrayList<>();
        readingPosterNumber = 0;
        for (int index = 0; index < folderspath.size(); index++) {
            posterFound = false;
            // Counts every folder started, including those whose request fails.
            readingPosterNumber++;
            folder = folderspath.get(index);

                // Strips /volumeN/ segments the same way getBook does, before encoding.
                for(int z = 1; z<9; z++){
                    folder = folder.replace("/volume"+z+"/","");
                }
            String encodedPath = EncodingUtil.convertHtml(folder);
            // bBaseFolder is joined unencoded with an encoded slash (%2F), so the folder entries
            // are expected to be relative to the base.
            String resString = Query.fetchHttpList(listPath + bBaseFolder+"%2F"+encodedPath + "%22&limit=20000&_sid=%22" + PlayerActivity.sid + "%22");
 if(resString!=null) {
                try {
                    JSONObject jsonobject = new JSONObject(resString);
                    String data = jsonobject.getString("data");
                    JSONObject dataObject = new JSONObject(data);
                    String files = dataObject.getString("files");

                    JSONArray jsonarray = new JSONArray(files);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        if (ExtUtil.isImage(jsonarray.getJSONObject(i).getString("path"))) {
                            String postername = jsonarray.getJSONObject(i).getString("path");
                            foldersString.add(postername);
                            BookModel bm = new BookModel(getAudiobookName(listOffolders.get(index)), ""
                                    , Integer.parseInt("0"), Integer.parseInt("0")
                                    , postername, "", Integer.parseInt("0"), listOffolders.get(index));
                            MainActivity.db.AddData(bm.getBookpath(), bm.getActualfile(), bm.getPosition(), bm.getPercentage(),
                                    bm.getPoster(),bm.getTimetable(), Integer.parseInt("0"), bm.getRealpath(),Integer.parseInt("0"));
                            posterFound = true;
                            // Stops at the first image, so each folder gets at most one poster row
                            // from this loop.
                            break;
                        }
                    }

                    if (!posterFound) {
                        foldersString.add("EMPTY");
                        BookModel bm = new BookModel(getAudiobookName(listOffolders.get(index)), ""
                                , Integer.parseInt("0"), Integer.parseInt("0")
                                , "EMPTY", "", Integer.parseInt("0"), listOffolders.get(index)
                        );
                        MainActivity.db.AddData(bm.getBookpath(), bm.getActualfile(), bm.getPosition(), bm.getPercentage(),
                                bm.getPoster(),bm.getTimetable(),
                                Integer.parseInt("0"), bm.getRealpath(), Integer.parseInt("0"));
                    }

                    //Save Local Picture from the first audio file
                    Boolean firstAudioDone = false;
                    for (int i = 0; i < jsonarray.length(); i++) {
                        if (ExtUtil.isAudio(jsonarray.getJSONObject(i).getString("path")) && firstAudioDone == false) {
                            // The book id is looked up by the book name derived from the folder,
                            // matching the row just added.
                            int bookid = MainActivity.db.getIdFromPath(getAudiobookName(listOffolders.get(index)));
                            saveLocalImageFromAudio(jsonarray.getJSONObject(i).getString("path"), bookid);
                            firstAudioDone = true;
                        }
                    }
                } catch (JSONException e) {
                    Log.e("HTTPx:", "Problem parsing the JSON results", e);
                }
            }
        }
        return foldersString;
    }

    /**
     * Strips the base prefix and keeps the last path segment. With base /books,
     * /books/Author/Title gives Title and /books/a.mp3 gives a.mp3. A path outside the base still
     * gives its last segment.
     */
    public static String getAudiobookName(String item){
        String filename = item.replace(Server.bBaseFolder + "/", "");
        if(filename.contains("/")){
            filename = filename.substring(filename.lastIndexOf("/") + 1);
        }
        return filename;
    }

    /**
     * Refreshes the endpoint paths, then logs in with the stored account and returns the session
     * id. A reply that fails to parse and mentions error code 403 gives "2factor"; code 400 gives
     * "error_login_" plus the raw reply. Every other failure gives "". The sid is not stored here;
     * the raw reply goes to resultOfGetSid.
     */
    public String getSid() {
        setApiPaths();
        String result = null;
        webapiSSLException = null;

        String server = Server.bAddress;
        String apiPath = getApiPathOrVersion("auth",true);
        String apiVer = getApiPathOrVersion("auth",false);
        // Credentials are URL-encoded so that characters such as & or + stay inside their own
        // query parameter.
        String userEn = encodeit(Server.bLogin);
        String passEn = encodeit(Server.bPassword);

        String link = server + "/webapi/"+ apiPath +"?api=SYNO.API.Auth&version="+apiVer+"&method=login&account=" + userEn + "&passwd=" + passEn + "&session=FileStation&format=sid";
        resultOfGetSid = null;

        String resString = Query.fetchHttpList(link);
        resultOfGetSid=resString;
        if (resString == null) {
            Log.d(LOG_TAG, "SOMETHING.....NOT....LOGGED......");
        } else {
            try {
                JSONObject jsonobject = new JSONObject(resString);
                // A reply without data or sid throws here, which sends it to the error checks
                // below.
                String data = jsonobject.getString("data");
                JSONObject dataObject = new JSONObject(data);
                result = dataObject.getString("sid");
            } catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
                if(resString.contains("error") && resString.contains("\"code\":403")) {
                    result="2factor";
                }else if(resString.contains("error") && resString.contains("\"code\":400")) {
                    result="error_login_"+resString;
                }

            }
        }
        if(result==null) result = "";
        return result;
    }

    /**
     * True when the text parses as a JSON object or as a JSON array.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch(JSONException ex) {
            // a valid JSONArray is accepted as well
            try {
                new JSONArray(test);
            } catch(JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists filepath with the perm extra through entry.cgi version 2, which is fixed here rather
     * than looked up. It returns the raw reply when that reply parses and holds data, and null
     * when the request returns nothing. A reply mentioning error code 403 gives "2factor", and any
     * other reply with success false gives readable text from getErrorText.
     */
    public String checkPermissionFolder(String filepath) {

        String server = Server.bAddress;
        String filepathEnc = EncodingUtil.convertHtml(filepath);
        String link = server + "/webapi/entry.cgi?api=SYNO.FileStation.List&method=list&version=2&folder_path=%22" + filepathEnc + "%22&additional=[%22perm%22]&_sid=%22" + PlayerActivity.sid+"%22";

        String resString = Query.fetchHttpList(link);
        if (resString == null) {
            Log.d(LOG_TAG, "SOMETHING...............");
        } else {
            try {
                JSONObject jsonobject = new JSONObject(resString);
                // data is read only so that a reply without it throws and reaches the error
                // checks.
                String data = jsonobject.getString("data");
            } catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
                Log.d(LOG_TAG, "RES:" + resString);
                if(resString.contains("error") && resString.contains("\"code\":403")) {
                    Log.d(LOG_TAG, "2fa must be:");
                    return "2factor";
                }else if(resString.contains("\"success\":false")){
                    Log.d(LOG_TAG, "error:"+resString);
                    resString=getErrorText(resString);

                }
            }
        }
        return resString;
    }

    public String loginOTP(int otp_code, String rememberMe){
        // Pads the code to six digits, so 42 becomes "000042".
        String otpcode = String.format("%06d", otp_code);

        String server = Server.bAddress;
        // "true" becomes "yes"; any other value is passed on as it is.
        if(rememberMe.equals("true")){
            rememberMe="yes";
        }

        String apiPath = getApiPathOrVersion("auth",true);
        String apiVer = getApiPathOrVersion("auth",false);
        // The device name is what a later loginOTPwithoutEntryPIN call sends with the saved device
        // id.
        String link = server + "/webapi/" + apiPath +"?api=SYNO.API.Auth&version="+apiVer+"&method=login&account=" + encodeit(Server.bLogin) + "&passwd=" + encodeit(Server.bPassword) + "&otp_code="+otpcode+"&enable_device_token="+rememberMe+"&device_name=ALFABOOKS";

        Log.d(LOG_TAG,"loginOTP link:"+server + "/webapi/" + apiPath);
        String resString = Query.fetchHttpList(link);
        resultOfGetSid=resString;
        Log.d(LOG_TAG, "loginOTP link result received:" + (resultOfGetSid != null));

        String sid="";
        // The result is "" when the request returns nothing or lacks the success marker. It is
        // null when success is claimed but data or sid cannot be read. Otherwise it is the new
        // sid, which is also written to PlayerActivity.sid.
        if(resString != null && resString.contains("\"success\":true")){
            String MyDid=null;
            sid=null;
            try{
                JSONObject jsonobject = new JSONObject(resString);
                String data = jsonobject.getString("data");
                JSONObject dataObject = new JSONObject(data);
                sid = dataObject.getString("sid");

                //device id for remember me, the key differs between builds
                if(dataObject.has("did")) MyDid= dataObject.getString("did");
                // When both keys are present, device_id wins because it is read last.
                if(dataObject.has("device_id")) MyDid=dataObject.getString("device_id");
                MainActivity.did=MyDid;
                Log.d("PlayerActivity","MYDID received:"+(MyDid!=null));

                PlayerActivity.sid =sid;
            }catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
            }
        }
        return sid;
    }

    /**
     * Logs in with a stored device id instead of a one-time code. On success it sets the session
     * and device id and saves the sid and the current time in seconds as the text values sid and
     * sid_date. A failure leaves them unchanged and is not reported to the caller.
     */
    public void loginOTPwithoutEntryPIN (String did) {
        String server = Server.bAddress;
        String apiPath = getApiPathOrVersion("auth",true);
        String apiVer = getApiPathOrVersion("auth",false);

        String link = server + "/webapi/" + apiPath +"?api=SYNO.API.Auth&version="+apiVer+"&method=login&account=" + encodeit(Server.bLogin) + "&passwd=" + encodeit(Server.bPassword)+"&device_name=ALFABOOKS&device_id="+did;

        String resString = Query.fetchHttpList(link);
        if(resString != null && resString.contains("\"success\":true")) {
            Log.d(LOG_TAG, "LOGIN by DID success-----------------------");
            String sid="";
            try {
                JSONObject jsonobject = new JSONObject(resString);
                String data = jsonobject.getString("data");
                JSONObject dataObject = new JSONObject(data);
                sid = dataObject.getString("sid");
                MainActivity.did=did;
                PlayerActivity.sid = sid;

                Query.saveTxtfile(getActivity(context), "sid", PlayerActivity.sid);
                // Milliseconds are cut to whole seconds, so 1500 ms gives "1".
                String actualEpoch = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                Query.saveTxtfile(getActivity(context), "sid_date", actualEpoch);
            } catch (JSONException ex) {
                Log.e("HTTPx:", "Problem parsing the JSON results", ex);
            }
        }
    }

    public String logout(){
        String server = Server.bAddress;
        String apiPath = getApiPathOrVersion("auth",true);
        // Uses the stored auth path but a fixed version of 1, and returns the raw reply.
        String link =  server + "/webapi/" + apiPath +"?api=SYNO.API.Auth&version=1&method=logout&session=FileStation&_sid=" + PlayerActivity.sid;

        return Query.fetchHttpList(link);
    }

    /**
     * Walks down the base contexts until an Activity appears. It returns null for null, for a
     * context that is not a ContextWrapper, or when the chain ends without an Activity.
     */
    public Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    /**
     * Reads the album and artist tags into the book's title and author. Embedded cover art is
     * written as img/poster_<bookid>.jpg under the app files dir, with localposter set to 1.
     * Returns true only when embedded art exists; a bookid below zero skips everything. In
     * non-isSynology mode audiolink is a local file; otherwise the data is read over HTTP from the
     * URL built by getAudioLink.
     */
    private boolean saveLocalImageFromAudio(String audiolink,int bookid){
        boolean artworkFound=false;
        if(bookid>=0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String durl = getAudioLink(audiolink);
            try {
                if (!MainActivity.isSynology) {
                    File f = new File(audiolink);
                    // try-with-resources closes the stream once the retriever has taken the file
                    // descriptor.
                    try (FileInputStream in = new FileInputStream(f.getAbsolutePath())) {
                        retriever.setDataSource(in.getFD());
                    }
                } else {
                    retriever.setDataSource(durl, new HashMap<String, String>());
                }

                String title = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                String author = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                // A null tag leaves the stored field untouched.
                if(author!=null) MainActivity.db.editBook(bookid,"author",author);
                if(title!=null) MainActivity.db.editBook(bookid,"title",title);
                Log.d("DATABASEX",title+" ** "+author);

                byte[] artwork = retriever.getEmbeddedPicture();
                if(artwork !=null) {
                    Bitmap artworkBitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                    File directory = new File(getActivity(context).getFilesDir(), "img");
                    directory.mkdirs();

                    MainActivity.db.editBook(bookid,"localposter","1");
                    File path = new File(directory, "poster_" + bookid + ".jpg");
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(path);
                        // JPEG at quality 100. The bitmap is encoded again, so the saved bytes
                        // differ from the embedded ones.
                        artworkBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                    } catch (FileNotFoundException ex) {
                        Log.d("PlayerActivity", "PATH:" + bookid + " " + durl);
                        ex.printStackTrace();
                    }
                    artworkFound=true;
                }else{
                    Log.d("PlayerActivity","PATH miss:"+bookid);
                }
                retriever.release();
            } catch (IOException | RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        return artworkFound;
    }


    /**
     * When no embedded art was written, copies the first jpg, png or gif found directly in the
     * audio file's folder to the same poster_<bookid>.jpg name. The copy keeps the original bytes,
     * so a png ends up in a .jpg file, and this path does not set localposter. audiolink must
     * contain a slash, or substring throws.
     */
    public void saveLocalImage(String audiolink,int bookid) throws IOException {
        boolean result = saveLocalImageFromAudio(audiolink,bookid);

        //save localImage if not found
        if(!result){
            String folderpath = audiolink.substring(0, audiolink.lastIndexOf("/"));

            //get one image from folder

            File directory = new File(folderpath);
            File imgPath = findFirstImageFileUnderFolder(directory);
            if(imgPath!=null && imgPath.exists()){
                File imgDirectory = new File(getActivity(context).getFilesDir(), "img");
                imgDirectory.mkdirs();
                File destination = new File(imgDirectory,"poster_"+bookid+".jpg");
                copyFileUsingChannel(imgPath,destination);
                Log.d("PlayerActivity","PATH localimage:"+bookid+"-"+imgPath.getPath());
            }else{
                Log.d("PlayerActivity","PATH localimage:NO:"+bookid+"-"+folderpath);
            }
        }
    }

    /**
     * Looks only at the folder's direct children, in the order listFiles gives. Returns null when
     * the folder is missing, cannot be listed, is empty, or holds no matching file.
     */
    public static File findFirstImageFileUnderFolder(File rootFile){
        File[] files = rootFile.listFiles();
        if(files==null || files.length==0) return null;
        for(File file : files){
            if(file.isFile()){ //werifying if it is a file
                if(isImageFile(file)){
                    return file;
                }
            }
        }
        return null; //file not found
    }
    private static boolean isImageFile(File file){
        String name = file.getName();
        int i = name.lastIndexOf('.');
        // The extension is the text after the last dot, matched case-sensitively, so "a.JPG" does
        // not count. For a name with no dot, i is -1 and the whole name is used, so a file named
        // "png" counts.
        String extension = name.substring(i+1);

        return (extension.equals("jpg") || extension.equals("png") || extension.equals("gif"));
    }

    /*
     * File copy with channel
     * @param sourceFile
     * @param destFile
     */
    private void copyFileUsingChannel(File sourceFile, File destFile) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel =null;
        try {
            // transferFrom copies the whole source from position 0. The finally block closes both
            // channels even when the copy fails.
            sourceChannel = new FileInputStream(sourceFile).getChannel();
            destChannel = new FileOutputStream(destFile).getChannel();
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }finally{
            if (sourceChannel != null) sourceChannel.close();
            if (destChannel != null) destChannel.close();
        }

    }

    /**
     * Builds a download URL in open mode for one NAS path. It returns the text "null" when
     * setApiPaths has not stored the download path and version, when the sid is empty, or when
     * nasPath is null. Example: "/volume1/books/a.mp3" becomes "books/a.mp3", is encoded, and is
     * wrapped as a one-element quoted array, %5B%22...%22%5D.
     */
    public static String getAudioLink(String nasPath){
    String downloadLink="null";
        if(webapiDownloadPath!=null && webapiDownloadVer!=null) {
            String server = Server.bAddress;
            String apiPath = webapiDownloadPath;
            String apiVer = webapiDownloadVer;

            String link = server + "/webapi/" + apiPath + "?api=SYNO.FileStation.Download&version=" + apiVer + "&method=download";
            if (!PlayerActivity.sid.equals("")) {
                if (nasPath != null) {
                    for (int i = 1; i < 9; i++) {
                        nasPath = nasPath.replace("/volume" + i + "/", "");
                    }
                    nasPath = EncodingUtil.convertHtml(nasPath);
                    downloadLink = link + "&path=%5B%22" + nasPath + "%22%5D&mode=%22open%22&_sid=%22" + PlayerActivity.sid + "%22";
                }
            }
        }
        return downloadLink;
    }

    /**
     * Queries the API info endpoint for auth, list and download. When success is true it stores
     * each path and maxVersion under the names path_<type> and max_<type> that getApiPathOrVersion
     * reads. It also keeps the download pair in the static fields used by getAudioLink. A failed
     * or unparsable reply stores nothing, so earlier values or the defaults stay in use.
     */
    private void setApiPaths(){
        Log.d("PlayerActivity","GETAPI start");
        String resString = Query.fetchHttpList(Server.bAddress + "/webapi/query.cgi?api=SYNO.API.Info&version=1&method=query&query=SYNO.API.Auth,SYNO.FileStation.List,SYNO.FileStation.Download");
        if (resString != null) {
            try {
                JSONObject jsonobject = new JSONObject(resString);
                String success =  jsonobject.getString("success");
                String data = jsonobject.getString("data");
                JSONObject dataObject = new JSONObject(data);
                if(success.equals("true")){
                    Query.saveTxtfile(getActivity(context),"path_auth",dataObject.getJSONObject("SYNO.API.Auth").getString("path"));
                    Query.saveTxtfile(getActivity(context),"path_list",dataObject.getJSONObject("SYNO.FileStation.List").getString("path"));
                    Query.saveTxtfile(getActivity(context),"path_download",dataObject.getJSONObject("SYNO.FileStation.Download").getString("path"));
                    Query.saveTxtfile(getActivity(context),"max_auth",dataObject.getJSONObject("SYNO.API.Auth").getString("maxVersion"));
                    Query.saveTxtfile(getActivity(context),"max_list",dataObject.getJSONObject("SYNO.FileStation.List").getString("maxVersion"));
                    Query.saveTxtfile(getActivity(context),"max_download",dataObject.getJSONObject("SYNO.FileStation.Download").getString("maxVersion"));
                    webapiDownloadPath = dataObject.getJSONObject("SYNO.FileStation.Download").getString("path");
                    webapiDownloadVer = dataObject.getJSONObject("SYNO.FileStation.Download").getString("maxVersion");
                }
            } catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
            }
        }
    }


    //Look some new API path and api Version
    public String getApiPathOrVersion(String type,Boolean isPath){
        // A stored value always wins. Otherwise paths default to entry.cgi, except auth.cgi for
        // auth, and versions default to 2, except 6 for auth. Example: ("auth", false) with
        // nothing stored gives "6"; an unknown type gives entry.cgi or 2.
        String ret;
        if(isPath){
            ret=Query.readfromTxt(getActivity(context),"path_"+type);
        }else{
            ret=Query.readfromTxt(getActivity(context),"max_"+type);
        }

        if(ret==null){
            if(isPath){
                switch(type) {
                    case "download":
                        ret = "entry.cgi";
                        break;
                    case "list":
                        ret="entry.cgi";
                        break;
                    case "auth":
                        ret = "auth.cgi";
                        break;
                    default:
                        ret = "entry.cgi";
                        break;
                }
            }else{
                switch(type){
                    case "download":
                        ret="2";
                        break;
                    case "list":
                        ret="2";
                        break;
                    case "auth":
                        ret="6";
                        break;
                    default:
                        ret="2";
                        break;
                }

            }
        }
        return ret;
    }

    /**
     * Lists subfolders for a folder picker: "/" asks for the share list, and any other path lists
     * that folder. It returns the full paths of directory entries, or an empty list when there is
     * no reply or parsing fails. errorMessage gets the raw reply only when the reply holds data
     * but success is not true.
     */
    public List<String> getBaseFolder(String folder) {
        String folderEn = EncodingUtil.convertHtml(folder);
        List<String> folders = new ArrayList<String>();

        String server = Server.bAddress;
        String link = null;
        String apiPath = getApiPathOrVersion("list",true);
        String apiVer = getApiPathOrVersion("list",false);

        if (folder.equals("/")) {
            link = server + "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list_share&_sid=%22" + PlayerActivity.sid + "%22";
        } else {
            link = server + "/webapi/" + apiPath + "?api=SYNO.FileStation.List&version=" + apiVer + "&method=list&folder_path=%22" + folderEn + "%22&_sid=%22" + PlayerActivity.sid+"%22";
        }
        errorMessage = null;
        String resString = Query.fetchHttpList(link);
        if (resString == null) {
            Log.d(LOG_TAG, "SOMETHING...............");
        } else {
            try {
                JSONObject jsonobject          = new JSONObject(resString);
                String     success             = jsonobject.getString("success");
                String     data                = jsonobject.getString("data");
                JSONObject dataObject          = new JSONObject(data);
                if (success.equals("true")) {
                    // Share lists and folder lists come under different keys, so both are checked,
                    // and both feed the same result.
                    if (dataObject.has("shares")) {
                        JSONArray  jsonarray         = new JSONArray(dataObject.getString("shares"));
                        for (int i = 0; i < jsonarray.length(); i++) {
                            if (jsonarray.getJSONObject(i).getString("isdir").equals("true")) {
                                folders.add(jsonarray.getJSONObject(i).getString("path"));
                            }
                        }
                    }

                    if (dataObject.has("files")) {
                        JSONArray  jsonarray         = new JSONArray(dataObject.getString("files"));
                        for (int i = 0; i < jsonarray.length(); i++) {
                            if (jsonarray.getJSONObject(i).getString("isdir").equals("true")) {
                                folders.add(jsonarray.getJSONObject(i).getString("path"));
                            }
                        }
                    }
                }else{
                    errorMessage="Error found:"+resString;
                }
            } catch (JSONException e) {
                Log.e("HTTPx:", "Problem parsing the JSON results", e);
            }
        }
        return folders;
    }

    /**
     * Maps a login error reply to readable text by the first listed code it contains, checked 400
     * first and then 401 to 410. Matching is by substring, so a reply containing both 400 and 403
     * gives the login message. A reply with no listed code gives a link and port hint followed by
     * the reply.
     */
    public String getErrorText(String code){
        if(code.contains("400")) {
            return getActivity(context).getResources().getString(R.string.settings_correct_login);
        }else if(code.contains("401")){
            return "Disabled account.";
        }else if(code.contains("402")){
            return "Denied permission.";
        }else if(code.contains("403")){
            return "2-factor authentication code required.";
        }else if(code.contains("404")){
            return "Failed to authenticate 2-factor authentication code.";
        }else if(code.contains("406")){
            return "Enforce to authenticate with 2-factor authentication code.";
        }else if(code.contains("407")){
            return "Blocked IP source.";
        }else if(code.contains("408")){
            return "Expired password cannot change.";
        }else if(code.contains("409")){
            return "Expired password.";
        }else if(code.contains("410")){
            return "Password must be changed.";
        }
        return " LINK/Port check\n"+code;
    }

    /**
     * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c". If encoding throws, the text is
     * returned unchanged.
     */
    public static String encodeit(String text) {
        String encstr = text;
        try {
            encstr = URLEncoder.encode(encstr, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encstr;
    }
}
