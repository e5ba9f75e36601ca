/*
 * Shows the audiobook library as a two-column grid with three tabs (0 new, 1 actuals, 3 finished)
 * and opens PlayerActivity for a tapped book. update_layout refreshes the database from
 * folderslist, reads the tab's rows from db into bookModelArrayList, sorts them and rebuilds the
 * adapter through fadeInList and setupListview; the search field fills the same list from
 * db.search. onItemClick may pause another playing book through ForegroundService, writes the
 * book's path and position into static fields and text files, then setPosterAndJumpToPlayer
 * prepares img/poster.jpg, records whether the cover is dark or light, and starts the player.
 * currentFragmentIndex holds the tab and is shared by tab clicks, flings and the highlight code.
 */
package com.zalrevex.alfabooks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevex.alfabooks.utils.Animatoo;
import com.zalrevex.alfabooks.utils.CalculateTime;
import com.zalrevex.alfabooks.utils.PaletteUtils;
import com.zalrevex.alfabooks.utils.Phone;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LibraryActivity extends AppCompatActivity implements RecyclerViewAdapter.ItemListener {

    private final String LOG_TAG = "PlayerActivity";
    Context context;
    CalculateTime ct;
    List<String> folderslist;
    /**
     * The one list the grid shows; update_layout and the search listener clear and refill it, and
     * setupListview wraps it in a new adapter each time.
     */
    ArrayList<BookModel> bookModelArrayList;
    private GridView listView;
    private RecyclerView recyclerView;
    private GestureDetectorCompat gestureDetector;
    /**
     * Read by the search listener, update_layout, onItemClick and the poster code; it is only
     * assigned late in onCreate.
     */
    DatabaseHelper db;
    Server nas = null;
    private ImageView option_synology_phone_img;
    private ImageView option_singlefiles;
    private TextView option_synology_phone_text;
    private TextView library_selection_actuals;
    private TextView library_selection_new;
    private TextView library_selection_finished;
    private ImageView search_book;
    private EditText edit_searchit;
    /**
     * bookname, realpath and myid are set in onItemClick; myid is read again by the delayed
     * Runnable posted there.
     */
    private String bookname=null;
    private String realpath=null;
    private int myid=0;
    private Button settings;
    DatabaseHelper mDatabaseHelper;
    /**
     * One animation object shared by fadein and fadeInList; each call resets its duration and
     * fill-after before or after starting it.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views use it.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        setContentView(R.layout.activity_library);
        Phone.applySmartPadding(this, R.id.rel_library);



        context = getApplicationContext();
        recyclerView = (RecyclerView) findViewById(R.id.arena2);
        mDatabaseHelper = new DatabaseHelper(context);
        gestureDetector = new GestureDetectorCompat(this, new MyGestureListener());

        library_selection_actuals = (TextView) findViewById(R.id.library_selection_actuals);
        library_selection_new = (TextView) findViewById(R.id.library_selection_new);
        library_selection_finished = (TextView) findViewById(R.id.library_selection_finished);
        search_book = (ImageView) findViewById(R.id.search_book);
        edit_searchit = (EditText) findViewById(R.id.edit_searchit);
        option_synology_phone_img = (ImageView) findViewById(R.id.option_synology_phone_img);
        option_synology_phone_text = (TextView) findViewById(R.id.option_synology_phone_text);
        option_singlefiles = (ImageView) findViewById(R.id.option_singlefiles);
        settings = (Button) findViewById(R.id.settings);

        nas = new Server(this);

        // The new list is replaced at once by SettingsActivity.dataList, so folderslist refers to
        // that shared list and the sort reorders it in place; when dataList is null, folderslist
        // stays null and is passed as is to updateDB_new.
        folderslist = new ArrayList<String>();
        folderslist = SettingsActivity.dataList;
        if (folderslist != null) { Collections.sort(folderslist);

        }

        // Must exist before update_layout runs later in onCreate, since update_layout clears it.
        bookModelArrayList = new ArrayList<BookModel>();



        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settings);
            }
        });


        library_selection_actuals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update_layout stores the tab in currentFragmentIndex, so it has to run before
                // setOptionLibraryDisplayed reads that field; the other two tab listeners keep the
                // same order.
                update_layout(1);
                setOptionLibraryDisplayed(currentFragmentIndex);

            }
        });

        library_selection_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_layout(0);
                setOptionLibraryDisplayed(currentFragmentIndex);
            }
        });

        library_selection_finished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_layout(3);
                setOptionLibraryDisplayed(currentFragmentIndex);
            }
        });



        search_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is given a height of 50 dp here because update_layout and onResume
                // shrink it to zero.
                edit_searchit.setVisibility(View.VISIBLE);
                edit_searchit.getText().clear();
                edit_searchit.getLayoutParams().height = SettingsActivity.dpToPx(50);
                edit_searchit.requestLayout();
                edit_searchit.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(edit_searchit, InputMethodManager.SHOW_IMPLICIT);


                edit_searchit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Only two or more characters start a search; with zero or one character
                        // the list shown stays as it was.
                        if (edit_searchit.getText().toString().length()>1) {
                            String searchText = edit_searchit.getText().toString();
                            // The second argument is true for the phone library and false when
                            // MainActivity.isSynology is set.
                            Cursor searched = db.search(searchText, !MainActivity.isSynology);
                            BookModel bookModel;
                            bookModelArrayList.clear();
                            if (searched.getCount() >= 0) {
                                while (searched.moveToNext()) {
                                    bookModel = new BookModel();
                                    bookModel.setId(searched.getInt(0));
                                    // With readFolderNames the title is column 1; otherwise column
                                    // 13, a newline and column 12 when both are non-null (for
                                    // example "X" and "Y" give "X\nY"), else column 1 again.
                                    // update_layout builds titles the same way.
                                    if (ExtraSettingsActivity.readFolderNames) {
                                        bookModel.setBookpath(searched.getString(1));
                                    } else {
                                        if (searched.getString(13)!=null && searched.getString(12)!=null) {
                                            bookModel.setBookpath(searched.getString(13) + "\n" + searched.getString(12));
                                        } else {
                                            bookModel.setBookpath(searched.getString(1));
                                        }
                                    }
                                    bookModel.setActualfile(searched.getString(2));
                                    bookModel.setPosition(searched.getInt(3));
                                    bookModel.setPercentage(searched.getInt(4));
                                    // Column 9 goes to getLinkToPoster as its single_file value
                                    // and column 5 as the stored poster link.
                                    bookModel.setPoster(getLinkToPoster(searched.getInt(0),searched.getInt(9),searched.getString(5)));

                                    bookModel.setTimetable(searched.getString(6));
                                    bookModel.setValid(searched.getInt(7));
                                    bookModel.setRealpath(searched.getString(8));
                                    bookModelArrayList.add(bookModel);
                                }
                            }
                            searched.close();
                            // The adapter is dropped and the grid hidden before fadeInList and
                            // setupListview, so the new list fades in from alpha 0.
                            recyclerView.setAdapter(null);
                            recyclerView.setVisibility(View.INVISIBLE);
                            fadeInList(recyclerView);
                            setupListview();
                        }
                    }
                });


            }
        });

        // db has to be created before update_layout below, which reads it; the search listener
        // reads it only when the text changes, after onCreate has returned.
        db = new DatabaseHelper(getApplicationContext());
        ct = new CalculateTime();
        Cursor cursor = db.getDBData();

       // Only a database with at least one row makes the actuals tab load and light up at start;
       // an empty one leaves the grid empty and currentFragmentIndex at 0.
       if (cursor.getCount() > 0) {
            update_layout(1);
            setOptionLibraryDisplayed(1);
          }


        cursor.close();

    }

    private int currentFragmentIndex=0; // act, new, finished
    /**
     * Highlights one tab with the clicked background and blue text and resets the other two to
     * white; any value other than 0, 1 or 3 leaves all three unchanged.
     */
    private void setOptionLibraryDisplayed(int tabIndex) {
           if (tabIndex == 1) {
           library_selection_actuals.setBackgroundResource(R.drawable.selected_background_alt_clicked);
          library_selection_actuals.setTextColor(Color.BLUE);
           library_selection_new.setBackgroundResource(R.drawable.selected_background_alt);
           library_selection_new.setTextColor(Color.WHITE);
           library_selection_finished.setBackgroundResource(R.drawable.selected_background_alt);
           library_selection_finished.setTextColor(Color.WHITE);
           }

           if (tabIndex == 0) {
               library_selection_actuals.setBackgroundResource(R.drawable.selected_background_alt);
               library_selection_actuals.setTextColor(Color.WHITE);
               library_selection_new.setBackgroundResource(R.drawable.selected_background_alt_clicked);
               library_selection_new.setTextColor(Color.BLUE);
               library_selection_finished.setBackgroundResource(R.drawable.selected_background_alt);
               library_selection_finished.setTextColor(Color.WHITE);
           }

           if (tabIndex == 3) {
               library_selection_actuals.setBackgroundResource(R.drawable.selected_background_alt);
               library_selection_actuals.setTextColor(Color.WHITE);
               library_selection_new.setBackgroundResource(R.drawable.selected_background_alt);
               library_selection_new.setTextColor(Color.WHITE);
               library_selection_finished.setBackgroundResource(R.drawable.selected_background_alt_clicked);
               library_selection_finished.setTextColor(Color.BLUE);
           }
        }


    @Override
    protected void onResume() {
        super.onResume();
        // The search field is collapsed each time the screen comes back into view.
        edit_searchit.setHeight(0);

        Intent mainIntent = getIntent();
        // An extra "new" equal to "yes" picks the tab: when hasSomeBookPercentage returns true
        // (asked with 0 on Synology, 2 on the phone) the actuals tab 1 opens, otherwise the new
        // tab 0.
        if (mainIntent.hasExtra("new")) {
            if (mainIntent.getStringExtra("new").equals("yes")) {
                boolean any=false;

                if (MainActivity.isSynology) {
                    any = db.hasSomeBookPercentage(0);
                } else {
                    any = db.hasSomeBookPercentage(2);
                }
                final int any_new = any ? 1 : 0;
                update_layout(any_new);
                setOptionLibraryDisplayed(any_new);
            }
        }



        // Synology mode shows the nas icon and shows option_singlefiles only for single-file
        // books; phone mode shows the tablet or phone text and icon and leaves option_singlefiles
        // as it was.
        if (MainActivity.isSynology) {
            option_synology_phone_text.setText("Synology");
            option_synology_phone_img.setImageResource(R.drawable.nas);
            if (MainActivity.booksAreSingleFile) {
                option_singlefiles.setVisibility(View.VISIBLE);
            } else {
                option_singlefiles.setVisibility(View.GONE);
            }

        } else {
            if (Phone.isTablet(getApplicationContext())) {
                option_synology_phone_text.setText(getResources().getString(R.string.settings_tablet));
            } else {
                option_synology_phone_text.setText(getResources().getString(R.string.settings_phone));
            }
            option_synology_phone_img.setImageResource(R.drawable.phone);
        }
    }

    /**
     * Converts with the system display density and truncates; for example 50 dp at density 2.0
     * gives 100 px and at 1.5 gives 75 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Passing this as the listener routes taps to onItemClick; a null list leaves the adapter the
     * caller has already cleared.
     */
    public void setupListview() {
        if (bookModelArrayList != null) {
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(LibraryActivity.this,bookModelArrayList,this);
            recyclerView.setAdapter(adapter);
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public void onItemClick(BookModel item) {
        myid=item.getId();
        bookname=item.getBookpath();
        int positionOfBook=item.getPosition();


        String bookActualfile;
        if (MainActivity.isSynology) {
            bookActualfile=item.getActualfile();
        } else {
            Log.d(LOG_TAG, "1 " + MainActivity.bBaseDownloadFolderPhone);
            Log.d(LOG_TAG, "2 " + item.getActualfile());
            // On the phone the base download folder plus a slash is removed from the file path, so
            // "/b/Books/A/1.mp3" with base "/b/Books" becomes "A/1.mp3"; a null path stays null.
            if (item.getActualfile()!=null) {
                bookActualfile = item.getActualfile().replace(MainActivity.bBaseDownloadFolderPhone + "/", "");
            } else {
                bookActualfile=null;
            }
        }

        realpath=item.getRealpath();

        // When some book is playing and its id, looked up from PlayerActivity.actual_file, differs
        // from the tapped one, a pause action is sent to ForegroundService; from Android 12 (API
        // S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        if (MainActivity.isPlaying && (myid!=db.getIdFromActualFile(PlayerActivity.actual_file))) {
            Intent playIntent = new Intent(context, ForegroundService.class);
            playIntent.setAction("music.action.pause");
            final int immutable = PendingIntent.FLAG_IMMUTABLE;
            final int updateCurrent = PendingIntent.FLAG_UPDATE_CURRENT;
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? immutable | updateCurrent : updateCurrent;
            final PendingIntent pauseIntent = PendingIntent.getService(context, 0, playIntent, flags);
            try {
                pauseIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        // For single-file books the name shown is replaced by the book's real path.
        if (MainActivity.booksAreSingleFile) bookname=realpath;


        final String actFile = bookActualfile;
        final int positionFinal=positionOfBook;

        // While playing, even the same book, the switch runs 600 ms later on the main thread's
        // Handler; otherwise the same steps run at once.
        Handler handler = new Handler();
        if (MainActivity.isPlaying) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    // saveBookPath sets PlayerActivity.bookpath and the position and file statics
                    // are set before setPosterAndJumpToPlayer, because that call is what starts
                    // the player.
                    saveBookPath(myid);
                    ForegroundService.current_position = positionFinal;
                    PlayerActivity.actual_file = actFile;
                    db.setPlayingPosition(actFile, positionFinal, false);
                    try {
                        setPosterAndJumpToPlayer(myid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        } else {
            saveBookPath(myid);
            ForegroundService.current_position = positionFinal;
            PlayerActivity.actual_file = actFile;
            db.setPlayingPosition(actFile, positionFinal, false);
            try {
                setPosterAndJumpToPlayer(myid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the path the player will open, both to PlayerActivity.bookpath and to the "bookpath"
     * text file; the two modes build it differently.
     */
    private void saveBookPath(int id) {


            if (MainActivity.booksAreSingleFile) {

                // Single-file mode takes the realpath column; on Synology the saved bookpath is
                // the server base folder and actual_file is the part after the last slash, so
                // "Books/Tale.m4b" gives "Tale.m4b" and a path without a slash gives an empty
                // name.
                PlayerActivity.bookpath = db.getBookInfo(id, "realpath", false);
                if (MainActivity.isSynology) {
                    Query.saveTxtfile(this, "bookpath", Server.bBaseFolder);
                    String actualFile="";
                    if (PlayerActivity.bookpath.contains("/")) {
                        int pos = PlayerActivity.bookpath.lastIndexOf("/");
                        actualFile = PlayerActivity.bookpath.substring(pos + 1);
                    }
                    Query.saveTxtfile(this, "actual_file", actualFile);
                } else {
                    Query.saveTxtfile(this, "bookpath", PlayerActivity.bookpath);
                    Query.saveTxtfile(this, "actual_file", db.getBookInfo(id, "actualfile", false));
                }

            } else {

                boolean isOnHarddrive;
                // A download column equal to "2" means the realpath is used as it is; any other
                // value, or null, prefixes it with Server.bBaseFolder and a slash.
                isOnHarddrive = db.getBookInfo(id, "download", true) != null && db.getBookInfo(id, "download", true).equals("2");

                String bookRealpath = db.getBookInfo(id, "realpath", false);
                if (!isOnHarddrive) {
                    Query.saveTxtfile(this, "bookpath", Server.bBaseFolder + "/" + bookRealpath);
                    PlayerActivity.bookpath = Server.bBaseFolder + "/" + bookRealpath;
                } else {
                    PlayerActivity.bookpath = bookRealpath;
                    Query.saveTxtfile(this, "bookpath", PlayerActivity.bookpath);
                }
            }

    }


    /**
     * Picks a cover source, then opens PlayerActivity in one of three places: here for a book
     * without a cover, or in the Glide callbacks after a load succeeds or fails.
     */
    private void setPosterAndJumpToPlayer(final int id) throws IOException {
     String posterLinkHttp="";
        // Single-file books with a positive id copy img/poster_<id>.jpg over img/poster.jpg and
        // use its path; without that file the cover is "EMPTY". Other books get the server link
        // built from the posterlink column.
        if (MainActivity.booksAreSingleFile && id>0){
            File imgFolder = new File(getFilesDir(), "img");
            imgFolder.mkdirs();
            String poster="poster_"+id+".jpg";
            final File bookPoster = new File(imgFolder, poster);
            final File playerPoster = new File(imgFolder,"poster.jpg");
            if (bookPoster.exists()) {
                copyFileUsingChannel(bookPoster,playerPoster);
                posterLinkHttp=bookPoster.getAbsolutePath();
            } else {
                posterLinkHttp="EMPTY";
            }
        } else {
            String posterFromDatabase= db.getBookInfo(id,"posterlink",false);
            posterLinkHttp = Server.getAudioLink(posterFromDatabase);
        }

        // A download value of "2" overrides the choice above with the raw posterlink column.
        if ("2".equals(db.getBookInfo(id, "download", true))) {
            posterLinkHttp= db.getBookInfo(id,"posterlink",false);
        }

        if (posterLinkHttp.equals("") || posterLinkHttp.equals("null")) {
            posterLinkHttp="EMPTY";
        }


        // Each of these markers means no cover: "EMPTY", a "/sample" path, the same path
        // URL-encoded with %2F, or a "/null" path.
        if (posterLinkHttp.contains("EMPTY") || posterLinkHttp.contains("/sample") || posterLinkHttp.contains("%2Fsample") || posterLinkHttp.contains("/null")) {

            // With posterSelected set to "sample" and poster.jpg deleted, saveMainPosterColor
            // looks for img/sample and records "dark" when that file does not exist.
            SettingsActivity.posterSelected="sample";
            File posterFile = new File(getFilesDir(), "img/poster.jpg");
            posterFile.delete();
            File tempPosterFile = new File(getFilesDir(), "img/poster_temp.jpg");
            tempPosterFile.delete();

            saveMainPosterColor();

            // The same extras and the "actid" file are written before each of the three places
            // that start the player.
            Intent next = new Intent(context, PlayerActivity.class);
            next.putExtra("confirmed","Yes");
            next.putExtra("timetable",db.getBookInfo(id,"timetable",false));
            next.putExtra("id",id);
            Query.saveTxtfile(this,"actid",String.valueOf(id));

            startActivity(next);
            Animatoo.animateZoom(LibraryActivity.this);



        } else {

            SettingsActivity.posterSelected="poster.jpg";
            // DiskCacheStrategy.NONE makes Glide fetch the image again on every call. The player
            // is started from onResourceReady, after the bitmap has been written, or from
            // onLoadFailed without a cover.
            Glide.with(this).asBitmap().load(posterLinkHttp).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // The bitmap replaces img/poster.jpg as a quality-100 JPEG; if the stream
                    // cannot be opened, out stays null, compress fails inside the second try, and
                    // the player still opens with the colour recorded as "dark" because dest was
                    // deleted.
                    File file = new File(getFilesDir(), "img");
                    file.mkdirs();
                    File dest = new File(file, SettingsActivity.posterSelected);
                    if (dest.exists()) dest.delete();
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(dest);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the write, so the colour is taken from the cover just saved.
                    saveMainPosterColor();
                    Intent next = new Intent(context, PlayerActivity.class);
                    next.putExtra("confirmed","Yes");
                    next.putExtra("timetable",db.getBookInfo(id,"timetable",false));
                    next.putExtra("id",id);
                    Query.saveTxtfile(LibraryActivity.this,"actid",String.valueOf(id));

                    startActivity(next);
                    Animatoo.animateZoom(LibraryActivity.this);

                }

                // Nothing is kept from the bitmap once it is written to disk, so there is nothing
                // to release here.
                @Override
                public void onLoadCleared(Drawable placeholder) {

                }

                // A cover that cannot be loaded opens the player without one, as a book with none does.
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    SettingsActivity.posterSelected="sample";
                    new File(getFilesDir(), "img/poster.jpg").delete();
                    new File(getFilesDir(), "img/poster_temp.jpg").delete();
                    saveMainPosterColor();
                    Intent next = new Intent(context, PlayerActivity.class);
                    next.putExtra("confirmed","Yes");
                    next.putExtra("timetable",db.getBookInfo(id,"timetable",false));
                    next.putExtra("id",id);
                    Query.saveTxtfile(LibraryActivity.this,"actid",String.valueOf(id));
                    startActivity(next);
                    Animatoo.animateZoom(LibraryActivity.this);
                }
            });
        }
    }

    /**
     * Decodes img/<posterSelected>, lets PaletteUtils compute its dominant colour for the screen
     * size, and saves "dark" or "light" as posterColor; a missing file saves "dark".
     */
    private void saveMainPosterColor() {
        File posterFile = new File(getFilesDir() + "/img/", SettingsActivity.posterSelected);
        if (posterFile.exists()) {
            FileInputStream streamIn = null;
            Bitmap bitmap = null;
            try {
                streamIn = new FileInputStream(posterFile);
                bitmap = BitmapFactory.decodeStream(streamIn);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (streamIn != null) {
                        streamIn.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            try {
                PaletteUtils.getDominantGradient(bitmap, height, width);
                if (isDark(Color.parseColor(PaletteUtils.hexcolor))) {
                    Query.saveTxtfile(this,"posterColor","dark");
                } else {
                    Query.saveTxtfile(this,"posterColor","light");
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Query.saveTxtfile(this,"posterColor","dark");
        }
    }

    /**
     * Uses the luma weights 0.299, 0.587 and 0.114 and is true when luma is at most 127.5: grey
     * 127 is dark, grey 128 (luma about 128) is light, pure blue (luma about 29) is dark and white
     * is light.
     */
    public boolean isDark(int color) {
        return !(1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5);
    }



    /**
     * Copies the whole source from offset 0 into dest, which FileOutputStream truncates first;
     * closing each channel closes its stream, and the finally block closes whichever channels were
     * opened.
     */
    private void copyFileUsingChannel(File source, File dest) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = new FileOutputStream(dest).getChannel();
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }finally{
            if (sourceChannel != null) sourceChannel.close();
            if (destChannel != null) destChannel.close();
        }
    }


    /**
     * Rebuilds the grid for one tab: refreshes the database from folderslist, stores the tab,
     * hides the search field and keyboard, reads the tab's valid books and sorts them.
     */
    private void update_layout(int current_fragment) {

    // updateDB_new runs on every tab change, click or fling, before the query below.
    db.updateDB_new(folderslist,MainActivity.booksAreSingleFile);

    currentFragmentIndex=current_fragment;
    edit_searchit.setVisibility(View.INVISIBLE);
    edit_searchit.getLayoutParams().height = 0;
    edit_searchit.requestLayout();
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(edit_searchit.getWindowToken(), 0);

    Cursor cursor = null;
    bookModelArrayList.clear();
    try {
        // The tab number is passed straight to getBooksValid, with true for the phone library.
        cursor = db.getBooksValid(current_fragment, !MainActivity.isSynology);
        int displayed_item=0;
        BookModel bookModel;
        if (cursor.getCount() >= 0) {
            while (cursor.moveToNext()) {
                bookModel = new BookModel();
                bookModel.setId(cursor.getInt(0));
                if (ExtraSettingsActivity.readFolderNames) {
                bookModel.setBookpath(cursor.getString(1));
                } else {
                    if (cursor.getString(13)!=null && cursor.getString(12)!=null) {
                        bookModel.setBookpath(cursor.getString(13) + "\n" + cursor.getString(12));
                    } else {
                        bookModel.setBookpath(cursor.getString(1));
                    }
                }
                bookModel.setActualfile(cursor.getString(2));
                bookModel.setPosition(cursor.getInt(3));
                bookModel.setPercentage(cursor.getInt(4));
                bookModel.setPoster(getLinkToPoster(cursor.getInt(0),cursor.getInt(9),cursor.getString(5)));
                bookModel.setTimetable(cursor.getString(6));
                bookModel.setValid(cursor.getInt(7));
                bookModel.setRealpath(cursor.getString(8));
                bookModelArrayList.add(bookModel);
            }

        // The sort compares the displayed title ignoring case, so a title built as column 13,
        // newline, column 12 sorts by column 13 first.
        Collections.sort(bookModelArrayList, new Comparator<BookModel>() {
            @Override
            public int compare(BookModel book1, BookModel book2) {
                return book1.getBookpath().compareToIgnoreCase(book2.getBookpath());
            }
        });
        // Finds the sorted index of PlayerActivity.static_bookid, the last match winning; for
        // example, sorted [A, B, C] with C current gives index 2 and the swap below yields [C, B,
        // A]; with no match the index stays 0 and the swap changes nothing.
        for (int counter = 0; counter < bookModelArrayList.size(); counter++) {
            if (bookModelArrayList.get(counter).getId()==PlayerActivity.static_bookid) {
                displayed_item=counter;
            }
        }
       }

        if (current_fragment == 1 && bookModelArrayList!=null) {
            // Only on the actuals tab (1), the entry at displayed_item is swapped into the first
            // slot. displayed_item is counted in the sorted order.
            if (bookModelArrayList.size()>0) Collections.swap(bookModelArrayList,displayed_item,0);
        }
    }
    catch (Exception e)
    {
    }
    finally
    {
       if (cursor != null)
            cursor.close();
    }


    // Same reset as the search listener: adapter cleared and grid hidden before fading in the new
    // adapter.
    recyclerView.setAdapter(null);
    recyclerView.setVisibility(View.INVISIBLE);
    fadeInList(recyclerView);
    setupListview();
    }

    // Flings anywhere on the screen switch the tabs.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first, but the result of super decides handling, so child
        // views still get their events.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A horizontal fling counts only when it moves more than 200 px and faster than 100 px per
     * second; vertical movement is not checked.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 200;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null) {
                if (e2 != null) {
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Right flings go 0 to 1, 1 to 0 and 3 to 0; left flings go 0 to 3 and 1
                        // to 0. A left fling on tab 3 changes nothing but is still reported
                        // handled.
                        if (diffX > 0) {
                            // Swipe to the right
                            Log.d(LOG_TAG, "Swipe RIGHT");
                            if (currentFragmentIndex == 0) {
                                update_layout(1);
                                setOptionLibraryDisplayed(1);
                            } else if (currentFragmentIndex == 1) {
                                update_layout(0);
                                setOptionLibraryDisplayed(0);
                            } else if(currentFragmentIndex == 3) {
                                update_layout(0);
                                setOptionLibraryDisplayed(0);
                            }
                        } else {
                            // Swipe to the left
                            Log.d(LOG_TAG, "Swipe LEFT");
                            if (currentFragmentIndex == 0) {
                                update_layout(3);
                                setOptionLibraryDisplayed(3);
                            } else if (currentFragmentIndex == 1) {
                                update_layout(0);
                                setOptionLibraryDisplayed(0);
                            }
                        }
                        return true;
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Fades a GridView from alpha 0 to 1 over one second with the shared animation.
     */
    private void fadein(GridView gridView) {
        fadeIn.setDuration(1000);
        gridView.startAnimation(fadeIn);
        fadeIn.setFillAfter(true);
    }
    /**
     * Runs the shared one-second fade from alpha 0 to 1 on the list.
     */
    private void fadeInList(RecyclerView view) {
        fadeIn.setDuration(1000);
        view.startAnimation(fadeIn);
        fadeIn.setFillAfter(true);
    }

    /**
     * Removes the server base folder and a slash, then keeps the text after the last slash; with
     * base "/m", "/m/A/Book" becomes "A/Book" and then "Book".
     */
    private String getAudiobookName(String item) {
        item = item.replace(Server.bBaseFolder+"/", "");
        if (item.contains("/")) {
            int lastSlash = item.lastIndexOf("/");
            item = item.substring(lastSlash + 1);
        }
        return item;
    }

    /**
     * A single_file value of 1 uses the local img/poster_<id>.jpg, with the phone download folder
     * prefix removed, or "EMPTY" when the file is missing; other values get the server link. It
     * runs for each row in update_layout and in the search.
     */
    private String getLinkToPoster(int id,int single_file,String posterlink) {
     String posterLink="";
        if (single_file==1) {
            File file = new File(getFilesDir(), "img");
            String poster = "poster_" + id + ".jpg";
            final File bookPoster = new File(file, poster);
            if (bookPoster.exists()) {
                posterLink=bookPoster.getAbsolutePath().replace(MainActivity.bBaseDownloadFolderPhone+"/","");
            } else {
                posterLink="EMPTY";
            }
        } else {
            posterLink=Server.getAudioLink(posterlink);
        }
        return posterLink;
    }

    }
