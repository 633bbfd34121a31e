/*
 * Feeds a grouped history list: each group is a day label from listDataHeader, and its children
 * are the WebHistory entries stored under that label in listDataChild. Group and child ids are
 * plain positions, so they are not stable when the data changes. Each child row's options button
 * records its group and child position and opens the single popup built in the constructor.
 * Choosing an option there passes those positions and the option index to the context, but only
 * when the context implements WebHistoryDropDownOnItemClickListener.
 */
package com.renbevo.videodownloader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renbevo.videodownloader.R;
import com.renbevo.videodownloader.model.WebHistory;

import java.util.HashMap;
import java.util.List;

/**
 * Web history grouped by day: the headers are the days, each child a visited page with its icon
 * and an options button. One shared popup offers the options of the row opened last.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> listDataHeader;
    private final HashMap<String, List<WebHistory>> listDataChild;
    public PopupWindow popupWindow;
    /**
     * Null when the context does not implement the interface; option clicks are then ignored.
     */
    private WebHistoryDropDownOnItemClickListener listener;
    /**
     * Row whose options button was tapped last, read when a popup option is chosen.
     */
    private int currentGroup;
    private int currentChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<WebHistory>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        if (context instanceof WebHistoryDropDownOnItemClickListener) {
            listener = (WebHistoryDropDownOnItemClickListener) context;
        }
        // Built once, after listener is set, and reused for every row.
        popupWindow = popupWindowOptions();
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header must be a key of listDataChild, or the lookup gives null and this throws.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; inflating happens only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.lblListHeader)).setText(listDataHeader.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, parent, false);
        }
        WebHistory webHistory = (WebHistory) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.lblListItem)).setText(webHistory.getTitle());

        ImageView icon = (ImageView) convertView.findViewById(R.id.expand_icon);
        byte[] bytes = webHistory.getIcon();
        // decodeByteArray returns null for bytes it cannot decode, so both a missing and an
        // unreadable icon fall back to the default picture.
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.mipmap.pic_web1);
        }

        // Set on every bind because a recycled view still carries the listener of the row it
        // showed before; the new one captures this row's positions.
        convertView.findViewById(R.id.expand_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentGroup = groupPosition;
                currentChild = childPosition;
                // Offsets are in pixels: the popup opens 250 to the left of the button and 10
                // below its bottom edge.
                popupWindow.showAsDropDown(view, -250, 10);
            }
        });
        return convertView;
    }

    private PopupWindow popupWindowOptions() {
        String[] options = context.getResources().getStringArray(R.array.popwindow_history_array);
        ListView listViewOptions = new ListView(context);
        listViewOptions.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_list_item, options));
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                if (listener != null) {
                    // index is the chosen option's position in popwindow_history_array.
                    listener.onItemClick(currentGroup, currentChild, index);
                }
            }
        });

        PopupWindow popup = new PopupWindow(context);
        // Focusable so the popup receives key events such as Back while it is open.
        popup.setFocusable(true);
        // Fixed width of 500 pixels; the height follows the option list.
        popup.setWidth(500);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(listViewOptions);
        popup.setBackgroundDrawable(new ColorDrawable(Color.rgb(52, 52, 52)));
        return popup;
    }
}
