/*
 * Builds one list row per CheckableItem in items. getView reuses or creates a horizontal row
 * holding a tick box and two text lines, then fills in the name and an optional detail line. The
 * three public flags are read on every getView, so after changing one the caller must refresh the
 * list (for example with notifyDataSetChanged) for the rows to follow. getView finds the tick box
 * and the texts by child index, so the layout order built below must stay as it is.
 */
package app.ui2;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.files.CheckableItem;

/**
 * Rows of a file list (CheckableItem): the file name, and with showDetails its size and date; for
 * a waypoint list also the session name and waypoint count of the loaded GPX document. While
 * selectionMode is on each row shows its tick box.
 */
public final class FileListAdapter extends BaseAdapter {
    public final Activity activity;
    public final ArrayList items;
    public boolean showDetails = true;
    public boolean selectionMode = false;
    public boolean waypointList = false;

    public FileListAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            CheckBox check = new CheckBox(activity);
            // The tick box takes neither clicks nor focus, so a tap reaches the list row and the
            // box's state comes only from item.checked.
            check.setClickable(false);
            check.setFocusable(false);
            row.addView(check);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(new TextView(activity));
            texts.addView(new TextView(activity));
            row.addView(texts);
        }
        CheckableItem item = (CheckableItem) items.get(position);
        CheckBox check = (CheckBox) row.getChildAt(0);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        TextView name = (TextView) texts.getChildAt(0);
        TextView detail = (TextView) texts.getChildAt(1);
        check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        check.setChecked(item.checked);
        File file = item.file;
        name.setText(file != null ? file.getName() : "");
        String info = "";
        if (showDetails && file != null) {
            // A missing file shows the length stored on the item, e.g. 2048 bytes becomes "2.00
            // KB". The date is added only for a file that exists.
            long length = file.exists() ? file.length() : item.length;
            info = String.format("%.2f KB", length / 1024.0);
            if (file.exists()) {
                info += "   " + DateFormat.format("yyyy/MM/dd kk:mm:ss", file.lastModified());
            }
        }
        if (waypointList && item.document != null) {
            String session = item.document.survey != null ? item.document.survey.subtitle : "";
            // A waypoint row leads with the session name when it is non-empty, then the point
            // count, then any size and date, e.g. "Survey A   12 points   2.00 KB".
            info = (session != null && !session.equals("") ? session + "   " : "")
                    + item.document.size() + " points" + (info.equals("") ? "" : "   " + info);
        }
        detail.setText(info);
        // An empty detail line is hidden, so such rows show the name alone.
        detail.setVisibility(info.equals("") ? View.GONE : View.VISIBLE);
        return row;
    }
}
