/*
 * Groups the NTRIP panel's views and counters so one object can be handed to the code that updates
 * them. The fields start null or 0 and must be set before reset or onClick runs.
 */
package app.map;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import jp.garmerix.jaltetor.view.LockableScrollView;

/**
 * Views of the NTRIP status panel of the main screen, filled in by MainActivity; updateTask shows
 * each NTRIP status on them. The switch shows or hides the NTRIP panel.
 */
public final class ScrollLayoutHolder implements View.OnClickListener {
    public LockableScrollView scrollView;
    public LinearLayout ntripLayout;
    public LinearLayout traceLogLayout;
    public LinearLayout localAddrLayout;
    public LinearLayout hostLayout;
    public LinearLayout mountPointLayout;
    public LinearLayout errorLayout;
    public LinearLayout wifiLayout;
    public TextView ntripTypeText;
    public TextView localAddrText;
    public TextView hostText;
    public TextView mountPointText;
    public TextView statusText;
    public TextView stateText;
    public TextView msgRateText;
    public TextView errorText;
    public TextView wifiSsidText;
    public Switch ntripSwitch;
    public ProgressBar progressBar;
    public ImageButton serviceButton;
    /** Icon shown on serviceButton (kept in its tag too). */
    public int playIcon;
    public int ntripMessageCount;
    /** Height of the panel at the last update, 0 before the first. */
    public int lastHeight;
    /** The app.ui.Dispatcher (kind 13) that shows each NTRIP status on these views. */
    public Object updateTask;

    /** Clears the shown status and message counts. */
    public final void reset() {
        // reset blanks the state, rate and error texts and hides the error row. It leaves
        // lastHeight, the host and mount point texts and the switch as they are.
        this.ntripMessageCount = 0;
        this.stateText.setText("");
        this.msgRateText.setText("");
        this.errorText.setText("");
        this.errorLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(View v) {
        // Reads the switch state as it is when the click arrives, so the panel follows the switch:
        // shown when on, removed from layout (GONE) when off.
        this.ntripLayout.setVisibility(this.ntripSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }
}
