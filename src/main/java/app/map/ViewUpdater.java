/*
 * Pushes observed GNSS data into a StatusPanel, with one behaviour per mode fixed at construction.
 * Mode 0 renders navigation fixes from a GnssDataParser, and mode 1 renders attitude, the level
 * bubble and direction status from a ModuleInfo. Any other mode renders RTK or detail values from
 * a StatusMessage. onChanged only casts to ObserverHolder and calls update, which switches on mode
 * and casts again to the concrete type, so each instance must observe only data of its matching
 * class. Mode 0 stores fixFlags in the panel for the detail branch, and mode 1 keeps prevFlags
 * there to beep on flag transitions.
 */
package app.map;

import android.content.Context;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.gnss.GnssDataParser;
import app.gnss.ModuleInfo;
import app.gnss.ObserverHolder;
import app.gnss.StatusMessage;
import app.layers.GeoSettings;
import app.layers.GeoidGrid;
import app.ui3.MultiCallbackHandler;

import java.util.Date;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.view.LevelView;

public final class ViewUpdater implements Observer {
   /**
    * Selects the update branch; StatusPanel creates instances with 0, 1 and 2.
    */
   public final int mode;
   public final StatusPanel panel;

   public ViewUpdater(StatusPanel panel, int mode) {
      this.mode = mode;
      this.panel = panel;
   }

   @Override
   public final void onChanged(Object value) {
      // All three cases do the same cast and call, and the mode is examined again inside update.
      switch (this.mode) {
         case 0:
            this.update((ObserverHolder)value);
            break;
         case 1:
            this.update((ObserverHolder)value);
            break;
         default:
            this.update((ObserverHolder)value);
      }
   }

   public final void update(ObserverHolder observerHolder) {
      switch (this.mode) {
         case 0:
            // Mode 0: each call first resets colours to the default, then reapplies green only
            // where the flags allow.
            GnssDataParser data = (GnssDataParser) observerHolder;
            this.panel.fixFlags = data.navMode;
            byte datumFlags23 = data.datumFlags;
            byte solutionType;
            if (datumFlags23 != 0) {
               // Bits 5 and 6 of datumFlags pick the solution type: 2 gives 1, 3 gives 0 and 1
               // gives 2. E.g. 0x40 gives (0x40>>5)&3 = 2, so type 1, and a zero flag byte falls
               // back to datumDefault. The &3 mask keeps the result in 0..3 even when a negative
               // byte sign-extends.
               int datumStatus = datumFlags23 >> 5 & 3;
               if (datumStatus > 0) {
                  if (datumStatus == 2) {
                     solutionType = 1;
                  } else if (datumStatus == 3) {
                     solutionType = 0;
                  } else if (datumStatus == 1) {
                     solutionType = 2;
                  } else {
                     solutionType = data.datumDefault;
                  }
               } else {
                  solutionType = data.datumDefault;
               }
            } else {
               solutionType = data.datumDefault;
            }

            this.panel.solutionType = solutionType;
            String datumLabel = "  (" + data.getDatumName() + ")";
            this.panel.displayMode = 0;
            Context context = this.panel.latitudeLabel.getContext();
            this.panel.titleText.setText(context.getString(R.string.NaviTitle) + datumLabel);
            this.panel.statusText.setText(GnssDataParser.describeFixFlags(data.fixFlags));
            this.panel.fixStatusText.setText(GnssDataParser.describeFixMode(data.fixFlags));
            this.panel.satCountText.setText(String.format("%d", data.satellitesUsed));
            // Resetting here, before the status checks, keeps a previous fix's colours from
            // lingering.
            this.panel.ageText.setTextColor(this.panel.defaultColor);
            this.panel.latitudeText.setTextColor(this.panel.defaultColor);
            this.panel.longitudeText.setTextColor(this.panel.defaultColor);
            this.panel.altitudeText.setTextColor(this.panel.defaultColor);
            this.panel.fixStatusText.setTextColor(this.panel.defaultColor);
            // The test compares the text just set from describeFixMode and rebuilds it with the
            // differential age. Age 12.34 gives "FIXED (12.3)", and the span from index 6, just
            // past "FIXED ", to the end uses colorSpans[1] because 12.34 > 10; 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE.
            if (this.panel.fixStatusText.getText().toString().equals("FIXED")) {
               SpannableStringBuilder spannable = this.panel.spannableText;
               // The shared builder is cleared so repeated fixes don't append to the previous
               // text.
               spannable.clear();
               this.panel.fixStatusText.setTextColor(Color.GREEN);
               spannable.append(GnssDataParser.describeFixMode(data.fixFlags) + " ");
               spannable.append("(" + String.format("%.1f", data.diffAge) + ")");
               float age = data.diffAge;
               ForegroundColorSpan[] colors = this.panel.colorSpans;
               if (age > 10.0F) {
                  spannable.setSpan(colors[1], 6, spannable.length(), 33);
               } else {
                  spannable.setSpan(colors[0], 6, spannable.length(), 33);
               }

               this.panel.fixStatusText.setText(spannable);
            } else if (this.panel.fixStatusText.getText().toString().equals("FLOAT")
               || this.panel.fixStatusText.getText().toString().equals("PPP")) {
               this.panel.fixStatusText.setTextColor(-2450944);
            }

            // Bit 9 (512) of fixFlags gates the full position display; without it, at most
            // coordinates and raw height are shown below.
            if ((data.fixFlags & 512) > 0) {
               if (data.hasAttitude) {
                  // Horizontal and vertical accuracy appear to three decimals only when
                  // hasAttitude is set; otherwise a placeholder is shown.
                  this.panel.rangeText.setText(String.format("%.3f / %.3f", data.horizontalAccuracy, data.verticalAccuracy));
               } else {
                  this.panel.rangeText.setText("- / -");
               }

               this.panel.stdDevText.setText(String.format("%.1f / %.1f / %.1f", data.hdop, data.vdop, data.pdop));
               // computeCoordinates returns both formatted strings in one holder: payload fills
               // the latitude row and holder the longitude row.
               MultiCallbackHandler coords = this.panel.coordinateHelper.computeCoordinates(data.latitude, data.longitude);
               this.panel.latitudeText.setText((String)coords.payload);
               this.panel.longitudeText.setText((String)coords.holder);
               // Speed is multiplied by 3.6 before display, e.g. 10.0 shows as "36.00".
               this.panel.speedText.setText(String.format("%.2f", data.speed * 3.6F));
               this.panel.ageText.setText(String.format("%.2f", data.bearing));
               this.panel.hdopText.setText(String.format("%.2f", data.headingAccuracy));
               // navMode value 2 greens the coordinates, 4 the altitude and 1 the ageText value.
               if ((data.navMode & 2) != 0) {
                  this.panel.latitudeText.setTextColor(Color.GREEN);
                  this.panel.longitudeText.setTextColor(Color.GREEN);
               }

               if ((data.navMode & 4) != 0) {
                  this.panel.altitudeText.setTextColor(Color.GREEN);
               }

               if ((data.navMode & 1) != 0) {
                  this.panel.ageText.setTextColor(Color.GREEN);
               }

               // Heights need both bits 8 and 9 (768); with bit 9 alone they show "--".
               if ((data.fixFlags & 768) == 768) {
                  boolean hasDatum = data.hasDatumFlag();
                  GeoSettings settings = (GeoSettings)this.panel.coordinateHelper.extra;
                  // 999.0 marks that no geoid correction is applied
                  double geoidHeight;
                  // The grid is consulted only when the Japan geoid option is on and the fix has
                  // no datum flag. A missing grid yields 0.0, so the altitude is then shown
                  // uncorrected but still labelled with the grid version.
                  if (settings.useJapanGeoid && !hasDatum) {
                     GeoidGrid grid = (GeoidGrid)this.panel.coordinateHelper.tertiary;
                     if (grid != null) {
                        geoidHeight = grid.getGeoidHeight(data.latitude, data.longitude);
                     } else {
                        geoidHeight = 0.0;
                     }
                  } else {
                     geoidHeight = 999.0;
                  }

                  if (geoidHeight != 999.0) {
                     // Shown altitude is altitude minus geoid height, e.g. 50.000 − 36.250 gives
                     // "13.750".
                     this.panel.altitudeText.setText(String.format("%.3f", data.altitude - geoidHeight));
                     this.panel
                        .altitudeLabel
                        .setText(context.getText(R.string.Altitude) + " (" + GeoidGrid.version + ")");
                  } else {
                     // Without a grid correction the row shows ellipsoidHeight; the label names
                     // the grid version when the datum flag is set and EGM96 otherwise.
                     this.panel.altitudeText.setText(String.format("%.3f", data.ellipsoidHeight));
                     if (hasDatum) {
                        this.panel
                           .altitudeLabel
                           .setText(context.getText(R.string.Altitude) + " (" + GeoidGrid.version + ")");
                     } else {
                        this.panel.altitudeLabel.setText(context.getText(R.string.Altitude) + " (EGM96 Geoid)");
                     }
                  }

                  // Within this block heightText shows the raw altitude whatever geoid choice was
                  // made.
                  this.panel.heightText.setText(String.format("%.3f", data.altitude));
               } else {
                  this.panel.heightText.setText("--");
                  this.panel.stdDevText.setText("--");
                  this.panel.altitudeText.setText("--");
                  this.panel.heightText.setText("--");
               }
            } else {
               // Bits 8–15 equal to 5 (e.g. fixFlags 0x500) still show coordinates and raw height,
               // but no altitude, speed or accuracy.
               if ((data.fixFlags >> 8 & 255) == 5) {
                  MultiCallbackHandler coords = this.panel.coordinateHelper.computeCoordinates(data.latitude, data.longitude);
                  this.panel.latitudeText.setText((String)coords.payload);
                  this.panel.longitudeText.setText((String)coords.holder);
                  this.panel.heightText.setText(String.format("%.3f", data.altitude));
                  this.panel.altitudeText.setText("--");
               } else {
                  this.panel.latitudeText.setText("--");
                  this.panel.longitudeText.setText("--");
                  this.panel.heightText.setText("--");
                  this.panel.altitudeText.setText("--");
               }

               this.panel.speedText.setText("--");
               this.panel.rangeText.setText("--");
               this.panel.ageText.setText("--");
               this.panel.hdopText.setText("--");
               this.panel.stdDevText.setText("--");
            }

            long fixTime = data.fixTimeMillis;
            // Time appears only when a non-zero timestamp comes with bit 18 (262144) set; the
            // panel's Date is reused through setTime.
            if (fixTime != 0L && (data.fixFlags & 262144) > 0) {
               Date timeBuffer = this.panel.date;
               timeBuffer.setTime(fixTime);
               String formatted = this.panel.timeFormat.format(timeBuffer).toString();
               this.panel.timeText.setText(formatted);
            } else {
               this.panel.timeText.setText("--");
            }
            break;
         case 1:
            // Mode 1: clearing tiltCorrActive before the visibility check means a hidden level
            // panel leaves it false and also skips prevFlags updates and beeps.
            this.panel.tiltCorrActive = false;
            if (this.panel.levelLayout.getVisibility() != 0) {
               break;
            }

            ModuleInfo info = (ModuleInfo) observerHolder;
            boolean beep41 = false;
            boolean beep44 = false;
            if (this.panel.glView != null && this.panel.attitude != null) {
               // Raw integer angles are scaled by 1/100000, e.g. 1234567 becomes 12.34567.
               // serialNumber feeds angleY, firmwareVersion angleZ and hardwareVersion angleX,
               // matching the Y, R and P texts below.
               this.panel.attitude.angleY = info.serialNumber / 100000.0F;
               this.panel.attitude.angleZ = info.firmwareVersion / 100000.0F;
               this.panel.attitude.angleX = info.hardwareVersion / 100000.0F;
               this.panel.compassView.setSensorData(this.panel.attitude.angleY);
               LevelView level = this.panel.levelView;
               if (level != null) {
                  CubeRenderer attitude = this.panel.attitude;
                  double pitch = attitude.angleX;
                  double roll = attitude.angleZ;
                  // The bubble is recomputed only when pitch or roll changed; lastPitch and
                  // lastRoll keep the unclamped values for this comparison.
                  if (level.lastPitch != pitch || level.lastRoll != roll) {
                     level.lastPitch = pitch;
                     level.lastRoll = roll;
                     // Clamping to ±2 limits the bubble offset to ±scale from the centre.
                     if (pitch > 2.0) {
                        pitch = 2.0;
                     } else if (pitch < -2.0) {
                        pitch = -2.0;
                     }

                     if (roll > 2.0) {
                        roll = 2.0;
                     } else if (roll < -2.0) {
                        roll = -2.0;
                     }

                     double centerX = level.centerX;
                     double scale = level.scale;
                     // Roll moves the bubble right and pitch moves it up. With centerX 100, scale
                     // 80 and roll 1.0, bubbleX is 140; pitch 1.0 with centerY 100 gives bubbleY
                     // 60.
                     double bubbleX = level.bubbleX = scale * roll / 2.0 + centerX;
                     double bubbleY = level.bubbleY = level.centerY - scale * pitch / 2.0;
                     // keep the bubble inside the view bounds
                     int radius = level.bubbleRadius;
                     // Each axis is limited to radius+3 through size−radius−3, so the whole bubble
                     // stays inside with a 3-unit margin.
                     double minPos = radius + 3;
                     if (bubbleX < minPos) {
                        level.bubbleX = minPos;
                     }

                     double maxX = level.viewWidth - radius - 3;
                     if (level.bubbleX > maxX) {
                        level.bubbleX = maxX;
                     }

                     if (bubbleY < minPos) {
                        level.bubbleY = minPos;
                     }

                     double maxY = level.viewHeight - radius - 3;
                     if (level.bubbleY > maxY) {
                        level.bubbleY = maxY;
                     }

                     // The colour changes when the clamped tilt magnitude is at most 0.1; e.g.
                     // pitch 0.06 and roll 0.08 give exactly 0.1.
                     level.bubbleColor = Math.sqrt(pitch * pitch + roll * roll) <= 0.1 ? -16711936 : -1;
                     level.invalidate();
                  }
               }

               this.panel.glView.requestRender();
               // moduleType values 1, 2 and 4 green the yaw, roll and pitch texts respectively.
               if ((info.moduleType & 1) > 0) {
                  this.panel.yawText.setTextColor(Color.GREEN);
               } else {
                  this.panel.yawText.setTextColor(this.panel.defaultColor);
               }

               if ((info.moduleType & 2) > 0) {
                  this.panel.rollText.setTextColor(Color.GREEN);
               } else {
                  this.panel.rollText.setTextColor(this.panel.defaultColor);
               }

               if ((info.moduleType & 4) > 0) {
                  this.panel.pitchText.setTextColor(Color.GREEN);
               } else {
                  this.panel.pitchText.setTextColor(this.panel.defaultColor);
               }

               this.panel.yawText.setText(String.format("Y:%4.2f", this.panel.attitude.angleY));
               this.panel.rollText.setText(String.format("R:%4.2f", this.panel.attitude.angleZ));
               this.panel.pitchText.setText(String.format("P:%4.2f", this.panel.attitude.angleX));
               // Direction flags come from the second byte of protocolVersion; only its low 8 bits
               // are saved to prevFlags at the end of this block.
               int flags = info.protocolVersion >> 8;
               int flagByte = flags & 0xff;
               // With bit 5 set a status label is shown, checking values 4, 2 and 8 in that
               // priority. SHolded (value 2) beeps only when value 2 was absent from prevFlags.
               // TiltCorr (value 8) beeps when the previous flags had value 4, the THolding state.
               if ((flags & 32) > 0) {
                  String label;
                  if ((flags & 4) > 0) {
                     this.panel.directionText.setTextColor(Color.YELLOW);
                     label = "THolding ";
                  } else if ((flags & 2) > 0) {
                     this.panel.directionText.setTextColor(Color.YELLOW);
                     beep41 = (this.panel.prevFlags & 2) == 0;
                     label = "SHolded ";
                  } else if ((flags & 8) > 0) {
                     this.panel.directionText.setTextColor(-2450944);
                     beep44 = (this.panel.prevFlags & 4) > 0;
                     this.panel.tiltCorrActive = true;
                     label = "TiltCorr";
                  } else {
                     this.panel.directionText.setTextColor(Color.GREEN);
                     label = "NONE";
                  }

                  this.panel.directionText.setText(label);
               } else {
                  // Without bit 5 an orientation readout is shown. Its colour follows value 1,
                  // then 4, and turns dark grey only when none of the bits in 231 (0xE7) are set;
                  // otherwise the previous colour stays.
                  if ((flags & 1) > 0) {
                     this.panel.directionText.setTextColor(this.panel.defaultColor);
                  } else if ((flags & 4) > 0) {
                     this.panel.directionText.setTextColor(Color.GREEN);
                  } else if ((flags & 231) == 0) {
                     this.panel.directionText.setTextColor(Color.DKGRAY);
                  }

                  // The low byte maps 0–255 onto 0–360 with truncation, so 128 gives 180; bit 3
                  // appends "L" and bit 4 "B", e.g. "O:180LB".
                  int angle = (int)((info.protocolVersion & 0xFF) / 255.0 * 360.0);
                  TextView text = this.panel.directionText;
                  String suffix = (flags & 8) > 0 ? "L" : "";
                  String spannable = (flags & 16) > 0 ? "B" : "";
                  text.setText(String.format("O:%d%s%s", angle, suffix, spannable));
               }

               this.panel.prevFlags = flagByte;
            }

            // Tone 44 takes precedence over 41 and each plays for 1000 ms; when either plays, a
            // runnable built with this updater is posted one second later.
            ToneGenerator tone = this.panel.toneGenerator;
            if (beep44) {
               tone.startTone(44, 1000);
            } else if (beep41) {
               tone.startTone(41, 1000);
            }

            if (beep44 || beep41) {
               this.panel.handler.postDelayed(new androidx.activity.ActionRunnable(24, this), 1000L);
            }
            break;
         default:
            // Default mode: a message without bit 5 and with a version other than −1 fills the
            // compact RTK rows, but only while rtkLayout is visible. Any other message fills the
            // detail block and makes it visible.
            StatusMessage message = (StatusMessage) observerHolder;
            if ((message.flags & 32) <= 0 && message.version != -1) {
               if (this.panel.rtkLayout.getVisibility() != 0) {
                  return;
               }

               // Each value joins an integer part and a hundredths part, e.g. week 12 and yaw 34
               // give 12.34, shown as "12.3"; accuracyB is scaled by 1/100000.
               this.panel.northText.setText(String.format("%.1f", message.week + message.yaw / 100.0));
               this.panel.eastText.setText(String.format("%.1f", message.tow + message.pitch / 100.0));
               this.panel.verticalText.setText(String.format("%.1f", message.ticks + message.roll / 100.0));
               this.panel.extraText.setText(String.format("%.1f", message.accuracyA + message.heading / 100.0));
               this.panel.distanceText.setText(String.format("%.1f", message.accuracyB / 100000.0));
            } else {
               this.panel.xValueText.setTextColor(this.panel.defaultColor);
               this.panel.yValueText.setTextColor(this.panel.defaultColor);
               this.panel.zValueText.setTextColor(this.panel.defaultColor);
               this.panel.wValueText.setTextColor(this.panel.defaultColor);
               this.panel.vValueText.setTextColor(this.panel.defaultColor);
               // This fixFlags is the navMode byte stored by the mode 0 updater, so detail colours
               // follow the latest navigation message.
               if ((this.panel.fixFlags & 2) > 0) {
                  this.panel.xValueText.setTextColor(Color.GREEN);
                  this.panel.yValueText.setTextColor(Color.GREEN);
                  this.panel.zValueText.setTextColor(Color.GREEN);
                  this.panel.wValueText.setTextColor(Color.GREEN);
                  this.panel.vValueText.setTextColor(Color.GREEN);
               }

               this.panel.detailLayout.setVisibility(View.VISIBLE);
               this.panel
                  .xValueText
                  .setText(String.format("%.1f", message.week + message.yaw / 100.0));
               this.panel
                  .yValueText
                  .setText(String.format("%.1f", message.tow + message.pitch / 100.0));
               this.panel
                  .zValueText
                  .setText(String.format("%.1f", message.ticks + message.roll / 100.0));
               this.panel
                  .wValueText
                  .setText(String.format("%.1f", message.accuracyA + message.heading / 100.0));
               this.panel.vValueText.setText(String.format("%.1f", message.accuracyB / 100000.0));
               // totalDistanceText uses the satellites field, scaled like accuracyB.
               this.panel.totalDistanceText.setText(String.format("%.1f", message.satellites / 100000.0));
               // Info and ratio update only for bit 5 or bit 10; a detail message reached through
               // version −1 without either bit keeps the previous texts.
               if ((message.flags & 32) > 0 || (message.flags & 1024) > 0) {
                  this.panel.infoText.setText(message.describeFlags());
                  // The guard avoids dividing by zero: svId 45 with accuracyC 50 gives "45/50
                  // (90.0%)", and "%%" prints the percent sign.
                  if (message.accuracyC > 0) {
                     this.panel
                        .fixRatioText
                        .setText(
                           String.format(
                              "%d/%d (%.1f%%)",
                              message.svId,
                              message.accuracyC,
                              message.svId * 100.0 / message.accuracyC
                           )
                        );
                  } else {
                     this.panel.fixRatioText.setText("-");
                  }
               }
            }
      }
   }
}
