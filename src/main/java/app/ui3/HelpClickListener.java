/*
 * Handles a button click by kind. Kind 3 starts the firmware update on the bound service and turns
 * the dialog into a progress display; every other kind opens the help page URL. owner and payload
 * are cast per kind, so the creator must match them to the kind.
 */
package app.ui3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import firmware.FirmwareUpdateState;
import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.madoca.R;

/**
 * Button clicks, chosen by kind. 3: "Start" of the DMP firmware update dialog; the target picked in
 * the dialog is already stored (FIRM_UPDATE_TARGET), so the button hides, the progress shows and
 * the service is asked to run the update (owner: the dialog state, payload: the service).
 * 4 (or any other): the help icon of the waypoint dialog opens the help page (payload: the activity).
 */
public final class HelpClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object payload;

    public HelpClickListener(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        if (kind == 3) {
            FirmwareUpdateState update = (FirmwareUpdateState) owner;
            // Nothing starts without the bound service.
            if (payload == null || !update.active) return;
            // Hiding and disabling the button keeps a second click from sending the command again
            // while the update runs.
            v.setVisibility(View.INVISIBLE);
            v.setEnabled(false);
            ((ProgressBar) update.progressBar).setProgress(0);
            ((TextView) update.progressText).setText("(0%)");
            // Command 16384 with a value other than 22, 24 and 25 runs the service's firmware download
            // and transfer (ReceiverDevice.downloadFirmware); the menu id is the value, as for 24 and 25.
            JalteTorLocationService.sendCommand(16384, 17);
            return;
        }
        Activity activity = (Activity) payload;
        // Opens whichever app handles the help_url resource with ACTION_VIEW, usually a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.help_url)));
        activity.startActivity(intent);
    }
}
