/*
 * Handles the OK button of the mesh-parameter edit dialog. It copies the name, year and version
 * fields into the descriptor being edited, or into a new one when none was given, and appends a
 * new one to the activity's list. It then refreshes the adapter and writes the list as XML,
 * showing a long toast with the exception message if saving fails.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.layers.MeshDescriptor;
import util.NumberParser;
import jp.garmerix.jaltetor.SemiDynaParaListActivity;

/**
 * パラメータ編集ダイアログの OK ボタンリスナー。
 *  - param == null の場合は新規追加モード
 *  - 保存後は list を更新し、即時に保存する。
 */
public final class ParamSaveListener implements DialogInterface.OnClickListener {

    public final SemiDynaParaListActivity activity;
    public final MeshDescriptor param;
    public final EditText nameInput;
    public final EditText yearInput;
    public final EditText versionInput;

    public ParamSaveListener(SemiDynaParaListActivity activity,
                             MeshDescriptor param,
                             EditText etName,
                             EditText etYear,
                             EditText etVersion) {
        this.activity = activity;
        this.param = param;
        this.nameInput = etName;
        this.yearInput = etYear;
        this.versionInput = etVersion;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null param means add mode; the same null test later decides whether to append.
        MeshDescriptor target = this.param != null ? this.param : new MeshDescriptor();
        target.zipName = this.nameInput.getText().toString();
        target.year = NumberParser.parseInt(this.yearInput.getText().toString());
        target.version = this.versionInput.getText().toString();

        SemiDynaParaListActivity a = this.activity;
        if (this.param == null) {
            a.params.add(target);
        }
        // Resetting flags to 0 makes SemiDynaParamAdapter re-check on the next draw whether the
        // descriptor's file exists.
        target.flags = 0;
        a.adapter.notifyDataSetChanged();
        try {
            a.params.saveXml(a);
        } catch (Exception ex) {
            Toast.makeText(a, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
