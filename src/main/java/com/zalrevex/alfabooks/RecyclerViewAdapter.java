/*
 * Binds a list of BookModel items to book_icon cells, showing a poster, name, id, position and
 * progress for each, and highlighting the book the player currently has loaded. Names and the
 * playing-book id come from the shared MainActivity database helper and flags together with
 * PlayerActivity statics, so those must be set before binding. A tap on a cell goes to the
 * ItemListener, while a tap on its link_book image opens BookDetailActivity for that book. The
 * fields tempid and playingBookId belong to the adapter, not the cell, and every bind overwrites
 * them.
 */
package com.zalrevex.alfabooks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevex.alfabooks.utils.Phone;
import com.zalrevex.alfabooks.utils.Server;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and binding read it directly.
     */
    private ArrayList<BookModel> dataModelArrayList;
    Context mContext;
    private int tempid;
    private int playingBookId;
    protected ItemListener mListener;

    public RecyclerViewAdapter(Context ctx, ArrayList<BookModel> dataModelArrayList, ItemListener listener) {

        this.dataModelArrayList = dataModelArrayList;
        this.mContext = ctx;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.book_icon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.setData(dataModelArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataModelArrayList.size();
    }

    /**
     * Removes the base folder prefix, server or phone as chosen by MainActivity.isSynology, then
     * keeps only the text after the last slash. Example: base /s/Audiobooks and path
     * /s/Audiobooks/Author/Book give Author/Book, then Book. A null path returns null.
     */
    public String getAudiobookName(String bookpath) {

        String returnString = null;
        if (bookpath != null) {
            if (MainActivity.isSynology) {
                returnString = bookpath.replace(Server.bBaseFolder + "/", "");
            } else {
                returnString = bookpath.replace(MainActivity.bBaseDownloadFolderPhone + "/", "");
            }
            if (returnString.contains("/")) {
                returnString = returnString.substring(returnString.lastIndexOf("/") + 1);
            }
        }
        return returnString;
    }

    public interface ItemListener {
        void onItemClick(BookModel item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        BookModel item;
        public TextView name;
        public ImageView icon;
        public ImageView frame;
        public ImageView link_book;
        public TextView mybookpath;
        public TextView idbook;
        public TextView position;
        public TextView actfile;
        public TextView realpath;
        public ProgressBar pb;

        public RelativeLayout relativeLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            name = (TextView) itemView.findViewById(R.id.name);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            frame = (ImageView) itemView.findViewById(R.id.frame);
            link_book = (ImageView) itemView.findViewById(R.id.link_book);
            mybookpath = (TextView) itemView.findViewById(R.id.mybookpath);
            idbook = (TextView) itemView.findViewById(R.id.idbook);
            position = (TextView) itemView.findViewById(R.id.position);
            actfile = (TextView) itemView.findViewById(R.id.actfile);
            realpath = (TextView) itemView.findViewById(R.id.realpath);
            pb = itemView.findViewById(R.id.progress_bookicon);

        }

        /**
         * Every view is filled on each call, because cells are recycled and anything left unset
         * would show a previous book's data.
         */
        public void setData(BookModel item) {
            this.item = item;

            // Provisional text, replaced below once the single-file setting is checked.
            this.name.setText(item.getBookpath());

            String posterUrl = item.getPoster();

            tempid = item.getId();
            String posterName = "poster_" + tempid + ".jpg";
            File filepicture = new File(mContext.getFilesDir() + "/img/", posterName);


            // Without a poster URL the bundled sample image is shown with a fixed corner radius of
            // 65.
            if (posterUrl == null) {

                Glide.with(mContext)
                        .load(R.drawable.sample)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(65)))
                        .dontAnimate()
                        .into(this.icon);

            } else {

                int radius;

                // Tablets get a smaller corner radius
                if (Phone.isTablet(mContext)) {
                    radius = 35;
                } else {
                    radius = 50;
                }

                // A saved poster_<id>.jpg under files/img is preferred over the network URL.
                if (!filepicture.exists()) {

                    Glide.with(mContext)
                            .load(posterUrl)
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                            .placeholder(R.drawable.sample)
                            .dontAnimate()
                            .into(this.icon);


                } else {

                    // Glide's disk and memory caches are skipped so that a rewritten file with the
                    // same name is read again instead of being served from a stale cached copy.
                    Glide.with(mContext)
                            .load(new File(mContext.getFilesDir() + "/img/", posterName))
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.sample)
                            .into(this.icon);

                }
            }

            // Ids of zero or below are shown as 0.
            if (tempid > 0) {
                this.idbook.setText(tempid + "");
            } else {
                this.idbook.setText("0");
            }
            this.actfile.setText(item.getActualfile());
            this.position.setText(String.valueOf(item.getPosition()));
            // intValue truncates, so 42.9 percent shows as 42.
            this.pb.setProgress(item.getPercentage().intValue());

            if (MainActivity.booksAreSingleFile) {

                tempid = item.getId();

                // Title over author on two lines needs both values; otherwise the file name taken
                // from the real path is shown.
                if (MainActivity.db.getBookInfo(tempid, "author", false) != null
                        && MainActivity.db.getBookInfo(tempid, "title", false) != null) {

                    this.name.setText(MainActivity.db.getBookInfo(tempid, "title", false) +
                            "\n" + MainActivity.db.getBookInfo(tempid, "author", false));
                } else {

                    this.name.setText(getAudiobookName(item.getRealpath()));
                }
            } else {
                this.name.setText(item.getBookpath());

            }
            this.realpath.setText(item.getRealpath());

            // The playing book is found by its actual file in single-file mode and by its folder
            // name otherwise; the id stays -1 when the database helper is still null.
            if (MainActivity.booksAreSingleFile) {
                playingBookId = MainActivity.db.getIdFromActualFile(PlayerActivity.actual_file);
            } else {
                playingBookId = -1;
                if (MainActivity.db != null) {
                    playingBookId = MainActivity.db.getIdFromPath(getAudiobookName(PlayerActivity.bookpath));
                }
            }

            // Both branches set the frame and the text colour, so a recycled cell does not keep an
            // old highlight.
            if (item.getId() == playingBookId) {
                this.frame.setBackgroundResource(R.drawable.draw_icon_blue);
                this.name.setTextColor(Color.BLUE);
            } else {
                this.frame.setBackgroundResource(R.drawable.draw_icon);
                this.name.setTextColor(Color.WHITE);
            }

            this.link_book.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    tempid = item.getId();
                    Intent intent = new Intent(mContext, BookDetailActivity.class);
                    // In single-file mode the detail screen gets the actual file as its title and
                    // an id looked up from that file; otherwise it gets the stored book name and
                    // the item's own id.
                    if (MainActivity.booksAreSingleFile) {
                        intent.putExtra("bookTitleAuthor", item.getActualfile());
                        intent.putExtra("bookId", MainActivity.db.getIdFromActualFile(item.getActualfile()));
                    } else {
                        intent.putExtra("bookTitleAuthor", MainActivity.db.getBookNameFromId(tempid));
                        intent.putExtra("bookId", tempid);

                    }
                    mContext.startActivity(intent);

                }
            });

        }

        @Override
        public void onClick(View v) {
            // Forwards the item last bound to this cell; with no listener the tap is ignored.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
