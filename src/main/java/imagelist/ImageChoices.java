/*
 * BaseAdapter over an ImageItemList that delegates every row view to the ImageProvider, passing
 * itself so the provider can read items.
 */
package imagelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The list adapter of an ImageListPreference dialog: one row per item, each row drawn by the
 * provider.
 */
public class ImageChoices extends BaseAdapter {
    public ImageItemList items = new ImageItemList();
    public ImageProvider provider;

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
        // The row id is the item's preference id, not its position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // provider must be set before the list is shown, because this adapter has no view of its
        // own to fall back on.
        return provider.getView(this, position, convertView, parent);
    }
}
