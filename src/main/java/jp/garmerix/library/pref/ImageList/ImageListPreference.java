package jp.garmerix.library.pref.ImageList;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.u_2;

import dialog.DialogHolder;
import dialog.MeshPoint;
import dialog.ReceiverConnection;

import images.ImageList;
import images.ImagePreparer;

import app.ui2.DialogClickListener;

public class ImageListPreference extends ListPreference {
    static public class ImageListPreferenceDialogFragment extends u_2
    {
        @Override
        public final Dialog g(Bundle bundle) {
            return (MeshPoint)super.g(bundle);
        }

        @Override
        public final void k(boolean positiveResult) {
            ImageListPreference preference = (ImageListPreference)this.i();
            if (positiveResult) {
                int which = preference.selectedIndex;
                // A value of -1 means no row was picked, so a positive close then stores nothing.
                if (which >= 0) {
                    // 選択された画像のIDを値として保存する
                    String value = Integer.toString(preference.imageList.items.get(which).id);
                    if (preference.a(value)) {
                        preference.G(value);
                    }
                }
            }
        }

        @Override
        public final void l(DialogHolder builder)
        {
            ImageListPreference preference = (ImageListPreference)i();
            preference.selectedIndex=-1;
            if (preference.imagePreparer != null) {
                preference.imagePreparer.onPrepareImage(preference);
            }
            // 画像リストを単一選択リストとしてダイアログに設定する
            ImageList imageList=preference.imageList;
            int spinnerPosition=preference.selectedIndex;
            ((ReceiverConnection)builder.payload).items=imageList;
            ((ReceiverConnection)builder.payload).listener=new DialogClickListener(preference, 5,this);
            ((ReceiverConnection)builder.payload).first=null;
            ((ReceiverConnection)builder.payload).second=null;
            ((ReceiverConnection)builder.payload).selected=spinnerPosition;
            ((ReceiverConnection)builder.payload).enabled=true;
        }



    }

    public ImageList imageList;
    public ImagePreparer imagePreparer;
    /**
     * Row index into imageList.items, or -1 while nothing is selected.
     */
    public int selectedIndex;

    public ImageListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public ImageListPreference(Context context)
    {
        super(context, null);
    }

}
