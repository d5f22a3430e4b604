package app.map;

import android.content.res.ColorStateList;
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

/**
 * Holds the status panel views; the observers write into them.
 */
public final class StatusViews {
    public StatusObserver posObserver;
    public StatusObserver timeObserver;
    public StatusObserver satObserver;
    public StatusObserver solutionObserver;
    public StatusObserver clockObserver;
    public boolean enabled;
    public ImageView btRxImage;
    public LinearLayout statusLayout;
    public LinearLayout btTxLayout;
    public LinearLayout rawLogLayout;
    public TextView cmdLogText;
    public TextView btRxText;
    public TextView nmeaStatusSDText;
    public TextView rawStatusSDText;
    public ImageView nmeaLogImageSD;
    public ImageView rawLogImageSD;
    public ImageView nmeaLogImage;
    public ImageView rawLogImage;
    public LinearLayout logStatusLayout;
    public TextView logFreqText;
    public TextView monitoringModeText;
    public TextView logPathText;
    public BarGraph barGraph;
    public TextView motionSensorText;
    public TextView rtcText;
    public TextView logExtText;
    public TextView receiverText;
    public TextView sensorsText;
    public TextView versionText;
    public TextView logGraphText;
    public LinearLayout msgFreqLayout;
    public TextView baudText;
    public TextView nmeaStatusText;
    public TextView rawStatusText;
    public ColorStateList defaultTextColor;
    /**
     * Static, so the monitoring flag is shared by all instances.
     */
    public static boolean monitoringMode = false;

    /**
     * Views change only when the state flips, so repeated calls are cheap.
     */
    public final void setConnected(boolean visible) {
        if (this.enabled != visible) {
            this.barGraph.setVisibility(visible ? 0 : 8);
            this.btRxImage.setVisibility(visible ? 0 : 8);
            this.btRxText.setVisibility(visible ? 0 : 8);
            this.btTxLayout.setVisibility(visible ? 0 : 8);
            this.enabled = visible;
        }
    }

    /**
     * With resetButtons, all four play buttons are reset and the graph and detail layouts are
     * hidden. Otherwise only the flags layout is hidden.
     */
    public final void clearDisplay(boolean resetButtons) {
        this.logPathText.setText("-");
        this.logFreqText.setText("-");
        this.monitoringModeText.setText("");
        this.logPathText.setText("");
        this.motionSensorText.setText("--");
        this.rtcText.setText("--");
        this.logExtText.setText("--");
        this.receiverText.setText("");
        this.sensorsText.setText("");
        this.versionText.setText("");
        this.logGraphText.setText("");
        this.versionText.setText("");
        this.barGraph.setValues(0, 0, 0, 0);
        if (resetButtons) {
            // Each setter's flag picks a button pair: true resets primary or secondary, false
            // resets left or right.
            resetRawLog(true);
            resetRawLog(false);
            resetNmeaLog(true);
            resetNmeaLog(false);
            this.logStatusLayout.setVisibility(8);
            this.statusLayout.setVisibility(8);
        } else {
            this.rawLogLayout.setVisibility(8);
        }
    }

    public final void showStatus(int connectionStatus, int attempt) {
        switch (connectionStatus) {
            // Transient states are shown in yellow and a connection in green. Codes not listed
            // here leave the text and color as they were.
            case 12:
                baudText.setTextColor(-256);
                baudText.setText("Wait for reconnect");
                break;
            case 102:
                baudText.setTextColor(-256);
                // An attempt of -1 means no counter is shown.
                if (attempt != -1)
                    baudText.setText(String.format("Connecting... %d", Integer.valueOf(attempt)));
                else baudText.setText("Connecting...");
                break;
            case 1000:
                baudText.setTextColor(-16711936);
                baudText.setText(R.string.connected);
                break;
            case 7:
                baudText.setTextColor(-256);
                baudText.setText("Initializing...");
                break;
            case 8:
                baudText.setTextColor(-256);
                baudText.setText("Recv A-GNSS...");
                break;
            case 9:
                baudText.setTextColor(-256);
                baudText.setText("Send A-GNSS...");
                break;
            case 0:
                baudText.setText("");
                break;
            case 10:
                baudText.setTextColor(-256);
                baudText.setText("Apply A-GNSS...");
                break;
            case 15:
                baudText.setText("No bluetooth adapter");
                break;
            case 16:
                baudText.setTextColor(-256);
                baudText.setText("Stopping...");
                break;
            case 205:
                baudText.setTextColor(-256);
                baudText.setText("RTK settings...");
                break;
            case 3:
                // The default color set next is what finally shows; the red is overwritten.
                baudText.setTextColor(-65536);
                baudText.setText(R.string.disconnected);
                baudText.setTextColor(defaultTextColor);
                break;
        }

        // The graph is shown only while connected, status 1000.
        setConnected(connectionStatus == 1000);

        // Visibility changes only for 102, 1000 and 3; every other status keeps the previous
        // visibility.
        if (connectionStatus == 102)
            baudText.setVisibility(View.VISIBLE);
        else if (connectionStatus == 1000)
            baudText.setVisibility(View.GONE);
        else if (connectionStatus == 3)
            baudText.setVisibility(View.GONE);
    }

    public final void resetNmeaLog(boolean secondaryPlaying) {
        if (secondaryPlaying) {
            this.nmeaLogImageSD.setImageResource(android.R.drawable.ic_media_play);
            this.nmeaStatusSDText.setTextColor(-7829368);
            this.nmeaLogImageSD.setEnabled(true);
            this.nmeaLogImageSD.setImageAlpha(255);
        } else {
            this.nmeaLogImage.setImageResource(android.R.drawable.ic_media_play);
            this.nmeaStatusText.setTextColor(-7829368);
            this.nmeaLogImage.setEnabled(true);
            this.nmeaLogImage.setImageAlpha(255);
        }
    }

    public final void resetRawLog(boolean primaryPlaying) {
        if (primaryPlaying) {
            this.rawLogImageSD.setImageResource(android.R.drawable.ic_media_play);
            // The label takes the frequency text's color list rather than a fixed gray.
            this.rawStatusSDText.setTextColor(this.logPathText.getTextColors());
            this.rawLogImageSD.setEnabled(true);
            this.rawLogImageSD.setImageAlpha(255);
        } else {
            this.rawLogImage.setImageResource(android.R.drawable.ic_media_play);
            this.rawStatusText.setTextColor(this.logPathText.getTextColors());
            this.rawLogImage.setEnabled(true);
            this.rawLogImage.setImageAlpha(255);
        }
    }

    public final void updateFlags(JalteTorLocationService jalteTorLocationService) {
        boolean isRtk8 = false;
        // With no service or no GPS state, everything is cleared, buttons included.
        if (jalteTorLocationService == null || JalteTorLocationService.syncGpsState() == null) {
            clearDisplay(true);
            return;
        }

        ReceiverSettings accessPointSettings = JalteTorLocationService.state.navState;
        // Without settings the display is left as it was.
        if (accessPointSettings == null) {
            return;
        }

        // The flags row appears only for these receiver kinds.
        if (accessPointSettings.isRwsReceiver || accessPointSettings.ublox8p || accessPointSettings.isRzsD) {
            isRtk8 = true;
        }
        rawLogLayout.setVisibility(isRtk8 ? View.VISIBLE : View.GONE);

        JalteTorLocationService.syncGpsState();

        FixStatus fixStatus = accessPointSettings.connState;
        // One letter per active correction, in fixed order. For example, RTK plus SBAS gives "RS".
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
        btRxText.setText(flagText);
    }

    public final void refresh() {
        // The monitoring warning takes priority over the device name.
        if (monitoringMode) {
            monitoringModeText.setText(R.string.monitoringModeWarning);
            monitoringModeText.setTextColor(-2450944);
        } else {
            String name = DeviceNameUtil.getCurrentSettingsName(monitoringModeText.getContext());
            // Names containing "No name" are shown blank.
            if (name.indexOf("No name") != -1) {
                name = "";
            }
            // The text and color are reset only when the name differs from what is shown.
            if (!name.equals(monitoringModeText.getText())) {
                monitoringModeText.setText(name);
                monitoringModeText.setTextColor(logPathText.getTextColors());
            }
        }
    }
}
