/*
 * Renders one list row per satellite from the adapter's own copy of the satellite list.
 * setSnapshot copies the shared list under its lock, so rows can be drawn without holding it.
 * getView builds a monospaced line with the system letter, satellite number, azimuth, elevation
 * and signal codes, and passes four colours and four values to a bar graph. The arrays and the
 * text builder are fields reused by every getView call, so each call resets them first and calls
 * must not overlap. Signal codes are coloured by matching the satellite and signal against the
 * rule set's entries.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.gnss.SatInfo;
import app.gnss.Counters;
import app.gnss.SatListParser;
import app.gnss.SatSignal;
import app.gnss.SatelliteList;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.view.BarGraph;

/**
 * 衛星一覧の行アダプタ。
 * 各行 = 1 衛星。 行内に信号ごとの CNO バーと
 * 信号コードなどのテキスト詳細を描画する。
 */
public final class SatelliteListAdapter extends BaseAdapter {

    /**
     * Must be set before setSnapshot is called, since the copy writes into it; getCount and
     * getItem treat null as an empty list.
     */
    public SatelliteList snapshot;
    public LayoutInflater inflater;
    public SatListParser ruleSet;
    /**
     * Indexed by signal slot and then by match level; level 0 is never used because a span is
     * applied only for levels above 0.
     */
    public ForegroundColorSpan[][] colorSpans;
    public SpannableStringBuilder text;
    /**
     * Per-slot match level from the rule set, written for each signal of the row being drawn.
     */
    public int[] levels;
    /**
     * Bar colours for the four graph slots; slot 0 starts from the satellite's fix state.
     */
    public int[] colors;
    /**
     * Bar values for the four graph slots; slot 0 holds the satellite's SNR and the others hold
     * signal CNO.
     */
    public int[] ids;

    public void setSnapshot(SatelliteList snap) {
        SatelliteList target = this.snapshot;
        // Locks the source list so code synchronized on it cannot change it mid-copy; each SatInfo
        // is copied into a new object so later changes to the source do not reach the displayed
        // rows.
        synchronized (snap) {
            target.sats.clear();
            try {
                for (int i = 0; i < snap.satCount; i++) {
                    SatInfo copy = new SatInfo();
                    copy.copyFrom((SatInfo) snap.sats.get(i));
                    target.sats.add(copy);
                }
                target.satView.copyFrom(snap.satView);
                target.satCount = snap.satCount;
                // Copies the first seven per-system counters.
                for (int i = 0; i < 7; i++) {
                    target.perSysCounts[i] = snap.perSysCounts[i];
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getCount() {
        return this.snapshot != null ? this.snapshot.satCount : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.snapshot != null ? this.snapshot.getSat(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return this.snapshot != null ? position : -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView != null) ? convertView
                : this.inflater.inflate(R.layout.satellites_list_line, (ViewGroup) null);
        try {
            BarGraph graph = (BarGraph) view.findViewById(R.id.graphCno);
            TextView txt   = (TextView) view.findViewById(R.id.txtValue);
            txt.setTypeface(Typeface.MONOSPACE);

            // 前回呼出時の状態をクリア
            this.ids[0] = 0; this.ids[1] = 0; this.ids[2] = 0; this.ids[3] = 0;
            String label = "";
            this.text.clear();

            // 衛星情報取得
            SatInfo u = (SatInfo) this.getItem(position);
            if (u != null) {
                // 衛星系の頭文字と衛星番号、方位角、仰角
                String sysLabel = "";
                switch (u.sysId) {
                    case 0: sysLabel = "G"; break;
                    case 1: sysLabel = "S"; break;
                    case 2: sysLabel = "E"; break;
                    case 3: sysLabel = "B"; break;
                    case 4: sysLabel = "I"; break;
                    case 5: sysLabel = "Q"; break;
                    case 6: sysLabel = "R"; break;
                    case 7: sysLabel = "N"; break;
                }
                // The mask reads satId as unsigned, e.g. byte -56 becomes 200; sysId 0 with satId
                // 5 gives "G5 ".
                label = sysLabel + Integer.toString(u.satId & 0xFF) + " ";
                // Out-of-range angles show "-"; each field is right-padded to width 4, e.g. 45
                // gives "45 " and then " 45 ".
                String azText = u.azimuth >= -180 && u.azimuth <= 360
                        ? Integer.toString(u.azimuth) : "-";
                String elText = u.elevation >= -90 && u.elevation <= 90
                        ? Integer.toString(u.elevation) : "-";
                this.text.append(String.format("%4s", azText + " "));
                this.text.append(String.format("%4s", elText + " "));

                // 色の設定、項目数設定
                switch (u.fixState) {
                    case 2: this.colors[0] = Color.RED;     break;
                    case 3: this.colors[0] = Color.YELLOW;  break;
                    case 4: // fall through
                    case 5: // fall through
                    case 6: // fall through
                    case 7: this.colors[0] = u.used ? Color.GREEN : Color.CYAN; break;
                    default: this.colors[0] = Color.DKGRAY;
                }
                this.ids[0] = u.snr & 0xFF;

                // 衛星からの信号毎、色の設定、項目数設定など
                if (this.snapshot.satView.signals.size() == 0) {
                    // 信号情報が無い場合は衛星のフラグ文字列を付ける
                    label += u.flagsString();

                    this.text.append(((u.sysId == 3) ? "2I" : "1C") + " ");
                } else {
                    ArrayList<SatSignal> signals = u.matchingSignals(this.snapshot.satView);
                    if (u.sysId == 2 && u.satId == 31) {
                        u.satId = 31;
                    }
                    for (int i = 0; i < signals.size(); i++) {
                        SatSignal signal = signals.get(i);

                        // 信号毎の欠測などの情報参照
                        int level = 0;
                        SatListParser rules = this.ruleSet;
                        if (rules != null) {
                            byte sysId = u.sysId;
                            byte satId = u.satId;
                            byte sigCode = signal.sigCode;
                            // Holds the rule list's lock so it is not changed during the scan.
                            synchronized (rules.items) {
                                for (int j = 0; j < rules.items.size(); j++) {
                                    Counters entry = (Counters) rules.items.get(j);
                                    // 衛星系と信号コードから信号種別を求める
                                    int sigType;
                                    if (sysId == 0) {
                                        if (sigCode == 1) {
                                            sigType = 1;
                                        } else if (sigCode == 17 || sigCode == 25) {
                                            sigType = 2;
                                        } else {
                                            sigType = 0;
                                        }
                                    } else if (sysId == 2) {
                                        if (sigCode == 1 || sigCode == 28) {
                                            sigType = 5;
                                        } else if (sigCode == 25) {
                                            sigType = 4;
                                        } else {
                                            sigType = 0;
                                        }
                                    } else if (sysId != 5) {
                                        sigType = 0;
                                    } else if (sigCode == 1) {
                                        sigType = 6;
                                    } else if (sigCode != 25) {
                                        sigType = 0;
                                    } else {
                                        sigType = 7;
                                    }
                                    // The first entry whose received matches the type and whose
                                    // dropped matches satId decides the level: errors 0 or 2 give
                                    // 1, 1 gives 2, 4 gives 3, 9 gives 4, any other gives 0.
                                    if (sigType == entry.received && satId == entry.dropped) {
                                        byte state = (byte) entry.errors;
                                        if (state == 0 || state == 2) {
                                            level = 1;
                                        } else if (state == 1) {
                                            level = 2;
                                        } else if (state == 4) {
                                            level = 3;
                                        } else if (state == 9) {
                                            level = 4;
                                        } else {
                                            level = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        this.levels[i] = level;

                        // 色の設定、項目数設定
                        final int SIGNALFLAG_PILOT = 0x0008;
                        boolean bIsPilot = ((signal.flags & SIGNALFLAG_PILOT) > 0);
                        // Slot 0 keeps the satellite's SNR as its value; the pilot flag turns it
                        // green, otherwise green becomes cyan. Later slots take the signal's own
                        // colour and CNO.
                        if (i == 0) {
                            this.colors[i] = bIsPilot ? Color.GREEN :
                                    (this.colors[i] == Color.GREEN ? Color.CYAN : this.colors[i]);
                        } else {
                            this.colors[i] = signal.colorFor(u.used);
                            this.ids[i] = signal.cno & 0xFF;
                        }

                        // フラグが立っている時、種別を表す文字をラベルに追加する
                        if (bIsPilot) {
                            String correctionType = "";
                            switch (signal.corrSource) {
                                case 1: correctionType = "S"; break;
                                case 3: correctionType = "D"; break;
                                case 4: correctionType = "R"; break;
                                case 5: correctionType = "Q"; break;
                                case 6: correctionType = "M"; break;
                                case 8: correctionType = "C"; break;
                            }
                            label += correctionType;
                        }

                        // 現在のテキストの長さを記録
                        int spanStart = this.text.length();
                        // 信号コードを追加
                        this.text.append(signal.signalCode() + " ");
                        if (this.levels[i] > 0) {
                            // 信号のコードに色をつける
                            ForegroundColorSpan color = this.colorSpans[i][this.levels[i]];
                            this.text.setSpan(color, spanStart, this.text.length() - 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                // 信号毎の色と CNO をグラフに設定
                graph.setColors(this.colors[0], this.colors[1],
                                this.colors[2], this.colors[3]);
                graph.setValues(this.ids[0], this.ids[1],
                                this.ids[2], this.ids[3]);
            }
            // The label is left-aligned to 9 characters and put in front, e.g. "G5 " becomes "G5"
            // plus 7 spaces, so the columns line up in the monospaced font; a missing satellite
            // gives 9 blank characters.
            this.text.insert(0, String.format("%-9s", label));
            txt.setText(this.text);
        } catch (Exception e) {
            e.getStackTrace();
        }
        return view;
    }
}
