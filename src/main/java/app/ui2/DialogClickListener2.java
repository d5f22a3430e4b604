package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;

/**
 * Kinds 0 and 1 act on a MainActivity target and any other kind on SharedPreferences. The button
 * that was pressed is ignored. The four-argument form (kind 101) is OK of the receiver startup
 * settings dialog: the service's command 131072 (start with the user settings) or 262144 (start
 * with the defaults), with bit 0 set to keep the DMP learning, tells the receiver.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object second;
    public final Object third;

    public DialogClickListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.second = null;
        this.third = null;
    }

    public DialogClickListener2(Object target, Object second, Object third, int variant) {
        this.kind = 100 + variant;
        this.target = target;
        this.second = second;
        this.third = third;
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
            case 101: {
                MainActivity mainActivity3 = (MainActivity) this.target;
                if (mainActivity3.locationService != null) {
                    JalteTorLocationService.sendCommand(((RadioButton) this.third).isChecked() ? 131072 : 262144,
                            ((RadioButton) this.second).isChecked() ? 1 : 0);
                }
                return;
            }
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
