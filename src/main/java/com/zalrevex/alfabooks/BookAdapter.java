/*
 * Supplies one row view per BookModel in the list, showing a poster, a display name, several
 * stored path fields, a progress bar and a frame that turns blue for the book the player has open.
 * The poster is taken from a cached file named poster_<id>.jpg under the app's files directory
 * when it exists, otherwise from the model's poster string via Glide, and a sample drawable via
 * Picasso when the poster string is null. The name and the highlight depend on the static
 * MainActivity.booksAreSingleFile flag, database lookups through MainActivity.db and the static
 * PlayerActivity.actual_file and bookpath fields. Tapping a row's link view opens
 * BookDetailActivity with a title string and a book id.
 */
package com.zalrevex.alfabooks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevex.alfabooks.utils.Server;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class BookAdapter extends BaseAdapter {


    private String LOG_TAG = "PlayerActivity";

    private Context context;
    private ArrayList<BookModel> dataModelArrayList;
    /**
     * Shared by every getView call and every click listener; it holds the id of whichever row was
     * handled last, so each listener reloads it from its own position before use.
     */
    private int tempid;
    /**
     * Recomputed on every getView call, so the highlight follows the player's current book
     * whenever rows are redrawn.
     */
    private int playingBookId;
    Server nas = null;
    DatabaseHelper dbadapter;


    /**
     * The list is kept by reference, so rows reflect later changes to it once the view redraws.
     */
    public BookAdapter(Context context, ArrayList<BookModel> dataModelArrayList) {

        this.context = context;
        this.dataModelArrayList = dataModelArrayList;
        this.dbadapter = new DatabaseHelper(context);
        nas= new Server(context);
    }


    @Override
    public int getCount() {
        return dataModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return (position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        ViewHolder viewHolder = null;

        // A new view is inflated only when none is recycled; the holder stored in its tag saves
        // repeated findViewById calls on later reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.book_icon, null ,false);

            viewHolder.frame = (ImageView) convertView.findViewById(R.id.frame);
            viewHolder.mybookpath = (TextView) convertView.findViewById(R.id.mybookpath);
            viewHolder.idbook = (TextView) convertView.findViewById(R.id.idbook);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.position = (TextView) convertView.findViewById(R.id.position);
            viewHolder.actfile = (TextView) convertView.findViewById(R.id.actfile);
            viewHolder.realpath = (TextView) convertView.findViewById(R.id.realpath);
            viewHolder.pb = convertView.findViewById(R.id.progress_bookicon);
            viewHolder.link_book= convertView.findViewById(R.id.link_book);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }





        // The icon view is looked up on every call instead of being cached in the holder.
        final ImageView posterView = convertView.findViewById(R.id.icon);
        String poster = dataModelArrayList.get(position).getPoster();
        tempid = dataModelArrayList.get(position).getId();
        // For a book with id 42 this gives poster_42.jpg inside files/img/.
        String poster_filename = "poster_"+tempid+".jpg";

        File file = new File(context.getFilesDir()+"/img/", poster_filename);

    // A null poster string always shows the sample drawable, even if a cached file exists for this
    // id.
    if (poster==null)
    {


        Picasso.get().load(R.drawable.sample).into(posterView);

    }
    else
    {

      // Prefer the locally cached poster when it exists
      if (!file.exists())   {
        Glide.with(context).load(poster).placeholder(R.drawable.sample).dontAnimate().into(posterView);
        } else   {
        Glide.with(context).load(new File(context.getFilesDir()+"/img/", poster_filename)).placeholder(R.drawable.sample).dontAnimate().into(posterView);

      }
    }



        viewHolder.mybookpath.setText(dataModelArrayList.get(position).getBookpath());
        // Ids of zero or below are shown as "0".
        if(tempid>0)
        {
            viewHolder.idbook.setText(""+tempid);
        }
        else
        {
            viewHolder.idbook.setText("0");
        }

        viewHolder.actfile.setText(dataModelArrayList.get(position).getActualfile());
        viewHolder.position.setText(String.valueOf(dataModelArrayList.get(position).getPosition()));

        viewHolder.pb.setProgress(dataModelArrayList.get(position).getPercentage());




        // In single-file mode the name is "title\nauthor" when the database has both values,
        // otherwise the file name taken from the real path.
        if (MainActivity.booksAreSingleFile == true) {
            tempid = dataModelArrayList.get(position).getId();
            if (MainActivity.db.getBookInfo(tempid, "author", false) != null && MainActivity.db.getBookInfo(tempid, "title", false) != null)
                viewHolder.name.setText(MainActivity.db.getBookInfo(tempid, "title", false)+"\n"+MainActivity.db.getBookInfo(tempid, "author", false));
            else
                viewHolder.name.setText(getAudiobookName(dataModelArrayList.get(position).getRealpath()));
        } else {

            // In folder mode the stored book path is shown as the name.
            viewHolder.name.setText(dataModelArrayList.get(position).getBookpath());
        }
        viewHolder.name.requestLayout();

        viewHolder.realpath.setText(dataModelArrayList.get(position).getRealpath());

        // Highlight the book currently open in the player
        if (MainActivity.booksAreSingleFile == true) {
            // The playing book is found by its actual file in single-file mode and by its folder
            // name otherwise.
            playingBookId = MainActivity.db.getIdFromActualFile(PlayerActivity.actual_file);
        } else {
            playingBookId = MainActivity.db.getIdFromPath(getAudiobookName(PlayerActivity.bookpath));
        }

        if (dataModelArrayList.get(position).getId() == playingBookId) {
            viewHolder.frame.setBackgroundResource(R.drawable.draw_icon_blue);
            viewHolder.name.setTextColor(Color.BLUE);
        } else {
            viewHolder.frame.setBackgroundResource(R.drawable.draw_icon);
            viewHolder.name.setTextColor(Color.WHITE);
        }





        // A new listener is set on each call, replacing the one a recycled view had; it captures
        // this call's final position.
        viewHolder.link_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempid = dataModelArrayList.get(position).getId();
                Intent intent = new Intent(context, BookDetailActivity.class);
                // In single-file mode the actual file name is passed as the title and the id is
                // looked up again from that file; otherwise the title comes from the id.
                if (MainActivity.booksAreSingleFile == true) {

                    intent.putExtra("bookTitleAuthor", dataModelArrayList.get(position).getActualfile());
                    intent.putExtra("bookId", MainActivity.db.getIdFromActualFile(dataModelArrayList.get(position).getActualfile()));
                }
                else
                {
                    intent.putExtra("bookTitleAuthor", MainActivity.db.getBookNameFromId(tempid));
                    intent.putExtra("bookId",tempid);
                }




                context.startActivity(intent);

            }
        });




        return convertView;
    }


    /**
     * Strips the base folder prefix (the server base when MainActivity.isSynology is set,
     * otherwise the phone download folder), then keeps only the part after the last slash; a null
     * input returns null. Example with base "/music": "/music/Author/Book" becomes "Author/Book",
     * then "Book".
     */
    public String getAudiobookName(String book) {


        String mybookname = null;
        if (book != null) {
            if (MainActivity.isSynology == true)
                mybookname = book.replace(Server.bBaseFolder + "/", "");
            else
                mybookname = book.replace(MainActivity.bBaseDownloadFolderPhone + "/", "");

            if (mybookname.contains("/")) {
                mybookname = mybookname.substring(mybookname.lastIndexOf("/") + 1);
            }
        }
        return mybookname;
    }


    /**
     * Caches the views found in one inflated row so recycled rows can be refilled without
     * searching again.
     */
    private class ViewHolder {


        private ImageView icon;
        private ImageView frame;

        private TextView name;
        private TextView idbook;
        private TextView mybookpath;
        private TextView position;
        private TextView actfile;
        private TextView realpath;
        private ImageView link_book;

        private ProgressBar pb;


    }



}
