/*
 * Lets the user browse remote folders listed through Server, pick one, store it as a saved folder
 * and hand it to SettingsActivity. Browsing starts from the text in actual_path: FolderTask
 * fetches subfolders in the background, trims them to bare names and calls setFolders to refill
 * the selectable list. Clicks in that list either descend with another FolderTask or, in
 * single-file mode, run CheckSingleFileBooksTask first. The shown path, confirmed_folder, tempPath
 * and the fetched lists are activity fields shared between click handlers and these tasks. Saved
 * folders come from DatabaseHelper and are shown through FolderGreenAdapter.
 */
package com.zalrevex.alfabooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevex.alfabooks.utils.AutoResizeTextView;
import com.zalrevex.alfabooks.utils.Phone;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;

import java.util.ArrayList;
import java.util.List;

public class FoldersActivity extends AppCompatActivity {

    private ListView folders_saved;
    private ListView folders_selectable;
    private TextView actual_path;

    private TextView back_folder;
    private ImageView save_folder;
    private LinearLayout lin_saved_folders;
    private FolderAdapter listFoldersNASAdapter;
    private FolderGreenAdapter listFoldersAdapter;
    private String LOG_TAG = "PlayerActivity";
    private boolean hasAds;
    /**
     * Bare subfolder names of confirmed_folder, built by FolderTask.onPostExecute and read by
     * setFolders; null until the first listing arrives.
     */
    private List<String> foldersList = null;
    Context context;
    ArrayList<FolderModel> folderModelArrayList;
    DatabaseHelper dbFolders;
    private Server nas = null;
    /**
     * Raw listing written by FolderTask.doInBackground and read in its onPostExecute, where the
     * parent-path prefix of each entry is stripped.
     */
    private List<String> folderstasklist = null;
    private String clickedItem = null;
    private String pathToGo = "";
    private int mobileDisplayHeight;
    /**
     * Folder whose subfolders the selectable list currently shows; child paths are built by
     * appending a name to it.
     */
    private String confirmed_folder;
    /**
     * Taken from the starting intent and forwarded unchanged to SettingsActivity in gotoSettings;
     * stays null when the extra is absent.
     */
    private String original_folder_settings = null;
    private Switch switch_singlefilebooks;
    private ImageView question_singlefiles;
    private PopupWindow mPopupFoldersQuestion;
    private Button cancel_question;
    private RelativeLayout rel_folders;
    private AutoResizeTextView text_singlefiles;
    /**
     * Child path chosen in single-file mode; CheckSingleFileBooksTask reads it when the task
     * finishes, not when it starts.
     */
    private String tempPath;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folders);
        Phone.applySmartPadding(this, R.id.rel_folders);
        context = getApplicationContext();
        lin_saved_folders = (LinearLayout) findViewById(R.id.lin_saved_folders);
        folders_selectable = findViewById(R.id.folders_selectable);
        actual_path = findViewById(R.id.actual_path);
        back_folder = findViewById(R.id.back_folder);
        save_folder = findViewById(R.id.save_folder);
        folders_saved = findViewById(R.id.folders_saved);
        switch_singlefilebooks = findViewById(R.id.switch_singlefilebooks);
        question_singlefiles = findViewById(R.id.question_singlefiles);
        rel_folders = findViewById(R.id.rel_folders);
        text_singlefiles= findViewById(R.id.text_singlefiles);
        nas = new Server(this);

        // The starting folder is whatever text the layout puts in actual_path, so the first
        // listing depends on that initial text.
        confirmed_folder= actual_path.getText().toString();
        folderModelArrayList = new ArrayList<>();
        dbFolders = new DatabaseHelper(context);
        new FolderTask().execute(confirmed_folder);
        // The saved list is read from the database on this thread, while the folder listing
        // started above arrives later.
        setSavedFoldersList();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mobileDisplayHeight = metrics.heightPixels;
        // percent is only logged; the list heights below use fixed fractions instead.
        double percent = (double) dpToPx(pxToDp(mobileDisplayHeight) - 147) / (double) mobileDisplayHeight;
        Log.d(LOG_TAG, "mobileDisplayHeight:" + pxToDp(mobileDisplayHeight) + ",percent:" + percent);
        // Heights are fractions of the screen height in pixels: on a 2000 px screen the saved list
        // gets 280 px and the selectable list 1100 px.
        folders_saved.getLayoutParams().height = (int) (mobileDisplayHeight * 0.14);
        folders_selectable.getLayoutParams().height = (int) (mobileDisplayHeight * 0.55);

        back_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Goes up one level by cutting at the last slash: "/music/books" gives index 6 and
                // "/music"; "/music" gives index 0, so the else branch resets to the root "/", as
                // it does for "/" itself.
                int index=actual_path.getText().toString().lastIndexOf("/");
                if (index>0){
                    actual_path.setText(actual_path.getText().toString().substring(0,index));
                    actual_path.requestLayout();
                    confirmed_folder = actual_path.getText().toString();
                    new FolderTask().execute(confirmed_folder);
                } else {
                    confirmed_folder = "/";
                    actual_path.setText(confirmed_folder);
                    actual_path.requestLayout();
                    new FolderTask().execute(confirmed_folder);
                }
            }
        });
        save_folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The saved path is the text shown, which CheckSingleFileBooksTask may have set
                // without relisting.
                pathToGo = actual_path.getText().toString();

                dbFolders.setNewFolder(pathToGo);
                setSavedFoldersList();
                // Choosing the folder already in nas.bBaseFolder goes straight to settings; a
                // different folder asks for confirmation only when MainActivity.db already holds
                // records, since confirming clears them.
                if (nas.bBaseFolder.equals(pathToGo)) {
                    gotoSettings(pathToGo);
                } else {
                    if (MainActivity.db.countOfRecords() > 0) {
                        openDialogDifferentPath(pathToGo);
                    } else gotoSettings(pathToGo);
                }
            }
        });
        switch_singlefilebooks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is kept both in the static MainActivity flag, read by the list click
                // handler, and in the saved text entry "singleFileBooks" as yes or no.
                if (isChecked) {
                    MainActivity.booksAreSingleFile=true;
                    Query.saveTxtfile(FoldersActivity.this, "singleFileBooks", "yes");
                    text_singlefiles.setTextColor(getColor(R.color.singlefiles));

                } else {
                    MainActivity.booksAreSingleFile=false;
                    Query.saveTxtfile(FoldersActivity.this,"singleFileBooks","no");
                    text_singlefiles.setTextColor(Color.WHITE);
                }
            }
        });
        question_singlefiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupFoldersQuestion();
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra("original_folder")) {
            original_folder_settings = intent.getStringExtra("original_folder");
        }
        // The listener is already attached, so if this changes the switch state it runs and
        // re-saves the value and text colour.
        switch_singlefilebooks.setChecked(MainActivity.booksAreSingleFile);

    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG,"***************ON RESUME FOLDERS ACTIVITY********************"+MainActivity.booksAreSingleFile);

    }


    /**
     * Briefly enlarges the save icon to 70 dp in its green form and turns the path yellow, then
     * after 2000 ms restores 60 dp, the plain icon and white text; nothing happens at the root
     * "/".
     */
    private void saveIconGreen() {
        if (!actual_path.getText().toString().equals("/")) {
            save_folder.setImageResource(R.drawable.save_icon_green);
            save_folder.getLayoutParams().height = dpToPx(70);
            save_folder.getLayoutParams().width = dpToPx(70);
            actual_path.setTextColor(Color.YELLOW);
            Handler mhandler = new Handler();
            mhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    save_folder.setImageResource(R.drawable.save_icon);
                    save_folder.getLayoutParams().height = dpToPx(60);
                    save_folder.getLayoutParams().width = dpToPx(60);
                    actual_path.setTextColor(Color.WHITE);
                    save_folder.requestLayout();

                }
            }, 2000);
        }
    }

    /**
     * Both conversions use the system display density and truncate toward zero: at density 2.75,
     * 70 dp gives 192 px and 2000 px gives 727 dp.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Rebuilds the saved-folder list from the cursor, reading the path from column 1 and an
     * integer from column 2, then sets a new FolderGreenAdapter over folderModelArrayList itself,
     * so bin deletions in the adapter remove entries from this same list.
     */
    private void setSavedFoldersList() {
        // Clearing first keeps repeated calls, such as after a save, from duplicating entries.
        folderModelArrayList.clear();
        Cursor cursor = dbFolders.getFolders();
        if (cursor != null && cursor.getCount() >= 0) {

            while (cursor.moveToNext()) {
                FolderModel dataModel = new FolderModel(
                        cursor.getString(1),
                        cursor.getInt(2));
                folderModelArrayList.add(dataModel);
            }
            cursor.close();
            folders_saved.setAdapter(null);
            listFoldersAdapter = new FolderGreenAdapter(this, folderModelArrayList);
            folders_saved.setAdapter(listFoldersAdapter);
            folders_saved.setItemsCanFocus(false);

            folders_saved.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                String path = null;
                @Override
                public void onItemClick(
                    AdapterView<?> parent, final View itemView,
                    int position, long id) {

                    path = ((TextView) itemView.findViewById(R.id.textview)).getText().toString();
                    // Unlike the save button, a click on a saved folder other than the current
                    // base folder asks for confirmation whatever the record count.
                    if (nas.bBaseFolder.equals(path)) {
                        gotoSettings(path);

                    } else openDialogDifferentPath(path);

                }
            });
        // More than three saved folders get a fixed 200 dp height.
        if (listFoldersAdapter.getCount()>3) {
            folders_saved.getLayoutParams().height = dpToPx(200);
            folders_saved.requestLayout();
        }
        }

    }
    /**
     * Finishes this activity after starting settings, so back does not return to the folder
     * browser.
     */
    private void gotoSettings(String pathToGo) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("folder", pathToGo);
        intent.putExtra("original_folder", original_folder_settings);
        startActivity(intent);
        finish();
    }

    /**
     * Shows confirmed_folder as the path and, if the listing is non-empty, replaces the selectable
     * list's adapter with one over foldersList; the save icon flash runs either way.
     */
    private void setFolders() {
        actual_path.setText(confirmed_folder);
        actual_path.requestLayout();
        if (foldersList != null && foldersList.size() > 0) {
            folders_selectable.setAdapter(null);
            listFoldersNASAdapter = new FolderAdapter(this, foldersList);
            folders_selectable.setAdapter(listFoldersNASAdapter);
            folders_selectable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                String path = null;
                @Override
                public void onItemClick(
                        AdapterView<?> parent, final View itemView,
                        int position, long id) {

                    path = ((TextView) itemView.findViewById(R.id.textview)).getText().toString();
                    // A length of one means the root "/", which already ends in a slash: clicking
                    // "books" gives "/books" there and "/music/books" under "/music".
                    if (confirmed_folder.length()==1) {
                        // In single-file mode a click first checks whether the child itself holds
                        // audio files; otherwise it lists the child's subfolders.
                        if (MainActivity.booksAreSingleFile) {
                            tempPath = confirmed_folder + path;
                            new CheckSingleFileBooksTask().execute(tempPath);
                        } else new FolderTask().execute(confirmed_folder + path);
                    } else if (MainActivity.booksAreSingleFile) {
                        tempPath = confirmed_folder + "/" + path;
                        new CheckSingleFileBooksTask().execute(tempPath);
                        } else
                            new FolderTask().execute(confirmed_folder + "/" + path);
                  }
            });
        }
        saveIconGreen();
    }

    private class FolderTask extends AsyncTask<String, String, String> {
        String myinputFolder=null;
        @Override
        protected String doInBackground(String... input) {
            // Without a session id in PlayerActivity.sid nothing is fetched, and "NOT" tells
            // onPostExecute to do nothing.
            if (PlayerActivity.sid!=null&&!PlayerActivity.sid.equals("")) {
                folderstasklist = nas.getBaseFolder(input[0]);
                    return input[0];
                } else return "NOT";
            }

        @Override
        protected void onPostExecute(String inputFolder) {
            if (inputFolder.length() > 0 && !inputFolder.equals("NOT")) {
                List<String> onlyFolderList = new ArrayList<>();
                for (int i = 0; i < folderstasklist.size(); i++) {
                    // Trims the parent prefix to bare names: under "/music", "/music/books"
                    // becomes "books"; under the root, replacing "//" leaves "/books", and the
                    // leading-slash check cuts it to "books".
                    String tempStr = folderstasklist.get(i).replace(inputFolder +"/", "");
                    if (tempStr.startsWith("/")) {
                        tempStr = tempStr.substring(1);
                    }
                    onlyFolderList.add(tempStr);
                }
                foldersList = onlyFolderList;
                // confirmed_folder moves to the new folder only when it has subfolders, so a
                // folder without them leaves the list and shown path on its parent.
                if (!folderstasklist.isEmpty()) {
                    folders_selectable.setAdapter(null);
                    confirmed_folder = inputFolder;
                    setFolders();
                } else {
                    // A folder without subfolders has its access checked instead; in single-file
                    // mode the no-subfolders message is skipped.
                    if (!MainActivity.booksAreSingleFile) {
                        toastMessage(getResources().getString(R.string.folders_no_subfolders));
                    }
                    new CheckPermissionsTask().execute(inputFolder);

                }
            }
        }
    }
    private class CheckSingleFileBooksTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... input) {
            if (PlayerActivity.sid!=null&&!PlayerActivity.sid.equals("")) {
                // A folder with subfolders is not treated as a single-file book, and "NOT" makes
                // onPostExecute list it with FolderTask.
                if (nas.getBaseFolder(input[0]).size()>0) return "NOT";
                String permissionError=nas.checkPermissionFolder(input[0]);
                Boolean hasAudioFiles=nas.linkHasAudioFiles(input[0]);
                // A permission error is reported only when no audio files were found. A JSON
                // answer ('{') is the folder's listing, not an error.
                if (!hasAudioFiles&&permissionError.length()>0&&permissionError.charAt(0)!='{') return (permissionError);
                return (hasAudioFiles.toString());
            } else return "NOT";
        }

        @Override
        protected void onPostExecute(String yesno) {
            // "true" marks tempPath as chosen by showing it as the path without relisting, so save
            // stores it; "false" shows the no-audio message, and any other text is a server error
            // shown as it is.
            if (yesno.length() > 0 && !yesno.equals("NOT")) {
                   if (yesno.equals("true")) {
                          actual_path.setText(tempPath);
                          actual_path.requestLayout();
                       }else if (yesno.equals("false")) {
                           toastMessage(getResources().getString(R.string.player_no_audio));
                       } else toastMessage(yesno);
                   } else new FolderTask().execute(tempPath);
        }
    }
    private class CheckPermissionsTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... mainfolder) {
            return nas.checkPermissionFolder(mainfolder[0]);
        }
        @Override
        protected void onPostExecute(String permission) {
            Log.d(LOG_TAG, "CheckPermissionsTask:" + permission);
            if (permission != null) {
                // A reply starting with '{' is taken as a listing; other non-empty text is stored
                // as the error.
                if (permission.length() > 0 && permission.charAt(0) != '{') {
                    Server.errorMessage = permission;
                }
            }
            // The toast reads the static Server.errorMessage, so it also shows a message stored
            // there earlier, even when this reply was a listing.
            if (Server.errorMessage != null) {
                toastMessage(Server.errorMessage);
            }
        }
    }
    public void toastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void popupFoldersQuestion() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_folders_text_singlefiles, null);
        mPopupFoldersQuestion = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupFoldersQuestion.setElevation(5.0f);
         // Posting to rel_folders defers showing until the view can supply the window token that
         // showAtLocation needs.
         rel_folders.post(new Runnable() {
            public void run() {
                mPopupFoldersQuestion.showAtLocation(rel_folders, Gravity.CENTER, 0, 0);
                cancel_question = popupView.findViewById(R.id.cancel_question);
                cancel_question.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupFoldersQuestion.dismiss();
                    }
                });
            }
        });

    }
    /**
     * Asks whether to switch away from the current base folder; yes runs clearDatabaseSynology on
     * MainActivity.db before opening settings with the new folder, and no only closes the dialog.
     */
    private void openDialogDifferentPath(String folder) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(FoldersActivity.this);

        alert.setMessage(getString(R.string.folders_diff_path) + "\n" + nas.bBaseFolder + " ?");
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.player_yes), (dialog, whichButton) -> {
            MainActivity.db.clearDatabaseSynology();
            gotoSettings(folder);
        });
        alert.setNegativeButton(getString(R.string.player_no), (dialog, whichButton) -> {
            dialog.cancel();
        });

        AlertDialog alertDialog = alert.show();
        // The message view exists only after show, so centering it has to follow the first show
        // call.
        TextView message = alertDialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        alertDialog.show();


    }

}
