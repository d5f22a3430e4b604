/*
 * Observer that renders receiver status values into a StatusViews holder, with kind deciding the
 * expected type. Kind 0 maps a GpsFixState to the four play/pause buttons, their label colours and
 * a letter string. Kind 1 maps a PositionFixEvent to rate, sample count, a colour-coded bar and
 * the static monitoringMode flag. Kind 2 shows a NameList in three text views, kind 3 formats
 * SvInfo hardware details, and other kinds show a ControlMessage interval. Each branch casts obj
 * without a check, so an instance must only observe a source of its kind's type.
 */
package app.map;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.gnss.ControlMessage;
import app.gnss.NameList;
import app.gnss.SvInfo;
import status.GpsFixState;
import status.PositionFixEvent;

public final class StatusObserver implements Observer {
    public final int kind;
    public final StatusViews holder;

    public StatusObserver(StatusViews statusViews, int kind) {
        this.kind = kind;
        this.holder = statusViews;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        int kind = this.kind;
        String text = "";
        StatusViews statusViews = this.holder;
        switch (kind) {
            case 0:
                GpsFixState gpsFixState = (GpsFixState) obj;
                // 0 and 8 are View.VISIBLE and View.GONE.
                statusViews.sensorLayout.setVisibility(gpsFixState.panelVisible ? 0 : 8);

                // A label is green (-16711936, Color.GREEN) while its part is playing and gray
                // (-7829368, Color.GRAY) otherwise; the same pair is used for every label here.
                statusViews.primaryLabel.setTextColor(gpsFixState.primaryPlaying ? -16711936 : -7829368);
                // While playing, the primary button also needs primaryReady, so it can only be
                // paused once ready; when stopped it depends on enabled alone. Disabled buttons
                // are drawn at alpha 125.
                boolean primaryEnabled = gpsFixState.primaryPlaying ? gpsFixState.primaryReady && gpsFixState.enabled : gpsFixState.enabled;
                statusViews.primaryButton.setEnabled(primaryEnabled);
                statusViews.primaryButton.setImageResource(gpsFixState.primaryPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusViews.primaryButton.setImageAlpha(primaryEnabled ? 255 : 125);

                statusViews.secondaryLabel.setTextColor(gpsFixState.secondaryPlaying ? -16711936 : -7829368);
                // The secondary button follows the same rule, with !secondaryLocked in place of
                // primaryReady.
                boolean secondaryReady = !gpsFixState.secondaryLocked && gpsFixState.enabled;
                boolean secondaryEnabled = gpsFixState.secondaryPlaying ? secondaryReady : gpsFixState.enabled;
                statusViews.secondaryButton.setImageResource(gpsFixState.secondaryPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusViews.secondaryButton.setEnabled(secondaryEnabled);
                statusViews.secondaryButton.setImageAlpha(secondaryEnabled ? 255 : 125);

                // The left and right buttons are always enabled and opaque; only their icon and
                // label colour follow notified and fixActive.
                statusViews.leftLabel.setTextColor(gpsFixState.notified ? -16711936 : -7829368);
                statusViews.leftButton.setEnabled(true);
                statusViews.leftButton.setImageResource(gpsFixState.notified ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusViews.leftButton.setImageAlpha(255);

                statusViews.rightLabel.setTextColor(gpsFixState.fixActive ? -16711936 : -7829368);
                statusViews.rightButton.setImageResource(gpsFixState.fixActive ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                statusViews.rightButton.setEnabled(true);
                statusViews.rightButton.setImageAlpha(255);

                statusViews.fixText.setTextColor(Color.GREEN);
                // Letters are appended in a fixed order, each with a trailing space, and the text
                // is empty when no flag is set.
                if (gpsFixState.notified) text = "R ";
                if (gpsFixState.fixActive) text = text + "N ";
                if (gpsFixState.statusCode == 1) text = text + "C ";
                // Track formats 2 and 3 (GPX) both show "G". For example, raw log, NMEA log and CSV
                // track (1) give "R N C ".
                if (gpsFixState.statusCode == 2) text = text + "G ";
                if (gpsFixState.statusCode == 3) text = text + "G ";
                statusViews.fixText.setText(text);
                return;

            case 1:
                PositionFixEvent fixEvent = (PositionFixEvent) obj;
                statusViews.graphLayout.setVisibility(View.VISIBLE);
                float frequency = fixEvent.rate;
                // Rates above 0.7 are shown as a whole number cut down by the int cast, so 2.9
                // gives "2Hz". Lower rates keep one decimal, so 0.5 gives "0.5Hz".
                if (frequency > 0.7f) {
                    statusViews.frequencyText.setText(String.format("%dHz", Integer.valueOf((int) frequency)));
                } else {
                    statusViews.frequencyText.setText(String.format("%.1fHz", Float.valueOf(frequency)));
                }
                statusViews.sourceText.setText("Mock");
                statusViews.sourceText.setTextColor(fixEvent.mockActive ? -16711936 : -7829368);
                int index = 0;
                // The sample line is only updated when timeTick is positive, which keeps the
                // percentage from dividing by zero; 45 of 50 shows "45/50 (90.0%)".
                if (fixEvent.timeTick > 0) {
                    statusViews.sampleText.setText(String.format("%d/%d (%.1f%%)", Long.valueOf(fixEvent.timeBase), Long.valueOf(fixEvent.timeTick), Double.valueOf(((fixEvent.timeBase * 100.0d) / fixEvent.timeTick))));
                }
                int sum = 0;
                // The loop sums the histogram and, once index reaches its length, takes the
                // integer mean. The bar is green below 512, yellow below 1024 and red otherwise;
                // for example, {400, 700} sums to 1100, averages 550 and gives yellow.
                while (true) {
                    int[] histogram = fixEvent.histogram;
                    if (index < histogram.length) {
                        sum += histogram[index];
                        index++;
                    } else {
                        int average = sum / histogram.length;
                        if (average < 512) {
                            statusViews.barGraph.setColors(-16711936, 0, 0, 0);
                        } else if (average < 1024) {
                            statusViews.barGraph.setColors(-256, 0, 0, 0);
                        } else {
                            statusViews.barGraph.setColors(-65536, 0, 0, 0);
                        }
                        statusViews.barGraph.setValues(average, -1, 0, 0);
                        statusViews.sourceText.setText("Mock");
                        statusViews.sourceText.setTextColor(fixEvent.mockActive ? -16711936 : -7829368);
                        // monitoringMode is static, so the value copied from the event is seen by
                        // every StatusViews, and updateProfileName then shows either the
                        // monitoring warning or the settings name.
                        if (StatusViews.monitoringMode != fixEvent.pending) {
                            StatusViews.monitoringMode = fixEvent.pending;
                        }
                        statusViews.updateProfileName();
                        return;
                    }
                }

            // Name, serial and entries are placed in the views called latitudeText, longitudeText
            // and altitudeText.
            case 2:
                NameList nameList = (NameList) obj;
                statusViews.latitudeText.setText(nameList.name);
                statusViews.longitudeText.setText(nameList.serial);
                statusViews.altitudeText.setText(nameList.entries);
                return;

            case 3:
                SvInfo svInfo = (SvInfo) obj;
                // A type of 0 shows only "None" and skips the detail text.
                if (svInfo.type == 0) {
                    statusViews.hardwareText.setText("None");
                    return;
                }
                String apMac = "";
                String staMac = "";
                byte[] idA = svInfo.idA;
                // When the first idA byte is zero, text, apMac and staMac all stay empty and both
                // MAC lines print blank. Otherwise the three idA bytes form a shared prefix, which
                // is joined to the idC bytes for AP and to the idB bytes for STA.
                if (idA[0] != 0) {
                    text = String.format("%02X:%02X:%02X:", Byte.valueOf(idA[0]), Byte.valueOf(idA[1]), Byte.valueOf(idA[2]));
                    Object[] apArgs = new Object[3];
                    apArgs[0] = Byte.valueOf(svInfo.idC[0]);
                    apArgs[1] = Byte.valueOf(svInfo.idC[1]);
                    apArgs[2] = Byte.valueOf(svInfo.idC[2]);
                    apMac = String.format("%02X:%02X:%02X", apArgs);
                    Object[] staArgs = new Object[3];
                    staArgs[0] = Byte.valueOf(svInfo.idB[0]);
                    staArgs[1] = Byte.valueOf(svInfo.idB[1]);
                    staArgs[2] = Byte.valueOf(svInfo.idB[2]);
                    staMac = String.format("%02X:%02X:%02X", staArgs);
                }
                // An index of 1 appends " BLE" after the firmware text.
                statusViews.hardwareText.setText(String.format("Hardware type:%d\nFirmware:%s%s\nAP Mac:%s\nSTA Mac:%s", Byte.valueOf(svInfo.type), svInfo.text, svInfo.index == 1 ? " BLE" : "", text + apMac, text + staMac));
                return;

            default:
                ControlMessage controlMessage = (ControlMessage) obj;
                // A command of -1 leaves the views untouched. Values 0 to 5 map to labels, and any
                // other value shows "-".
                if (controlMessage.command != -1) {
                    statusViews.detailLayout.setVisibility(View.VISIBLE);
                    TextView textView = statusViews.intervalText;
                    byte command = controlMessage.command;
                    // The nested conditional reads in order: 0 is Full power, 1 is Balanced, 2 is
                    // Interval with rateA seconds, 3 is 1Hz, 4 is 2Hz and 5 is 4Hz.
                    textView.setText(command != 0 ? command != 1 ? command != 2 ? command != 3 ? command != 4 ? command != 5 ? "-" : "4Hz" : "2Hz" : "1Hz" : String.format("Interval %ds", Short.valueOf(controlMessage.rateA)) : "Balanced" : "Full power");
                    return;
                }
                return;
        }
    }
}
