/*
 * Shows saved folders as rows, each with the folder's path and a bin icon that deletes it. The
 * adapter keeps the caller's FolderModel list itself, so a removal here also changes the list the
 * caller passed in. Deleting a row first removes the path from the database through
 * DatabaseHelper, then drops the entry from the list and redraws. notify swaps in a whole new
 * list.
 */
package com.zalrevex.alfabooks;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderGreenAdapter extends BaseAdapter {
    private String LOG_TAG = "PlayerActivity";
    private Context context;
    private ArrayList<FolderModel> dataModelArrayList;
    DatabaseHelper dbadapter;

    public FolderGreenAdapter(Context context, ArrayList<FolderModel> dataModelArrayList) {

        this.context = context;
        this.dataModelArrayList = dataModelArrayList;
        this.dbadapter=new DatabaseHelper(context);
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_green_back, null, true);
            holder.path = (TextView) convertView.findViewById(R.id.textview);
            holder.bin = (ImageView) convertView.findViewById(R.id.bin);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        holder.path.setText(dataModelArrayList.get(position).getPath());
        // The listener is replaced on every bind, so a recycled row's bin acts on the position
        // from its latest bind rather than the row it first showed.
        holder.bin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbadapter.deleteFolder(dataModelArrayList.get(position).getPath());
                Log.d(LOG_TAG,"delete pos:"+dataModelArrayList.get(position).getPath());
                dataModelArrayList.remove(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
    /**
     * Replaces the backing list reference rather than copying its items, then redraws.
     */
    public void notify(ArrayList<FolderModel> modelArrayList){
        dataModelArrayList=modelArrayList;
        notifyDataSetChanged();
    }


    private class ViewHolder {

        private TextView id, path;
        private ImageView bin;

    }
}
