/*
 * Holds the views and mutable display state of the live GNSS status screen, shared by three
 * ViewUpdater observers created with modes 0, 1 and 2. The mode 0 updater writes fixFlags, which
 * the mode 2 updater reads to colour detail values, along with solutionType and displayMode. The
 * mode 1 updater keeps prevFlags and tiltCorrActive across calls. clearDisplay resets the shown
 * values, and updateLabels reloads coordinate preferences and relabels the two coordinate rows.
 * The public view fields must be assigned before either method or any updater runs.
 */
package app.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.ToneGenerator;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layers.GeoSettings;
import app.layers.LatLonToUtm;
import app.menu.CoordinateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.view.CompassView;
import jp.garmerix.jaltetor.view.LevelView;

public final class StatusPanel {
    public TextView titleText;
    public TextView statusText;
    public TextView fixStatusText;
    public TextView satCountText;
    public TextView latitudeText;
    public TextView longitudeText;
    public TextView heightText;
    public TextView altitudeText;
    public TextView speedText;
    public TextView rangeText;
    public TextView stdDevText;
    public TextView ageText;
    public TextView hdopText;
    public TextView timeText;
    public TextView latitudeLabel;
    public TextView longitudeLabel;
    public TextView altitudeLabel;
    /**
     * Colour that highlighted texts return to; clearDisplay and the updaters reset to it before
     * reapplying green.
     */
    public ColorStateList defaultColor;

   // Level/attitude panel views
    public LinearLayout levelLayout;
   public TextView yawText;
   public TextView rollText;
   public TextView pitchText;
   public TextView directionText;
    public CompassView compassView;
    public LevelView levelView;

    public LinearLayout rtkLayout;
   public TextView northText;
   public TextView eastText;
   public TextView verticalText;
   public TextView extraText;
   public TextView distanceText;

    public LinearLayout detailLayout;
   public TextView xValueText;
   public TextView yValueText;
   public TextView zValueText;
   public TextView wValueText;
   public TextView vValueText;
   public TextView totalDistanceText;
   public TextView infoText;
   public TextView fixRatioText;

    public CoordinateHelper coordinateHelper;

    /**
     * Reused with timeFormat so each time update only calls setTime instead of allocating; the
     * output uses the default locale and time zone.
     */
    public final Date date = new Date();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public GLSurfaceView glView = null;
    /**
     * glView and attitude start null, and the mode 1 updater skips all attitude, level and
     * direction work until both are set.
     */
    public CubeRenderer attitude = null;
    /**
     * Copied from the latest navMode by the mode 0 updater; value 2 in it makes the mode 2 updater
     * colour its detail values green.
     */
    public byte fixFlags = 0;

    /**
     * Starts at 2 and is set to 0 by each mode 0 update.
     */
    public int displayMode = 2;

    public final SpannableStringBuilder spannableText = new SpannableStringBuilder();
    /**
     * Spans for the age in a FIXED status: index 1 is used when the age exceeds 10 and index 0
     * otherwise, so both slots must be filled before a FIXED fix arrives.
     */
    public final ForegroundColorSpan colorSpans[] = new ForegroundColorSpan[2];

    /**
     * Each observer dispatches on its mode: 0 for navigation, 1 for attitude, and any other value
     * for RTK/detail messages.
     */
    public final ViewUpdater statusObserver = new ViewUpdater(this, 0);

    /**
     * Low byte of the previous direction flags, kept so the mode 1 updater beeps only on a flag
     * transition.
     */
    public int prevFlags = 0;
    /**
     * True only while the latest attitude message reported TiltCorr; cleared at the start of each
     * mode 1 update.
     */
    public boolean tiltCorrActive = false;
    public final ViewUpdater levelObserver = new ViewUpdater(this, 1);
    /**
     * The no-argument constructor binds to the Looper of the constructing thread, which must have
     * one.
     */
    public final Handler handler = new Handler();
    /**
     * Plays on AudioManager stream 1 (STREAM_SYSTEM) at volume 100, for the one-second beeps on
     * direction-flag transitions.
     */
    public final ToneGenerator toneGenerator = new ToneGenerator(1, 100);
    public final ViewUpdater satelliteObserver = new ViewUpdater(this, 2);

    /**
     * Holds 0, 1 or 2 from the datum bits, or the parser's datumDefault; written by the mode 0
     * updater.
     */
    public byte solutionType = 0;

    /**
     * Numeric navigation fields get "--" and attitude, RTK and detail fields get empty text, while
     * infoText, fixRatioText, titleText and the labels keep their content. Colours return to
     * defaultColor, and the detail block stays hidden until the next detail message shows it.
     */
    public final void clearDisplay() {
        timeText.setText("--");
        latitudeText.setText("--");
        longitudeText.setText("--");
        heightText.setText("--");
        altitudeText.setText("--");
        speedText.setText("--");
        rangeText.setText("--");
        stdDevText.setText("--");
        ageText.setText("--");
        hdopText.setText("--");
        statusText.setText("--");
        satCountText.setText("--");
        yawText.setText("");
        rollText.setText("");
        pitchText.setText("");
        directionText.setText("");
        fixStatusText.setText("");
        northText.setText("");
        eastText.setText("");
        verticalText.setText("");
        extraText.setText("");
        distanceText.setText("");
        xValueText.setText("");
        yValueText.setText("");
        zValueText.setText("");
        wValueText.setText("");
        vValueText.setText("");
        totalDistanceText.setText("");
        xValueText.setTextColor(defaultColor);
        yValueText.setTextColor(defaultColor);
        zValueText.setTextColor(defaultColor);
        wValueText.setTextColor(defaultColor);
        vValueText.setTextColor(defaultColor);
        ageText.setTextColor(defaultColor);
        latitudeText.setTextColor(defaultColor);
        longitudeText.setTextColor(defaultColor);
        altitudeText.setTextColor(defaultColor);
        fixStatusText.setTextColor(defaultColor);
        detailLayout.setVisibility(View.GONE);
    }

    public final void updateLabels(Context context) {
        ((GeoSettings) coordinateHelper.extra).loadPreferences(context);
        coordinateHelper.initGeoid();
        int unit = ((GeoSettings) coordinateHelper.extra).getJUnitValue();
        // Any non-zero unit selects the grid-style labels; 0 keeps the plain latitude/longitude
        // strings.
        boolean useJunit = (unit == 100) || (unit != 0);
        if (useJunit) {
            StringBuilder sb1 = new StringBuilder();
            GeoSettings settings1 = (GeoSettings) coordinateHelper.extra;
            LatLonToUtm lxy1 = (LatLonToUtm) coordinateHelper.primary;
            // Zone and band are formatted with %d%C, so zone 54 and band 's' give "54S"; with no
            // primary converter the prefix is empty.
            String zoneBand1 = (lxy1 != null) ? String.format("%d%C", lxy1.zone, lxy1.band) : "";
            // The X and Y rows get identical prefixes and differ only in the appended " X" or "
            // Y".
            latitudeLabel.setText(sb1.append(CoordinateHelper.formatCoordinate(
                    zoneBand1, settings1.latLonUnit, settings1.jUnitNum)).append(" X").toString());
            StringBuilder sb2 = new StringBuilder();
            GeoSettings settings2 = (GeoSettings) coordinateHelper.extra;
            LatLonToUtm lxy2 = (LatLonToUtm) coordinateHelper.primary;
            String zoneBand2 = (lxy2 != null) ? String.format("%d%C", lxy2.zone, lxy2.band) : "";
            longitudeLabel.setText(sb2.append(CoordinateHelper.formatCoordinate(
                    zoneBand2, settings2.latLonUnit, settings2.jUnitNum)).append(" Y").toString());
        } else {
            latitudeLabel.setText(R.string.Latitude);
            longitudeLabel.setText(R.string.Longitude);
        }
    }
}
