/*
 * Holder for the status panel's views and the logic that resets and labels them. StatusObserver
 * instances write incoming data into these fields. The methods here switch the graph with the
 * connection state, clear values, restore the play buttons, build the fix-flag letters and show
 * the profile name or the monitoring warning. Every method dereferences the view fields directly,
 * so they must be assigned before any method is called.
 */
package app.map;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.FixStatus;
import app.config.ReceiverSettings;
import settingsfile.DeviceNameUtil;
import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.view.BarGraph;

public final class StatusViews {
    public StatusObserver posObserver;
    public StatusObserver timeObserver;
    public StatusObserver satObserver;
    public StatusObserver solutionObserver;
    public StatusObserver clockObserver;
    public boolean graphVisible;
    public ImageView skyIcon;
    public LinearLayout detailLayout;
    public LinearLayout signalLayout;
    public LinearLayout flagsLayout;
    public TextView timeText;
    public TextView flagsText;
    public TextView secondaryLabel;
    public TextView primaryLabel;
    public ImageView secondaryButton;
    public ImageView primaryButton;
    public ImageView rightButton;
    public ImageView leftButton;
    public LinearLayout graphLayout;
    public TextView intervalText;
    public TextView profileText;
    public TextView frequencyText;
    public BarGraph barGraph;
    public TextView latitudeText;
    public TextView longitudeText;
    public TextView altitudeText;
    public TextView hardwareText;
    public TextView sourceText;
    public TextView fixText;
    public TextView sampleText;
    public LinearLayout sensorLayout;
    public TextView statusText;
    public TextView rightLabel;
    public TextView leftLabel;
    public ColorStateList defaultTextColor;
    /**
     * Static, so the value written by a StatusObserver of kind 1 is shared by every instance;
     * updateProfileName reads it.
     */
    public static boolean monitoringMode = false;

    /**
     * Visibility only changes when the requested state differs from graphVisible. Because the
     * field starts false, a first call with false changes nothing.
     */
    public final void setGraphVisible(boolean visible) {
        if (this.graphVisible != visible) {
            this.barGraph.setVisibility(visible ? 0 : 8);
            this.skyIcon.setVisibility(visible ? 0 : 8);
            this.flagsText.setVisibility(visible ? 0 : 8);
            this.signalLayout.setVisibility(visible ? 0 : 8);
            this.graphVisible = visible;
        }
    }

    /**
     * Afterwards frequencyText and fixText are empty and the three coordinate-named fields show
     * "--". With resetButtons, each play-state setter is called with true and with false to
     * restore all four buttons, and the graph and detail rows are hidden; without it only the
     * flags row is hidden.
     */
    public final void clearDisplay(boolean resetButtons) {
        this.frequencyText.setText("-");
        this.intervalText.setText("-");
        this.profileText.setText("");
        this.frequencyText.setText("");
        this.latitudeText.setText("--");
        this.longitudeText.setText("--");
        this.altitudeText.setText("--");
        this.hardwareText.setText("");
        this.sourceText.setText("");
        this.fixText.setText("");
        this.sampleText.setText("");
        this.fixText.setText("");
        this.barGraph.setValues(0, 0, 0, 0);
        if (resetButtons) {
            setPrimaryPlayState(true);
            setPrimaryPlayState(false);
            setSecondaryPlayState(true);
            setSecondaryPlayState(false);
            this.graphLayout.setVisibility(View.GONE);
            this.detailLayout.setVisibility(View.GONE);
        } else {
            this.flagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each known status sets a colour and a text, while unknown codes leave statusText as it was.
     * Only 1000 shows the graph. The visibility of statusText changes just for 102 (shown) and for
     * 1000 or 3 (hidden). An attempt of -1 drops the counter, and attempt 2 gives "Connecting...
     * 2".
     */
    public final void showStatus(int connectionStatus, int attempt) {
        switch (connectionStatus) {
            case 12:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("Wait for reconnect");
                break;
            case 102:
                statusText.setTextColor(Color.YELLOW);
                if (attempt != -1)
                    statusText.setText(String.format("Connecting... %d", Integer.valueOf(attempt)));
                else statusText.setText("Connecting...");
                break;
            case 1000:
                statusText.setTextColor(Color.GREEN);
                statusText.setText(R.string.connected);
                break;
            case 7:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("Initializing...");
                break;
            case 8:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("Recv A-GNSS...");
                break;
            case 9:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("Send A-GNSS...");
                break;
            case 0:
                statusText.setText("");
                break;
            case 10:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("Apply A-GNSS...");
                break;
            case 15:
                statusText.setText("No bluetooth adapter");
                break;
            case 16:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("Stopping...");
                break;
            case 205:
                statusText.setTextColor(Color.YELLOW);
                statusText.setText("RTK settings...");
                break;
            case 3:
                statusText.setTextColor(Color.RED);
                statusText.setText(R.string.disconnected);
                // The red set above is replaced right away by defaultTextColor, so the
                // disconnected text ends up in the default colour.
                statusText.setTextColor(defaultTextColor);
                break;
        }

        setGraphVisible(connectionStatus == 1000);

        if (connectionStatus == 102)
            statusText.setVisibility(View.VISIBLE);
        else if (connectionStatus == 1000)
            statusText.setVisibility(View.GONE);
        else if (connectionStatus == 3)
            statusText.setVisibility(View.GONE);
    }

    /**
     * true resets the secondary button and label, and false resets the right ones; either way the
     * result is a gray label and an enabled play icon at full alpha.
     */
    public final void setSecondaryPlayState(boolean secondaryPlaying) {
        if (secondaryPlaying) {
            this.secondaryButton.setImageResource(android.R.drawable.ic_media_play);
            this.secondaryLabel.setTextColor(Color.GRAY);
            this.secondaryButton.setEnabled(true);
            this.secondaryButton.setImageAlpha(255);
        } else {
            this.rightButton.setImageResource(android.R.drawable.ic_media_play);
            this.rightLabel.setTextColor(Color.GRAY);
            this.rightButton.setEnabled(true);
            this.rightButton.setImageAlpha(255);
        }
    }

    /**
     * Same pattern for the primary (true) and left (false) controls, except that the labels copy
     * frequencyText's current colours instead of gray.
     */
    public final void setPrimaryPlayState(boolean primaryPlaying) {
        if (primaryPlaying) {
            this.primaryButton.setImageResource(android.R.drawable.ic_media_play);
            this.primaryLabel.setTextColor(this.frequencyText.getTextColors());
            this.primaryButton.setEnabled(true);
            this.primaryButton.setImageAlpha(255);
        } else {
            this.leftButton.setImageResource(android.R.drawable.ic_media_play);
            this.leftLabel.setTextColor(this.frequencyText.getTextColors());
            this.leftButton.setEnabled(true);
            this.leftButton.setImageAlpha(255);
        }
    }

    /**
     * With no service, or no state from syncGpsState, the whole display is cleared and the buttons
     * are reset. A null navState returns and leaves the views as they are.
     */
    public final void updateFlags(JalteTorLocationService jalteTorLocationService) {
        boolean isRtk8 = false;
        if (jalteTorLocationService == null || JalteTorLocationService.syncGpsState() == null) {
            clearDisplay(true);
            return;
        }

        ReceiverSettings accessPointSettings = JalteTorLocationService.state.navState;
        if (accessPointSettings == null) {
            return;
        }

        // The flags row is shown only for settings marked isRwsReceiver, ublox8p or isRzsD.
        if (accessPointSettings.isRwsReceiver || accessPointSettings.ublox8p || accessPointSettings.isRzsD) {
            isRtk8 = true;
        }
        flagsLayout.setVisibility(isRtk8 ? View.VISIBLE : View.GONE);

        JalteTorLocationService.syncGpsState();

        FixStatus fixStatus = accessPointSettings.connState;
        // Letters follow the fixed order R, D, S, C, M, so rtk plus sbas gives "RS" and no flags
        // give an empty text.
        String flagText = fixStatus.rtk ? "R" : "";
        if (fixStatus.dgps) {
            flagText += "D";
        }
        if (fixStatus.sbas) {
            flagText += "S";
        }
        if (fixStatus.clas) {
            flagText += "C";
        }
        if (fixStatus.madoca) {
            flagText += "M";
        }
        flagsText.setText(flagText);
    }

    /**
     * In monitoring mode the warning string is shown in a fixed colour; otherwise the current
     * settings name is shown.
     */
    public final void updateProfileName() {
        if (monitoringMode) {
            profileText.setText(R.string.monitoringModeWarning);
            profileText.setTextColor(-2450944);
        } else {
            String name = DeviceNameUtil.getCurrentSettingsName(profileText.getContext());
            // A name containing "No name" is shown as empty. The view is only rewritten, with its
            // colour restored from frequencyText, when the new name differs from the text shown.
            if (name.indexOf("No name") != -1) {
                name = "";
            }
            if (!name.equals(profileText.getText())) {
                profileText.setText(name);
                profileText.setTextColor(frequencyText.getTextColors());
            }
        }
    }
}
