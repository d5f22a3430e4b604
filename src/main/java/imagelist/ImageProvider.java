/*
 * Callback pair an ImageListPreference depends on: one call fills the list, the other draws each
 * row.
 */
package imagelist;

import android.view.View;
import android.view.ViewGroup;

import jp.garmerix.library.pref.ImageList.ImageListPreference;

/**
 * Supplies the rows of an ImageListPreference dialog: onPrepareImage fills the preference's
 * imageList before the dialog is built, and getView draws one row of it.
 */
public interface ImageProvider {
    /**
     * choices is the adapter asking, so the row is choices.items.get(position).
     */
    View getView(ImageChoices choices, int position, View convertView, ViewGroup parent);

    void onPrepareImage(ImageListPreference preference);
}
