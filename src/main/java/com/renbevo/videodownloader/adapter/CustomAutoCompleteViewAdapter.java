package com.renbevo.videodownloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevo.videodownloader.R;

import java.util.ArrayList;

/**
 * CustomAutoCompleteViewAdapter.java This is responsible for showing the
 * suggested URLs in the dropdown for the <code>AutoCompleteTextView</code>.
 */
public class CustomAutoCompleteViewAdapter extends ArrayAdapter {
    private ArrayList<String> mUrlList;
    private int viewResourceId;

    /**
     * getCount, getItem and getView read this same list object, the one also handed to
     * ArrayAdapter.
     */
    public CustomAutoCompleteViewAdapter(Context context, int viewResourceId, ArrayList<String> urlList) {
        super(context, viewResourceId, urlList);
        this.mUrlList = urlList;
        this.viewResourceId = viewResourceId;
    }

    /************* Counts the items in the ListView ***********/
    public int getCount() {
        return mUrlList.size();
    }

    /**************** Gets an item from the list **************/
    public Object getItem(int position) {
        return mUrlList.get(position);
    }

    /***************** Gets the ID for an Item in the List ********/
    public long getItemId(int position) {
        return position;
    }

    /********* Acts like a constructor for the items in the ListView ***/
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder = null;
        // If there's no view to re-use, inflate a brand new view for row
        String url = mUrlList.get(position);
        // A recycled row carries its holder in its tag, so findViewById runs only once per
        // inflated row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(viewResourceId, null);
            holder = new MyViewHolder();
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_hint = (TextView) convertView.findViewById(R.id.tv_hint);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        // Only the text is bound per row. iv_icon keeps whatever the layout gives it.
        holder.tv_hint.setText(url);
        return convertView;
    }

    static class MyViewHolder {
        ImageView iv_icon;
        TextView tv_hint;
    }
}
