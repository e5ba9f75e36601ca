/*
 * Binds a list of folder-name strings to a ListView, one row per string, each shown in the single
 * text view of the listfolder_white_text layout. The adapter keeps the caller's list reference
 * rather than a copy, so the caller sets a new adapter when the folder contents change. getView
 * reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.zalrevex.alfabooks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class FolderAdapter extends BaseAdapter {
    private String LOG_TAG = "PlayerActivity";
    private Context context;
    private List<String> folderPaths;
    DatabaseHelper dbadapter;

    public FolderAdapter(Context context, List<String> folderPaths) {

        this.context = context;
        this.folderPaths = folderPaths;
        this.dbadapter=new DatabaseHelper(context);
    }

    @Override
    public int getCount() {
        return folderPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return folderPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // TextView is looked up once and cached in the tag; later calls with a recycled row skip
        // the lookup.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listfolder_white_text, null, true);
            holder.path = (TextView) convertView.findViewById(R.id.textview);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        holder.path.setText(folderPaths.get(position));

        return convertView;
    }

    private class ViewHolder {

        private TextView id, path;

    }
}
