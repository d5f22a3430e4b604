/*
 * Lists mesh parameter descriptors, one per row, showing the zip name, the year with a "年度"
 * suffix, the version, the install state and an optional checkbox. Install state is cached in each
 * descriptor's flags: 0 means not yet checked, 1 installed, 2 not installed. getView checks the
 * file on disk only when flags is 0 or forceRefresh is set, so other redraws avoid touching the
 * file system.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import app.layers.MeshDescriptor;
import app.layers.MeshDescriptorList;
import jp.garmerix.jaltetor.madoca.R;

/**
 * パラメータ一覧用アダプタ。
 * 行 = 1 件の MeshDescriptor。 選択用の CheckBox を提供する。
 */
public final class SemiDynaParamAdapter extends BaseAdapter {

    public MeshDescriptorList params;
    public LayoutInflater inflater;
    public boolean showCheckBox;
    public Context context;
    public boolean forceRefresh;

    @Override
    public int getCount() {
        return this.params.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return position >= 0 && position < this.params.size() ? this.params.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list has no stable ids.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.semi_dyna_param_line, (ViewGroup) null);
        }

        TextView txtFilename = (TextView) convertView.findViewById(R.id.txtFilename);
        TextView txtVer      = (TextView) convertView.findViewById(R.id.txtVer);
        TextView txtYear     = (TextView) convertView.findViewById(R.id.txtYear);
        TextView txtInstall  = (TextView) convertView.findViewById(R.id.txtInstall);
        CheckBox chkLine = (CheckBox) convertView.findViewById(R.id.chkLine);

        // For an out-of-range position the inflated or recycled view is returned with whatever
        // text it already held.
        if (position >= 0 && position < this.params.size()) {
            MeshDescriptor param = (MeshDescriptor) this.params.get(position);
            txtFilename.setText(param.zipName + ".zip");
            txtYear.setText(param.year + "年度");
            txtVer.setText(param.version);
            if (param.flags == 0 || this.forceRefresh) {
                // Any flags value other than 0 skips the check unless forceRefresh is set; the
                // result is stored as 1 if the file at the descriptor's path exists and 2 if not.
                param.flags = (byte) (new File(param.getFilePath(this.context)).exists() ? 1 : 2);
            }
            txtInstall.setText(param.flags == 1 ? "Installed" : "Not installed");
            chkLine.setChecked(param.isChecked());
            chkLine.setVisibility(this.showCheckBox ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

}
