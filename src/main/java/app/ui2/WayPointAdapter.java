/*
 * Backs the waypoint editing list in one of two modes fixed by the constructor used. Comparison
 * mode (0) shows rows of string arrays, and the checkbox flag chooses which columns fill the angle
 * and horizontal fields. Position mode (1) shows each waypoint of a GPX document with its
 * coordinates, optional grid values, heights, antenna heights and measurement statistics. Both
 * modes use the items field, which in position mode holds the document itself and is cast back on
 * every access. Sections of a position row are shown or hidden per waypoint, and hidden sections
 * are not refilled.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.gpx.GpxDocument;
import app.gpx.Waypoint2;
import app.menu.CoordinateHelper;
import jp.garmerix.jaltetor.WayPointEditActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * WayPointEditActivity の一覧用 BaseAdapter (2 つの表示形態を内包)。
 *
 *  - mode=0: ArrayList<String[]> を入力に取り、txtTitle/txtAngle/txtHori/txtHeight を埋める
 *  - mode=1: GpxDocument を入力に取り、地点ごとの詳細を埋める
 */
public final class WayPointAdapter extends BaseAdapter {

    private static final int MODE_COMP = 0;
    private static final int MODE_POS = 1;

    public final LayoutInflater inflater;
    public final int mode;
    /**
     * In comparison mode this also selects the displayed columns; the list constructor sets it
     * true and the document constructor false.
     */
    public boolean showCheckBoxes;
    /**
     * In comparison mode each element is a String[]; in position mode this is the GpxDocument,
     * which can be assigned here only because it is an ArrayList.
     */
    public final ArrayList items;

    /** String[] の集合を直接渡すコンストラクタ。 */
    public WayPointAdapter(WayPointEditActivity activity, ArrayList displayItems) {
        super();
        this.mode = MODE_COMP;
        this.showCheckBoxes = true;
        this.items = displayItems;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** GpxDocument を渡すコンストラクタ。 */
    public WayPointAdapter(WayPointEditActivity activity, GpxDocument doc) {
        super();
        this.mode = MODE_POS;
        this.showCheckBoxes = false;
        this.items = doc;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        switch (this.mode) {
            case MODE_COMP: return this.items.size();
            // Same object as items, read through the document type.
            case MODE_POS:  return ((GpxDocument) this.items).size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        switch (this.mode) {
            case MODE_COMP:
                if (position >= 0 && position < this.items.size()) {
                    return this.items.get(position);
                }
                return null;
            case MODE_POS:
                if (position >= 0 && position < ((GpxDocument) this.items).size()) {
                    return ((GpxDocument) this.items).get(position);
                }
                return null;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list has no stable ids.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (this.mode) {
            case MODE_COMP: {
                view = (convertView != null) ? convertView
                        : this.inflater.inflate(R.layout.wp_comp_line, (ViewGroup) null);
                TextView txtTitle  = (TextView) view.findViewById(R.id.txtTitle);
                TextView txtHori   = (TextView) view.findViewById(R.id.txtHori);
                TextView txtAngle  = (TextView) view.findViewById(R.id.txtAngle);
                TextView txtHeight = (TextView) view.findViewById(R.id.txtHeight);
                // If the inflated layout lacks the title or horizontal field, the view is returned
                // untouched.
                if (txtTitle == null || txtHori == null) {
                    return view;
                }
                // Blanks all four fields so a recycled row shows nothing stale for a position
                // outside the list.
                if (position < 0 || position >= this.items.size()) {
                    txtTitle.setText("");
                    txtAngle.setText("");
                    txtHori.setText("");
                    txtHeight.setText("");
                    return view;
                }
                // With checkboxes shown, columns 0 to 3 are used; otherwise columns 0, 3, 4 and 5,
                // so such rows need at least six elements.
                String[] row = (String[]) this.items.get(position);
                txtTitle.setText(row[0]);
                if (this.showCheckBoxes) {
                    txtAngle.setText(row[1]);
                    txtHori.setText(row[2]);
                } else {
                    txtAngle.setText(row[4]);
                    txtHori.setText(row[5]);
                }
                txtHeight.setText(row[3]);
                return view;
            }
            case MODE_POS: {
                view = (convertView != null) ? convertView
                        : this.inflater.inflate(R.layout.wp_pos_line, (ViewGroup) null);
                TextView txtName          = (TextView) view.findViewById(R.id.txtName);
                TextView txtPoint         = (TextView) view.findViewById(R.id.txtPointNum);
                TextView txtCoordGen      = (TextView) view.findViewById(R.id.txtCoordGen);
                TextView txtLat           = (TextView) view.findViewById(R.id.txtLat);
                TextView txtLon           = (TextView) view.findViewById(R.id.txtLon);
                TextView txtX             = (TextView) view.findViewById(R.id.txtX);
                TextView txtY             = (TextView) view.findViewById(R.id.txtY);
                TextView txtCoordinateType = (TextView) view.findViewById(R.id.txtCoordinateType);
                LinearLayout lyCoordinate = (LinearLayout) view.findViewById(R.id.lyCoordinate);
                LinearLayout lyPos        = (LinearLayout) view.findViewById(R.id.lyPos);
                LinearLayout lyMesure     = (LinearLayout) view.findViewById(R.id.lyMesure);
                LinearLayout lyEle        = (LinearLayout) view.findViewById(R.id.lyEle);
                TextView txtAntennaHeightNote   = (TextView) view.findViewById(R.id.txtAntennaHeightNote);
                TextView txtAntennaHeightTitle  = (TextView) view.findViewById(R.id.txtAntennaHeightTitle);
                TextView txtAntennaHeightMesure = (TextView) view.findViewById(R.id.txtAntennaHeightMesure);
                TextView txtAntennaHeightConst  = (TextView) view.findViewById(R.id.txtAntennaConst);
                CheckBox chkLine = (CheckBox) view.findViewById(R.id.chkLine);

                chkLine.setVisibility(this.showCheckBoxes ? View.VISIBLE : View.GONE);
                // The tag is set before the range check, so even an out-of-range row carries its
                // position.
                lyPos.setTag(Integer.valueOf(position));

                // An out-of-range row returns with only the checkbox visibility and tag updated.
                if (position < 0 || position >= ((GpxDocument) this.items).size()) {
                    return view;
                }

                Waypoint2 p = (Waypoint2) ((GpxDocument) this.items).get(position);
                chkLine.setChecked(p.isChecked());
                txtName.setText(p.name);
                // A point number of 0 is shown as blank.
                if (p.pointNumber == 0) {
                    txtPoint.setText("");
                } else {
                    txtPoint.setText(Integer.toString(p.pointNumber));
                }
                txtCoordGen.setText(p.receiverModel() + "   " + p.coordGeneration);
                txtLat.setText(String.format("%.9f", Double.valueOf(p.lat)));
                txtLon.setText(String.format("%.9f", Double.valueOf(p.lon)));

                // The coordinate block shows only for a positive type: type 1 puts the latitude
                // and longitude as DMS text in X and Y, other positive types show the grid X and Y
                // to 4 decimals.
                lyCoordinate.setVisibility(p.coordTransformType > 0 ? View.VISIBLE : View.GONE);
                if (p.coordTransformType == 1) {
                    txtCoordinateType.setText(CoordinateHelper.formatCoordinate(p.utmZone, p.coordTransformType, p.transformCode));
                    txtX.setText(CoordinateHelper.toDmsString(p.lat));
                    txtY.setText(CoordinateHelper.toDmsString(p.lon));
                } else if (p.coordTransformType > 0) {
                    txtCoordinateType.setText(CoordinateHelper.formatCoordinate(p.utmZone, p.coordTransformType, p.transformCode));
                    txtX.setText(String.format("%.4f", Double.valueOf(p.gridX)));
                    txtY.setText(String.format("%.4f", Double.valueOf(p.gridY)));
                }

                // Heights are shown only when ele is nonzero; the displayed elevation subtracts
                // antennaHeightNote, e.g. ele 12.5 with note 1.5 shows "11.0000".
                lyEle.setVisibility(p.ele != 0.0 ? View.VISIBLE : View.GONE);
                if (lyEle.getVisibility() == View.VISIBLE) {
                    TextView txtEllipsoid = (TextView) view.findViewById(R.id.txtEllipsoid);
                    TextView txtEle       = (TextView) view.findViewById(R.id.txtEle);
                    TextView txtGeoid     = (TextView) view.findViewById(R.id.txtGeoid);
                    TextView txtGeoidSys  = (TextView) view.findViewById(R.id.txtGeoidSys);
                    txtEllipsoid.setText(String.format("%.4f", Double.valueOf(p.ellipsoidHeight())));
                    txtEle.setText(String.format("%.4f", Double.valueOf(p.ele - p.antennaHeightNote)));
                    txtGeoid.setText(String.format("%.4f", Double.valueOf(p.geoidHeight)));
                    txtGeoidSys.setText(p.geoidSystem);
                }

                // Antenna heights are always shown, to 3 decimals.
                txtAntennaHeightNote.setText(String.format("%.3f", Double.valueOf(p.antennaHeightNote)));
                txtAntennaHeightTitle.setText("AntennaHeight:");
                txtAntennaHeightMesure.setText(String.format("%.3f", Double.valueOf(p.antennaHeightMesure)));
                txtAntennaHeightConst.setText(String.format("%.3f", Double.valueOf(p.antennaHeightConst)));

                // Statistics show only when startTime is non-empty; in that case endTime must also
                // be non-null.
                lyMesure.setVisibility((p.startTime == null || p.startTime.length() == 0)
                        ? View.GONE : View.VISIBLE);
                if (lyMesure.getVisibility() == View.VISIBLE) {
                    TextView txtStart           = (TextView) view.findViewById(R.id.txtStart);
                    TextView txtEnd             = (TextView) view.findViewById(R.id.txtEnd);
                    TextView txtEpocks          = (TextView) view.findViewById(R.id.txtEpocks);
                    TextView txtSats            = (TextView) view.findViewById(R.id.txtSats);
                    TextView txtSatMinEle       = (TextView) view.findViewById(R.id.txtSatMinEle);
                    TextView txtSignals         = (TextView) view.findViewById(R.id.txtSignals);
                    TextView txtCarrSats        = (TextView) view.findViewById(R.id.txtCarrSats);
                    TextView txtFixMode         = (TextView) view.findViewById(R.id.txtFixMode);
                    TextView txtStddevHrz       = (TextView) view.findViewById(R.id.txtStddevHrz);
                    TextView txtStddevVrt       = (TextView) view.findViewById(R.id.txtStddevVrt);
                    TextView txtlastHacc        = (TextView) view.findViewById(R.id.txtlastHacc);
                    TextView txtlastVacc        = (TextView) view.findViewById(R.id.txtlastVacc);
                    TextView txtlastDopH        = (TextView) view.findViewById(R.id.txtlastDopH);
                    TextView txtlastDopV        = (TextView) view.findViewById(R.id.txtlastDopV);
                    TextView txtlastDopP        = (TextView) view.findViewById(R.id.txtlastDopP);
                    TextView txtTiltCorrection  = (TextView) view.findViewById(R.id.txtTiltCorrection);
                    TextView txtBasePos         = (TextView) view.findViewById(R.id.txtBasePos);
                    LinearLayout lyBasePos      = (LinearLayout) view.findViewById(R.id.lyBasePos);

                    // Each "T" becomes three spaces, so a date-time such as 2000-01-01T12:00:00
                    // shows its date and time spread apart.
                    txtStart.setText(p.startTime.replace("T", "   "));
                    txtEnd.setText(p.endTime.replace("T", "   "));
                    txtEpocks.setText(Integer.toString(p.epochs));
                    txtSats.setText(Integer.toString(p.satellites));
                    txtSatMinEle.setText(Float.toString(p.satMinEle));
                    txtSignals.setText(p.signals);
                    txtCarrSats.setText(p.carrierWaveSats);
                    txtFixMode.setText(p.fixMode);
                    txtStddevHrz.setText(String.format("%.4f", Double.valueOf(p.stddevDistanceMeter)));
                    txtStddevVrt.setText(String.format("%.4f", Double.valueOf(p.stddevHeightMeter)));
                    txtlastHacc.setText(String.format("%.3f", Double.valueOf(p.lastHacc)));
                    txtlastVacc.setText(String.format("%.3f", Double.valueOf(p.lastVacc)));
                    txtlastDopH.setText(String.format("%.1f", Float.valueOf(p.hdop)));
                    txtlastDopV.setText(String.format("%.1f", Float.valueOf(p.vdop)));
                    txtlastDopP.setText(String.format("%.1f", Float.valueOf(p.pdop)));
                    // Tilt on shows "ON " followed by the antenna height, e.g. 1.8 gives "ON 1.8";
                    // off shows "OFF" alone.
                    txtTiltCorrection.setText(
                            (p.tiltCorrection ? "ON " : "OFF")
                                    + (p.tiltCorrection ? Double.valueOf(p.tiltAntHeight) : ""));

                    // The base position is hidden when there is no base station or its first
                    // geodetic value is exactly 0.0; otherwise latitude and longitude are shown to
                    // 9 decimals and height to 4.
                    if (p.baseStation == null || p.baseStation.geodetic[0] == 0.0) {
                        lyBasePos.setVisibility(View.GONE);
                    } else {
                        txtBasePos.setText(String.format("%.9f %.9f %.4f",
                                Double.valueOf(p.baseStation.geodetic[0]),
                                Double.valueOf(p.baseStation.geodetic[1]),
                                Double.valueOf(p.baseStation.geodetic[2])));
                        lyBasePos.setVisibility(View.VISIBLE);
                    }
                }
                return view;
            }
            default:
                // Both constructors set mode 0 or 1, so this branch is never reached.
                return null;
        }
    }
}
