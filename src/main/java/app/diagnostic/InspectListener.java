/*
 * Turns androidx Observer callbacks from a Bluetooth GNSS receiver inspection into pass and fail
 * results on the diagnostic screen. One class serves many observed streams: the kind given at
 * construction decides, in onChanged, whether a value is treated as a connection state event, a
 * parsed receiver object, a firmware name list, a version record or a file listing. Each check
 * writes its verdict into the activity's shared InspectState and paints a text view through
 * setOkText or setErrorText; once state.bluetoothFound is set, the checks stop recomputing and
 * replay their stored flags. Data is ignored until a state event with code 1000 sets wasConnected,
 * and the code 3 event packs the collected flags into one record, sends it over the socket client
 * and resets the form.
 */
package app.diagnostic;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

import app.bluetooth.StateHolder;
import app.config.NtripStatus;
import app.config.ToneController;
import app.gnss.GnssDataParser;
import app.gnss.ModuleInfo;
import app.gnss.ObserverHolder;
import app.gnss.SatInfo;
import app.gnss.SatSignal;
import app.gnss.SatelliteList;
import app.gnss.StatusMessage;
import app.gnss.FixedText;
import app.gnss.FileGroup;
import app.gnss.SvInfo;
import app.gnss.NameList;
import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.inspect.MsgGraph;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;
import jp.garmerix.jaltetor.madoca.R;
import app.store.BundleHolder;
import status.PositionFixEvent;
import app.ui3.DelayedGattTask;
import app.ui2.LayerDeleteClickListener;
import app.ui.Dispatcher;

public final class InspectListener implements Observer {
    /**
     * Fixed for the listener's lifetime, so one instance handles one kind of stream. In onChanged,
     * values 0 and 1 go to onStateEvent, 2 and 5 to 9 go to onReceiverData, 3 and 4 are handled
     * inline, and any other value falls into the file-listing branch.
     */
    public final int kind;
    /**
     * Holds all state the branches share: connection flags, counters, the InspectState with every
     * check flag, and the text views each branch updates.
     */
    public final RecieverDiagnosticActivity activity;

    /**
     * Kind is not validated; an unexpected value simply lands in the default branches of the
     * dispatch.
     */
    public InspectListener(RecieverDiagnosticActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Reads the event code from the holder's bundle under the CODE1 key, with an absent key read
     * as 0, which matches no branch. Kind 0 only turns three error codes into status text. Every
     * other kind drives the session: code 1000 opens an inspection by setting wasConnected, code 3
     * closes it and records the result, and the other codes update the status line.
     */
    public final void onStateEvent(StateHolder holder) {

        final int kind = this.kind;
        final RecieverDiagnosticActivity activity = this.activity;

        switch (kind) {

            // Kind 0 reports receiver-side errors only; it changes no session flags, so an error
            // here does not end the inspection.
            case 0: {
                BaseBundle data = holder.bundle;
                int code1 = data.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);

                if (code1 == 101) {
                    if (code1 == 101) {
                        activity.setStatusText("Mock Provider Error");
                    }
                } else if (code1 == 104) {
                    activity.setStatusText("_UNKNOWN Error");
                } else if (code1 == 204) {
                    activity.setStatusText("Ack Error");
                }
                return;
            }

            // Reached by kind 1 from onChanged, and by any kind other than 0 if called directly.
            default: {
                BaseBundle data = holder.bundle;
                int code1 = data.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
                data.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);

                // Code 3 ends a session. A record is sent only if the session had started, a
                // device is still locked and state.isComplete accepts the current dotCount; if the
                // session started but the record is not sent, complete stays false and the red
                // status is shown, while a session that never started only gets the yellow "-".
                if (code1 == 3) {
                    if (activity.wasConnected && activity.lockedDevice != null) {
                        String serial = activity.serialEdit.getText().toString();
                        boolean complete = false;

                        if (activity.state.isComplete(activity.dotCount)) {
                            InspectState state = activity.state;
                            String mac   = activity.lockedDevice.getAddress();
                            int    rx    = activity.progressCount;

                            // A blank serial, title or label becomes a single space so no field of
                            // the comma-separated payload is empty; title and label are
                            // overwritten in the shared state itself, so the space stays there
                            // afterwards.
                            String serialText = serial.equals("") ? " " : serial;
                            if (state.title.equals("")) { state.title = " "; }
                            if (state.label.equals("")) { state.label = " "; }

                            // Maps the inspection stage to the code sent in the record: stage 0
                            // gives 1, stage 1 gives 2, and any other stage, such as 5, gives 3.
                            int stage = state.stage;
                            int cond = 3;
                            if (stage == 0) {
                                cond = 1;
                            } else if (stage == 1) {
                                cond = 2;
                            }

                            // one bit per passed check
                            long bmask = 0;
                            // For example, if only antennaOk and pvtValid passed, the mask is
                            // 0x0001 | 0x0008 = 9 and is sent as the decimal 9 in the last field;
                            // all fifteen flags set gives 0x7FFF = 32767.
                            if (state.antennaOk)     bmask |= 0x0001L;
                            if (state.antennaPower)  bmask |= 0x0002L;
                            if (state.carrierPhase)  bmask |= 0x0004L;
                            if (state.pvtValid)      bmask |= 0x0008L;
                            if (state.packetOk)      bmask |= 0x0010L;
                            if (state.rawData)       bmask |= 0x0020L;
                            if (state.receiverOk)    bmask |= 0x0040L;
                            if (state.codeLock)      bmask |= 0x0080L;
                            if (state.ephemeris)     bmask |= 0x0100L;
                            if (state.troposphere)   bmask |= 0x0200L;
                            if (state.ionosphere)    bmask |= 0x0400L;
                            if (state.velocityOk)    bmask |= 0x0800L;
                            if (state.timeOk)        bmask |= 0x1000L;
                            if (state.positionOk)    bmask |= 0x2000L;
                            if (state.reserved)      bmask |= 0x4000L;

                            // Nine fields in fixed order: device address, level, serial, stage
                            // code, firmware title, host label, baseMode, a "BT Msgs" tally taken
                            // from progressCount, which kind 8 sets from the last timeTick, and
                            // the bit mask. For example, the tail could read ",BT Msgs 240,9".
                            String payload = String.format(
                                    "%s,%d,%s,%d,%s,%s,%d,%s,%d",
                                    mac, state.level, serialText, cond,
                                    state.title, state.label, activity.baseMode,
                                    String.format("BT Msgs %d", rx),
                                    bmask);

                            Dispatcher clientHolder = activity.lockClient;
                            // The upload counts as accepted only when sendCommand returns true and
                            // the reply text then contains "result=1"; the && short-circuits, so
                            // the response is not inspected after a failed send. The target must
                            // be a SocketClient or the cast throws.
                            boolean ok = ((SocketClient) clientHolder.target).sendCommand(4, payload)
                                    && ((SocketClient) clientHolder.target).response.indexOf("result=1") >= 0;

                            InspectState state2 = activity.state;
                            // Stage 5 counts as finished even if the upload was not accepted.
                            // Clearing lockedDevice means a repeated code 3 event fails the
                            // lockedDevice check and skips this branch.
                            if (state2.stage == 5 || ok) {
                                activity.lockedDevice = null;

                                // With state.gpsFix set, a dialog with two check boxes is shown.
                                // Its OK button gives both boxes and the code 3 to a
                                // LayerDeleteClickListener, and the dialog is kept in
                                // activity.errorDialog.
                                if (state2.gpsFix) {
                                    View sdView = LayoutInflater.from(activity)
                                            .inflate(R.layout.inspect_sd_dialog, null, false);

                                    AlertDialog.Builder dialogBuilder =
                                            new AlertDialog.Builder(activity, 0);
                                    dialogBuilder.setCancelable(false);

                                    CheckBox chkEject =
                                            (CheckBox) sdView.findViewById(R.id.chkEjactSD);
                                    CheckBox chkSetSdCover =
                                            (CheckBox) sdView.findViewById(R.id.chkSetSdCover);

                                    dialogBuilder.setTitle("SD\u30ab\u30fc\u30c9\u78ba\u8a8d");
                                    dialogBuilder.setMessage("\u96fb\u6e90\u3092\u629c\u3044\u3066\u4ee5\u4e0b\u3092\u884c\u3063\u3066\u304f\u3060\u3055\u3044");
                                    dialogBuilder.setView(sdView).setCancelable(true);

                                    // The cover check box is shown only for stages above 0; at
                                    // stage 0 it is GONE and takes no layout space.
                                    int vis = activity.state.stage > 0 ? View.VISIBLE : View.GONE;
                                    chkSetSdCover.setVisibility(vis);

                                    dialogBuilder.setPositiveButton("OK",
                                            new LayerDeleteClickListener(
                                                    activity, chkEject, chkSetSdCover, 3));

                                    activity.errorDialog = dialogBuilder.create();
                                    activity.errorDialog.show();
                                }
                                complete = true;
                            } else {
                                String msg = String.format(
                                        "\u7d50\u679c\u306e\u8a18\u9332\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                                        activity.lockedDevice);
                                // On a rejected upload outside stage 5, the error dialog is shown
                                // and the device stays locked until unlockAndUnbond below.
                                activity.showErrorDialog(msg);
                                complete = false;
                            }
                        }

                        // Runs whenever the session had started and a device was locked, whether
                        // or not a record was sent.
                        activity.unlockAndUnbond();

                        if (complete) {
                            // Success clears the serial field but keeps the last serial as its
                            // hint, and unticks the five manual check boxes so the next unit
                            // starts from a blank form.
                            activity.serialEdit.setHint(serial);
                            activity.serialEdit.setText("");
                            activity.ledCheck.setChecked(false);
                            activity.lendsCheck.setChecked(false);
                            activity.labelCheck.setChecked(false);
                            activity.visualCheck.setChecked(false);
                            activity.pottingCheck.setChecked(false);
                            activity.setStatus(Color.GREEN, "TEST Complete success");
                        } else {
                            activity.setStatus(Color.RED, "TEST Not Complete");
                        }

                        // A level-200 beep marks the end of the session; the same ToneController
                        // goes to a DelayedGattTask with code 13 that runs on uiHandler two
                        // seconds later.
                        ToneController tone = new ToneController();
                        tone.beepForLevel(200);

                        DelayedGattTask pollTask = new DelayedGattTask(
                                activity, 13, tone);
                        activity.uiHandler.postDelayed(pollTask, 2000L);

                    } else {
                        activity.setStatus(Color.YELLOW, "-");
                    }

                    // stopTask runs only if stopRequested was already true when code 3 arrived.
                    // Afterwards stopRequested is forced true and wasConnected false, so every
                    // data branch ignores input until the next code 1000.
                    if (activity.stopRequested) {
                        activity.stopTask.run();
                    }
                    activity.wasConnected = false;
                    activity.stopRequested = true;
                }

                else if (code1 == 7) {
                    // Code 7 records the current dotCount as pendingIndex; codes 8, 9, 10, 205 and
                    // 1000 reset it to -1.
                    int c = activity.dotCount;
                    activity.discoveryState.pendingIndex = c;
                    activity.setStatusText("BT Init");
                }
                else if (code1 == 8) {
                    activity.discoveryState.pendingIndex = -1;
                    activity.setStatusText("BT Recv A-GNSS");
                }
                else if (code1 == 9) {
                    activity.discoveryState.pendingIndex = -1;
                    activity.setStatusText("BT Send A-GNSS");
                }
                else if (code1 == 10) {
                    activity.discoveryState.pendingIndex = -1;
                    activity.setStatusText("BT Aply A-GNSS");
                }
                else if (code1 == 102) {
                    activity.setStatusText("BT Connectting");
                }
                else if (code1 == 12) {
                    activity.setStatusText("BT Wait for");
                }
                else if (code1 == 205) {
                    activity.discoveryState.pendingIndex = -1;
                    activity.setStatusText("BT Aply RTK");
                }
                else if (code1 == 119) {
                    // Only the status line reports the short; no check flag is changed here.
                    activity.setStatus(Color.RED, "\u2605\u2605\u2605\u3000ANTENNA SHORT DETECTED \u2605\u2605\u2605");
                }
                else if (code1 == 1000) {
                    // Code 1000 starts the inspection: from here on every data branch processes
                    // its input. The color -1 is the ARGB value of Color.WHITE.
                    activity.discoveryState.pendingIndex = -1;
                    activity.setStatus(-1, "Inspecting ...");
                    activity.wasConnected = true;
                }
                else if (code1 == 1002) {
                    // Codes 1001 to 1004 report connection failures in red without touching
                    // wasConnected or the check flags.
                    activity.setStatus(Color.RED, "No paired device");
                }
                else if (code1 == 1001) {
                    activity.setStatus(Color.RED, "Can not connect to device");
                }
                else if (code1 == 1003) {
                    activity.setStatus(Color.RED, "Rf comm error");
                }
                else if (code1 == 1004) {
                    activity.setStatus(Color.RED, "Cancel Discovery error");
                }
                return;
            }
        }
    }

    /**
     * The kind decides which type data is cast to, so a kind paired with the wrong value type
     * throws ClassCastException. Each branch does nothing until wasConnected is set, and once
     * state.bluetoothFound is set each branch shows its stored flag instead of recomputing it.
     */
    public final void onReceiverData(ObserverHolder data) {

        final int kind = this.kind;
        final RecieverDiagnosticActivity activity = this.activity;

        switch (kind) {

            case 2: {
                if (activity.wasConnected) {
                    GnssDataParser parser = (GnssDataParser) data;
                    // pendingCount is moved to the current dotCount on every fix-status message.
                    activity.discoveryState.pendingCount = activity.dotCount;

                    InspectState state = activity.state;
                    boolean antennaValid;

                    if (state.bluetoothFound) {
                        antennaValid = state.antennaOk;
                    } else {
                        // Level 5 passes only when the describeFixFlags text contains "3D"; other
                        // levels pass when bit 0x80 of fixFlags is set. For example, fixFlags 0x83
                        // passes and 0x03 fails.
                        if (state.level == 5) {
                            String fixText = GnssDataParser.describeFixFlags(parser.fixFlags);
                            state.antennaOk = (fixText.indexOf("3D") >= 0);
                        } else {
                            boolean fix2d = (parser.fixFlags & 0x80) > 0;
                            state.antennaOk = fix2d;
                        }
                        antennaValid = state.antennaOk;
                    }

                    if (antennaValid) {
                        RecieverDiagnosticActivity.setOkText(activity.fixModeText,
                                GnssDataParser.describeFixFlags(parser.fixFlags));
                    } else {
                        RecieverDiagnosticActivity.setErrorText(activity.fixModeText,
                                GnssDataParser.describeFixFlags(parser.fixFlags));
                    }

                    // The interval check runs while almanac is false or once errorCount is above
                    // 5. While almanac is false, errorCount is overwritten with dotCount on each
                    // message, and that value also feeds the 119 test below and the counting in
                    // kind 6.
                    if (activity.errorCount > 5 || !activity.state.almanac) {
                        boolean almanacPresent = activity.state.almanac;
                        if (!almanacPresent) {
                            activity.errorCount = activity.dotCount;
                        }

                        long elapsed = 0;
                        // A startTime of 0 means no earlier message, so the first interval counts
                        // as 0 ms and never adds a timeout.
                        if (activity.startTime != 0) {
                            long now = System.currentTimeMillis();
                            elapsed = now - activity.startTime;
                        }

                        long newStart = System.currentTimeMillis();
                        activity.startTime = newStart;

                        // Both thresholds can apply to one gap: 2500 ms adds 1, while 3500 ms adds
                        // 1 + 3 = 4, so a single long gap pushes timeoutCount past 3 at once.
                        if (elapsed > 1900) {
                            activity.timeoutCount++;
                        }
                        if (elapsed > 3000) {
                            activity.timeoutCount += 3;
                        }

                        InspectState state2 = activity.state;
                        int errFlag = activity.errorCount;
                        int retry = activity.timeoutCount;
                        int resultCode;

                        // A frozen state replays receiverOk as 1 or 0. When errorCount is exactly
                        // 119, receiverOk is fixed as true only if timeoutCount is at most 3, and
                        // code 1 is used. Otherwise more than 3 timeouts fail at once, and
                        // anything less leaves code 2, which shows the interval and timeout count
                        // through setErrorText without deciding receiverOk.
                        if (state2.bluetoothFound) {
                            boolean recvOk = state2.receiverOk;
                            resultCode = recvOk ? 1 : 0;
                        } else if (errFlag == 119) {
                            boolean okNow = !(retry > 3);
                            state2.receiverOk = okNow;
                            resultCode = 1;
                        } else {
                            if (retry > 3) {
                                state2.receiverOk = false;
                                resultCode = 0;
                            } else {
                                resultCode = 2;
                            }
                        }

                        if (resultCode == 0) {
                            String elapsedStr = Long.toString(elapsed);
                            activity.bluetoothText.setTextColor(Color.RED);
                            activity.bluetoothText.setText("Error " + elapsedStr);
                        } else if (resultCode == 1) {
                            activity.bluetoothText.setTextColor(Color.GREEN);
                            activity.bluetoothText.setText("OK");
                        } else {
                            String elapsedStr = Long.toString(elapsed);
                            String msg2 = "Interval " + elapsedStr + "ms err="
                                    + activity.timeoutCount;
                            RecieverDiagnosticActivity.setErrorText(activity.bluetoothText, msg2);
                        }
                    }
                }
                return;
            }

            // Kind 5: each of the three integers is divided by 100000 and shown with two decimals.
            // For example, a serialNumber of 12345678 prints as Y123.46.
            case 5: {
                if (activity.wasConnected) {
                    ModuleInfo info = (ModuleInfo) data;

                    String resultStr = String.format("Y%.2f R%.2f P%.2f",
                            info.serialNumber / 100000.0,
                            info.firmwareVersion / 100000.0,
                            info.hardwareVersion / 100000.0);

                    InspectState state = activity.state;
                    boolean zigzagOk;

                    if (state.bluetoothFound) {
                        zigzagOk = state.cycleSlip;
                    } else {
                        // Once cycleSlip becomes true, this block is skipped, so the check stays
                        // passed for the rest of the session.
                        if (!state.cycleSlip) {
                            // Y values above 180 wrap into the negative half, so 270.0 becomes
                            // -90.0.
                            double col1 = info.serialNumber / 100000.0;
                            if (col1 > 180.0) {
                                col1 -= 360.0;
                            }

                            // Each limit pair is seeded from the current reading while both of its
                            // values are still 0.0. speedLimit keeps the first Y value as the
                            // reference for the offset below.
                            if (state.distanceLimit == 0.0
                                    && state.timeLimit == 0.0) {
                                state.distanceLimit = col1;
                                state.timeLimit = col1;
                                state.speedLimit = col1;
                            }

                            if (state.headingLimit == 0.0
                                    && state.rateLimit == 0.0) {
                                double col3 = info.hardwareVersion / 100000.0;
                                state.headingLimit = col3;
                                state.rateLimit = col3;
                            }

                            if (state.accuracyLimit == 0.0
                                    && state.ageLimit == 0.0) {
                                double col2 = info.firmwareVersion / 100000.0;
                                state.ageLimit = col2;
                                state.accuracyLimit = col2;
                            }

                            // distanceLimit and timeLimit then track the smallest and largest
                            // offset of Y from that reference, and the other two pairs track the
                            // smallest and largest R and P values. Because the seed is the reading
                            // itself, a first Y of 30.0 gives an offset of 0, so distanceLimit
                            // becomes 0 and timeLimit stays 30.
                            double diff = col1 - state.speedLimit;
                            state.distanceLimit = Math.min(state.distanceLimit, diff);
                            state.timeLimit = Math.max(state.timeLimit, diff);

                            double h1 = info.hardwareVersion / 100000.0;
                            state.headingLimit = Math.min(state.headingLimit, h1);

                            double h2 = info.hardwareVersion / 100000.0;
                            state.rateLimit = Math.max(state.rateLimit, h2);

                            double a1 = info.firmwareVersion / 100000.0;
                            state.accuracyLimit = Math.min(state.accuracyLimit, a1);

                            double a2 = info.firmwareVersion / 100000.0;
                            state.ageLimit = Math.max(state.ageLimit, a2);

                            // Each span is the largest minus the smallest value seen; for example,
                            // P readings of 10.0 and 60.0 give a spanTime of 50.0.
                            double spanDist = state.timeLimit - state.distanceLimit;
                            double spanTime = state.rateLimit - state.headingLimit;
                            double spanHead = state.ageLimit - state.accuracyLimit;

                            double absDist = Math.abs(spanDist);
                            double absTime = Math.abs(spanTime);
                            double absHead = Math.abs(spanHead);

                            // The check passes only when the P and R spans both exceed 40. The Y
                            // span must exceed 40 too, unless bluetoothLink is set, in which case
                            // it is not tested.
                            if (!state.bluetoothLink && !(absDist > 40.0)) {
                                state.cycleSlip = false;
                            } else if (!(absTime > 40.0)) {
                                state.cycleSlip = false;
                            } else if (!(absHead > 40.0)) {
                                state.cycleSlip = false;
                            } else {
                                state.cycleSlip = true;
                            }
                        }
                        zigzagOk = state.cycleSlip;
                    }

                    if (zigzagOk) {
                        RecieverDiagnosticActivity.setOkText(activity.dmpText, resultStr);
                    } else {
                        // On a failure exactly when dotCount is 50, a level-500 beep plays and a
                        // DelayedGattTask with code 14 is posted five seconds later; this
                        // listener, not the activity, is passed as its first argument.
                        if (activity.dotCount == 50) {
                            ToneController tone = new ToneController();
                            tone.beepForLevel(500);
                            DelayedGattTask beepTask = new DelayedGattTask(
                                    this, 14, tone);
                            activity.uiHandler.postDelayed(beepTask, 5000L);
                        }
                        RecieverDiagnosticActivity.setErrorText(activity.dmpText, resultStr);
                    }
                }
                return;
            }

            case 6: {
                if (activity.wasConnected) {
                    // Kind 6: only status updates with mode above 0 are counted. A message adds to
                    // errorCount when its mode text is "Ntrip client on receiver", its host:port
                    // is one of the two listed, and its state is 5.
                    NtripStatus status = (NtripStatus) data;
                    if (status.mode > 0) {
                        String desc = status.getModeText();
                        String host = status.getHostPort();
                        int state = status.state;

                        if (desc.equals("Ntrip client on receiver")
                                && (host.equals("203.0.113.10:2101")
                                || host.equals("ntrip1.example:2101"))
                                && state == 5) {
                            activity.errorCount++;
                        }

                        InspectState status2 = activity.state;
                        int count = activity.errorCount;
                        boolean reconok;

                        if (status2.bluetoothFound) {
                            reconok = status2.codeLock;
                        } else {
                            // Until the state is frozen, codeLock passes once 100 matching
                            // messages have been counted.
                            boolean countHigh = count >= 100;
                            status2.codeLock = countHigh;
                            reconok = status2.codeLock;
                        }

                        if (reconok) {
                            String countStr = Integer.toString(count);
                            RecieverDiagnosticActivity.setOkText(activity.ntripText, countStr);
                        } else {
                            String text = "Msg count=" + Integer.toString(activity.errorCount);
                            RecieverDiagnosticActivity.setErrorText(activity.ntripText, text);
                        }

                        int countNow = activity.errorCount;
                        // At exactly 120 counts the inspection freezes: bluetoothFound becomes
                        // true, so every check from then on replays its stored flag, and
                        // cancelTask is posted when postOnComplete is set.
                        if (countNow == 120) {
                            InspectState s2 = activity.state;
                            s2.bluetoothFound = true;
                            boolean linked = s2.postOnComplete;
                            if (linked) {
                                activity.uiHandler.post(activity.cancelTask);
                            }
                        }

                        // These tests fire only when the count lands on the exact value. At 100,
                        // pendingCount is set three dots ahead and the location service gets one
                        // command; at 119 it gets command 2. The count of 119 is also where kind 2
                        // fixes its interval verdict.
                        if (activity.errorCount == 100) {
                            int next = activity.dotCount + 3;
                            activity.discoveryState.pendingCount = next;
                            JalteTorLocationService.sendCommand(33554432, 0);
                        }
                        if (activity.errorCount == 119) {
                            JalteTorLocationService.sendCommand(2, 0);
                        }
                    }
                }
                return;
            }

            case 7: {
                if (activity.wasConnected) {
                    SatelliteList satList = (SatelliteList) data;
                    // Tallies are indexed directly by sysId, so any sysId outside 0 to 9 throws
                    // ArrayIndexOutOfBoundsException. The counts are bytes and wrap negative past
                    // 127.
                    byte[] sysCount = new byte[10];
                    byte[] sigCount = new byte[10];
                    float[] cnoAcc = new float[10];
                    float[] cnoAvg = new float[10];

                    int totalCorr = 0;
                    int elevAbove25 = 0;
                    int maxSigs = 0;

                    // The satellite list is locked while it is walked, so all totals come from a
                    // single state of the list.
                    synchronized (satList) {
                        for (int q = 0; q < satList.satCount; q++) {
                            SatInfo sat = satList.getSat(q);
                            // Counts used satellites, plus every satellite of system 1 whether it
                            // is used or not.
                            if (sat.used || sat.sysId == 1) {
                                sysCount[sat.sysId]++;
                            }
                            // Only satellites above elevation 25 feed the signal average, which is
                            // recomputed as a running mean: snr values of 40 and then 44 give 42.
                            if (sat.elevation > 25) {
                                sigCount[sat.sysId]++;
                                cnoAcc[sat.sysId] += sat.snr;
                                cnoAvg[sat.sysId] = cnoAcc[sat.sysId] / sigCount[sat.sysId];
                            }
                            // Matched signals are counted for every satellite regardless of
                            // elevation. elevAbove25 is their total across all satellites, and
                            // maxSigs is the most found on one satellite.
                            ArrayList<SatSignal> matched = sat.matchingSignals(satList.satView);
                            for (int i = 0; i < matched.size(); i++) {
                                SatSignal sig = matched.get(i);
                                if (sig.corrSource == 8) {
                                    totalCorr++;
                                }
                            }
                            elevAbove25 += matched.size();
                            maxSigs = Math.max(maxSigs, matched.size());
                        }
                    }

                    // Only indices 0, 1, 2, 3, 5 and 6 are printed; index 4 is neither shown nor
                    // checked.
                    String satCountStr = String.format("G%d S%d E%d B%d Q%d R%d",
                            sysCount[0], sysCount[1], sysCount[2],
                            sysCount[3], sysCount[5], sysCount[6]);

                    InspectState state = activity.state;
                    boolean statusOk;

                    if (state.bluetoothFound) {
                        statusOk = state.antennaPower;
                    } else if (state.level == 5) {
                        // Level 5 passes with at least 20 counted satellites, or with the
                        // per-index minimums. For example, counts 4, 1, 3, 3 at indices 0, 1, 2, 3
                        // and 2 at index 5 total 13 but pass through the second condition.
                        int total = sysCount[0] + sysCount[1]
                                + sysCount[5] + sysCount[6]
                                + sysCount[3] + sysCount[2];
                        boolean ok10 = total >= 20
                                || (sysCount[0] > 3 && sysCount[1] >= 1
                                && sysCount[5] >= 2
                                && sysCount[3] > 2 && sysCount[2] > 2);
                        state.antennaPower = ok10;
                        statusOk = state.antennaPower;
                    } else {
                        // Other levels need 32 in total, or the same minimums plus at least 2 at
                        // index 6.
                        int total = sysCount[0] + sysCount[1]
                                + sysCount[5] + sysCount[6]
                                + sysCount[3] + sysCount[2];
                        boolean ok10 = total >= 32
                                || (sysCount[0] > 3 && sysCount[1] >= 1
                                && sysCount[5] >= 2 && sysCount[6] >= 2
                                && sysCount[3] > 2 && sysCount[2] > 2);
                        state.antennaPower = ok10;
                        statusOk = state.antennaPower;
                    }

                    if (statusOk) {
                        RecieverDiagnosticActivity.setOkText(activity.satellitesText, satCountStr);
                    } else {
                        RecieverDiagnosticActivity.setErrorText(activity.satellitesText, satCountStr);
                    }

                    // A system with no satellite above elevation 25 averages 0.0 and so fails any
                    // threshold that includes it. Index 6 is printed but never checked.
                    String quality = String.format("G%.1f E%.1f B%.1f Q%.1f R%.1f",
                            cnoAvg[0], cnoAvg[2], cnoAvg[3], cnoAvg[5], cnoAvg[6]);

                    InspectState state2 = activity.state;
                    boolean qualOk;
                    if (state2.bluetoothFound) {
                        qualOk = state2.pvtValid;
                    } else if (state2.level == 5) {
                        boolean q = cnoAvg[0] >= 36.0f
                                && cnoAvg[5] >= 36.0f
                                && cnoAvg[3] >= 36.0f
                                && cnoAvg[2] >= 35.0f;
                        state2.pvtValid = q;
                        qualOk = state2.pvtValid;
                    } else {
                        boolean q = cnoAvg[0] >= 38.0f
                                && cnoAvg[5] >= 40.0f
                                && cnoAvg[3] >= 40.0f
                                && cnoAvg[2] >= 40.0f;
                        state2.pvtValid = q;
                        qualOk = state2.pvtValid;
                    }

                    if (qualOk) {
                        RecieverDiagnosticActivity.setOkText(activity.cnoText, quality);
                    } else {
                        RecieverDiagnosticActivity.setErrorText(activity.cnoText, quality);
                    }

                    InspectState state3 = activity.state;
                    // troposphere is set from the correction count on every message, even after
                    // the state is frozen, unlike the other checks.
                    state3.troposphere = totalCorr >= 10;

                    if (totalCorr >= 10) {
                        String text = String.format("CLAS Corr %d", totalCorr);
                        RecieverDiagnosticActivity.setOkText(activity.clasText, text);
                    } else {
                        String text = String.format("CLAS Corr %d", totalCorr);
                        RecieverDiagnosticActivity.setErrorText(activity.clasText, text);
                    }

                    InspectState state4 = activity.state;
                    boolean signalOk;
                    if (state4.bluetoothFound) {
                        signalOk = state4.carrierPhase;
                    } else if (state4.level == 5) {
                        state4.carrierPhase = true;
                        signalOk = state4.carrierPhase;
                    } else {
                        if (maxSigs > 1) {
                            state4.multipath = true;
                        } else {
                            state4.multipath = false;
                        }

                        if (maxSigs > 3) {
                            state4.dataRate = true;
                        } else {
                            state4.dataRate = false;
                        }

                        if (state4.signalStrength) {
                            state4.carrierPhase = state4.dataRate;
                        } else if (state4.clockSync) {
                            state4.carrierPhase = state4.multipath;
                        } else {
                            state4.carrierPhase = maxSigs > 0;
                        }
                        signalOk = state4.carrierPhase;
                    }

                    if (signalOk) {
                        String sigText = String.format("Max Sigs %d Total %d",
                                maxSigs, elevAbove25);
                        RecieverDiagnosticActivity.setOkText(activity.signalsText, sigText);
                    } else {
                        String sigText = String.format("Max Sigs %d Total %d",
                                maxSigs, elevAbove25);
                        RecieverDiagnosticActivity.setErrorText(activity.signalsText, sigText);
                    }
                }
                return;
            }

            case 8: {
                if (activity.wasConnected) {
                    PositionFixEvent posEvent = (PositionFixEvent) data;

                    if (activity.errorCount > 0) {
                        float fixVal = posEvent.rate;
                    }

                    String receiver = (String) activity.receiverSpinner.getSelectedItem();
                    if (!receiver.equals("RWS")) {
                        if (!receiver.equals("RWS.DC")) {
                            if (!receiver.equals("RWS.DCM")) {
                                receiver.equals("RZS.D");
                            }
                        }
                    }

                    // timeTick becomes progressCount, which the code 3 record sends as its "BT
                    // Msgs" tally.
                    activity.progressCount = (int) posEvent.timeTick;

                    MsgGraph graph = activity.rateGraph;
                    // The rate is narrowed to a byte; the graph reads it back unsigned (0 to 255).
                    byte bVal = (byte) posEvent.rate;
                    // Each event appends one sample; invalidate makes the graph redraw with it.
                    graph.entries.add(Byte.valueOf(bVal));
                    graph.invalidate();
                }
                return;
            }

            default: {
                if (activity.wasConnected) {
                    // Reached by kind 9. ionosphere passes only when bit 0x100 of flags is set and
                    // either bit 0x20 is set or version is -1. For example, flags 0x120 pass,
                    // while 0x100 alone fails unless version is -1.
                    StatusMessage status = (StatusMessage) data;
                    InspectState state = activity.state;
                    boolean flagOk;

                    if (state.bluetoothFound) {
                        flagOk = state.ionosphere;
                    } else {
                        state.ionosphere = false;
                        if ((status.flags & 0x20) > 0 || status.version == -1) {
                            state.ionosphere = (status.flags & 0x100) > 0;
                        }
                        flagOk = state.ionosphere;
                    }

                    if (flagOk) {
                        RecieverDiagnosticActivity.setOkText(activity.mbText, status.describeFlags());
                    } else {
                        RecieverDiagnosticActivity.setErrorText(activity.mbText, status.describeFlags());
                    }
                }
                return;
            }
        }
    }

    /**
     * The cast of arg depends on kind, so each observer must be registered on the stream that
     * matches its kind.
     */
    @Override
    public final void onChanged(Object arg) {

        final int kind = this.kind;
        final RecieverDiagnosticActivity activity = this.activity;

        switch (kind) {

            case 0:
            case 1:
                onStateEvent((StateHolder) arg);
                return;

            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                onReceiverData((ObserverHolder) arg);
                return;

            case 3: {
                NameList nameList = (NameList) arg;

                if (activity.wasConnected) {
                    String entries = nameList.entries;
                    // The display text is whatever follows "FWVER=" when the marker is found past
                    // the start. If the marker is missing or at index 0, the whole entries string
                    // is kept. For example, "PROT=27 FWVER=HPG 1.32" gives "HPG 1.32".
                    int idx = entries.indexOf("FWVER=");
                    String result = entries;
                    if (idx > 0) {
                        result = nameList.entries.substring(idx + 6);
                    }

                    InspectState state = activity.state;
                    boolean fwOk;

                    if (state.bluetoothFound) {
                        fwOk = state.packetOk;
                    } else {
                        // The flag is cleared before matching, so a level with no rule below
                        // always fails.
                        state.packetOk = false;

                        String entriesCopy = nameList.entries;
                        String fileName = nameList.name;
                        int level = state.level;

                        // The expected firmware depends on level: levels 0, 1, 2 and 6 search
                        // entries for "HPG 1.32", levels 3 and 4 search the name for "4.14.4" and
                        // then "4.14.0", and level 5 searches entries for "SPG 3.01". The matched
                        // version becomes state.title, which goes into the code 3 record.
                        if (level == 0 || level == 1 || level == 2
                                || level == 6) {
                            state.packetOk = (entriesCopy.indexOf("HPG 1.32") >= 0);
                            if (state.packetOk) {
                                state.title = "HPG 1.32";
                            }
                        } else if (level == 3) {
                            state.packetOk = (fileName.indexOf("4.14.4") >= 0);
                            if (state.packetOk) {
                                state.title = "4.14.4";
                            }
                            if (state.packetOk != true) {
                                state.packetOk = (fileName.indexOf("4.14.0") >= 0);
                                if (state.packetOk) {
                                    state.title = "4.14.0";
                                }
                            }
                        } else if (level == 4) {
                            state.packetOk = (fileName.indexOf("4.14.4") >= 0);
                            if (state.packetOk) {
                                state.title = "4.14.4";
                            }
                            if (state.packetOk != true) {
                                state.packetOk = (fileName.indexOf("4.14.0") >= 0);
                                if (state.packetOk) {
                                    state.title = "4.14.0";
                                }
                            }
                        } else if (level == 5) {
                            state.packetOk = (entriesCopy.indexOf("SPG 3.01") >= 0);
                            if (state.packetOk) {
                                state.title = "SPG 3.01";
                            }
                        }

                        fwOk = state.packetOk;
                    }

                    // Levels 0, 1, 2, 5 and 6 display the FWVER text; every other level displays
                    // the list's name.
                    if (fwOk) {
                        int level = activity.state.level;
                        if (level == 0 || level == 1 || level == 2
                                || level == 5 || level == 6) {
                            RecieverDiagnosticActivity.setOkText(activity.gnssFwText, result);
                        } else {
                            RecieverDiagnosticActivity.setOkText(activity.gnssFwText, nameList.name);
                        }
                    } else {
                        int level = activity.state.level;
                        if (level == 0 || level == 1 || level == 2
                                || level == 5 || level == 6) {
                            RecieverDiagnosticActivity.setErrorText(activity.gnssFwText, result);
                        } else {
                            RecieverDiagnosticActivity.setErrorText(activity.gnssFwText, nameList.name);
                        }
                    }
                }
                return;
            }

            case 4: {
                SvInfo svInfo = (SvInfo) arg;

                if (activity.wasConnected) {
                    InspectState state = activity.state;
                    boolean rawOk;

                    if (state.bluetoothFound) {
                        rawOk = state.rawData;
                    } else {
                        // The expected host version depends on type: type 4 wants "2.4.5" at level
                        // 6 and "4.2.6" otherwise, type 6 accepts "4.2.5" or "4.2.4", and type 5
                        // wants "1.0.21". Any other type leaves rawData as it was, so an earlier
                        // result stands. A match is stored as state.label for the code 3 record.
                        short type = svInfo.type;
                        int level = state.level;

                        if (type == 4) {
                            if (level == 6) {
                                boolean match = svInfo.text.equals("2.4.5");
                                state.rawData = match;
                                if (state.rawData) {
                                    state.label = "2.4.5";
                                }
                            } else {
                                boolean match = svInfo.text.equals("4.2.6");
                                state.rawData = match;
                                if (state.rawData) {
                                    state.label = "4.2.6";
                                } else {
                                    boolean match2 = svInfo.text.equals("4.2.6");
                                    if (match2) {
                                        state.rawData = true;
                                        state.label = "4.2.6";
                                    }
                                }
                            }
                        } else if (type == 6) {
                            boolean match = svInfo.text.equals("4.2.5");
                            state.rawData = match;
                            if (state.rawData) {
                                state.label = "4.2.5";
                            } else {
                                boolean match2 = svInfo.text.equals("4.2.4");
                                if (match2) {
                                    state.rawData = true;
                                    state.label = "4.2.4";
                                }
                            }
                        } else if (type == 5) {
                            boolean match = svInfo.text.equals("1.0.21");
                            state.rawData = match;
                            if (state.rawData) {
                                state.label = "1.0.21";
                            }
                        }

                        rawOk = state.rawData;
                    }

                    if (rawOk) {
                        TextView tv = activity.hostFwText;
                        String val = svInfo.text;
                        RecieverDiagnosticActivity.setOkText(tv, val);
                    } else {
                        TextView tv = activity.hostFwText;
                        String val = svInfo.text;
                        RecieverDiagnosticActivity.setErrorText(tv, val);
                    }
                }
                return;
            }

            // Reached by every kind not listed above. Only a bundle with CODE1 206 and CODE2 0 is
            // treated as a file listing; other events are ignored.
            default: {
                BundleHolder msgEvent = (BundleHolder) arg;

                if (activity.wasConnected) {
                    BaseBundle msgBundle = msgEvent.bundle;
                    int bCode1 = msgBundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
                    int bCode2 = msgBundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);

                    if (bCode1 == 206 && bCode2 == 0) {
                        // Each file group adds its own entry count to lastIndex.
                        for (int fileIdx = 0; fileIdx < msgEvent.size(); fileIdx++) {
                            FileGroup fileGrp = (FileGroup) msgEvent.get(fileIdx);
                            int eventIdx = activity.lastIndex;
                            activity.lastIndex = fileGrp.entries.size() + eventIdx;

                            for (int entryIdx = 0; entryIdx < fileGrp.entries.size(); entryIdx++) {
                                String fname = ((FixedText) fileGrp.entries.get(entryIdx)).getText();
                                int fsize = ((FixedText) fileGrp.entries.get(entryIdx)).length;
                                String.format("%s %d", fname, fsize);
                            }
                        }

                        // ephemeris passes when at least one entry was listed across all groups;
                        // otherwise the SD line shows "Error 0 Files" in red.
                        InspectState state = activity.state;
                        int fileCount = activity.lastIndex;
                        boolean flag4 = fileCount > 0;
                        state.ephemeris = flag4;

                        if (!flag4) {
                            int countVal = activity.lastIndex;
                            String countStr = String.format("%d Files", countVal);
                            activity.sdText.setTextColor(Color.RED);
                            activity.sdText.setText("Error " + countStr);
                        } else {
                            int countVal = activity.lastIndex;
                            String countStr = String.format("%d Files", countVal);
                            RecieverDiagnosticActivity.setOkText(activity.sdText, countStr);
                        }
                        // lastIndex is reset so the next listing counts from zero instead of
                        // adding to this one.
                        activity.lastIndex = 0;
                    }
                }
                return;
            }
        }
    }

}
