/*
 * Adds MADOCA license handling to the GNSS screen. When the base calls MadocaValidate(0) and
 * LicenseChecker refuses, the user is sent to an account chooser, and a successful pick opens a
 * numeric code dialog. The dialog's OK button checks the code's checksum and then validates its
 * license index. On success it turns the MADOCA switch on and stores PREF_QZSS_MADOCA; any failed
 * check rebuilds the dialog, so the flow ends only on success or Cancel.
 */
package jp.garmerix.jaltetor.pref;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import jp.garmerix.jaltetor.madoca.R;

import app.connection.LicenseChecker;

import licensecode.LicenseCode;

/**
 * GNSS設定の設定用Fragment（MADOCAライセンス入力対応）
 */
public class PrefFragmentNav extends PrefFragmentNavBase {

    /**
     * The dialog currently shown. It is reassigned each time a new dialog is built and cleared on
     * success or Cancel.
     */
    protected AlertDialog m_dlg;

    /**
     * Returns true only when LicenseChecker accepts arc. A refusal with arc 0, which is what the
     * switch passes, starts account selection, while a refusal for any other index shows a warning
     * toast. Any exception is shown in a short toast and counts as a refusal.
     */
    @Override
    public boolean MadocaValidate(int arc) {


        try{
            boolean bret =  LicenseChecker.checkLicense(getActivity().getApplicationContext(), arc);
            if (!bret){
                if (arc == 0)
                {
                    visibleAccount();
                }
                else{
                    Toast.makeText(getContext(), R.string.madoca_lic_warning, Toast.LENGTH_LONG).show();
                }
 
                return false;
            }
            return true;
        }
        catch (Exception e) {
            Toast.makeText(getContext(), "Validateion error! \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void showLicInputDialog(Context ctx) {

        LayoutInflater layoutInflater;
        View comView;
        AlertDialog.Builder builder;
        EditText edtLic;

        // ライセンス入力ダイアログ
        layoutInflater = LayoutInflater.from(ctx);
        // Inflated with no parent because the dialog supplies the container. Its edtSuffix field
        // is reused as the code field.
        comView = layoutInflater.inflate(R.layout.btn_suffix_dialog, null, false);
        builder = new AlertDialog.Builder(getContext(), 0); 

        builder.setTitle("Input licence code");
        builder.setMessage(R.string.madoca_lic_input_msg);
        builder.setView(comView).setCancelable(false);
        edtLic = (EditText)comView.findViewById(R.id.edtSuffix);

        edtLic.setInputType(InputType.TYPE_CLASS_NUMBER);

        edtLic.setHint("");
        // Limits input to digits and at most 22 characters.
        edtLic.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(22)
        });        

        // Final copies so the anonymous click listener can use them.
        final EditText edtL = edtLic;
        final Context  fctx = ctx;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                LicenseCode lic = new LicenseCode(1);
                lic.parse(edtL.getText().toString());
                // The last two digits of the sum of the parsed fields must equal the checksum.
                // Example: parts 12, 3, 90 and index 1 give 106 % 100 = 6.
                boolean ret = (lic.checksum == (lic.thirdPart + lic.firstPart + lic.licenseIndex + lic.secondPart) % 100);
                if (ret)
                {
                    // MADOCAのチェック
                    int arg2 = lic.licenseIndex;
                    // The code's license index is passed as arc, so a refusal here shows the toast
                    // instead of opening another account chooser.
                    if (MadocaValidate(arg2)){
                        swMadoca.setChecked(true);

                        // Stores the flag directly as well, so the value is saved even though the
                        // switch was set from code.
                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        ed.putBoolean("PREF_QZSS_MADOCA", true);
                        ed.commit();

                        Toast.makeText(getContext(), "MADOCA License installed SUCCESS!", Toast.LENGTH_LONG).show();
                        m_dlg.dismiss();
                        m_dlg = null;
                    }
                    else{
                        // A refused index builds and shows a fresh dialog, and m_dlg then points
                        // to it.
                        showLicInputDialog(fctx);
                    }

                }
                else{
                    // A checksum mismatch also reopens a fresh dialog.
                    showLicInputDialog(fctx);
                }
            }
         
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only drops the reference. The MADOCA switch keeps the value it had.
                m_dlg = null;
            }
        });

        m_dlg = builder.create();
        m_dlg.show();
    }

    private void visibleAccount() {
        String[] ACC = {"com.google"};


        AccountManager.get(getContext());

        // The chooser is limited to the "com.google" account type. Its result returns through
        // onActivityResult under request code 101.
        Intent ii = AccountManager.newChooseAccountIntent(null, null, ACC, false, null, null, null, null);
        startActivityForResult(ii, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101: // アカウント選択の結果（MADOCA）
                if (resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK opens the code dialog. Backing out of the chooser leaves
                    // MADOCA off.
                    showLicInputDialog(getContext());
                }
                break;
        }
        // Every request code, including 101, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
