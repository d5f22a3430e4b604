/*
 * Extends ListPreference so that its dialog shows an ImageChoices adapter as a single-choice list
 * and saves the chosen item's numeric id as the preference value. Before the dialog is built,
 * selectedIndex is reset to -1 and the optional imagePreparer is asked to prepare the preference.
 * Row clicks go through DialogClickListener. When the dialog closes with a positive result, the id
 * at selectedIndex is offered to the change listener and saved only if that listener accepts it.
 */
package jp.garmerix.library.pref.ImageList;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;

import imagelist.ImageChoices;
import imagelist.ImageProvider;

import app.ui2.DialogClickListener;

public class ImageListPreference extends ListPreference {
    static public class ImageListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat
    {
        @Override
        public final Dialog onCreateDialog(Bundle bundle) {
            return (AlertDialog)super.onCreateDialog(bundle);
        }

        @Override
        public final void onDialogClosed(boolean positiveResult) {
            ImageListPreference preference = (ImageListPreference)this.getPreference();
            if (positiveResult) {
                int which = preference.selectedIndex;
                // selectedIndex stays -1 when no row was picked, so a positive close without a
                // selection leaves the stored value unchanged.
                if (which >= 0) {
                    // 選択された画像のIDを値として保存する
                    String value = Integer.toString(preference.imageList.items.get(which).id);
                    if (preference.callChangeListener(value)) {
                        preference.setValue(value);
                    }
                }
            }
        }

        @Override
        public final void onPrepareDialogBuilder(AlertDialog.Builder builder)
        {
            ImageListPreference preference = (ImageListPreference)getPreference();
            // Resetting to -1 first means no row is checked unless imagePreparer sets a selection.
            preference.selectedIndex=-1;
            if (preference.imagePreparer != null) {
                preference.imagePreparer.onPrepareImage(preference);
            }
            // 画像リストを単一選択リストとしてダイアログに設定する
            ImageChoices imageList=preference.imageList;
            int spinnerPosition=preference.selectedIndex;
            // spinnerPosition is the row shown as checked when the dialog opens, or none when it
            // is -1.
            builder.setSingleChoiceItems(imageList, spinnerPosition, new DialogClickListener(preference, 5,this));
            builder.setPositiveButton(null, null);
        }



    }

    public ImageChoices imageList;
    public ImageProvider imagePreparer;
    public int selectedIndex;

    public ImageListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public ImageListPreference(Context context)
    {
        super(context, null);
    }

    /**
     * Called by the dialog's row click after selectedIndex took a new row: the rows are drawn
     * again from the list.
     */
    public void onSelectionChanged()
    {
        // Redraws the rows so that the newly selected row shows as checked; with no list set,
        // there is nothing to redraw.
        if (imageList != null) {
            imageList.notifyDataSetChanged();
        }
    }

}
