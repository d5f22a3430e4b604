/*
 * Handles spinner selections, with the type field choosing what a selection does. Type 0 builds a
 * fresh InspectState for the chosen test level and shows or hides five option views to match.
 * Types 1 and 2 fill an antenna field from the selected entry and choose a photo by substring
 * tests on the entry's text. Type 3 toggles an input block, clears its inputs for one choice and
 * forwards the choice to its MultiCallbackHandler. Widgets are stored as plain objects, and each
 * branch casts them to the types it expects.
 */
package app.diagnostic;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;


import app.gnss.StatePacket;
import app.ui3.MultiCallbackHandler;

import jp.garmerix.jaltetor.WayPointEditActivity;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;
import jp.garmerix.jaltetor.madoca.R;

public final class ItemSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * The six-argument constructor sets 3 and the general one takes the type as its last argument;
     * any value other than 0, 1 or 2 runs the type 3 branch.
     */
    public final int type;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final KeyEvent.Callback callback;
    public final View anchorView;

    /**
     * Arguments are not stored in order: the KeyEvent.Callback argument goes to second and the
     * last View goes to callback, so callers must place widgets to match each branch's casts.
     */
    public ItemSelectListener(Object obj, View view, Object obj2, KeyEvent.Callback callback, Object obj3, View view2, int i) {
        this.type = i;
        this.owner = obj;
        this.anchorView = view;
        this.first = obj2;
        this.second = callback;
        this.third = obj3;
        this.callback = view2;
    }

    public ItemSelectListener(MultiCallbackHandler multiCallbackHandler, LinearLayout linearLayout, EditText editText, EditText editText2, WayPointEditActivity wayPointEditActivity, View view) {
        this.type = 3;
        this.owner = multiCallbackHandler;
        this.first = linearLayout;
        this.second = editText;
        this.third = editText2;
        this.callback = wayPointEditActivity;
        this.anchorView = view;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        int i2 = this.type;
        View anchorView = this.anchorView;
        KeyEvent.Callback callback = this.callback;
        Object owner = this.owner;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (i2) {
            case 0:
                // Position i is the test level; a new state object replaces the activity's
                // previous one rather than editing it.
                RecieverDiagnosticActivity recieverDiagnosticActivity = (RecieverDiagnosticActivity) owner;
                InspectState inspectState = new InspectState();
                inspectState.gpsFix = true;
                inspectState.bluetoothLink = true;
                inspectState.satelliteLock = true;
                inspectState.signalStrength = true;
                inspectState.clockSync = true;
                inspectState.rtkReady = true;
                inspectState.almanac = true;
                inspectState.ephemeris = false;
                inspectState.ionosphere = false;
                inspectState.troposphere = false;
                inspectState.dataRate = false;
                inspectState.reserved = false;
                inspectState.cycleSlip = false;
                inspectState.packetOk = false;
                inspectState.rawData = false;
                inspectState.pvtValid = false;
                inspectState.carrierPhase = false;
                inspectState.codeLock = false;
                inspectState.receiverOk = false;
                inspectState.antennaPower = false;
                inspectState.antennaOk = false;
                inspectState.velocityOk = false;
                inspectState.timeOk = false;
                inspectState.multipath = false;
                inspectState.positionOk = false;
                inspectState.stage = 0;
                inspectState.bluetoothFound = false;
                // setLevel overwrites the seven requirement flags for the selected level; the
                // result flags and stage keep the values reset above.
                InspectState.setLevel(inspectState, i);
                recieverDiagnosticActivity.state = inspectState;
                // stage is taken from the other spinner's last visible position. Stage 2 then
                // drops satelliteLock and gpsFix, while any other stage reruns setLevel with the
                // same level.
                inspectState.stage = recieverDiagnosticActivity.diagTypeSpinner.getLastVisiblePosition();
                if (inspectState.stage == 2) {
                    inspectState.satelliteLock = false;
                    inspectState.gpsFix = false;
                } else {
                    InspectState.setLevel(inspectState, inspectState.level);
                }
                // Visibility 0 is View.VISIBLE and 8 is View.GONE, so each option view shows only
                // while its flag is set: anchorView for rtkReady, then first, second, third and
                // callback for gpsFix, bluetoothLink, almanac and satelliteLock.
                anchorView.setVisibility(recieverDiagnosticActivity.state.rtkReady ? 0 : 8);
                ((View) first).setVisibility(recieverDiagnosticActivity.state.gpsFix ? 0 : 8);
                ((View) second).setVisibility(recieverDiagnosticActivity.state.bluetoothLink ? 0 : 8);
                ((View) third).setVisibility(recieverDiagnosticActivity.state.almanac ? 0 : 8);
                ((View) callback).setVisibility(recieverDiagnosticActivity.state.satelliteLock ? 0 : 8);
                recieverDiagnosticActivity.loadTestSetting();
                return;
            case 1:
                int i3 = 0;
                // The selected view can be null; the field and image then stay as they are, and
                // only the calculation below runs.
                TextView textView = (TextView) view;
                if (textView != null) {
                    // An "Other" entry clears the photo and enables free entry. Any other entry
                    // locks the field and fills it from allAntennaValues at the same position, so
                    // that array must line up with the spinner's entries.
                    if (textView.getText().toString().indexOf("Other") >= 0) {
                        ((ImageView) anchorView).setImageDrawable(null);
                        ((EditText) first).setEnabled(true);
                    } else {
                        EditText editText = (EditText) first;
                        editText.setEnabled(false);
                        editText.setText(((Context) second).getResources().getStringArray(R.array.allAntennaValues)[i]);
                        if (textView.getText().toString().indexOf("HX-CSX601A") >= 0) {
                            if (textView.getText().toString().indexOf("NONE") >= 0) {
                                i3 = R.drawable.hx_csx601a_none;
                            } else if (textView.getText().toString().indexOf("XPackage") >= 0) {
                                i3 = R.drawable.hx_csx601a_rwx;
                            }
                        } else if (textView.getText().toString().indexOf("ANN-MB-00") >= 0) {
                            if (textView.getText().toString().indexOf("NONE") >= 0) {
                                i3 = R.drawable.ann_mb_00_none;
                            } else if (textView.getText().toString().indexOf("ADP120") >= 0) {
                                i3 = R.drawable.ann_mb_00_adp120;
                            }
                        } else if (textView.getText().toString().indexOf("RWP") >= 0) {
                            // RWP+SBH is tested before plain RWP because both entries contain RWP.
                            if (textView.getText().toString().indexOf("RWP+SBH") >= 0) {
                                i3 = R.drawable.rwp_rwp_sbh;
                            } else if (textView.getText().toString().indexOf("RWP") >= 0) {
                                i3 = R.drawable.rwp_rwp;
                            }
                        } else if (textView.getText().toString().indexOf("GPSLX09U8W") >= 0) {
                            if (textView.getText().toString().indexOf("NONE") >= 0) {
                                i3 = R.drawable.gpslx09u8w_none;
                            } else if (textView.getText().toString().indexOf("ADP120") >= 0) {
                                i3 = R.drawable.gpslx09u8w_adp120;
                            }
                        } else if (textView.getText().toString().indexOf("HX-CH6605A") >= 0) {
                            i3 = R.drawable.hx_ch6605a;
                        } else if (textView.getText().toString().indexOf("HX-CU7603A") >= 0) {
                            i3 = R.drawable.hx_cu7603a;
                        }
                        // i3 stays 0 when no model or variant matched, which clears the image
                        // instead of leaving the previous photo.
                        if (i3 > 0) {
                            ((ImageView) anchorView).setImageResource(i3);
                        } else {
                            ((ImageView) anchorView).setImageDrawable(null);
                        }
                    }
                }
                // Runs for every selection, combining the third field's text with the possibly
                // updated first field and showing the result in callback.
                MultiCallbackHandler.calculateAndShow(((EditText) third).getText().toString(), (EditText) first, (TextView) callback);
                return;
            case 2:
                int i4 = 0;
                TextView textView2 = (TextView) view;
                if (textView2 != null) {
                    // For "Other" the manual block is shown, and any text waiting in the
                    // StatePacket is moved into the field once and then emptied, so selecting
                    // Other again starts blank.
                    if (textView2.getText().toString().indexOf("Other") >= 0) {
                        ((LinearLayout) anchorView).setVisibility(View.VISIBLE);
                        StatePacket statePacket = (StatePacket) first;
                        if (!statePacket.getText().equals("")) {
                            ((EditText) second).setText(statePacket.getText());
                            statePacket.setText("");
                        } else {
                            ((EditText) second).setText("");
                        }
                    } else {
                        ((LinearLayout) anchorView).setVisibility(View.GONE);
                        ((EditText) second).setText((CharSequence) ((ArrayAdapter) third).getItem(i));
                        // Other entries hide the block and copy the adapter's item at the same
                        // position. Among variants PHSCNT is tested first, and RWP+SBH before
                        // plain RWP.
                        if (textView2.getText().toString().indexOf("HX-CSX601A") >= 0) {
                            if (textView2.getText().toString().indexOf("PHSCNT") >= 0) {
                                i4 = R.drawable.hx_csx601a_phscnt;
                            } else if (textView2.getText().toString().indexOf("NONE") >= 0) {
                                i4 = R.drawable.hx_csx601a_none;
                            } else if (textView2.getText().toString().indexOf("RWX") >= 0) {
                                i4 = R.drawable.hx_csx601a_rwx;
                            }
                        } else if (textView2.getText().toString().indexOf("ANN-MB-00") >= 0) {
                            if (textView2.getText().toString().indexOf("PHSCNT") >= 0) {
                                i4 = R.drawable.ann_mb_00_phscnt;
                            } else if (textView2.getText().toString().indexOf("NONE") >= 0) {
                                i4 = R.drawable.ann_mb_00_none;
                            } else if (textView2.getText().toString().indexOf("ADP120") >= 0) {
                                i4 = R.drawable.ann_mb_00_adp120;
                            }
                        } else if (textView2.getText().toString().indexOf("RWP") >= 0) {
                            if (textView2.getText().toString().indexOf("PHSCNT") >= 0) {
                                i4 = R.drawable.rwp_phscnt;
                            } else if (textView2.getText().toString().indexOf("RWP+SBH") >= 0) {
                                i4 = R.drawable.rwp_rwp_sbh;
                            } else if (textView2.getText().toString().indexOf("RWP") >= 0) {
                                i4 = R.drawable.rwp_rwp;
                            }
                        }
                    }
                } else {
                    i4 = 0;
                }
                // Other, a null view and unmatched entries all leave i4 at 0, which clears the
                // image.
                if (i4 > 0) {
                    ImageView imageView = (ImageView) callback;
                    imageView.setImageResource(i4);
                    // scrollToDescendant exists only from API level 29, so older devices show the
                    // image without scrolling to it.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ((ScrollView) ((MultiCallbackHandler) owner).holder).scrollToDescendant(imageView);
                    }
                    return;
                }
                ((ImageView) callback).setImageDrawable(null);
                return;
            default:
                // Positions 0 and 2 hide the first block, and position 2 also clears both fields;
                // e.g. position 1 shows the block and keeps its text.
                boolean z = i == 0 || i == 2;
                ((LinearLayout) first).setVisibility(z ? 8 : 0);
                if (i == 2) {
                    ((EditText) second).setText("");
                    ((EditText) third).setText("");
                }
                MultiCallbackHandler multiCallbackHandler = (MultiCallbackHandler) owner;
                // The handler's holder is cast to Spinner here but to ScrollView in the type 2
                // branch, so each handler must carry the holder its listener type expects; the
                // position passed on is the holder spinner's, not i.
                multiCallbackHandler.onAntennaSelected((WayPointEditActivity) callback, anchorView, ((Spinner) multiCallbackHandler.holder).getSelectedItemPosition());
                return;
        }
    }

    /**
     * Nothing is undone when the selection clears; the views keep their last state.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
