/*
 * Shows one audiobook's title, author, cover and summary, and lets the user search an online book
 * site for a summary and cover, download the book's files, open the player, or hear the summary
 * read aloud. Fields come from MainActivity.db and the launching intent; a fresh web search stores
 * its summary followed by the source link in square brackets, and onCreate splits that form again
 * on later visits. The server's file list lives in the static testfiles, refilled by
 * GetBookFilesTask on each resume and read by the download check, DownloadTask and the
 * download-complete receiver. Summary language detection fills langCode, which speakSummary needs.
 */
package com.zalrevex.alfabooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.zalrevex.alfabooks.utils.Animatoo;
import com.zalrevex.alfabooks.utils.AutoResizeTextView;
import com.zalrevex.alfabooks.utils.ExtUtil;
import com.zalrevex.alfabooks.utils.Phone;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.zalrevex.alfabooks.utils.Statics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate wires the views, loads stored data and may start a web
 * search; onStart fetches the site query pieces until one response has arrived; onResume re-hides
 * the edit controls and refreshes the cover and download state each time the screen returns.
 */
public class BookDetailActivity extends Activity {
    private ImageView bookCover;
    private CardView bookCoverCard;
    private String bookTitle, bookAuthor, bookSummary;
    private int bookId;
    /**
     * Plain-text result titles for the popup list, filled in the same order as the result links,
     * so a list position doubles as the link index passed to getWebData.
     */
    private List<String> foundLinks = new ArrayList<>();
    private PopupWindow mPopupLinks;
    private ListView list_book_links;
    private Button cancel_listbooks;
    private AutoResizeTextView title, author, description, link;
    private AutoResizeTextView numberFound;
    private EditText search_update;
    private TextView text_your_search;
    private ImageView list_found, update_search_again, radar;
    private RelativeLayout rel_book_detail;
    /**
     * Static, so it survives between instances of this screen: once a site configuration response
     * has been received, onStart no longer fetches it.
     */
    private static boolean searchHtmlTagsFound;
    /**
     * Which search result getWebData uses; set by a pick in the popup and kept for later searches
     * with the search button, which is why getWebData checks it against each new result count.
     */
    private int useFoundLinkIndex = 0;
    /**
     * Cover size toggle, always 0 (150 dp) or 1 (300 dp).
     */
    private int swapImage = 0;
    private int numberListBooksFound = 0;
    /**
     * Address of the cover currently previewed as test_poster.jpg; non-null means the save-poster
     * button has something to save.
     */
    private String actualPosterPath=null;
    private ImageView edit_poster;
    private ImageView edit_book;
    private boolean editMode = false;
    private Query query;
    private Context context;
    private String searchTerm;
    Server nas = null;
    /**
     * Static server file names for the current book, shared by the tasks below and the download
     * receiver; DownloadTask and GetBookFilesTask replace it wholesale.
     */
    public static List<String>
            testfiles = null;
    private boolean isDownloading = false;
    private ImageView book_offline;
    private ImageView pending_login, goto_player;
    DownloadManager dm;
    /**
     * Id of the last request DownloadTask enqueued; the receiver acts only on that one, so
     * completions of the other files of the book are ignored.
     */
    private long downloadID;
    private boolean speechTalking = false;
    private LinearLayout lin_search;
    private android.speech.tts.TextToSpeech tts;
    private ImageView speaker;
    /**
     * Filled asynchronously by detectLanguageSummary with a language code, "undefined" or "err";
     * while it is still null, speakSummary only shows a toast.
     */
    private String langCode = null;
    /**
     * Tag passed with each speak call; onDone compares against it to know the summary finished.
     */
    private String utteranceId = "SPEECH_FINISHED";

    /**
     * Book-site link last chosen by getWebData, read by the diagnostic lookup behind a title tap.
     */
    private String studyTestLink = null;

    /**
     * Runs when any system download finishes; the id check filters for this book's last file. On a
     * match it records the book as downloaded ("2") and rewrites its paths to the phone copy,
     * which saveBookPath then reads.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id extra defaults to -1 when the broadcast carries none.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID == id) {
                toastMessage(bookTitle + " downloaded!");
                MainActivity.db.editBook(bookId, "download", "2");
                if(MainActivity.booksAreSingleFile) {
                    // In single-file mode the folder name is the first server file name minus its
                    // last four characters, e.g. "Book.mp3" becomes "Book", the same name
                    // DownloadTask used for the phone folder.
                    String tempBook = testfiles.get(0).substring(0, testfiles.get(0).length() - 4);
                    MainActivity.db.editBook(bookId, "realpath", MainActivity.bBaseDownloadFolderPhone +"/" +tempBook);
                    MainActivity.db.editBook(bookId, "bookpath",tempBook);
                }else {
                    // In folder mode the phone path is the download base folder plus the existing
                    // bookpath, e.g. base "/A" and bookpath "Saga" gives "/A/Saga".
                    MainActivity.db.editBook(bookId, "realpath", MainActivity.bBaseDownloadFolderPhone+ "/" + MainActivity.db.getBookInfo(bookId, "bookpath", false));
                }
                //finding the timetable folder
                String timeFolder = MainActivity.db.getBookInfo(bookId, "timetable", false).replace(Server.bBaseFolder+"/","");
                // timeFolder is the stored timetable path with the server base folder and its
                // slash removed, e.g. base "B" and "B/t/x" give "t/x".
                MainActivity.db.editBook(bookId, "timetable", timeFolder);
                MainActivity.db.editBook(bookId, "author", bookAuthor);
                MainActivity.db.editBook(bookId, "title", bookTitle);
                //check local file poster; without one the phone has no poster for the book
                File img = new File(getFilesDir(), "img");
                String posterName = "poster_" + bookId + ".jpg";
                File file = new File(img, posterName);
                if (file.exists()) {
                    MainActivity.db.editBook(bookId, "posterlink", file.getAbsolutePath());
                } else {
                    MainActivity.db.editBook(bookId, "posterlink", "EMPTY");
                }
                // Pushes the rows through updateDB_new with the settings list and the single-file
                // flag, after all the per-field edits above.
                MainActivity.db.updateDB_new(SettingsActivity.dataList, MainActivity.booksAreSingleFile);
                //update image
                book_offline.setImageResource(R.drawable.downloaded);
                // isDownloading stays true from the dialog until here, so a second download cannot
                // start while the files are still arriving.
                pending_login.setVisibility(View.INVISIBLE);
                isDownloading = false;
            }
        }
    };
    /**
     * Removes from the first "(" to the last ")" in one step, because the greedy group spans both;
     * e.g. "Dune (Unabridged) (2)" becomes "Dune " with the trailing space kept. Every occurrence
     * of that exact text is replaced; text without parentheses comes back unchanged and null comes
     * back as null.
     */
    private String sanitizeSearchTerm(String input) {
        if (input == null) {
            return null;
        }

       // Regex to remove anything inside or including parentheses
        Pattern pattern = Pattern.compile("\\((.*)\\)");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            input = input.replace(Objects.requireNonNull(matcher.group(0)), "");
        }

        return input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        setContentView(R.layout.activity_detail);
        Phone.applySmartPadding(this, R.id.rel_book_detail);
        context = getApplicationContext();
        bookCover = findViewById(R.id.detail_poster);
        bookCoverCard = findViewById(R.id.detail_poster_card);
        title = findViewById(R.id.detail_title);
        author = findViewById(R.id.detail_author);
        description = findViewById(R.id.detail_desc);
        link = findViewById(R.id.detail_link);
        search_update = findViewById(R.id.search_update);
        update_search_again = findViewById(R.id.update_search_again);
        radar = findViewById(R.id.radar);
        list_found = findViewById(R.id.list_found);
        rel_book_detail = findViewById(R.id.rel_book_detail);
        numberFound = findViewById(R.id.number_found);
        edit_poster = findViewById(R.id.edit_poster);
        goto_player = findViewById(R.id.goto_player);
        edit_book = findViewById(R.id.edit_book);
        text_your_search = findViewById(R.id.text_your_search);
        book_offline = findViewById(R.id.book_offline);
        nas = new Server(this);
        pending_login = findViewById(R.id.pending_login);
        speaker = findViewById(R.id.speaker);
        lin_search = findViewById(R.id.lin_searcher);
        Intent intent = getIntent();
        // 0 when the extra is missing; the poster save and the automatic search check bookId > 0,
        // treating 0 or less as a temporary book.
        bookId = intent.getIntExtra("bookId", 0);
        // With readFolderNames the intent title and the text-file author are used; otherwise the
        // database title and author win, and the intent and text file are only fallbacks when
        // those are null.
        if(ExtraSettingsActivity.readFolderNames) {
            bookTitle = intent.getStringExtra("bookTitleAuthor");
            bookAuthor = getAuthor();
        }else{
            String bookTitleExif = MainActivity.db.getBookInfo(bookId, "title", false);
            if(bookTitleExif != null){
                bookTitle = bookTitleExif;
            }else{
                bookTitle = intent.getStringExtra("bookTitleAuthor");
            }
            String bookAuthorExif = MainActivity.db.getBookInfo(bookId, "author", false);
            if(bookAuthorExif != null){
                bookAuthor = bookAuthorExif;
            }else{
                bookAuthor = getAuthor();
            }
        }

        Log.d("WEBX", ">> onCreate ID getAuthor TITLE : " + bookId + " "+bookAuthor+" "+bookTitle);
        // Tapping the title logs the summary behind the last chosen link and each server file
        // name, for diagnosis only.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //test get all files.
                testLink();
                if(testfiles!= null && testfiles.size()>0){
                    for(String testfile:testfiles){
                        Log.d("WEBX","ID:"+bookId +" testfile:"+testfile);
                    }
                }
            }
        });
        title.setText(bookTitle);
        author.setText(bookAuthor);
        link.setText("GoodReads.com");
        link.setTextColor(Color.RED);

        if (MainActivity.booksAreSingleFile) {
        // its a book file, not a folder
            if (ExtUtil.isAudio(bookTitle)) {
                // For audio file names the last four characters, such as ".mp3", are dropped
                // before cleaning, so the extension does not enter the search.
                search_update.setText(sanitizeSearchTerm(bookTitle.substring(0, bookTitle.length() - 4)));
            } else {
                search_update.setText(sanitizeSearchTerm(bookTitle));
            }
        } else {
            search_update.setText(sanitizeSearchTerm(bookTitle));
        }
        searchTerm = sanitizeSearchTerm(searchTerm);
        query = new Query();
        //animation radar
        Glide.with(context).load(R.raw.radar).skipMemoryCache(true).into(radar);
        update_search_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query form of the typed text: hyphens become spaces, then spaces become "+",
                // e.g. "Anne-Marie Saga" gives "Anne+Marie+Saga". getWebData reads this field, so
                // it must be set before the call.
                searchTerm = search_update.getText().toString().replace("-", " ").replace(" ", "+");
                Log.d("WEBX", ">> search term: "+useFoundLinkIndex+":" + searchTerm);
                getWebData(useFoundLinkIndex);
                hideKeyboard();
                resetSearchPosition();
            }
        });

        // Change Constraints
        search_update.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus lifts the search bar to the top so the keyboard does not cover it; losing
            // focus puts it back above the link.
            if (hasFocus) {
                moveSearchToTop();
            } else {
                resetSearchPosition();
            }
        });

        list_found.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupListBookLinks();
            }
        });

        bookCoverCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 - swapImage flips 0 to 1 and 1 to 0; the size in pixels is recomputed on every
                // tap.
                swapImage = 1 - swapImage;
                if (swapImage == 1) {
                    bookCoverCard.getLayoutParams().height = dpToPx(300);
                    bookCoverCard.getLayoutParams().width = dpToPx(300);
                } else {
                    bookCoverCard.getLayoutParams().height = dpToPx(150);
                    bookCoverCard.getLayoutParams().width = dpToPx(150);
                }
                bookCoverCard.requestLayout();
            }
        });
        //edit_poster poster save
        edit_poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the previewed cover under the book's own poster name and sets localposter
                // to "1"; nothing happens until a search has produced actualPosterPath.
                if(actualPosterPath != null) {
                    if (bookId > 0) {
                        query.saveImageFromUrl(BookDetailActivity.this, actualPosterPath, "poster_" + bookId + ".jpg");
                        MainActivity.db.editBook(bookId, "localposter", "1");
                        toastMessage(getString(R.string.book_detail_cover_saved));
                        edit_poster.setVisibility(View.INVISIBLE);
                    }else{
                        toastMessage(getString(R.string.settings_something_wrong));
                    }
                }
            }
        });
        //Goto Player Click
        goto_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A book marked "2" (downloaded to the phone) must not take the isSynology path in
                // saveBookPath. This therefore has to run before saveBookPath is called.
                if(MainActivity.db.getBookInfo(bookId, "download", true)!=null){
                   if(MainActivity.db.getBookInfo(bookId, "download", true).equals("2")){
                       if(MainActivity.isSynology) {
                           MainActivity.isSynology = false;//force false
                       }
                   }
                }
                saveBookPath(bookId);
                // The saved position is handed to the foreground service statically before the
                // player starts; parseInt needs the stored value to be a plain integer.
                ForegroundService.current_position = Integer.parseInt(MainActivity.db.getBookInfo(bookId, "position", true));
                PlayerActivity.actual_file = MainActivity.db.getBookInfo(bookId, "actualfile", false);
                Intent goToPlayer = new Intent(BookDetailActivity.this, PlayerActivity.class);
                goToPlayer.putExtra("confirmed", "Yes");
                goToPlayer.putExtra("id",bookId);
                goToPlayer.putExtra("timetable",MainActivity.db.getBookInfo(bookId, "timetable", false));
                // Records this book's id in the "actid" text file before the player opens.
                Query.saveTxtfile(BookDetailActivity.this, "actid",String.valueOf(bookId));
                startActivity(goToPlayer);
                Animatoo.animateSlideRight(BookDetailActivity.this);
                stopSpeech();//if talking
            }
        });
        //edit and update a book, replacement name or any external compatible image has the desired book.
        edit_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button leaves and enters edit mode. On entering, getImageGoodreads
                // reads the searchTerm field as it stands, not the text placed in the search box
                // on the lines after it.
                if(editMode) {
                    displayEditMode(false);
                }else{
                    getImageGoodreads();//saves tempo image
                    if(MainActivity.booksAreSingleFile){
                        if(ExtUtil.isAudio(bookTitle)) {
                            search_update.setText(sanitizeSearchTerm(bookTitle.substring(0, bookTitle.length() - 4)));
                        }else{
                            search_update.setText(sanitizeSearchTerm(bookTitle));
                        }
                    }else{
                        search_update.setText(sanitizeSearchTerm(bookTitle));
                    }
                    displayEditMode(true);
                   }
            }
        });
        //check if exists on phone
        book_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check book is not in phone to download it.
                openDialogDownload();
            }
        });
        //TTS
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!speechTalking) {
                    speakSummary();
                }else{
                    stopSpeech();
                    speaker.setImageResource(R.drawable.tts_silent);
                }
            }
        });

        //search terms (replace space by "+")
        if(bookTitle != null){
            // The first search uses the cleaned title shown in the search field, as the search button does.
            searchTerm = search_update.getText().toString().replace("-", " ").replace(" ", "+");
        }

        // check summary
        if(MainActivity.db.getBookInfo(bookId, "summary", false)!= null)
        {
            // Stored summaries have the form text + "[" + link + "]", written by getWebData; the
            // text before "[" is shown and the bracketed part becomes the link target. A summary
            // without "[" leaves the description and link as they are.
            bookSummary = MainActivity.db.getBookInfo(bookId, "summary", false);
            //find goodreads
            int pos = bookSummary.indexOf("[");
            if (pos != -1) {
                // A stored value of four characters or fewer, e.g. "[L]", shows the placeholder
                // summary instead.
                if(bookSummary.length() >4) {
                    description.setText(bookSummary.substring(0, pos));
                }else{
                    description.setText(getString(R.string.book_detail_summary));//replace "None."
                }
                description.requestLayout();
                radar.setVisibility(View.GONE);
                //update summary
                link.setTextColor(Color.GREEN);
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Takes the characters between "[" and the final one, e.g. "Plot[L]"
                        // yields "L".
                        intent.setData(Uri.parse(bookSummary.substring(pos+1,bookSummary.length()-1)));
                        startActivity(intent);
                    }
                });
            }
        } else //update summary if not exist yet
        {
            // With no stored summary a search starts at once, but only online and for a real book
            // id; it also fills the result list the popup needs.
            if (radar != null) {
                Glide.with(context).load(R.raw.radar).skipMemoryCache(true).into(radar);
            }
            if(Query.isOnline(context)) {
                if (bookId > 0) { //not temporal book
                    getWebData(useFoundLinkIndex);//must run it to get the links .
                }
            }
        }

            // The receiver registered below goes on the application context; onDestroy unregisters
            // it through the same context field, so both calls must keep using it.
            Log.d("PlayerActivity", ">> bookId: " + bookId);

            // listen for finished downloads
            ContextCompat.registerReceiver(context, onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);

            Glide.with(this).asGif().load(R.drawable.pending_images).into(pending_login);
            Log.d("WEBX", "searchTERM:" + search_update.getText().toString().replace("-", " ").replace(" ", "+"));
            //identify language summary
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs a second later on the main thread; detection itself answers
                        // asynchronously, so langCode can still be null if the speaker is tapped
                        // soon after.
                        detectLanguageSummary();
                    }
                },1000);
    }

    /**
     * The configuration fetch repeats on each start until one response has arrived, since the flag
     * is only set then.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!searchHtmlTagsFound) {
            new CheckGoodreadsTask().execute();
        }
    }

        /**
         * A press outside the focused text box clears its focus, hides the keyboard and puts the
         * search bar back; the event is still passed on so the tap reaches its target.
         */
        @Override
        public boolean dispatchTouchEvent (MotionEvent event){
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View currentFocusedView = getCurrentFocus();
                if (currentFocusedView instanceof EditText) {
                    Rect outRect = new Rect();
                    currentFocusedView.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        currentFocusedView.clearFocus();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                        }
                        // Reset layout position
                        resetSearchPosition();
                    }
                }
            }
            return super.dispatchTouchEvent(event);
        }

        private void moveSearchToTop () {
            // Move the search bar to the top by removing its bottom constraint
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lin_search.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            lin_search.setLayoutParams(params);
        }

        private void resetSearchPosition () {
            // Reset the search bar position by adding a bottom constraint above detail_link
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lin_search.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.detail_link);
            lin_search.setLayoutParams(params);
        }

        /**
         * True when every server name in testfiles is matched in the local copy. It walks all
         * audio files under download base + bookpath and counts every pair where a local file name
         * contains a server name, e.g. three server names each matched once gives 3 == 3. A null
         * list gives false; an empty list gives 0 == 0, true, which GetBookFilesTask avoids by
         * calling this only with a non-empty list.
         */
        private boolean isDownloadedToPhone () {
            File audioFolder = new File(MainActivity.bBaseDownloadFolderPhone + "/" + MainActivity.db.getBookInfo(bookId, "bookpath", false));
            ArrayList<File> bookFiles = getAudioFilesFromFolder(audioFolder);
            Log.d("BOOKDETAIL", "Y:" + MainActivity.db.getBookInfo(bookId, "bookpath", false) + " " + bookFiles.size() + " folder exist" + audioFolder.exists());
            if (testfiles != null) {
                int compareFiles = 0;
                for (int i = 0; i < testfiles.size(); i++) {
                    for (int j = 0; j < bookFiles.size(); j++) {
                        if (bookFiles.get(j).getName().contains(testfiles.get(i))) {
                            compareFiles++;
                        }
                    }
                }
                if (compareFiles == testfiles.size()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only summaries longer than four characters are classified. The identifier answers
         * asynchronously: success stores the code, or "undefined" for text it cannot classify, in
         * langCode, and failure stores "err". detectedCode only feeds the log lines. getWebData
         * calls this from a background thread as well.
         */
        private void detectLanguageSummary () {
            if (bookSummary != null) {
                if (bookSummary.length() > 4) {
                    final String[] detectedCode = new String[1];
                    //IDENTIFY LANGUAGE OF SUMMARY
                    LanguageIdentifier languageIdentifier = LanguageIdentification.getClient();
                    Task<String> identifiedLanguage = languageIdentifier.identifyLanguage(bookSummary);
                    identifiedLanguage.addOnSuccessListener(
                            new OnSuccessListener<String>() {
                                @Override
                                public void onSuccess(String languageCode) {
                                    // "und" is the language identifier's result for text it cannot
                                    // classify. Both that result and a failure leave a non-null
                                    // langCode, so speakSummary always attempts setLanguage with
                                    // it.
                                    if (languageCode.equals("und")) {
                                        detectedCode[0] = "undefined";
                                        langCode = "undefined";
                                        Log.d("WEBX", ">> detect LANG: " + detectedCode[0]);
                                    } else {
                                        detectedCode[0] = languageCode;
                                        langCode = languageCode;
                                        Log.d("WEBX", ">> detect LANG: " + detectedCode[0]);
                                    }
                                }
                            }).addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    detectedCode[0] = "err";
                                    langCode = "err";
                                    Log.d("WEBX", ">> detect LANG: " + detectedCode[0]);
                                }
                            });
                }
            }
        }

        /**
         * Depth-first: files in subfolders are collected too, and only names ExtUtil.isAudio
         * accepts are kept. listFiles returns null for a missing folder or a plain file, which
         * yields an empty list.
         */
        private ArrayList<File> getAudioFilesFromFolder (File folder){
            ArrayList<File> audioFiles = new ArrayList<>();
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        audioFiles.addAll(getAudioFilesFromFolder(file));
                    } else {
                        if (ExtUtil.isAudio(file.getName())) {
                            audioFiles.add(file);
                        }
                    }
                }
            }
            return audioFiles;
        }

        /**
         * Uses the system display density and truncates, e.g. 150 dp at density 2.75 gives 412 px.
         */
        public static int dpToPx ( int dp){
            return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        }

        /**
         * Searches the book site with searchTerm and uses result linkIndex. Off the main thread it
         * fetches cover addresses and saves the chosen cover as test_poster.jpg, then titles and
         * links, then the summary behind the chosen link; results reach the views through
         * runOnUiThread. The summary and link are written to the database as "text[link]". An
         * index past the end of the links skips all of that but the final empty-result check.
         */
        private void getWebData ( final int linkIndex)
            {
                // Cleared so a poster from an earlier search cannot be saved when this search
                // finds none.
                actualPosterPath = null;
                //animation radar
                radar.setVisibility(View.VISIBLE);
                list_found.setVisibility(View.INVISIBLE);
                numberListBooksFound = 0;
                numberFound.setVisibility(View.INVISIBLE);
                // Single-element arrays let the anonymous Runnables replace the lists while the
                // captured variables stay final.
                final List[] retrievedURLS = {new ArrayList<>()};
                final List[] retrievedTitles = {new ArrayList<>()};
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The search address is the two Statics pieces around searchTerm, e.g.
                        // "P1" + "dune" + "P2"; CheckGoodreadsTask may have replaced both pieces.
                        retrievedURLS[0] = query.getImages(Statics.GOODREADS_PART1 + searchTerm +  Statics.GOODREADS_PART2 );
                        // The kept index may be past the end of a new search's shorter list.
                        if (retrievedURLS[0] != null && retrievedURLS[0].size() > linkIndex) {
                            //get image for preview
                            query.saveImageFromUrl(BookDetailActivity.this, (String) retrievedURLS[0].get(linkIndex), "test_poster.jpg");
                            actualPosterPath = (String) retrievedURLS[0].get(linkIndex);
                        }
                        // Emptied before the lookup so a failed summary fetch leaves "" rather
                        // than the old text, which the length checks below turn into the
                        // placeholder.
                        bookSummary = "";
                        retrievedTitles[0] = query.getTitlesGoodreads(Statics.GOODREADS_PART1 + searchTerm +  Statics.GOODREADS_PART2 );
                        retrievedURLS[0] = query.getTitlesLinksGoodreads(Statics.GOODREADS_PART1 + searchTerm +  Statics.GOODREADS_PART2 );
                        if (retrievedURLS[0].size() > linkIndex) {
                            String actualLink = (String) retrievedURLS[0].get(linkIndex);
                            studyTestLink = (String) retrievedURLS[0].get(linkIndex);
                            Log.d("WEBX", ">> List 1st: " + actualLink);
                            //list onscreen
                            if (retrievedURLS[0].size() > 1) {
                                foundLinks.clear();//remove before
                                numberListBooksFound = retrievedURLS[0].size();
                                // Titles are copied only when there is one per link, keeping list
                                // positions aligned with link indexes; with a single result the
                                // previous list is left as it was.
                                if (retrievedTitles[0].size() == retrievedURLS[0].size()) {
                                    for (int i = 0; i < retrievedURLS[0].size(); i++) {
                                        foundLinks.add(Query.html2text((String) retrievedTitles[0].get(i)));
                                    }
                                }
                            }
                            //get summary of the first or user selected link not the poster
                            retrievedURLS[0] = query.getBookSummaryGoodreads(actualLink);
                            Log.d("WEBX", ">> finished summary: ");
                            // The slot now holds the summary list, not the links. A found summary
                            // also triggers language detection, and the list icon shows with a "#"
                            // count when more than one title was collected, e.g. "#7".
                            if (retrievedURLS[0].size() > 0) {
                                bookSummary = Query.html2text((String) retrievedURLS[0].get(0));
                                //detect langs
                                detectLanguageSummary();
                                if (foundLinks.size() > 1) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            list_found.setVisibility(View.VISIBLE);
                                            radar.setVisibility(View.GONE);
                                            if (numberListBooksFound > 0) {
                                                numberFound.setVisibility(View.VISIBLE);
                                                numberFound.setText("#" + numberListBooksFound);
                                            }
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        link.setTextColor(Color.RED);
                                        //show only when exists
                                        link.setClickable(false);
                                        radar.setVisibility(View.GONE);
                                    }
                                });
                            }
                            // Runs whenever a link was chosen, even if the summary came back
                            // empty; then bookSummary is "" and the placeholder is shown, but the
                            // "[link]" entry is still stored.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("WEBX", ">> bookSummary finished web: " + retrievedURLS[0].size() + " " + bookSummary);
                                    if(linkIndex >0){
                                        edit_poster.setVisibility(View.VISIBLE);
                                    }
                                    // displayEditMode(false) hides the save-poster button with the
                                    // other search controls, so it comes back only when this
                                    // search produced a preview cover.
                                    displayEditMode(false);
                                    if(actualPosterPath!=null) {
                                        //show poster
                                        edit_poster.setVisibility(View.VISIBLE);
                                    }
                                    if (bookSummary.length() > 4) {
                                        description.setText(bookSummary);
                                    } else {
                                        description.setText(getString(R.string.book_detail_summary));//replace "None."
                                    }
                                    //update DB
                                    String completeSummary = bookSummary + "[" + actualLink + "]";
                                    // The "text[link]" form written here is what onCreate splits
                                    // on the next visit, so a stored summary stops further
                                    // automatic searches.
                                    MainActivity.db.editBook(bookId, "summary", completeSummary);
                                    link.setTextColor(Color.GREEN);
                                    //this must be wait until retrieved all links
                                    link.setOnClickListener(new View.OnClickListener() {
                                        // actualLink is a per-search final local, so each search
                                        // installs a listener bound to its own link.
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            intent.setData(Uri.parse(actualLink));
                                            startActivity(intent);
                                            Animatoo.animateZoom(BookDetailActivity.this);
                                        }
                                    });
                                    //show only when exists
                                    link.setClickable(true);
                                    hideKeyboard();
                                    // Caching is off because every preview reuses the name
                                    // test_poster.jpg; a cached copy would show the previous
                                    // cover.
                                    Glide.with(context).load(new File(getFilesDir() + "/img/", "test_poster.jpg")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate().placeholder(R.drawable.sample).into(bookCover);
                                    radar.setVisibility(View.GONE);
                                }
                            });
                        }
                        // The slot holds whatever was fetched last: the summary list when a link
                        // was chosen, otherwise the link list. Either being empty reopens edit
                        // mode with the search box refilled from the title, so another query can
                        // be tried.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //nothing found
                                if (retrievedURLS[0].size() == 0) {
                                    //reopen updating again
                                    if(MainActivity.booksAreSingleFile) {
                                        if (ExtUtil.isAudio(bookTitle)) {
                                            search_update.setText(sanitizeSearchTerm(bookTitle.substring(0, bookTitle.length() - 4)));
                                        }else {
                                            search_update.setText(sanitizeSearchTerm(bookTitle));
                                        }
                                    }else {
                                        search_update.setText(sanitizeSearchTerm(bookTitle));
                                    }
                                    displayEditMode(true);
                                }
                            }
                        });
                    }
                });
                // A 5 s fallback hides the radar even if the lookup is still running.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                radar.setVisibility(View.GONE);
                                Log.d("WEBX", ">> finished summary: ");
                            }
                        });
                    }
                }, 5000);
            }


        /**
         * Previews the first cover for the current searchTerm and records its address in
         * actualPosterPath, so the save-poster button can keep it; nothing changes when no cover
         * is found.
         */
        private void getImageGoodreads () {
            final List[] retrievedList = {new ArrayList<>()};
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    retrievedList[0] = query.getImages(Statics.GOODREADS_PART1 + searchTerm + Statics.GOODREADS_PART2);
                    if (retrievedList[0].size() > 0) {
                        query.saveImageFromUrl(BookDetailActivity.this, (String) retrievedList[0].get(0), "test_poster.jpg");
                        actualPosterPath = (String) retrievedList[0].get(0);
                        Log.d("WEBX", ">> actualPosterPath: " + actualPosterPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(context).load(new File(getFilesDir() + "/img/", "test_poster.jpg")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate().placeholder(R.drawable.sample).into(bookCover);
                            }
                        });
                    }
                }
            });
        }

        private void testLink () {
            // Copied to a final local so the background lookup uses the link as it was at the tap.
            final String actualTestLink = studyTestLink;
            if (actualTestLink != null) {
                final List[] summaryList = {new ArrayList<>()};
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        summaryList[0] = query.getBookSummaryGoodreads(actualTestLink);
                        if (summaryList[0].size() > 0) {
                            Log.d("WEBX", ">> actualTEST: " + Query.html2text((String) summaryList[0].get(0)));
                        } else {
                            Log.d("WEBX", ">> actualTEST: 0");
                        }
                    }
                });
            }

        }

        /**
         * Runs on every return to the screen: hides the edit controls, reloads the saved cover
         * without cache and starts GetBookFilesTask.
         */
        @Override
        protected void onResume () {
            super.onResume();
                Log.d("WEBX", ">> onResume");
            // Giving focus to a non-text view keeps the search box from taking focus and opening
            // the keyboard.
            edit_poster.requestFocus();//to avoid keyboard openning
            hideKeyboard();
            displayEditMode(false);
            //posterimage
            if(MainActivity.db.getBookInfo(bookId, "summary", false)!= null) {
                // The saved poster file is loaded only once a summary exists; the placeholder
                // covers a missing file.
                Glide.with(context).load(new File(getFilesDir() + "/img/", "poster_" + bookId + ".jpg")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate().placeholder(R.drawable.sample).into(bookCover);
            }
                // The download button is first set from the database flag below, where any value
                // other than "0" counts as downloaded; GetBookFilesTask then overrides it with the
                // check against the phone's files when the server list is non-empty.
                new GetBookFilesTask().execute();
            if (!Query.isOnline(context)) {
                radar.setVisibility(View.INVISIBLE);
            }
            // Fewer than five characters is treated as no summary and replaced with the
            // placeholder text.
            if (description.getText().toString().length() < 5) {
                description.setText(getString(R.string.book_detail_summary));//replace "None."
            }
            // check local db
            if (!MainActivity.db.getBookInfo(bookId, "download", true).equals("0")) {//is somehow downloaded
                book_offline.setImageResource(R.drawable.downloaded);
                book_offline.setClickable(false);
            }else{
                book_offline.setImageResource(R.drawable.downloaded_online);
                book_offline.setClickable(true);
            }
        }

        @Override
        public void onBackPressed () {
            super.onBackPressed();
            stopSpeech();//if talking
        }

        @Override
        protected void onDestroy () {
            super.onDestroy();
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is logged and ignored.
            try {
                context.unregisterReceiver(onDownloadComplete);
            } catch (IllegalArgumentException e) {
                Log.w("PlayerActivity", "Tried to unregister BluetoothBroadcastReceiver that was not registered.");
            }
            stopSpeech();//if talking
        }

        /**
         * Shows or hides the save-poster button, the search label, the search button and the
         * search box together, and records the state in editMode, which the edit button reads to
         * toggle.
         */
        private void displayEditMode ( boolean edit){
            if (!edit) {
                edit_poster.setVisibility(View.GONE);
                text_your_search.setVisibility(View.GONE);
                update_search_again.setVisibility(View.GONE);
                search_update.setVisibility(View.GONE);
                editMode = false;
            } else {
                edit_poster.setVisibility(View.VISIBLE);
                text_your_search.setVisibility(View.VISIBLE);
                update_search_again.setVisibility(View.VISIBLE);
                search_update.setVisibility(View.VISIBLE);
                editMode = true;
            }
            edit_poster.requestLayout();
            text_your_search.requestLayout();
            update_search_again.requestLayout();
            search_update.requestLayout();
        }

        /**
         * Builds a fresh popup on each call listing foundLinks; choosing an entry re-runs
         * getWebData with that position, which stays the index for later searches.
         */
        private void popupListBookLinks () {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.popup_list_bookfiles, null);
            mPopupLinks = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            //fixing height
            mPopupLinks.setElevation(5.0f);
            Display display = getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            int height = size.y;
            // The popup is the screen height minus 50 dp, e.g. 2400 px at density 3 gives 2400 -
            // 150 = 2250 px.
            mPopupLinks.setHeight(height - dpToPx(50));
            // Showing is posted to the root layout so it runs after that view is attached to a
            // window the popup can anchor to.
            rel_book_detail.post(() -> {
                mPopupLinks.showAtLocation(rel_book_detail, Gravity.CENTER, 0, 0);
                cancel_listbooks = customView.findViewById(R.id.cancel_listbooks);
                list_book_links = customView.findViewById(R.id.list_bookfiles);
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.list_white_text, foundLinks);
                list_book_links.setAdapter(adapter);
                list_book_links.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        useFoundLinkIndex = position;
                        getWebData(useFoundLinkIndex);//up index
                        mPopupLinks.dismiss();
                    }
                });
                cancel_listbooks.setOnClickListener(view -> mPopupLinks.dismiss());
                hideKeyboard();
            });
        }

        /**
         * Offers a download only when the flag is "0", not downloaded; isDownloading keeps a
         * second confirmation from starting another DownloadTask while one is running.
         */
        private void openDialogDownload () {
            if (MainActivity.db.getBookInfo(bookId, "download", true).equals("0")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.detail_download_it) + "\n" + bookTitle + " ?");
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.player_yes),
                        (dialog, id) -> {
                            if (!isDownloading) {
                                pending_login.setVisibility(View.VISIBLE);
                                isDownloading = true;
                                new DownloadTask().execute();
                            }
                        });
                builder.setNegativeButton(getString(R.string.player_no),
                        (dialog, id) -> dialog.cancel());
                // builder.show() creates and shows the dialog, which has to happen before the
                // message view can be found and centred.
                AlertDialog alertDialog = builder.show();
                TextView messageText = alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                alertDialog.show();
            }
        }

        /**
         * Needs the focused view's window token; with nothing focused it does nothing.
         */
        private void hideKeyboard () {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        public void toastMessage (String message){
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

    /**
     * Fetches the server file list for this book off the main thread, then sets the download
     * button: downloaded image and not clickable when every file is on the phone, online image and
     * clickable when not, and not clickable when the server lists nothing.
     */
    private class GetBookFilesTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            if(testfiles != null) {
                // The old list is emptied in place before the reference is replaced, so anything
                // else still holding that list object sees it empty.
                testfiles.clear();
            }
            testfiles = nas.getBook(bookId);
            if (testfiles != null && testfiles.size() > 0) {
                return "OK";
            } else {
                return "NOT";//download not possible
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                //if downloaded flag and file exists in phone disable control
                if (isDownloadedToPhone()) {
                    book_offline.setImageResource(R.drawable.downloaded);
                    book_offline.setClickable(false);
                    Log.d("WEBX", "isDownloadedToPhone TRUE");
                } else {
                    book_offline.setImageResource(R.drawable.downloaded_online);
                    book_offline.setClickable(true);
                    Log.d("WEBX", "isDownloadedToPhone FALSE");
                }
            } else {
                book_offline.setClickable(false);
            }
        }
    }

    // Download Task AsyncTask
    private class DownloadTask extends AsyncTask<String, String, String> {
        /**
         * Queues one download manager request per server file and returns "OK"; completion is
         * handled by onDownloadComplete, not here.
         */
        @Override
        protected String doInBackground(String... params) {
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            String bookFolderinPhone = null;
            if (MainActivity.booksAreSingleFile) {
                testfiles = nas.getBook(bookId);
                if (testfiles == null || testfiles.isEmpty()) {
                    return "NOT"; //file name not found in server
                }
                // Single-file mode makes a folder named after the file minus its four-character
                // extension, e.g. "Book.m4b" gives "Book", and returns "NOT" if the folder cannot
                // be created.
                bookFolderinPhone = testfiles.get(0).substring(0, testfiles.get(0).length() - 4);
                //make the folder:
                File bookFolder = new File(MainActivity.bBaseDownloadFolderPhone + "/" + bookFolderinPhone);
                bookFolder.mkdirs();
                if (!bookFolder.exists()) {
                    return "NOT"; //is not possible to create a folder.
                }
            } else {
                testfiles = nas.getBook(bookId);
            }
            if (testfiles != null) {
                if (testfiles != null && testfiles.size() > 0) {
                    for (int i = 0; i < testfiles.size(); i++) {
                        String readFromServer;
                        if (MainActivity.booksAreSingleFile) {
                            // In single-file mode each request uses the book's realpath link
                            // rather than the file name at index i.
                            readFromServer = Server.getAudioLink(MainActivity.db.getBookInfo(bookId, "realpath", false));
                            Log.d("WEBX", "LINKFile " + Server.getAudioLink(MainActivity.db.getBookInfo(bookId, "realpath", false)));
                        } else {
                            // In folder mode each link is built from the server base folder, the
                            // book's realpath and the file name, e.g. "B/Saga/01.mp3".
                            readFromServer = Server.getAudioLink(Server.bBaseFolder + "/" + MainActivity.db.getBookInfo(bookId, "realpath", false) + "/" + testfiles.get(i));
                        }

                        Uri uri = Uri.parse(readFromServer);
                        DownloadManager.Request request = new DownloadManager.Request(uri)
                                .setTitle(MainActivity.db.getBookInfo(bookId, "bookpath", false))// Title of the Download Notification
                                .setDescription("Downloading")// Description of the Download Notification
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)// Visibility of the download Notification
                                .setRequiresCharging(false)// Set if charging is required to begin the download
                                .setAllowedOverMetered(true)// Set if download is allowed on Mobile network
                                .setAllowedOverRoaming(true)// Set if download is allowed on roaming network
                                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        if (MainActivity.booksAreSingleFile) {
                            // From API level Q on, files go under the public Audiobooks directory;
                            // below it, under an Audiobooks folder inside Downloads.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
//Android
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_AUDIOBOOKS, bookFolderinPhone + "/" + testfiles.get(i));
                            } else {
//Android folder Download
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Audiobooks/" + bookFolderinPhone + "/" + testfiles.get(i));
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
//Android
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_AUDIOBOOKS, MainActivity.db.getBookInfo(bookId, "bookpath", false) + "/" + testfiles.get(i));
                            } else {
//Android folder Downloads
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Audiobooks/" + MainActivity.db.getBookInfo(bookId, "bookpath", false) + "/" + testfiles.get(i));
                            }
                        }
                        long downloadIDIntern = dm.enqueue(request);// enqueue puts the download request in the queue.
                        // Only the last request's id is kept, so the receiver's bookkeeping runs
                        // when that file completes.
                        if (i == testfiles.size() - 1) { //assigning the last id file
                            downloadID = downloadIDIntern;
                        }
                    }
                    return "OK";
                } else {
                    return "NOT"; //file name not found in server
                }
            } else {
                return "NOT";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only files already present at the phone path are made read-only; on failure the
            // spinner is hidden and isDownloading reset so the user can try again.
            if (result.equals("OK")) {
                //mark downloaded files read only
                for (int i = 0; i < testfiles.size(); i++) {
                    File bookFolder = new File(MainActivity.bBaseDownloadFolderPhone + "/" + MainActivity.db.getBookInfo(bookId, "bookpath", false) + "/" + testfiles.get(i));
                    if (bookFolder.exists()) {
                        bookFolder.setReadOnly();
                    }
                }
            } else {
                toastMessage(getString(R.string.player_no_audio));
                pending_login.setVisibility(View.INVISIBLE);
                isDownloading = false;
            }
        }
    }


    /**
     * Reads the "book_<id>" text file and returns everything after its first line separator, e.g.
     * "Title\nAuthor" gives "Author"; text without a separator is returned whole and a missing
     * file gives null.
     */
    private String getAuthor() {
        String bookTxtFile = Query.readBookTitle(this, "book_" + bookId);
        String separator = System.getProperty("line.separator");
        if (bookTxtFile != null) {
            if (separator != null && bookTxtFile.contains(separator)) {
                return bookTxtFile.substring(bookTxtFile.indexOf(separator) + 1);
            } else {
                return bookTxtFile;
            }
        }
        return bookTxtFile;
    }

    /**
     * Publishes the book's path both to PlayerActivity.bookpath and to the "bookpath" text file,
     * choosing between the server path and the phone copy.
     */
    private void saveBookPath(int book_id){
        if (MainActivity.booksAreSingleFile) {
            PlayerActivity.bookpath = MainActivity.db.getBookInfo(book_id, "realpath", false);
            // With isSynology the saved bookpath is the server base folder and actual_file is the
            // part of realpath after its last "/", e.g. "dir/book.mp3" gives "book.mp3"; a
            // realpath without "/" gives "".
            if (MainActivity.isSynology) {
                Query.saveTxtfile(this, "bookpath", Server.bBaseFolder);
                String actual_file;
                if (PlayerActivity.bookpath.contains("/")) {
                    int position = PlayerActivity.bookpath.lastIndexOf("/");
                    actual_file = PlayerActivity.bookpath.substring(position + 1);
                } else {
                    actual_file = "";
                }
                Query.saveTxtfile(this, "actual_file", actual_file);
            } else {
                Query.saveTxtfile(this, "bookpath", PlayerActivity.bookpath);
                Query.saveTxtfile(this, "actual_file", MainActivity.db.getBookInfo(book_id, "actualfile", false));
            }
        } else {
            // In folder mode a "2" flag means realpath already holds the full phone path written
            // by the download receiver; otherwise realpath is relative and gets the server base
            // folder prefixed, e.g. "B/Saga".
            boolean downloaded = MainActivity.db.getBookInfo(book_id, "download", true).equals("2");
            String realpath = MainActivity.db.getBookInfo(book_id, "realpath", false);
            if (!downloaded) {
                Query.saveTxtfile(this, "bookpath", Server.bBaseFolder + "/" + realpath);
                PlayerActivity.bookpath = Server.bBaseFolder + "/" + realpath;
            } else {
                PlayerActivity.bookpath = realpath;
                Query.saveTxtfile(this, "bookpath", PlayerActivity.bookpath);
            }
        }
    }

    private void speakSummary() {
        // Creates a new engine on every start, and shuts down one left from a start that never
        // spoke. The language can only be set after initialisation reports SUCCESS.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(this,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // if No error is found then only it will run
                        if (status == TextToSpeech.SUCCESS) {
                            // ttsInitialized attaches the progress listener before any speak call,
                            // so the finish callback applies to this utterance.
                            ttsInitialized();
                            if ( langCode != null ) {
                                // setLanguage reports missing or unsupported data for codes the
                                // engine lacks, including the "undefined" and "err" markers; only
                                // then is the toast shown instead of speaking.
                                int result = tts.setLanguage(new Locale(langCode));
                                if (result == TextToSpeech.LANG_MISSING_DATA
                                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    // Language data is missing or unsupported
                                    toastMessage("Language '"+langCode+"' is not supported");
                                } else {
                                    // Language can be set the description
                                    ConvertTextToSpeech();
                                }
                                Log.d("WEBX", "bookSummary:" + bookSummary);
                            } else {
                                // if no language is detected
                                toastMessage("Language not known.");
                            }
                        } else
                            Log.e("error", "Initilization Failed!");
                    }
                });
    }

    // Initialize with proper actions
    private void ttsInitialized() {
        speaker.setImageResource(R.drawable.tts_clicked);
        // onDone reacts only to this screen's utterance tag; it resets the icon and shuts the
        // engine down, so the next tap builds a new one.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Speaking started
            }

            @Override
            public void onDone(String utteranceId) {
                // Speaking stopped
                if (utteranceId.equals(BookDetailActivity.this.utteranceId)) {
                    // Update the Button's UI state
                    speaker.setImageResource(R.drawable.tts_silent);
                    stopSpeech();
                    Log.d("WEBX", "Speaker DONE");
                }
            }

            @Override
            public void onError(String utteranceId) {
                // Handle error
            }
        });
    }

    // ConvertTextToSpeech
    private void ConvertTextToSpeech() {
        // Only the text before "[" is spoken, so the stored "[link]" suffix is not read aloud;
        // QUEUE_FLUSH drops anything still queued. speechTalking is set first so the next speaker
        // tap stops instead of restarting.
        String text = bookSummary;
        speechTalking = true;
        if (text == null || "".equals(text)) {
            tts.speak("Description is not available", TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else if (text.contains("[")) {
            tts.speak(text.substring(0, text.indexOf("[")), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
    }

    /**
     * shutdown releases the engine; the next speaker tap calls speakSummary, which creates a new
     * one.
     */
    private void stopSpeech() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            speechTalking = false;
        }
    }

    /**
     * Fetches a JSON array of objects; each of the keys web1, web2, images, book and summary that
     * an object has replaces the matching Statics string, so a later object overrides an earlier
     * one.
     */
    private class CheckGoodreadsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return Query.fetchHttpList("https://api.example/audiobooks/verifygoodreads");
        }

        @Override
        protected void onPostExecute(String httpList) {
            // A null response leaves the flag false so the next onStart tries again; any non-null
            // response sets it, even when parsing stops part way and only the pieces read so far
            // were replaced.
            if (httpList != null) {
                try {
                    JSONArray jsonArray = new JSONArray(httpList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject configObject = jsonArray.getJSONObject(i);
                        if(configObject.has("web1")){
                            Statics.GOODREADS_PART1 = configObject.getString("web1");
                        }
                        if(configObject.has("web2")){
                            Statics.GOODREADS_PART2 = configObject.getString("web2");
                        }
                        if(configObject.has("images")){
                            Statics.GOODREADS_IMAGES = configObject.getString("images");
                        }
                        if(configObject.has("book")){
                            Statics.GOODREADS_BOOK = configObject.getString("book");
                        }
                        if(configObject.has("summary")){
                            Statics.GOODREADS_SUMMARY = configObject.getString("summary");
                        }
                    }

                } catch (JSONException e) { }
                searchHtmlTagsFound = true;
            }
        }
    }
}
