/*
 * Dialog click handler that passes the target file and the still-unread import stream to the
 * fragment, choosing SIMA conversion or a plain copy by the flag given at construction.
 */
package jaltetor.datalist;

import android.content.DialogInterface;

import java.io.File;
import java.io.InputStream;

/**
 * OK of the "file exists" dialog of an import: a SIMA file goes on to the coordinate dialog, a
 * GPX file is copied over the existing one.
 */
public final class OverwriteListener implements DialogInterface.OnClickListener {
    public final DataListFragment fragment;
    public final File file;
    public final boolean sima;
    public final InputStream in;

    public OverwriteListener(DataListFragment fragment, File file, boolean sima, InputStream in) {
        this.fragment = fragment;
        this.file = file;
        this.sima = sima;
        this.in = in;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is not read, so any button this listener is set on goes ahead with the
        // import.
        if (sima) {
            fragment.showSimImportDialog(file, in);
        } else {
            fragment.saveStreamToFile(file, in);
        }
    }
}
