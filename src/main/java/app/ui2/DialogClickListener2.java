package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;

/**
 * Kinds 0 and 1 act on a MainActivity target and any other kind on SharedPreferences. The button
 * that was pressed is ignored.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Nothing is sent when no service is bound.
                if (mainActivity.locationService != null) {
                    JalteTorLocationService.setFlags(4194304);
                }
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                if (mainActivity2.locationService != null) {
                    JalteTorLocationService.sendCommand(512, 8);
                }
                return;
            default:
                SharedPreferences.Editor edit = ((SharedPreferences) this.target).edit();
                edit.putBoolean("EULA", true);
                // commit writes synchronously, so EULA acceptance is stored before the click
                // handler returns.
                edit.commit();
                return;
        }
    }
}
