/*
 * Watches for content changes; the type field selects the owner it serves, and the shown
 * constructor builds type 0, which requeries its adapter's cursor on each change. new Handler()
 * ties callback delivery to the constructing thread's Looper.
 */
package cursoradapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import androidx.emoji2.text.u_2;

public final class CursorObserver extends ContentObserver {
    public final int type;
    public final Object owner;

    public CursorObserver(CursorBaseAdapter cursorBaseAdapter) {
        super(new Handler());
        this.type = 0;
        this.owner = cursorBaseAdapter;
    }

    /**
     * Type 0 also receives changes it triggered itself.
     */
    @Override // android.database.ContentObserver
    public final boolean deliverSelfNotifications() {
        switch (this.type) {
            case 0:
                return true;
            default:
                return super.deliverSelfNotifications();
        }
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z) {
        int i = this.type;
        Object obj = this.owner;
        switch (i) {
            case 0:
                CursorBaseAdapter cursorBaseAdapter = (CursorBaseAdapter) obj;
                // dataValid takes requery's result, so a failed requery makes the adapter report
                // no rows; a missing or closed cursor is skipped.
                if (cursorBaseAdapter.autoRequery) {
                    Cursor cursor = cursorBaseAdapter.cursor;
                    if (cursor == null || cursor.isClosed()) {
                        return;
                    }
                    cursorBaseAdapter.dataValid = cursorBaseAdapter.cursor.requery();
                    return;
                }
                return;
            default:
                super.onChange(z);
                return;
        }
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z, Uri uri) {
        // Type 0 falls through to the superclass, which forwards to onChange(boolean) above.
        switch (this.type) {
            case 1:
                ((u_2) this.owner).c();
                return;
            default:
                super.onChange(z, uri);
                return;
        }
    }
}
